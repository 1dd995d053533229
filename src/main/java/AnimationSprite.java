/*
 * Loads a frame-based sprite from a binary resource plus one image, then draws a chosen frame by
 * copying rectangles of that image to the screen. readData parses the stream into cell rectangles,
 * per-frame part lists, frame bounds and actions; drawFrame walks one frame's parts and clips each
 * cell out of the image; getFrame and getDelay read single action steps. Parsing must complete
 * before drawing, because drawFrame indexes cellData and frameParts and draws from image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * cellData holds 4 shorts per cell: x, y, width and height in the image. Each frameParts row holds
 * 4 shorts per part: cell index, draw mode, x and y offset. frameBounds holds 4 bytes per frame:
 * left, top, right and bottom around the origin. Each actions row holds 2 bytes per step: frame
 * and delay.
 */
public class AnimationSprite {

    /**
     * Format byte from the stream header; readData parses the body only when it is 2.
     */
    int format = 1;
    int frameIndex = 0;
    int cellCount;
    /**
     * Overwritten for every frame during parsing, so after readData it holds only the last frame's
     * part count.
     */
    int partCount;
    int frameCount;
    int actionCount;
    /**
     * Overwritten for every action during parsing, so after readData it holds only the last
     * action's step count.
     */
    int stepCount;
    Image image = null;
    int width;
    int height;
    int[] offsets;
    int actionIndex = 0;
    short[] cellData = null;
    public byte[] frameBounds = null;
    public byte[] extraFlags = null;
    short[][] frameParts = null;
    byte[][] actions = null;
    String name;
    int[][] boxes = null;

    public AnimationSprite() 
    {
        // This constructor loads nothing, so cellData, frameParts, actions and image stay null.
        actionIndex = -1;
    }

    public AnimationSprite(String actionPath, String imgPath) 
    {
        // The action data is read before the image; if either step throws, the error is printed
        // and the fields set so far are kept, so width and height stay 0 when the image fails to
        // load.
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(actionPath));
            name = actionPath;
            readData(in);
            in.close();
            image = Image.createImage(imgPath);
            width = image.getWidth();
            height = image.getHeight();
        } catch (Exception e) {
            System.out.print("create action" + name + " error " + e);
        }
    }

    /**
     * Size 2 gives a signed short, size 1 an unsigned byte 0..255 (or -1 at end of stream), and
     * any other size reads nothing and returns 0.
     */
    public int readValue(DataInputStream in, int size) throws Exception {
        if (size == 2) {
            return in.readShort();
        } else if (size == 1) {
            return in.read();
        } else {
            return 0;
        }
    }

    /**
     * Returns the number of bytes consumed, summed step by step; for any format but 2 only the 2
     * header bytes are read. Example: one cell, one type 0 frame with one part, and one type 0
     * action with one step gives 2+2+8+2+4+1+2+8+2+1+2+4 = 38.
     */
    public int readData(DataInputStream in) throws Exception {
        int total = 0;
        format = in.read();
        in.read();
        total += 2;
        if (format == 2) {
            cellCount = in.readUnsignedShort();
            total += 2;
            cellData = new short[cellCount * 4];
            for (int i = 0; i < cellCount; i++) {
                for (int j = 0; j < 4; j++) {
                    // Values above 32767 wrap negative in the short array; drawFrame reads them
                    // back with & 0xffff.
                    cellData[i * 4 + j] = (short) in.readUnsignedShort();
                    total += 2;
                }
            }
            frameCount = in.readUnsignedShort();
            total += 2;
            extraFlags = new byte[frameCount * 4];
            frameBounds = new byte[frameCount * 4];
            frameParts = new short[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                for (int j = 0; j < 4; j++) {
                    // Bounds are stored as signed bytes, so each edge lies in -128..127.
                    frameBounds[i * 4 + j] = (byte) in.read();
                    total++;
                }
                // Type 0 clears this frame's four flag bytes and type 1 reads them; any other type
                // reads nothing and leaves them 0 from allocation.
                int type = in.read();
                total++;
                if (type == 0) {
                    for (int j = 0; j < 4; j++) {
                        extraFlags[i * 4 + j] = 0;
                    }
                } else if (type == 1) {
                    for (int j = 0; j < 4; j++) {
                        extraFlags[i * 4 + j] = (byte) in.read();
                        total++;
                    }
                }
                partCount = in.readUnsignedShort();
                total += 2;
                // A part count of 0 gives an empty array, for which drawFrame draws nothing.
                frameParts[i] = new short[partCount * 4];
                for (int j = 0; j < partCount; j++) {
                    for (int k = 0; k < 4; k++) {
                        frameParts[i][j * 4 + k] = in.readShort();
                        total += 2;
                    }
                }
            }
            actionCount = in.readShort();
            total += 2;
            boxes = new int[actionCount][4];
            actions = new byte[actionCount][];
            for (int i = 0; i < actionCount; i++) {
                int type = in.read();
                total++;
                // Only type 1 actions read a box; others keep four zeros.
                if (type == 1) {
                    for (int j = 0; j < 4; j++) {
                        boxes[i][j] = in.readInt();
                        total += 4;
                    }
                }
                stepCount = in.readShort();
                total += 2;
                actions[i] = new byte[stepCount * 2];
                for (int j = 0; j < stepCount; j++) {
                    // Steps are stored as 16-bit values but only the low byte is kept, so only
                    // -128..127 survive. E.g. 200 becomes -56.
                    actions[i][j * 2] = (byte) in.readShort();
                    total += 2;
                    actions[i][j * 2 + 1] = (byte) in.readShort();
                    total += 2;
                }
            }
        } 
        return total;
    }

    /**
     * Returns the step's delay byte, which is signed (-128..127); an out-of-range action or step
     * index gives -1.
     */
    public int getDelay(int index, int subindex) {
        if (index >= 0 && index < actionCount) {
            if (subindex >= 0 && subindex < actions[index].length / 2) {
                return actions[index][subindex * 2 + 1];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * A bad action index returns -2 and a bad step index -1, so callers can tell the two apart.
     */
    public byte getFrame(int index, int subindex) {
        if (index >= 0 && index < actionCount) {
            if (subindex >= 0 && subindex < actions[index].length / 2) {
                return actions[index][subindex * 2];
            } else {
                return -1;
            }
        } else {
            return -2;
        }
    }

    /**
     * Rewrites each part's y offset above 40 in place as if it were a signed byte: 250 becomes -6,
     * while 30 is left alone.
     */
    public void normalizeFrame(int index) {
        short[] parts = frameParts[index];
        for (int i = 0; i < parts.length; i += 4) {
            if (parts[i + 3] > 40) {
                parts[i + 3] -= 256;
            }
        }
    }

    /**
     * Each part's cell rectangle is taken from cellData at 4 × cell index and placed at (x, y)
     * plus the part offset; anchor 20 is TOP | LEFT. An exception is caught and printed, so
     * drawing stops at the first failing part.
     */
    public void drawFrame(Graphics g, int x, int y, boolean reverse, boolean xflip, int index) 
    {
        try {
            short[] parts = frameParts[index];
            for (int i = 0; i < parts.length; i += 4) {
                // & 0xffff reads the stored shorts as unsigned 0..65535.
                int cellIndex = parts[i] & 0xffff;
                cellIndex *= 4;
                int drawMode = parts[i + 1] & 0xffff;
                int srcX = cellData[cellIndex] & 0xffff;
                int srcY = cellData[cellIndex + 1] & 0xffff;
                int srcW = cellData[cellIndex + 2] & 0xffff;
                int srcH = cellData[cellIndex + 3] & 0xffff;
                int dstX = parts[i + 2];
                int dstY = parts[i + 3];
                int cellX = x + dstX;
                int cellY = y + dstY;
                switch (drawMode) {
                    case 0:
                        // Clipping to the destination cell and drawing the whole image shifted
                        // back by (srcX, srcY) shows just that cell. Example: a cell at (32, 0), a
                        // part offset of (5, 7) and x = y = 100 give the clip at (105, 107) and
                        // the image at (73, 107).
                        g.setClip(cellX, cellY, srcW, srcH);
                        g.drawImage(image, x + dstX - srcX, y + dstY - srcY, 20);
                        
                        break;
                    case 1:
                        // Mirrored cell: drawn so its right edge sits at x + dstX
                        int drawX = x + dstX - srcW;
                        g.setClip(drawX, cellY, srcW, srcH);
                        g.drawRegion(image, srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR, drawX, cellY, 20);

                        break;
                    // Other draw modes draw nothing.
                    default:

                        break;
                }
            }
        } catch (Exception e) {
            System.out.println("draw action" + name + " img error: " + e);
        }
    }
}
