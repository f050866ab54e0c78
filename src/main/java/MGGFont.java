import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font cut from one sheet image. The glyphs stand side by side on the sheet, in the
 * order of the glyph characters, each as wide as its entry in the widths.
 */
public final class MGGFont {

	private final Image sheet;
	private final char[] glyphs;
	private final int[] widths;
	/** Left edge of each glyph on the sheet. */
	private final int[] offsets;
	/** Pixels between two characters. */
	private final int spacing;

	public MGGFont(final Image sheet, final char[] glyphs, final int[] widths, final int spacing) {
		this.sheet = sheet;
		this.glyphs = glyphs;
		this.widths = widths;
		this.spacing = spacing;
		offsets = new int[widths.length];
		// Each glyph starts where the one before it ends, so widths {5, 3, 4} give offsets {0, 5,
		// 8}. The first offset stays 0.
		for (int i = 1; i < widths.length; i++) {
			offsets[i] = offsets[i - 1] + widths[i - 1];
		}
	}

	/** Height of the glyphs. */
	public final int getCharHeight() {
		return sheet.getHeight();
	}

	/** Height of a line: the glyphs and the spacing below them. */
	public final int getLineHeight() {
		return sheet.getHeight() + spacing;
	}

	/** Width of the text: each glyph and the spacing after it. */
	public final int stringWidth(final String text) {
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			final int glyph = indexOf(text.charAt(i));
			if (glyph >= 0) {
				w += widths[glyph];
			}
			// Spacing follows every character, including the last and any without a glyph. With
			// widths 5 and 3 and spacing 1, "AB" is 5 + 1 + 3 + 1 = 10 wide.
			w += spacing;
		}
		return w;
	}

	/**
	 * Draws the text with its top left corner at x, y. The callers pass the text's own width, and
	 * w, h and anchor are not read. A character without a glyph (the space) advances without
	 * drawing.
	 */
	public final void draw(final Graphics g, final String text, int x, final int y, final int w, final int h,
			final int anchor) {
		final int charHeight = sheet.getHeight();
		for (int i = 0; i < text.length(); i++) {
			final int glyph = indexOf(text.charAt(i));
			if (glyph >= 0) {
				g.drawRegion(sheet, offsets[glyph], 0, widths[glyph], charHeight, Sprite.TRANS_NONE, x, y,
						Graphics.TOP | Graphics.LEFT);
				x += widths[glyph];
			}
			x += spacing;
		}
	}

	/**
	 * This is a linear search. If a character is listed twice, the first match wins, and -1 means
	 * it has no glyph.
	 */
	private int indexOf(final char c) {
		for (int i = 0; i < glyphs.length; i++) {
			if (glyphs[i] == c) {
				return i;
			}
		}
		return -1;
	}
}
