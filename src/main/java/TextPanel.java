/*
 * Draws text panels on a fixed 176 × 220 screen: a dialog box of wrapped lines, an
 * upward-scrolling page, and paged help and about screens. All state is static, so every instance
 * shares one font, one loaded text and one layout; constructing an instance sets the font and the
 * row height that all drawing uses. Text resources are UTF-8 with a header line, a line-count line
 * and then that many lines, each ended by byte 13 and one more byte. Help and about paging reads
 * and writes page start positions kept in GameCanvas, so page n reads the start that drawing page
 * n-1 stored.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPanel {

    /**
     * Character position in lines[lineIndex] where drawText begins; 0 means the line's opening row
     * comes first.
     */
    static int charOffset = 0;
    static int lineIndex = 0;
    static Font font = null;
    /**
     * Each row takes lineHeight + 1 pixels in drawText and in the layout methods.
     */
    static int lineHeight = 0;
    static byte pageFlag = -1;
    /**
     * Number of rows that fit in the clip box; drawText draws at most this many.
     */
    static int lineCount = 0;
    static int clipX = 0;
    static int clipY = 0;
    static int clipWidth = 0;
    static int clipHeight = 0;
    /**
     * Scratch buffer for the loaders, set back to null after each successful load.
     */
    static byte[] rawData = null;
    /**
     * Cleared by drawPage once the text has scrolled far enough; after that scrollDown does
     * nothing and drawWrappedLine may draw the end cursor.
     */
    static boolean hasMore = false;
    /**
     * Pixels by which drawPage shifts the text upward; grows by 2 per scrollDown.
     */
    static int scrollOffset = 0;
    // 视图坐标
    static int panelX;
    // 视图坐标
    static int panelY;
    // 面板(View)的大小
    static int panelWidth;
    // 面板(View)的大小
    static int panelHeight;
    static byte layoutMode;
    static byte pageCursor;
    static String[] helpLines;
    static String[] aboutLines;
    static boolean framed = false;
    static Image cornerImage;
    static Image tileImage;
    static final byte MAX_FRAME_DIGIT = 6;
    private static byte frameTick = 0;
    private static final byte MAX_FRAME = 3;
    /**
     * Text loaded by loadText; lineIndex picks the entry that drawText and drawPage show.
     */
    static String[] lines;
    static String title;
    /**
     * When true, drawText's first row shows characters 2..7 of the line instead of title.
     */
    static boolean wrapped;
    static String[] extraLines;
    static byte cursor;
    static byte pageMark;
    static String message;


    private static void reset() {
    }

    public TextPanel() throws Exception {
        this(Font.getDefaultFont());
    }

    public TextPanel(Font font) throws Exception {
        TextPanel.font = font;
        lineHeight = font.getHeight();
    }

    /**
     * Loads /arret.utf into lines, then sizes the dialog box for the given row count.
     */
    public void showPage(int lines) throws Exception {
        reset();
        loadText("/arret.utf");
        initLayout(lines);
    }

    /**
     * Box anchored to y = 210: with lineHeight 15 and 3 rows the height is 48 and the top 162, and
     * the 10-pixel margin on each side gives width 156.
     */
    private static final void initLayout(int lineCount) {
        TextPanel.lineCount = lineCount;
        clipHeight = (lineHeight + 1) * lineCount;
        clipX = 10;
        clipY = 210 - clipHeight;
        clipWidth = 176 - (clipX << 1);
    }

    /**
     * Row count is height divided by lineHeight + 1, rounded down; height 50 with lineHeight 15
     * gives 3 rows, and fewer than one row throws.
     */
    public static final void setClipArea(int x, int y, int width, int height, boolean framed) throws Exception {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        lineCount = clipHeight / (lineHeight + 1);
        if (lineCount < 1) {
            throw new Exception("creatediaclip height is enough");
        }
    }

    /**
     * Rewinds to the start of line lineInd and re-enables scrolling and the cursor animation.
     */
    public static final void setText(int lineInd, String title, boolean wrapped) {
        charOffset = 0;
        lineIndex = lineInd;
        TextPanel.title = title;
        TextPanel.wrapped = wrapped;
        scrollOffset = 0;
        cursor = -1;
        hasMore = true;
        frameTick = 0;
    }

    public static final void scrollDown() {
        if (hasMore) {
            scrollOffset += 2;
        }
    }

    public static final boolean hasMore() {
        return hasMore;
    }

    public static final void setCharOffset(int charOffset) {
        TextPanel.charOffset = charOffset;
    }

    /**
     * frameTick cycles 0, 1, 2, 3, 0 and is the cursor icon's vertical pixel offset. It advances
     * only while GameCanvas.animTick is set.
     */
    public static void updateFrame() {
        if (GameCanvas.animTick) {
            if (frameTick < MAX_FRAME) {
                frameTick++;
            } else {
                frameTick = 0;
            }
        }
    }

    /**
     * Draws up to lineCount rows of lines[lineIndex] from charOffset inside a checkered box 10
     * pixels larger on each side. charOffset is not changed here; the return value is the offset
     * where the next box should start, for setCharOffset, or -1 when the line ended in this box.
     */
    public static final int drawText(Graphics g, int shadowColor, int lineColor, int textColor) {
        int charOffs = charOffset;
        GameCanvas.fillCheckerBox(g, clipX - 10, clipY - 10, clipWidth + 20, clipHeight + 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int charLeft = 0;
        int lineY = 0;
        for (int i = 0; i < lineCount; i++) {
            int charCount = 1;
            lineY = clipY + ((lineHeight + 1) * i);
            charLeft = lines[lineIndex].length() - (charOffs + charCount);
            // On the line's first row either title or characters 2..7 are shown, and the text then
            // continues at offset 8 (2 + 6).
            if (charOffs == 0 && charLeft > 0) {
                int begin = 2;
                int end = 6;
                if (!wrapped) {
                    drawOutlinedText(g, title, 0, title.length(), shadowColor, textColor, clipX, lineY, 20);
                } else {
                    drawString(g, lines[lineIndex], begin, end, shadowColor, textColor, clipX, lineY, 20);
                }
                charOffs = begin + end;
            } else {
                // Grows the row one character at a time while the row plus one more character
                // stays narrower than clipWidth, stopping at the end of the string.
                while (charLeft > 0 && font.stringWidth(lines[lineIndex].substring(charOffs, charOffs + charCount + 1)) < clipWidth) {
                    charCount++;
                    charLeft = lines[lineIndex].length() - (charOffs + charCount);
                }
                // charLeft <= 0 means the rest of the line fits in this row: it is drawn, followed
                // by the cursor icon, and drawing stops.
                if (charLeft <= 0) {
                    drawString(g, lines[lineIndex], charOffs, charCount + charLeft, shadowColor, lineColor, clipX, lineY, 20);
                    int cursorX = clipX + font.stringWidth(lines[lineIndex].substring(charOffs, charOffs + charCount + charLeft));
                    // The clip is one softKeyWidth square, and the sheet is shifted left by two
                    // frames so only its third frame shows. frameTick makes it bob.
                    g.setClip(cursorX, lineY + frameTick, GameCanvas.softKeyWidth, GameCanvas.softKeyWidth);
                    g.drawImage(GameCanvas.softKeyImage, cursorX - 2 * GameCanvas.softKeyWidth, lineY + frameTick, 20);
                    break;
                }
                drawString(g, lines[lineIndex], charOffs, charCount, shadowColor, lineColor, clipX, lineY, 20);
                // On the last row of a full box the cursor is drawn after the text.
                if (i == (lineCount - 1)) {
                    int cursorX = clipX + font.stringWidth(lines[lineIndex].substring(charOffs, charOffs + charCount));
                    g.setClip(cursorX, lineY + frameTick, GameCanvas.softKeyWidth, GameCanvas.softKeyWidth);
                    g.drawImage(GameCanvas.softKeyImage, cursorX - 2 * GameCanvas.softKeyWidth, lineY + frameTick, 20);
                }
                charOffs += charCount;
            }
        }
        // Returning -1 tells the caller the whole line has been shown.
        if (charLeft > 0) {
            return charOffs;
        } else {
            return -1;
        }
    }

    /**
     * Scrolls lines[lineIndex] upward from y = 210 minus scrollOffset, starting at character offset
     * 6.
     */
    public static void drawPage(Graphics g) {
        int offset = 6;
        int rowHeight = lineHeight + 1;
        int startY = 210;
        int i = 0;
        int fgColor = 0xff00ff;
        int bgColor = 0xffffff;
        GameCanvas.fillCheckerBox(g, 0, 0, 176, 220);
        g.setClip(15, 15, 146, 190);
        while (offset >= 0) {
            // drawWrappedLine returns -1 after the last row, which ends the loop; each row sits
            // rowHeight below the previous one.
            offset = drawWrappedLine(g, lines[lineIndex], offset, 15, startY + i * rowHeight - scrollOffset, fgColor, bgColor, true);
            i++;
        }
        // Ends scrolling once the row after the last would sit above y = 150. Example: with
        // rowHeight 16 and 10 rows, 210 + 160 − scrollOffset < 150 needs scrollOffset above 220,
        // that is 111 scrollDown calls.
        if (startY + i * rowHeight - scrollOffset + 70 < 220) {
            hasMore = false;
        }
    }

    /**
     * Draws one row of str from offset, at most 176 − 2 × offsetX pixels wide, and returns where
     * the next row starts or -1 when str is used up. A '/' ends the row early and is skipped
     * without being drawn: for "ab/cd" from 0, the row shows "ab" and 3 is returned.
     */
    public static int drawWrappedLine(Graphics g, String str, int offset, int offsetX, int offsetY, int shadowColor, int lineColor, boolean hasCursor) {
        int charOffset = offset;
        int compWidth = 176 - (offsetX << 1);
        boolean slashBreak = false;
        int additionalLine = 0;
        int charToDraw = 1;
        int charLeft = 0;
        charLeft = str.length() - (offset + charToDraw);
        while (charLeft > 0 && font.stringWidth(str.substring(charOffset, charOffset + charToDraw + 1)) < compWidth) {
            charToDraw++;
            charLeft = str.length() - (offset + charToDraw);
            if (str.charAt(offset + charToDraw - 1) == '/') {
                slashBreak = true;
                break;
            }
        }
        if (slashBreak) {
            additionalLine = -1;
        }
        if (charLeft > 0) {
            drawString(g, str, charOffset, charToDraw + additionalLine, shadowColor, lineColor, offsetX, offsetY, 20);
        } else {
            drawString(g, str, charOffset, charLeft + charToDraw + additionalLine, shadowColor, lineColor, offsetX, offsetY, 20);
            // The end cursor is drawn only when the caller asks for it and scrolling has finished.
            if (hasCursor && !hasMore) {
                int cursorX = offsetX + font.stringWidth(lines[lineIndex].substring(charOffset, charOffset + charToDraw + additionalLine + charLeft));
                g.setClip(cursorX, offsetY, GameCanvas.softKeyWidth, GameCanvas.softKeyWidth);
                g.drawImage(GameCanvas.softKeyImage, cursorX - 2 * GameCanvas.softKeyWidth, offsetY, 20);
            }

        }
        charOffset += charToDraw;
        if (charLeft > 0) {
            return charOffset;
        } else {
            return -1;
        }
    }

    /**
     * Draws the string four times in shadowColor, shifted one pixel left, right, up and down, then
     * once in textColor on top, which gives a one-pixel outline.
     */
    public static final void drawOutlinedText(Graphics g, String str, int offset, int len, int shadowColor, int textColor, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(shadowColor);
        g.drawSubstring(str, offset, len, x - 1, y, anchor);
        g.drawSubstring(str, offset, len, x + 1, y, anchor);
        g.drawSubstring(str, offset, len, x, y - 1, anchor);
        g.drawSubstring(str, offset, len, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawSubstring(str, offset, len, x, y, anchor);
    }

    /**
     * The clip is reset to the whole screen first, so the text is not cut by a clip set earlier.
     */
    public static final void drawString(Graphics g, String str, int offset, int len, int shadowColor, int textColor, int x, int y, int anchor) {
        g.setFont(font);
        g.setClip(0, 0, 176, 220);
        g.setColor(textColor);
        g.drawSubstring(str, offset, len, x, y, anchor);
    }

    public static final int getLastIndex() {
        return lines.length - 1;
    }

    public static final byte[] getRawData() {
        return rawData;
    }

    /**
     * Centers the panel, so x = 20 gives width 136, then loads both the help and the about text; a
     * missing file leaves that array null.
     */
    public void setPanel(int x, int y, boolean framed) {
        panelX = x;
        panelY = y;
        panelWidth = 176 - (panelX << 1);
        panelHeight = 220 - (panelY << 1);
        TextPanel.framed = framed;
        // 读取帮助信息
        helpLines = readLines("/help.utf");
        aboutLines = readLines("/about.utf");
    }


    /**
     * helpPageStarts[pageNum - 1] must hold this page's start (line, char offset), so pageNum is
     * at least 1. On return 0, the next page's start is stored in helpPageStarts[pageNum]. Returns
     * -1 when the text ends on this page.
     */
    public static final int drawHelpPage(Graphics g, int pageNum) 
    {
        int offsetY = panelY;
        int offsetNextY = font.getHeight() + 2;

        int lineIndex =GameCanvas.helpPageStarts[pageNum-1][0];
        int charOffset=GameCanvas.helpPageStarts[pageNum-1][1];
        if (framed) {
            GameCanvas.fillCheckerBox(g, panelX - 10, panelY - 10, panelWidth + 20, panelHeight + 20);
        }
        // A new row starts while one more row height (font height + 2) fits, with 2 pixels of
        // slack.
        while (offsetY < (panelY + panelHeight - offsetNextY + 2)) {

            g.setClip(0, 0, 176, 220);
            // Character 3 of each line is a marker: '-' is a page break, '+' a centered heading
            // drawn from character 4, and anything else a paragraph whose text starts at character
            // 3.
            if (charOffset == 0) {
                if (helpLines[lineIndex].charAt(3) == '-') {
                    if (lineIndex < helpLines.length - 1) {
                        lineIndex++;
                    } else {
                        // 没有下页
                        return -1;
                    }
                    // A break met mid-page ends the page with lineIndex already past the marker;
                    // at the top of a page the marker is skipped but its row is still used.
                    if (offsetY != panelY) {
                        break;
                    }
                } else if (helpLines[lineIndex].charAt(3) == '+') {
                    // 加粗处理功能
                    GameCanvas.drawOutlinedText(g, helpLines[lineIndex].substring(4), 0xd4e980, 0x185a05, 176 / 2, offsetY, 17);
                    // -1 makes the code below move on to the next line, as a finished paragraph
                    // does.
                    charOffset = -1;
                } else {
                    int fgColor = 0xd4e980;
                    int bgColor = 0x185a05;
                    charOffset = drawWrappedLine(g, helpLines[lineIndex], charOffset + 3, panelX, offsetY, fgColor, bgColor, false);
                }
            } else {
                int fgColor = 0xd4e980;
                int bgColor = 0x185a05;
                charOffset = drawWrappedLine(g, helpLines[lineIndex], charOffset, panelX, offsetY, fgColor, bgColor, false);
            }
            // A negative offset means the paragraph is done: move to the next line from its start,
            // or return -1 if it was the last line.
            if (charOffset < 0) {
                charOffset = 0;
                if (lineIndex < helpLines.length - 1) {
                    lineIndex++;
                } else {
                    // 没有下页
                    return -1;
                }
            }
            offsetY += offsetNextY;
        }
        // Stores where page pageNum + 1 starts and counts it as available.
        GameCanvas.helpPageStarts[pageNum][0]=lineIndex;
        GameCanvas.helpPageStarts[pageNum][1]=charOffset;
        GameCanvas.helpPageCount=pageNum+1;
        return 0;
    }

    /**
     * Same paging as drawHelpPage, using aboutLines, aboutPageStarts and aboutPageCount. The clip
     * is not reset before each row.
     */
    public static final int drawAboutPage(Graphics g, int pageNum) 
    {
        int offsetY = panelY;
        int offsetNextY = font.getHeight() + 2;

        int lineIndex =GameCanvas.aboutPageStarts[pageNum-1][0];
        int charOffset=GameCanvas.aboutPageStarts[pageNum-1][1];
        if (framed) {
            GameCanvas.fillCheckerBox(g, panelX - 10, panelY - 10, panelWidth + 20, panelHeight + 20);
        }
        while (offsetY < (panelY + panelHeight - offsetNextY + 2)) {
            if (charOffset == 0) {
                if (aboutLines[lineIndex].charAt(3) == '-') {
                    if (lineIndex < aboutLines.length - 1) {
                        lineIndex++;
                    } else {
                        // 没有下页
                        return -1;
                    }
                    if (offsetY != panelY) {
                        break;
                    }
                } else if (aboutLines[lineIndex].charAt(3) == '+') {
                    // 加粗处理功能
                    GameCanvas.drawOutlinedText(g, aboutLines[lineIndex].substring(4), 0xd4e980, 0x185a05, 176 / 2, offsetY, 17);
                    charOffset = -1;
                } else {
                    int fgColor = 0xd4e980;
                    int bgColor = 0x185a05;
                    charOffset = drawWrappedLine(g, aboutLines[lineIndex], charOffset + 3, panelX, offsetY, fgColor, bgColor, false);
                }
            } else {
                int fgColor = 0xd4e980;
                int bgColor = 0x185a05;
                charOffset = drawWrappedLine(g, aboutLines[lineIndex], charOffset, panelX, offsetY, fgColor, bgColor, false);
            }
            if (charOffset < 0) {
                charOffset = 0;
                if (lineIndex < aboutLines.length - 1) {
                    lineIndex++;
                } else {
                    // 没有下页
                    return -1;
                }
            }
            offsetY += offsetNextY;
        }
        // As in drawHelpPage, stores the next page's start and raises the page count.
        GameCanvas.aboutPageStarts[pageNum][0]=lineIndex;
        GameCanvas.aboutPageStarts[pageNum][1]=charOffset;
        GameCanvas.aboutPageCount=pageNum+1;
        return 0;
    }

    /**
     * Returns null and prints the error on any failure, including a missing file or an unparsable
     * count line.
     */
    private final String[] readLines(String fileName) {
        String[] ret = null;
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(fileName);
            if (is == null) {
                throw new NullPointerException(fileName);
            }
            // The whole resource is taken with a single read call sized by available().
            rawData = new byte[is.available()];
            is.read(rawData);
            int offset = 0;
            // Skip header line
            offset += readLine(rawData, offset).length + 2;
            // Read line count
            byte[] line = readLine(rawData, offset);
            offset += line.length + 2;
            int lineCount = Integer.parseInt(new String(line, "UTF-8"));
            ret = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                line = readLine(rawData, offset);
                offset += line.length + 2;
                ret[i] = new String(line, "UTF-8");
            }
            rawData = null;
            is.close();
        } catch (Exception e) {
            System.out.println(fileName + " Create info error " + e);
            return null;
        }
        return ret;
    }

    /**
     * Same format as readLines, but fills lines and throws instead of returning null.
     */
    private final void loadText(String fileName) throws Exception {
        InputStream is = getClass().getResourceAsStream(fileName);
        if (is == null) {
            throw new NullPointerException(fileName);
        }
        rawData = new byte[is.available()];
        is.read(rawData);
        int offset = 0;
        byte[] line = readLine(rawData, offset);
        offset += line.length + 2;
        line = readLine(rawData, offset);
        offset += line.length + 2;
        int lineCount = Integer.parseInt(new String(line, "UTF-8"));
        lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            line = readLine(rawData, offset);
            offset += line.length + 2;
            lines[i] = new String(line, "UTF-8");
        }

        rawData = null;
        is.close();
    }

    // Tiles the box with 16px cells of tileImage: first cell for the leading edge,
    // second for the inside, third for the trailing edge (in both directions).
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        int newX = x;
        int newY = y;
        int offsetX = 0;
        int offsetY = 0;
        int partWidth = 16;
        // Rows and columns advance in 16-pixel steps while a whole cell still fits before the far
        // edge; the last column and row are then placed flush with that edge. For width 40,
        // columns start at x and x + 16, and the edge column at x + 24, overlapping the one before
        // it.
        while (newY < y + height - partWidth) {
            offsetY = (newY == y) ? 0 : 1;
            while (newX < x + width - partWidth) {
                offsetX = (newX == x) ? 0 : 1;
                g.setClip(newX, newY, partWidth, partWidth);
                g.drawImage(tileImage, newX - offsetX * partWidth, newY - offsetY * partWidth, 20);
                newX += partWidth;
            }
            g.setClip(x + width - partWidth, newY, partWidth, partWidth);
            // Shifting the sheet left by two cells shows its third cell inside the edge clip.
            g.drawImage(tileImage, x + width - partWidth - 2 * partWidth, newY - offsetY * partWidth, 20);
            newY += partWidth;
            newX = x;
        }
        while (newX < x + width - partWidth) {
            offsetX = (newX == x) ? 0 : 1;
            g.setClip(newX, y + height - partWidth, partWidth, partWidth);
            // The bottom row uses the sheet's third row of cells, shifted up by two cells.
            g.drawImage(tileImage, newX - offsetX * partWidth, y + height - partWidth - 2 * partWidth, 20);
            newX += partWidth;
        }
        g.setClip(x + width - partWidth, y + height - partWidth, partWidth, partWidth);
        g.drawImage(tileImage, x + width - partWidth - 2 * partWidth, y + height - partWidth - 2 * partWidth, 20);
    }

    /**
     * Returns the bytes from offset up to, but not including, the first byte 13; callers skip that
     * byte and the one after it. With no byte 13 ahead, indexing runs past the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    private final byte[] readLine(byte[] rawData, int offset) throws Exception {
        int i = 0;
        while (rawData[offset + i] != 13) {
            i++;
        }
        byte[] line = new byte[i];
        System.arraycopy(rawData, offset, line, 0, i);
        return line;
    }
}
