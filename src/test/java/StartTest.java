import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void logoThenMainMenu() throws Exception {
		long started = System.currentTimeMillis();
		Phone.start();
		// The logo stays for two seconds before the menu.
		assertEquals(true, System.currentTimeMillis() - started >= 2000);
		// State 5 is the main menu, with its first item selected.
		assertEquals(5, Phone.state());
		assertEquals(0, ((Integer) Phone.get("menuItemCurrent")).intValue());
	}
}
