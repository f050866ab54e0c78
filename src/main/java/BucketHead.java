/*
 * Runs the game as a MIDlet: on start it creates a full-screen StoneFactoryCanvas, initialises and
 * starts it, then makes it the current screen. The display field also marks whether that has
 * already happened. On destroy, the canvas is stopped and released, and the MIDlet reports itself
 * destroyed only when MidletLifecycle is not busy.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BucketHead extends MIDlet implements CommandListener {
	private Display display;
	private StoneFactoryCanvas canvas;
	
	public void showCanvas() {
		// A non-null display means a canvas was already set up, so repeated calls create nothing
		// new; clearDisplay() resets this so the next call builds a fresh canvas.
		if (display!=null) return;
	    try{
	    	display = Display.getDisplay(this);
		    canvas = new StoneFactoryCanvas(this);
		    canvas.setFullScreenMode(true);
		    canvas.init();
		    canvas.start();	
		    display.setCurrent(canvas);
	    }catch(Exception e){
	    	System.out.println(e); 
	    }
	}

	public void pauseApp() {
		if (canvas != null) canvas.hideNotify();
	}

	public void handleDestroy(boolean unconditional) throws MIDletStateChangeException {
		releaseCanvas();
	}

	public void commandAction(Command command, Displayable displayable) {
	}
	
	protected final void startApp() throws MIDletStateChangeException {
		// A result of 0 clears the display reference first, so a new canvas is always built; 2
		// shows the canvas only if none exists yet; any other value leaves the screen unchanged.
		switch (MidletLifecycle.onStart(this)) {
        case 0:
            clearDisplay();
            showCanvas();
            break;
        case 2:
            showCanvas();
            break;
        default:
            break;
        }
	}	
	
	protected final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        // Under MIDP the refusal is honoured only when unconditional is false; otherwise teardown
        // runs through handleDestroy.
        if (MidletLifecycle.refuseDestroy(unconditional)) {
            throw new MIDletStateChangeException();
        }
        handleDestroy(unconditional);
    }

	public void clearDisplay(){
		this.display = null;
	}	
	
	public final void releaseCanvas() {
		try{
			if (canvas != null) {
				// The canvas is stopped before the reference is dropped, so nothing is left
				// running when it becomes collectable.
				canvas.stop();
				canvas = null;
			}
	        System.gc();
	        this.notifyIfIdle();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Swallows the checked exception so teardown can be started from code that cannot declare it.
	 */
	public final void tryHandleDestroy(final boolean unconditional) {
        try {
            this.handleDestroy(unconditional);
        }
        catch (MIDletStateChangeException ex) {}
    }
	
    public final void notifyIfIdle() {
        if (!MidletLifecycle.isBusy()) {
            this.notifyDestroyed();
        }
    }	
}
