/*
 * Turns text into parallel arrays of glyph codes and colors before drawing: parse runs each char
 * through BitmapFont.charWidthAfter, drops tag chars and skipped codes, and stores with every kept
 * code the 0xRRGGBB color in force, or -1. Line breaks stay in codes as -5. parse must run before
 * glyphCount or getCodes, since codes is null until then.
 */
package app.core;

/*
 * Parse some text for glyphs, counts how many glyphs in text before drawning
 * 
 */
public final class GlyphParser {

	private int[] codes;
	public int[] colors;

	public GlyphParser() {
	}

	public final void parse(String text, BitmapFont font) {

		codes = null;
		// Parse glyphs
		int color = -1;

		char[] chars = text.toCharArray();
		int tLen = chars.length;
		int gLen = 0;
		int[] glyphs = new int[tLen];
		int[] tColors = new int[tLen];
		char after = ' ';
		for (int i = 0; i < tLen; i++) {
			char c = chars[i];
			int index = font.charWidthAfter(c, font, after);
			after = c;
			if (index == -6) { // skipped char
				//
			} else if (index == -2) {
				int[] clr = ((int[]) BitmapFont.tagTable.get("" + chars[i + 1] + chars[i + 2]));
				if (clr == null) clr = new int[]{0xFF,0xFF,0xFF};
				//color = (R << 16) | (G << 8) | B
				color = ((clr[0] << 16) & 0x00FF0000) | ((clr[1] << 8) & 0x0000FF00) | (clr[2] & 0x000000FF);
				i += 2;
			} else if (index == -3) {
				color = (Integer.parseInt("" + chars[i + 1] + chars[i + 2] + chars[i + 3]) << 16) & 0x00FF0000;
				color |= (Integer.parseInt("" + chars[i + 4] + chars[i + 5] + chars[i + 6]) << 8)	& 0x0000FF00;
				color |= Integer.parseInt("" + chars[i + 7] + chars[i + 8] + chars[i + 9]) & 0x000000FF;
				i += 9;
			} else if (index == -4) {
				color = -1;
			} else {
				if (index < 900) {
					if (index > font.glyphBounds.length - 1) {
						continue;
					}
				} else {
					if ((index - 900) > font.sprites.length - 1) {
						continue;
					} 
				}

				gLen ++;
				glyphs[gLen -1] = index;
				tColors[gLen -1] = color;
			}
		}

		// Trimmed to the codes kept.
		codes = new int[gLen];
		colors = new int[gLen];
		System.arraycopy(glyphs, 0, codes, 0, gLen);
		System.arraycopy(tColors, 0, colors, 0, gLen);


	}

	public final int glyphCount() {
		return codes.length;
	}

	public final int[] getCodes() {
		return codes;
	}

}
