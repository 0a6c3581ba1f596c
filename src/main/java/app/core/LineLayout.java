/*
 * Breaks a GlyphParser's codes into lines no wider than a given width and draws them with a
 * BitmapFont. layoutCore scans the codes once, recording each line's start and end index, breaking
 * after the last space (code 0) when it can and always at -5; it then copies each line's codes and
 * colors and sums pixel widths. Optional area rows {top, bottom, inset, side, ...} narrow lines at
 * given y offsets, and drawLinesIn reads the same rows to place each line. A line limit truncates
 * the text and puts a marker in place of its last glyph.
 */
package app.core;

import java.util.Vector;

import javax.graphics.render.Painter;

/**
 * LineLayout
 * 
 * information and visulization if GlyphParsers glyps
 * 
 */
public final class LineLayout {
    /**
     * Per line: codes, colors and pixel widths, all indexed by line.
     */
    private int[][] lineGlyphs;
    private int[][] lineColors;
    private int[] lineWidths;
    /**
     * cellHeight + gap from the last layout; drawLinesIn moves down by it after each line.
     */
    private int lineStep;
    private int maxWidth;
    private int lineGap;

    public LineLayout() {
    }

    public final int lineCount() {
        if (lineGlyphs == null) return 0;
        return lineGlyphs.length;
    }

    public final int getLineStep() {
        return lineStep;
    }

    public final int[] getLineWidths() {
        return lineWidths;
    }

    public final int getMaxWidth() {
        return maxWidth;
    }

    public final int blockHeight(BitmapFont font) {
        int lines = lineCount();
        // Gaps only between lines: 3 lines of 8 pixels with gap 2 give 24 + 4 = 28.
        return lines * font.cellHeight + Math.max(0, lines - 1) * lineGap;
    }

    public final void layout(GlyphParser gp, int width, int gap, BitmapFont font) {
        // No line limit: maxSize -1 never equals a line count.
        layoutCore(gp, width, -1, ' ', gap, font, null, 0);
    }

    public final void layoutAligned(GlyphParser gp, int width, int hAlign, char truncMark, int lineCount, BitmapFont font) {
        // Caps at two lines with gap 1; on overflow truncMark's glyph replaces the last glyph.
        layoutCore(gp, width, 2, truncMark, 1, font, null, 0);
    }

    public final void layoutInArea(GlyphParser gp, int width, int gap, BitmapFont font, int[][] inputLayout, int initTop) {
        // Lines are placed against inputLayout rows starting from y 0.
        layoutCore(gp, width, -1, ' ', gap, font, inputLayout, 0);
    }

    private void layoutCore(GlyphParser gp, int width, int maxSize, char marker, int gap, BitmapFont font, int[][] inputLayout, int initTop) {
        maxWidth = 0;
        lineGap = gap;

        {
        	int[] glyphs = gp.getCodes();
	        // Empty input leaves zero lines and lineStep 0.
	        if (glyphs.length <= 0) {
	            lineGlyphs = (new int[0][0]);
	            lineColors = (new int[0][0]);
	            lineWidths = new int[0];
	            lineStep = 0;
	            return;
	        }
        }

        lineGlyphs = null;
        lineWidths = null;
        lineColors = null;

        // Paired by position: line n covers codes v[n]..v1[n] inclusive; an end one less than the
        // start gives an empty line.
        Vector v = new Vector();//Line starts
        Vector v1 = new Vector();//Line ends

        int curStart = 0;
        int lineLen = 0;
        int wordLen = 0;

        int lastBreakOffset = 0;
        int lastBreakPos = 0;
        boolean insideWord = false;
        int[] layout = null;
        int y = initTop;

        int[] glyphs = gp.getCodes();
        int glyphCount = gp.glyphCount();

		boolean compressed = false;
        // A row's inset, layout[2], is taken off the width for lines whose top y falls in that
        // row; y is measured from the block's top.
        layout = findRow(inputLayout, y);
        int screnWidth = width - layout[2];
        
        for (int i = 0; i < glyphCount; i++) {
        	{
		        // At a space the two blocks together leave lastBreakPos = i and lastBreakOffset =
		        // -1, so a word-wrapped line ends just before the space, and wordLen restarts
		        // there.
		        if (glyphs[i] == 0) {//Word break
		            lastBreakOffset = 0;
		            lastBreakPos = i;
		        }
        	}

        	{
		        if (glyphs[i] == 0) {
		            lastBreakOffset = -1;
		            wordLen = 0;
		            insideWord = true;
		        }
        	}
        	
        	// When a row leaves fewer than 10 cells, an empty line is emitted, the row's fifth
        	// element is set to 1, y moves down and the same code is tried again (i -= 1) against
        	// the next row; rows reaching here need at least five elements.
        	if ( screnWidth != width && screnWidth/font.cellWidth < 10) { // Less than 10 cells wide
        	
                layout[4] = 1;
                v.addElement(curStart);
                v1.addElement(new Integer(curStart - 1));
                // Reaching the limit marks the text as truncated and stops the scan.
                if (v.size() == maxSize) {//Too much text to split 
                    compressed = true;//Truncated
                    break;
                }
                y += font.cellHeight + gap;
                layout = findRow(inputLayout, y);
                screnWidth = width - layout[2];
                i -= 1;	
        	}
        	else if (glyphs[i] == -5) {//Force break, return on next string
                v.addElement(curStart);
                v1.addElement(new Integer(i - 1));
                if (v.size() == maxSize) {
                    compressed = true;
                    break;
                }
                y += font.cellHeight + gap;
                layout = findRow(inputLayout, y);
                screnWidth = width - layout[2];
                curStart = i + 1;
                lineLen = 0;
                wordLen = 0;

                lastBreakPos = i;
                lastBreakOffset = 0;
                insideWord = false;
        	} else {
		        //Add glyph to line, check for break

		        if (glyphs[i] >= 900) {
		            // Sprite glyphs count one cell wide.
		            int bounds = font.cellWidth;
		            lineLen += bounds;
		            wordLen += bounds;
		        } else {
		            int bounds = font.glyphBounds[glyphs[i]][1] - font.glyphBounds[glyphs[i]][0] + 1;
		            lineLen += bounds;
		            wordLen += bounds;
		        }

		        // With 8-pixel glyphs and screnWidth 40, for codes a b c space d e, the e brings
		        // lineLen to 48, so the line ends at glyph 2 and the next starts at glyph 4.
		        if (lineLen > screnWidth && insideWord) {//Break at the last word break
		            v.addElement(curStart);
		            v1.addElement(new Integer(lastBreakPos + lastBreakOffset));
		            if (v.size() == maxSize) {
		                compressed = true;
		                break;
		            }
		            y += font.cellHeight + gap;
		            layout = findRow(inputLayout, y);
		            screnWidth = width - layout[2];
		            curStart = lastBreakPos + 1;
		            lineLen = wordLen;
		            insideWord = false;
		        } else if (lineLen > screnWidth) {//Break with fitting word
		            v.addElement(curStart);
		            v1.addElement(new Integer(i - 1));
		            if (v.size() == maxSize) {
		                compressed = true;
		                break;
		            }
		            y += font.cellHeight + gap;
		            layout = findRow(inputLayout, y);
		            screnWidth = width - layout[2];
		            curStart = i;
		            wordLen = 0;
		            lineLen = 0;
		            insideWord = false;
		        }
        	}
        }

        // At the limit no trailing line is added; otherwise the codes left from curStart form the
        // last line.
        if (maxSize > 0 && v.size() >= maxSize) {
        	if (maxSize > 0)
        		compressed = true;
        } else {//The remaining glyphs form the last line
            v.addElement(curStart);
            v1.addElement(new Integer(glyphs.length - 1));
        }

        lineGlyphs = (new int[v.size()][]);
        lineColors = (new int[v.size()][]);
        lineWidths = new int[v.size()];
        maxWidth = 0;

        int lineCount = v.size();
        for (int i = 0; i < lineCount; i++) {
            int start = ((Integer) v.elementAt(i)).intValue();
            int end = ((Integer) v1.elementAt(i)).intValue();
            lineGlyphs[i] = new int[end - start + 1];
            lineColors[i] = new int[end - start + 1];

            int lw = 0;
            for (int j = start; j <= end; j++) {
                int bounds;
                lineGlyphs[i][j - start] = glyphs[j];
                lineColors[i][j - start] = gp.colors[j];

                // Only on truncation does the last glyph of the last line become the marker's
                // glyph, and the line width then uses the marker's width.
                if (compressed && i == lineCount - 1 && j == end) {
                    if( marker != 0 ){
                    int code = font.charWidth(marker, font);
                    lineGlyphs[i][j - start] = code;
                    bounds = font.glyphBounds[code][1] - font.glyphBounds[code][0] + 1;
                    }else {
                    bounds = glyphs[j] < 900 ?
                            font.glyphBounds[glyphs[j]][1] - font.glyphBounds[glyphs[j]][0] + 1
                            : font.cellWidth;
                    }
                } else {
                    bounds = glyphs[j] < 900 ?
                            font.glyphBounds[glyphs[j]][1] - font.glyphBounds[glyphs[j]][0] + 1
                            : font.cellWidth;
                }
                lw += bounds;
            }
            lineWidths[i] = lw;
            maxWidth = Math.max(maxWidth, lw);
        }

        v.removeAllElements();
        v1.removeAllElements();

        lineStep = font.cellHeight + gap;
    }


    /**
     * Returns the first row whose [top, bottom] holds y; with no layout or no match it gives {0,
     * 0, 0, 0}, meaning full width.
     */
    private static int[] findRow(int[][] layout, int y) {
        if (layout == null) return new int[]{0, 0, 0, 0};

        for (int i = 0; i < layout.length; i++) {
            if (y < layout[i][0]) continue;
            if (y > layout[i][1]) continue;
            return layout[i];
        }

        return new int[]{0, 0, 0, 0};
    }

    public final boolean drawLines(Painter painter, int left, int top,
                                   int width, int height, int yAlign, int xAlign, BitmapFont font) {
        // No area rows, so every line uses the full width.
        return drawLinesIn(painter, left, top, width, height, yAlign, xAlign, font, null, 0);
    }

    public final boolean drawLinesIn(Painter painter, int left, int top,
                                     int width, int height, int yAlign, int xAlign, BitmapFont font, int[][] layout, int initTop) {
        if (lineGlyphs == null) return false;

        boolean animatedText = false;
        try {
            // yAlign is a pixel offset added to top.
            int slop = top + yAlign;
            int lineCount = lineWidths.length;
            // Glyphs are drawn cellHeight tall; the field lineStep, which adds the gap, moves to
            // the next line.
            int lineStep = font.cellHeight;

            int fixedLineStep = 0;
            int[] layout2D = findRow(layout, 0);

            for (int i = 0; i < lineCount; i++) {
                // A line starting at or below the box bottom ends the loop; lines wholly above top
                // are skipped but still advance slop.
                if (slop >= top + height) break;
                if (slop + lineStep > top) {

                int curTX = left;
                // xAlign 0 centers in the width left by the row inset, 1 aligns left, 2 aligns
                // right; side 0 puts the inset on the left and 1 on the right. Other values keep
                // curTX = left.
                if (xAlign == 0) {//Center
                    curTX = left + (layout2D[3] == 0 ? layout2D[2] : 0) + (width -  layout2D[2]) / 2;
                    curTX -= lineWidths[i] / 2;
                } else if (xAlign == 1) {//Left
                    curTX = left + (layout2D[3] == 0 ? layout2D[2] : 0);
                } else if (xAlign == 2) {// Right
                    curTX = left + width - lineWidths[i];
                    int off = layout2D[3] == 1 ? layout2D[2] : 0;
                    curTX -= off;
                }

                int linel = lineGlyphs[i].length;
                for (int j = 0; j < linel; j++) {
                    int index =lineGlyphs[i][j];
                    
                  	int bounds = index >= 900 ? font.cellWidth
                            : (font.glyphBounds[index][1] - font.glyphBounds[index][0] + 1);
                    // Colors are packed 0xRRGGBB from GlyphParser; the fills match
                    // BitmapFont.drawInternal, with a background behind colored glyphs and a
                    // one-pixel strip before a colored one.
                    if (lineColors[i][j] >= 0) {
                        int dx = j == 0 ? 1 : 0;
                        painter.setColor(lineColors[i][j]);
                        painter.fillRect(curTX - dx, slop, bounds + 1 + dx, lineStep);
                    } else if (j <= linel - 2 && lineColors[i][j + 1] >= 0) {
                        painter.setColor(lineColors[i][j + 1]);
                        painter.fillRect(curTX + bounds - 1, slop, 1, lineStep);
                    }

                    if (index >= 900) {
                        animatedText = true;
                        font.sprites[index - 900].draw(painter, curTX, slop);
                    } else {
                        painter.drawTransformed(font.image, font.offsetX
                                + font.glyphBounds[index][0],
                                font.offsetY + font.glyphBounds[index][2],
                                bounds, lineStep, 0x0, curTX, slop);
                    }

                    curTX += bounds;
                }
                }

                slop += this.lineStep;
                fixedLineStep += this.lineStep;
                // Rows are looked up by offset from the block's first line, matching the y that
                // layoutCore counted from 0.
                layout2D = findRow(layout, fixedLineStep);
            }

            return animatedText;
        } catch (Exception e) {
        	
            return animatedText;
        }
    }
}
