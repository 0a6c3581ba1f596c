/*
 * Renders text from a sprite sheet of glyph cells, where glyphBounds holds each glyph index's left
 * x, right x and top y in the sheet. codeOf turns a char into a glyph index or a negative control
 * code, mapChar then applies an optional char map, and both drawInternal and countGlyphs walk text
 * through mapChar. Inline color tags are 0x040D plus a two-char tagTable key, or 0x040E plus nine
 * decimal digits for R, G and B; 0x040F ends either. Indices from 900 up draw the animated sprite
 * at index minus 900. Fonts built from another share its arrays and report the root font's change
 * state.
 */
package app.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

/**BitmapFont
 * 
 * Just a minimal font implementation
 * */
public final class BitmapFont {

//The painting image and the glyph assosiated;
	public Sprite image;
	/**
	 * One {leftX, rightX, topY} triple per glyph index, relative to offsetX and offsetY; a glyph's
	 * width is rightX - leftX + 1 and its height is cellHeight.
	 */
	public int[][] glyphBounds;
	
// Derived==================================
	private BitmapFont parent = null;
	/**
	 * Animated glyphs addressed by glyph indices 900 and up: index 900 + n draws sprites[n].
	 */
	public AnimSprite[] sprites;
	/**
	 * offsetX and offsetY locate the glyph area inside image and are added to glyphBounds only
	 * when drawing.
	 */
	public int cellWidth = 8, cellHeight = 8, offsetX = 0, offsetY = 0;
	/**
	 * Size of the glyph area; advance wraps grid cells against it.
	 */
	private int imageWidth = 0, imageHeight = 0;
	
//Other
	private boolean changed = false;
	
//tags
	private short[] charMap = null;
	/** Tag lookup table: two-character tag code to an {r, g, b} array. */
	public final static Hashtable tagTable = new Hashtable();
	
	/**
	 * Readers take exactly the two chars after 0x040D as the tagTable key, so tag must be two
	 * chars long; the result adds four chars around text, as countGlyphs expects.
	 */
	public final static String wrapTag(String text, String tag) {
		return "\u040D" + tag + text + "\u040F";
	}
	
	/** Number of glyphs in the text, tags excluded. */
	public final static int measureWidth(String text, BitmapFont font) {
		// Returns a count, not pixels; with a null font the char-map path is skipped and the
		// tag-subtracting estimate is used.
		return countGlyphs(text, font, font == null ? null : font.charMap);
	}
	
	/**
	 * With a char map, control codes are skipped and line breaks (-5) still count; without one,
	 * the count is the text length minus the chars of closed tags.
	 */
	private static int countGlyphs(String text, BitmapFont font, short[] mapedChars) {
		if (font != null && mapedChars != null) {
			int count = 0;
			char prevChar = ' ';
			int len = text.length();
			for (int i = 0; i < len; i++) {
				char c = text.charAt(i);
				int index = mapChar(c, font, prevChar, mapedChars);
				if (index != -6) {
					if (index == -2) {
						// Skip the two-char key after 0x040D.
						i += 2;
					} else if (index == -3) {
						// Skip the nine RGB digits after 0x040E.
						i += 9;
					} else if (index != -4) {
						count++;
					}
				}
				// The previous char lets codeOf drop an LF that follows a CR.
				prevChar = c;
			}
			return count;
		}
		// Without a char map every char counts, minus the tag chars
		int pos = -1;
		int len = text.length();
		// Each RGB tag takes 11 chars: 0x040E, nine digits and the closing 0x040F.
		while ((pos = text.indexOf(0x040E, pos + 1)) >= 0) {
			len -= 11;
		}
		int tagPos = -1;
		// Each table tag takes 4 chars: 0x040D, the key and 0x040F; for example wrapTag("Hi",
		// "ab") is 6 chars and counts as 2.
		while ((tagPos = text.indexOf(0x040D, tagPos + 1)) >= 0) {
			len -= 4;
		}
		if (len < 0)
			return 0;
		return len;
	}
	
	/** Shares the glyphs of the source font but uses its own char map. */
	public BitmapFont(BitmapFont source, short[] charMap) {
		// The image, glyph bounds and sprites are shared by reference with source, so changes to
		// those arrays show in both fonts; only charMap is this font's own.
		image = source.image;
		offsetX = source.offsetX;
		offsetY = source.offsetY;
		imageWidth = source.imageWidth;
		imageHeight = source.imageHeight;
		glyphBounds = source.glyphBounds;
		sprites = source.sprites;
		cellWidth = source.cellWidth;
		cellHeight = source.cellHeight;
		// With a parent set, refresh returns at once and isChanged reports the root font's flag.
		parent = source;
		this.charMap = charMap;
	}
	
	public BitmapFont(String fileName, String spriteFile, int spriteSize, int sprCount, boolean existsLatin, int existsLatinCount, int offset) {
		// Delegates with cell width 8, cell height taken from sprCount, sprite size 200 and, when
		// existsLatin is true, thirteen glyph indices laid out in one row.
		this(fileName, spriteFile, 8, sprCount, existsLatin == true ? new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 11, 13, 88} : null, 200, offset);
	}


	public BitmapFont(String fileName, String spriteFile, int w, int h, int[] transLatin, int sprSize, int offset) {
		try {
			// A load failure is printed and rethrown unchecked, so no font is built without an
			// image.
			image = Sprite.loadFromPath(fileName);	
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("Cannot load font image " + fileName + ": " + ex.toString());
		}
		// The whole image is the glyph area.
		initLayout(image, 0, 0, image.getWidth(), image.getHeight(), w, h, transLatin, spriteFile, sprSize, offset);
	}
	
	public BitmapFont(Sprite img, int ox, int oy, int iw, int ih, int w, int h, int[] transLatin, String spriteFile, int sprSize, int offset) {
		// These assignments override the arguments: cells are 8×8, glyphs use the full grid, and
		// one sprite is loaded when spriteFile is non-null.
		w = h = 8;
		transLatin = null;
		sprSize = 200;
		offset = 1;
		initLayout(img, ox, oy, iw, ih, w, h, transLatin, spriteFile, sprSize, offset);
		
	}
	
	public BitmapFont(DataInputStream dis, int offset) throws IOException {
		
		// The stream holds an int byte length followed by that many encoded image bytes; readFully
		// throws if the stream ends early.
		int fontImgLength = dis.readInt();
		byte[] fontImg;

		fontImg = new byte[fontImgLength];
		dis.readFully(fontImg);
		// This local shadows the field; initGrid assigns the field. sprites stays null for this
		// font.
		Sprite image =  Sprite.loadFromBytes(fontImg, 0, fontImg.length);
		initGrid(image, 0, 0, image.getWidth(), image.getHeight(), 8);
		
	}
	
	public BitmapFont(Sprite img, int ox, int oy, int iw, int ih, int offset) {
		// Grid of 8-pixel cells; sprites stays null.
		initGrid(img, ox, oy, iw, ih, 8);
		
	}
	
	private void initLayout(Sprite img, int ox, int oy, int iw, int ih, int w, int h, int[] transLatin, String spriteFile, int sprSize, int offset) {
		cellWidth = w;
		cellHeight = h;
		image = img;
		offsetX = ox;
		offsetY = oy;
		imageWidth = iw;
		imageHeight = ih;
		// One sprite per unit of offset, loaded from spriteFile + i + ".png"; none when spriteFile
		// is null.
		sprites = new AnimSprite[spriteFile != null ? offset : 0];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new AnimSprite(w, sprSize, spriteFile + i + ".png");
		}

		// Listed glyphs lie in a single row of the image
		if (transLatin != null) {
			// 200 slots; indices not listed keep {0, 0, 0}. With w = 8, transLatin {16, 17} puts
			// glyph 16 at x 0..7 and glyph 17 at x 8..15.
			glyphBounds = new int[200][3];
			for (int i = 0; i < transLatin.length; i++) {
				int index = transLatin[i];
				glyphBounds[index][0] = i * w;
				glyphBounds[index][1] = i * w + w - 1;
				glyphBounds[index][2] = 0;
			}
		} else {
			int GLY_W = iw / w;
			int GLY_H = ih / h;
			
			// Row-major numbering: glyph k sits at column k % GLY_W, row k / GLY_W. For iw = 128
			// and w = 8 there are 16 columns, so glyph 17 spans x 8..15 at y = h.
			glyphBounds = new int[GLY_H * GLY_W][3];
			int k = -1;
			for (int j = 0; j < GLY_H; j++) {
				for (int i = 0; i < GLY_W; i++) {
					k++;
					glyphBounds[k][0] = i * w;
					glyphBounds[k][1] = i * w + w - 1;
					glyphBounds[k][2] = j * h;
				}
			}
		}

		
		
	}
	
/**
 * Cells are handed out in sequence across the sheet, but only glyph indices 33..58, 65..90 and
 * 95..599 get one; the others keep {0, 0, 0}.
 */
private  void initGrid(Sprite img, int ox, int oy, int iw, int ih, int offset) {
		image = img;
		cellWidth = offset;
		cellHeight = offset;
		offsetX = ox;
		offsetY = oy;
		imageWidth = iw;
		imageHeight = ih;
				
		
		glyphBounds = new int[600][3];
						
		// Starting one cell left of zero makes the first advance land on x = 0.
		int[] xy = new int[]{-offset, 0};
		
		//Latin upper case
		boolean nextLine = false;
		for (int i = 33; i <= 58; i++) {
			nextLine = advance(nextLine, xy);
			glyphBounds[i][0] = xy[0];
			glyphBounds[i][1] = glyphBounds[i][0] + offset -1; //offset is the cell width
			glyphBounds[i][2] = xy[1];
		}
  		
  		//Latin lower case 
		for (int i = 65; i <= 90; i++) {
			nextLine = advance(nextLine, xy);
			glyphBounds[i][0] = xy[0];
			glyphBounds[i][1] = glyphBounds[i][0] + offset -1;
			glyphBounds[i][2] = xy[1];
		}
		
		//Cyrillic 	
		for (int i = 95; i <= 158; i++) {
			nextLine = advance(nextLine, xy);
			glyphBounds[i][0] = xy[0];
			glyphBounds[i][1] = glyphBounds[i][0] + offset -1;
			glyphBounds[i][2] = xy[1];
		}
		
		// others
		for (int i = 159; i < glyphBounds.length; i++) {
			nextLine = advance(nextLine, xy);
			glyphBounds[i][0] = xy[0];
			glyphBounds[i][1] = glyphBounds[i][0] + offset -1;
			glyphBounds[i][2] = xy[1];
		}
	}
	
	public final void  collectImages(Vector v){
		// Appends the sheet and then each sprite's image, in sprite order.
		v.addElement(image);
		if(  sprites != null ){
			for (int i = 0; i < sprites.length; i++) {
			v.addElement(sprites[i].image);
			}
		}
		
	}
	
	/**
	 * Moves xy one cell right, wrapping to the next row when the cell would pass imageWidth. Once
	 * rows run out, xy becomes {0, 0} and the returned true freezes it, so every later glyph
	 * reuses the top-left cell. With imageWidth 16 and cellWidth 8, x goes 0, 8, then wraps to 0
	 * one row down.
	 */
	private boolean advance( boolean nextLine, int[] xy){

		if(! nextLine ){
			xy[0] += cellWidth;
			if (xy[0] < imageWidth && xy[0] + cellWidth <= imageWidth) {
			} else {
				xy[1] += cellHeight;
				xy[0] = 0;
				if( xy[1] < imageHeight && xy[1] + cellHeight <= imageHeight ){
				}else {	
					nextLine = true;
					xy[1] = 0;
				}
			}
		}
		return nextLine;
	}

	
	public final int textWidth(String text){
		return textWidthWith(text, this.charMap);
	}
	
	public final int textWidthWith(String text, short[] charMap){
		// Assumes every glyph is cellWidth wide; tag chars add nothing and line breaks count as
		// one cell.
		return cellWidth * countGlyphs(text, this, charMap);
	}

	/** Text longer than 16 printable characters is cut to 15 of them plus the ending; color tags are dropped. */
	public static String truncateText(int screenWidth, String text, String ending) {
		//Truncate long strings
		int smblWidth = 16;

		StringBuffer truncated = new StringBuffer();
		char[] chars = text.toCharArray();
		
		boolean manualReturn = false;//16th char is held back until the end
		int printableChars = 0;
		Character lastChar = null;
		// Counts down the tag chars still to skip after 0x040E (9) or 0x040D (2).
		int lastColor = 0x00;
		
		for (int i = 0; i < chars.length; i++) {
			char thisChar = chars[i];
			if( lastColor  > 0 ){
				lastColor--;											//skip tag code
			}else if( thisChar == 0x040E){		// RGB tag: 9 digits follow
				lastColor = 9;
			}else if(thisChar == 0x040D){		// table tag: 2 chars follow
				lastColor = 2;
			}else if (thisChar == 0x040F){
			
			}else{
				// With 20 printable chars the first 15 are kept and the 17th triggers the ending;
				// with exactly 16, the held 16th is appended after the loop.
				printableChars++;
				if (printableChars > smblWidth) {	//Too long
					lastChar = null;
					truncated.append(ending);
					manualReturn = false;
					break;
				}else if(printableChars == smblWidth){
					manualReturn = true;
					lastChar = thisChar;	
				}else
					truncated.append(thisChar);
			}
		}
		
		if (manualReturn)
			truncated.append(lastChar.charValue());

		return truncated.toString();
	}

	/** Updates the animated sprites and records whether any of them advanced. */
	public final void refresh() {
		// Derived fonts share the root's sprite objects, so only the root updates them.
		if (parent != null || sprites == null)
			return;
		this.changed = false;
		
		for (int i = 0; i < sprites.length; i++) {
			AnimSprite s = sprites[i];
			s.update();
			boolean a = s.advanced;
			// Clearing the flag makes each advance count in one refresh only.
			s.advanced = false;
			if (a)
				changed = true;
		}
	}

	public final boolean isChanged(){
		// Walks to the root font, whose refresh sets the flag.
		BitmapFont p = this;
		while (p.parent != null) p = p.parent;
		return p.changed;
	}
	
	/**
	 * Control codes are 0 wide, sprite glyphs cellWidth, and sheet glyphs their bounds width.
	 */
	private int glyphWidth(int index){
		if( index  < 0 )
			return 0;
		if( index  >= 900 ){
			int sWidth = cellWidth;
			return sWidth;
		}
		return glyphBounds[index][1] - glyphBounds[index][0] +1;
	}
	
		
	/**
	 * Returns the glyph index of c, not a pixel width, with control codes turned into 0;
	 * LineLayout uses it to find the truncation marker's glyph.
	 */
	public final static int charWidth(char c, BitmapFont font){
		int index  = charWidthAfter(c, font, ' ');
		if( index < 0 )
			return 0;
		return index; 
	}
	
	public final static int charWidthAfter(char c, BitmapFont font, char after) {
		// after only matters for an LF following a CR.
		return mapChar(c, font, after, font.charMap);
	}
	
	/**
	 * Negative codes pass through. With a char map, an index inside the map becomes its entry when
	 * that is 0 or more, or -6 (skip) when it is -2; indices past the map end below 900 are
	 * skipped too. Without a map, sheet indices past glyphBounds fall back to 0.
	 */
	private final static int mapChar(char c, BitmapFont font, char after, short[] mapedChars){
		
		int index = codeOf(c, after);

		if (index < 0) {
			return index;
		} else if (mapedChars != null) {
			if (index < mapedChars.length) {
				//If synonims 
				if (mapedChars[index] >= 0)
					index = mapedChars[index];
				else if (mapedChars[index] == -2) {
					index = -6;
				}
			} else if (index < 900) index = -6;
		} else if (index < 900) {
			if (index >= font.glyphBounds.length) {
				index = 0;
			}
		}

		return index;
	}

	/**
	 * Tags give -2 (0x040D), -3 (0x040E) and -4 (0x040F); CR gives -5, and LF gives -5 unless it
	 * follows CR, where -6 makes CR LF break only once.
	 */
	private final static int codeOf(char c, char after){

		if (c == 0x0401)//Ё
			c = 0x0415;//Е
	
		
		int index = c;
		if (index == 0x040D)
			return -2;
		else if (index == 0x040E)
			return -3;
		else if (index == 0x040F)
			return -4;
		else if (index == 0x0D)
			return -5;
		else if (index == 0x0A) {
			if (after == 0x0D)
				return -6;
			else
				return -5;
		}
		// Ranges map onto consecutive sheet indices: printable ASCII to 0..94, 0x0410..0x044F to
		// 95..158 (1040 - 945 = 95), 0x0259..0x0383 to 159..457; values 900..1036 stay as sprite
		// codes.
		if(index >= 32 && index <= 126 )
			index = index - 32; 
		else if (index >= 0x0410 && index <= 0x044F)	//А-я
			index = index - 945;
		else if (index >= 0x0259 && index <= 0x0383)
			index = index - 442;
		else if (index < 900 || index > 1036) {	// 900..1036 stay: sprite glyphs
			// 0x0451 maps to 132, the index of 0x0435 (1077 - 945), and 0x2013 to 13, the index of
			// 0x2D (45 - 32); any other char becomes 0.
			if (index == 0x0451)	//ё
				index = 132;
			else if (index == 0x2013)	//En dash
				index = 13;
			else
				index = 0;
		}
		return index;
	}
		
	public final boolean draw(Painter painter, String text, int x, int y) {
		return drawWith(painter, text, x, y, charMap);
	}
	
	public final boolean drawWith(Painter painter, String text, int x, int y, short[] mapedChars) {
		// A clip size of -1 turns clipping off.
		return drawInternal(painter, text, x, y, -1, ' ', mapedChars);
	}
	
	public final boolean drawWrapped(Painter painter, String text, int x, int y, int w, char nextLineSymbol) {
		// Clips at width w and ends with the glyph of 0x0259, which codeOf maps to index 159.
		return drawInternal(painter, text, x, y, w, '\u0259', charMap);
	}
	
	/**
	 * Draws text with color tags; with clippSize > 0 the text ends with clipSymbol where it would reach clippSize.
	 * Returns whether an animated glyph was drawn.*/
	private boolean drawInternal(Painter painter, String text, int x, int y, int clippSize, char clipSymbol, short[] mapedChars) {

		boolean animatedText = false;

		int len = text.length();
		int xpos = x;
		int ypos = y;
		int rightSlope = 1;
		int downSlope = 1;
		int color = -1;
		int index = -1;
		char prevChar = ' '; 
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			int tmpIndex = mapChar(c, this, prevChar, mapedChars);
			prevChar = c;
			if( tmpIndex  == -6 ){
			}else if (tmpIndex == -2) {
			// rgb from the tag table
				color = ((int[]) tagTable.get("" + text.charAt(i+1) + text.charAt(i+2)))[0];
				int g = ((int[]) tagTable.get("" + text.charAt(i+1) + text.charAt(i+2)))[1];
				int b = ((int[]) tagTable.get("" + text.charAt(i+1) + text.charAt(i+2)))[2];
				// Skip the key so its two chars are not drawn.
				i += 2;
				painter.setColorRgb(color,g,b);
							
			} else if (tmpIndex == -3) {
				// Three decimal digits per channel: 0x040E then "255128000" gives 255, 128, 0;
				// color is then non-negative, so later glyphs get a background.
				color = Integer.parseInt("" + text.charAt(i+1) + text.charAt(i+2) + text.charAt(i+3));
				int g = Integer.parseInt("" + text.charAt(i+4) + text.charAt(i+5) + text.charAt(i+6));
				int b = Integer.parseInt("" + text.charAt(i+7) + text.charAt(i+8) + text.charAt(i+9));
				i += 9;
				painter.setColorRgb(color,g,b);
			
			} else if (tmpIndex == -4) {
				// Ends the colored span: later glyphs get no background fill and the painter goes
				// back to black.
				color = -1;
			painter.setColor(0x000000);
			
			} else {
				int lWidth = 0;
				// index counts drawn items and line breaks, so index == 0 marks the first one.
				index ++;
				if (tmpIndex == -5) { // line break
					// Lines sit one pixel apart beyond cellHeight.
					ypos = ypos + downSlope * (cellHeight +1);
					xpos = x;
					rightSlope = 1;	
				} else {
					if (tmpIndex < 900) {
						// Codes past the sheet or the sprite array are skipped without moving
						// xpos.
						if(tmpIndex > glyphBounds.length-1 ) {
							continue;
						}
					}
					else {
						if( (tmpIndex - 900) > sprites.length-1 ) {
							continue;
						}
					}
					lWidth = glyphWidth(tmpIndex);
					
					if (color >= 0 ) {
						// Inside a colored span each glyph gets a background in the tag color, one
						// pixel wider on the right and, for the first item, one more on the left.
						int filldx = index == 0 ? 1 : 0;
						//Upper Slash
						painter.fillRect(xpos - filldx, ypos, lWidth +1 + filldx , cellHeight );
					} else {
						// Just before a tag, a one-pixel strip in the coming tag's color is drawn
						// at this glyph's right edge.
						if( i <= len -2 ) {
							char cConst = text.charAt(i+1);
							int nextCharR = 0, nextCharG = 0, nextCharB = 0;
							if (cConst == 0x040D) {
								nextCharR =  ((int[]) tagTable.get("" + text.charAt(i+2) + text.charAt(i+3)))[0];
								nextCharG =  ((int[]) tagTable.get("" + text.charAt(i+2) + text.charAt(i+3)))[1];
								nextCharB =  ((int[]) tagTable.get("" + text.charAt(i+2) + text.charAt(i+3)))[2];
								
								painter.setColorRgb(nextCharR, nextCharG, nextCharB);
								// Right slash
								painter.fillRect(xpos + lWidth - 1, ypos, rightSlope, cellHeight);
							}
							else if (cConst == 0x040E) {
								nextCharR = Integer.parseInt("" + text.charAt(i+2) + text.charAt(i+3) + text.charAt(i+4));
								nextCharG =  Integer.parseInt("" + text.charAt(i+5) + text.charAt(i+6) + text.charAt(i+7));
								nextCharB =  Integer.parseInt("" + text.charAt(i+8) + text.charAt(i+9) + text.charAt(i+10));

								painter.setColorRgb(nextCharR, nextCharG, nextCharB);
								// Right slash
								painter.fillRect(xpos + lWidth - 1 , ypos, rightSlope, cellHeight);
							}
						}
					}

					if (clippSize > 0) {
						// Stops when this glyph plus the next would reach clippSize: with x = 0,
						// xpos = 32, both widths 8 and clippSize 40, 32 + 8 + 8 = 48 >= 40, so the
						// clip glyph is drawn at 32 instead and drawing ends.
						if (xpos - x + lWidth
								+ (i + 1 < len ? glyphWidth(mapChar(text.charAt(i + 1), this, c, mapedChars)) : 0) >= clippSize) {
							if (clippSize > 0) {
								tmpIndex = mapChar(clipSymbol, this, ' ', mapedChars);
								if (tmpIndex >= 0) {
									// The clip glyph is drawn with the current glyph's width.
									painter.drawTransformed(image, offsetX + glyphBounds[tmpIndex][0], offsetY + glyphBounds[tmpIndex][2],
											lWidth, cellHeight, 0x0, xpos, ypos);
								}
							}
							break;
						}
					}

					if (tmpIndex >= 900) {
						animatedText = true;
						sprites[tmpIndex - 900].draw(painter, xpos, ypos);
					} else {
						painter.drawTransformed(image, offsetX + glyphBounds[tmpIndex][0], offsetY + glyphBounds[tmpIndex][2],
								lWidth, cellHeight, 0x0, xpos, ypos );
						
					}
					// The pen moves by the glyph width, so proportional sheet glyphs pack tightly.
					xpos += lWidth;
				}
		
			}
		}

		return animatedText;
	}



}
