import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class represents the map and characters move on

public class TileMap {
    /**
     * Costs from this value up mean the tile cannot be walked, and calcPathDelta treats them as no
     * surface.
     */
    public static final int BLOCKED_COST = 300;
    public static byte viewCols = 0;
    public static byte viewRows = 0;
    public static final int OBJ_FIRST = 43;
    public static final int OBJ_HINT = 47;
    public static final int OBJ_COLUMN = 48;
    public static final int MOB_1 = 49;
    public static final int MOB_2 = 50;
    public static final int MOB_4 = 52;
    public static final int MOB_3 = 51;
    public static final int MOB_6 = 54;
    public static final int MOB_7 = 55;
    public static final int MOB_5 = 53;
    public static final int MOB_8 = 56;
    public static final int MOB_9 = 57;
    public static final int ITEM_FIRST = 58;
    public static final byte MAX_LEVEL = 5;
    private static byte level;
    private static byte nextHintText = 0;
    // table organized by tile type.
    private static final short moveCost[] = { /* 0 */ 0, 300, 300, 300, 300, 300, 300, 300,
        /* 8 */ 300, 300, 300, 300, 300, 300, 300, 6,
        /* 16 */ 60, 300, 300, 300, 11, 20, 3, 36,
        /* 24 */ 63, 30, 300, 300, 300, 2, 24, 46,
        /* 32 */ 64, 42, 20, 2, 2, 22, 20, 300,
        /* 40 */ 300, 300, 300, 400, 300, 3, 36, 0,
        /* 48 */ 500, 600, 0, 0, 0, 0, 0, 0,
        /* 56 */ 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte moveBias[] = { 0, 100, 100, 100, 100, 100, 100, 100,
                                            100, 100, 100, 100, 100, 100, 100, 6,
                                            -6, 10, 100, 100, 10, -2, 3, 3,
                                             -3, -3, 100, 100, 100, 2, 2, 2,
                                             -2, -2, -2, 2, 2, 20, -2, 100,
                                             100, 100, 100, 101, 102, 103, 104, 0,
                                              100, 100, 0, 0, 0, 0, 0, 0,
                                              0, 0, 0, 0, 0, 0, 0, 0};

    private static int lastCostIndex = 0;

    int lastCol = 0;
    int lastColEnd = 0;
    int lastRow = 0;
    int lastRowEnd = 0;
    int wrapWidth = 0;
    int wrapHeight = 0;
    // offscreen image buffer
    Image backBuffer = null;
    // map size in tiles and in pixels
    static int mapCols;
    static int mapRows;
    static int mapPixelW;
    static int mapPixelH;
    // flag to tell paint function to redraw whole map
    static boolean needRedraw = false;
    // tileset
    static int tileWidth;
    static int tileHeight;
    // target values for the scroll start position
    private static int targetX = 0;
    private static int targetY = 0;
    // tracking for display
    public static boolean showDebug = false;
    public static int halfTileWidth;
    public static int halfTileHeight;
    private static int viewPortW;			// view port width
    private static int viewPortH;			// view port height
	private static int viewPortX;			// upper-left corner of viewport in pixels
    private static int viewPortY;			// upper-left corner of viewport in pixels
    public static int scrollSpeed = 0;		// animated scroll speed
	private static int startX;				// starting screen X position in pixels
    private static int startY;				// starting screen Y position in pixels
    private static int screenX;				// maximum screen X position in pixels
    private static int screenY;				// maximum screen Y position in pixels
    private static byte mapEnv[][];			// map tile data
    private static byte mapObj[][];			// map object data
    private static boolean[][] visited;		// whether each tile has been touched
    private static short viewColMin;		// column to start viewing from
    private static short viewColMax;		// column to view up to
    private static short viewRowMin;		// row to start viewing from
    private static short viewRowMax;		// row to view up to
    // tileset
    public static Image tiles;
    // image for map objects
    public static Image items;
    // size of map object images
    public static byte itemsWidth;
    public static byte itemsHeight;
    // text id of the first hint sign on each level
    private static byte firstHintText[] = {0, 3, 5, 6, 7};

    // width, height tile for exit for each level
    private static short exitStairTable[][] = {
        {82, 11},
        {98, 12},
        {188, 11},
        {177, 6},
        {138, 7},
        {238, 9},
        {208, 11},
        {-1, -1},
        {238, 10},
        {18, 6},
        {178, 7},
        {298, 13},
        {117, 5},
        {-1, -1}
    };

    // constructor

    public TileMap(int _width, int _height, int _xStart, int _yStart, int _tileWidth, int _tileHeight) {
        // set the viewing port size and location
        viewPortW = _width;
        viewPortH = _height;
        targetX = _xStart;
        targetY = _yStart;
        // adjust the map bounds for the size of the viewport
        setStartX(targetX);
        setStartY(targetY);
        tileWidth = _tileWidth;
        tileHeight = _tileHeight;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileHeight / 2;

        // The ring buffer is the view plus two tiles, rounded down to a multiple of the tile size.
        // The mask does this rounding only when the tile size is a power of two. A width of 170
        // with 16-pixel tiles gives 202 & ~15 = 192.
        wrapWidth = ((viewPortW + tileWidth * 2) & ~(tileWidth - 1));
        wrapHeight = ((viewPortH + tileHeight * 2) & ~(tileHeight - 1));
        // force a redraw

        needRedraw = true;
        // Stored in a byte, so the view must stay under 128 tiles in each direction.
        viewCols = (byte) (viewPortW / tileWidth + 1);
        viewRows = (byte) (viewPortH / tileHeight + 1);
    }

    public static void setTargetX(int _targetX) {
        targetX = _targetX;
    }

    public static void setTargetY(int _targetY) {
        targetY = _targetY;
    }

    public static void setStartX(int _startX) {
        // set the start x of the map and adjust the screen extent
        startX = _startX;
        // screenX is the largest x the followed point can take before the view reaches the right
        // map edge.
        screenX = mapCols * tileWidth - (viewPortW - startX);
    }

    public static void setStartY(int _startY) {
        // set the start y of the map and adjust the screen extent
        startY = _startY;
        screenY = mapRows * tileHeight - (viewPortH - startY);
    }

    public static void clearTileImage() {
        tiles = null;
    }

    /**
     * _level starts at 1, because firstHintText and exitStairTable are indexed by _level - 1.
     * loadObjectMap must run before the exit tile is placed and before the pixel sizes are
     * computed, since it sets mapCols and mapRows and allocates mapObj. The exit row gets +5 for
     * the added top rows. Tile 63 becomes item 5 (63 - ITEM_FIRST) when it is revealed.
     */
    public void loadLevel(int _level, int _environment, boolean floorMode) throws Exception {

        targetX = viewPortW / 3;
        targetY = viewPortH / 2;
        setStartX(targetX);
        setStartY(targetY);
        GameCanvas.notifyMap();
        // load the map file
        level = (byte) _level;
        // Levels from MAX_LEVEL up keep whatever nextHintText was left from the previous level.
        if (_level < MAX_LEVEL) {
            nextHintText = firstHintText[_level - 1];
        }

        // load the data into the map
        loadObjectMap("/data/level" + _level + ".map");
        // height, width exit door
        setTileAt(exitStairTable[_level - 1][0], exitStairTable[_level - 1][1] + 5, 63, true);
        // store the total width and height in pixels
        mapPixelW = mapCols * tileWidth;
        mapPixelH = mapRows * tileHeight;
        if ((!floorMode) && (tiles == null)) {
            tiles = Image.createImage("/map-" + _environment + ".png");
        }
        if (items == null) {
            items = Image.createImage("/object.png");
        }
        // The object image is a strip of five equal frames, one for each id from OBJ_FIRST to
        // OBJ_HINT.
        itemsWidth = (byte) (items.getWidth() / 5);
        itemsHeight = (byte) items.getHeight();
        // Recomputed because setStartX and setStartY above ran before this level's mapCols and
        // mapRows were known.
        screenX = mapCols * tileWidth - (viewPortW - startX);
        screenY = mapRows * tileHeight - (viewPortH - startY);
        // force the map to be redrawn
        needRedraw = true;
    }

    public final static void init() {
    }

    /**
     * Reads the same header as loadObjectMap, but adds no extra rows.
     */
    private final void loadTileMap(String filename) throws Exception {
        int b;
        //get the file
        InputStream in = getClass().getResourceAsStream(filename);
        // getResourceAsStream gives null for a missing resource, and the exception carries the
        // file name.
        if (in == null) {
            throw new NullPointerException(filename);
        }

        // read the header chunk
        if ((b = in.read()) == -1) {
            throw new IOException();
        }
        // read in the map width
        mapCols = b;
        // read in the second byte
        if ((b = in.read()) == -1) {
            throw new IOException();
        }
        // bitwise operation to finish returning the int
        mapCols += (b * 256);
        // read in the map height
        if ((b = in.read()) == -1) {
            throw new IOException();
        }

        mapRows = b;

        if ((b = in.read()) == -1) {
            throw new IOException();
        }

        mapRows += (b * 256);
        // create the map grid with the specified width and height
        mapEnv = new byte[mapRows][mapCols];

        // read in data for actual level data
        for (int r = 0; r < mapRows; r++) {
            in.read(mapEnv[r]);
        }
        // close the stream and clean up temporary variables
        in.close();
        in = null;
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < mapCols; c++) {
                switch (mapEnv[r][c]) {
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The header is two little-endian 16-bit values, the column count then the row count. One byte
     * per tile follows, row by row.
     */
    private final void loadObjectMap(String filename) throws Exception {
        int b;
        //get the file
        InputStream in = getClass().getResourceAsStream(filename);
        if (in == null) {
            throw new NullPointerException(filename);
        }

        // read the header chunk
        if ((b = in.read()) == -1) {
            throw new IOException();
        }
        // read in the map width
        mapCols = b;
        // read in the second byte
        if ((b = in.read()) == -1) {
            throw new IOException();
        }

        // bitwise operation to finish returning the int
        mapCols += (b * 256);
        // read in the map height
        if ((b = in.read()) == -1) {
            throw new IOException();
        }

        mapRows = b;

        if ((b = in.read()) == -1) {
            throw new IOException();
        }

        mapRows += (b * 256);

        // Five empty rows are added above the file data. Rows 0..4 stay 0, so callers using file
        // row numbers must add 5.
        mapRows += 5;
        // create the map grid with the specified width and height
        mapObj = new byte[mapRows][mapCols];
        // create map visible array
        visited = new boolean[mapRows][mapCols];

        // read in the data for the tile map
        for (int r = 5; r < mapRows; r++) {
            in.read(mapObj[r]);
        }
        // close the stream and clean up temporary variables
        in.close();
        in = null;

        // flying levels shift object ids above 3
        if (GameCanvas.floorMode) {
            // Ids above 3 are raised by 45, so 4 becomes MOB_1 (49). Ids 1..3 stay unchanged as
            // platforms, which revealArea handles.
            for (int x = 0; x < mapCols; x++) {
                for (int y = 0; y < mapRows; y++) {
                    if (mapObj[y][x] > 3) {
                        mapObj[y][x] += 45;
                    }
                }
            }
        }
        for (int x = 0; x < mapCols; x++) {
            for (int y = 0; y < mapRows; y++) {
                visited[y][x] = false;
                // MOB_1 and MOB_2 become spawn points now, and their tiles are cleared.
                // MOB_3..MOB_9 stay in the map until revealArea first reaches them. The enemy type
                // is id - MOB_1 + 1, giving 1..9.
                switch (mapObj[y][x]) {
                    case MOB_1:
                    case MOB_2:
                        GameCanvas.registerSprite(((byte) mapObj[y][x] - MOB_1) + 1);
                        GameCanvas.addSpawn(((byte) mapObj[y][x] - MOB_1) + 1, x, y);
                        setTileAt(x, y, 0, true);
                        break;

                    case MOB_3:
                    case MOB_4:
                    case MOB_5:
                    case MOB_6:
                    case MOB_7:
                    case MOB_8:
                    case MOB_9:
                        GameCanvas.registerSprite(((byte) mapObj[y][x] - MOB_1) + 1);
                        break;
                }
            }
        }
    }

    private void updateLevel(int index) throws Exception {
    }

    /**
     * backBuffer is a ring of wrapWidth by wrapHeight pixels and must exist before this is called.
     * Tiles are drawn at their map position modulo the ring size, so a scroll repaints only the
     * strips that entered view.
     */
    void paintView(Graphics g, int curX, int curY) {
        Graphics og = backBuffer.getGraphics();
        // redraw the map if needed
        int colStart = curX / tileWidth;
        int colEnd = colStart + viewPortW / tileWidth + 1;
        int rowStart = curY / tileHeight;
        int rowEnd = rowStart + viewPortH / tileHeight + 1;

        if (needRedraw) {
            needRedraw = false;
            paintTile(og, colStart, rowStart, colEnd, rowEnd);
            lastCol = colStart;
            lastRow = rowStart;
            lastColEnd = colEnd;
            lastRowEnd = rowEnd;
        }
        // draw new column that scrolled on screen
        if (lastCol != colStart) {
            // if left scroll
            if (lastCol < colStart) {
                // The view moved right: paint only the columns past the old right edge.
                paintTile(og, lastColEnd + 1, rowStart, colEnd, rowEnd);
            } // if right scroll
            else {
                // The view moved left: paint only the columns before the old left edge.
                paintTile(og, colStart, rowStart, lastCol - 1, rowEnd);
            }
            lastCol = colStart;
            lastColEnd = colEnd;
        }
        // draw new row that scrolled on screen
        if (lastRow != rowStart) {
            // if down scroll
            if (lastRow < rowStart) {
                // The view moved down: paint only the rows below the old bottom edge.
                paintTile(og, colStart, lastRowEnd + 1, colEnd, rowEnd);
            } // else up scroll
            else {
                // The view moved up: paint only the rows above the old top edge.
                paintTile(og, colStart, rowStart, colEnd, lastRow - 1);
            }
            lastRow = rowStart;
            lastRowEnd = rowEnd;
        }
        // draw the image
        int oX = curX % wrapWidth;
        int oY = curY % wrapHeight;
        int oldX = (curX + viewPortW) % wrapWidth;
        int oldY = (curY + viewPortH) % wrapHeight;

        // When the view's far edge wraps past the ring edge, the buffer holds the view in two or
        // four pieces. Each piece is copied to its own screen rectangle.
        if (oldX > oX) {
            if (oldY > oY) { // NW
                paintRegion(g, oX, oY, viewPortW, viewPortH, 0, 0);
            } else {				// SW
                paintRegion(g, oX, oY, viewPortW, viewPortH - oldY, 0, 0);
                paintRegion(g, oX, 0, viewPortW, oldY, 0, viewPortH - oldY);
            }
        } else {
            if (oldY > oY) { // NE
                paintRegion(g, oX, oY, viewPortW - oldX, viewPortH, 0, 0);
                paintRegion(g, 0, oY, oldX, viewPortH, viewPortW - oldX, 0);
            } else {				// SE
                paintRegion(g, oX, oY, viewPortW - oldX, viewPortH - oldY, 0, 0);
                paintRegion(g, oX, 0, viewPortW - oldX, oldY, 0, viewPortH - oldY);
                paintRegion(g, 0, oY, oldX, viewPortH - oldY, viewPortW - oldX, 0);
                paintRegion(g, 0, 0, oldX, oldY, viewPortW - oldX, viewPortH - oldY);
            }
        }
    }

    /**
     * Clips to the target rectangle and shifts the whole buffer so that source point (x_src,
     * y_src) lands on (x, y).
     */
    void paintRegion(Graphics g, int x_src, int y_src, int width, int height, int x, int y) {
        g.setClip(x, y, width, height);
        g.drawImage(backBuffer, x - x_src, y - y_src, Graphics.LEFT | Graphics.TOP);
    }

    void paintTile(Graphics g, int c, int r, int cEnd, int rEnd) {
        // draw the map nodes
        int offY = rowToPixel(r) % wrapHeight;
        int startX = colToPixel(c) % wrapWidth;
        int offX = startX;

        for (int row = r; row <= rEnd; row++) {
            if (row >= mapRows) {
                break;
            }
            offX = startX;
            for (int col = c; col <= cEnd; col++) {
                // if max cols then stop
                if (col >= mapCols) {
                    break;
                } else {
                    g.setClip(offX, offY, tileWidth, tileHeight);
                    // The tile sheet is 7 tiles wide, so id 15 sits at sheet column 1, row 2.
                    g.drawImage(tiles, offX - colToPixel(mapEnv[row][col] % 7), offY - rowToPixel(mapEnv[row][col] / 7), Graphics.LEFT | Graphics.TOP);
                    offX += tileWidth;

                    // Wraps inside the ring, matching the modulo used for the start offset.
                    if (offX >= wrapWidth) {
                        offX -= wrapWidth;
                    }
                }
            }
            offY += tileHeight;
            if (offY >= wrapHeight) {
                offY -= wrapHeight;
            }
        }
    }

    // instantly centers the map around a point
    public static void centerOnPlayer() {
        // startX is the screen offset where the player should sit. The view is clamped to
        // 0..screenX-startX, which equals map width minus view width, so it never shows past
        // either map edge.
        int mapX = GameCanvas.getRoleX();
        int mapY = GameCanvas.getRoleY();

		if(mapX < startX)mapX = 0;
        else if(mapX < screenX)mapX -= startX;
        else mapX = screenX - startX;

		if(mapY < startY) mapY = 0;
        else if(mapY < screenY)mapY -= startY;
        else mapY = screenY - startY;

        viewPortX = mapX;
        viewPortY = mapY;
        scrollSpeed = 0;
        revealArea(viewPortX, viewPortY);
    }

    /**
     * Applies the same clamping as centerOnPlayer to any pixel point, then reveals the new area.
     */
    public static void centerOn(int x, int y) {
        if (x < startX) {
            x = 0;
        } else if (x < screenX) {
            x -= startX;
        } else {
            x = screenX - startX;
        }
        if (y < startY) {
            y = 0;
        } else if (y < screenY) {
            y -= startY;
        } else {
            y = screenY - startY;
        }
        viewPortX = x;
        viewPortY = y;
        scrollSpeed = 0;
        revealArea(viewPortX, viewPortY);

    }
    // hook for the main class to determine where the map should scroll to

    public static void animateScroll() {
        // first adjust the x value;
        int step = 3;
        // Moves startX toward targetX by 3 pixels per call without overshooting. screenX follows
        // along so the clamp in centerOn stays at the map edge. Only x is animated.
        if (startX < targetX) {
            startX += step;

            if (startX > targetX) {
                startX = targetX;
            }
            screenX = mapCols * tileWidth - (viewPortW - startX);
        } else if (startX > targetX) {
            startX -= step;

            if (startX < targetX) {
                startX = targetX;
            }

            screenX = mapCols * tileWidth - (viewPortW - startX);

        }
    }
    // draw just a strip of the map

    public static void paintStrip(Graphics g, int t, int b) {
        if (b > 0) {
            if (t < viewPortH) {
                paintObjects(g, viewPortX, viewPortY + t, 0, t, viewPortW, b);
            }
        }
    }
    // draws the entire map

    public static void paintMap(Graphics g) {
        paintObjects(g, viewPortX, viewPortY, 0, 0, viewPortW, viewPortH);
    }

    public static void resetVisited() {
        for (int y2 = 0; y2 <= (mapRows - 1); y2++) {
            for (int x2 = 0; x2 <= (mapCols - 1); x2++) {
                visited[y2][x2] = false;
            }
        }
        // nextHintText is reset together with the flags, so hint numbering repeats on a rerun.
        if (level < MAX_LEVEL) {
            nextHintText = firstHintText[level - 1];
        }
    }

    // determines if a square is on the screen or not
    // x & y are in map coordinates not coordinates on the screen

    public static boolean isInView(int x, int y) {

        if ((((x >= viewColMin) && (x <= viewColMax)) && (y >= viewRowMin)) && (y <= viewRowMax)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The window covers the view plus two tiles on every side, clamped to the map. isInView tests
     * against this same window.
     */
    public static void revealArea(int x, int y) {
        viewColMin = (short) (pixelToCol(x) - 2);
        viewColMax = (short) (viewColMin + viewCols + 4);
        viewRowMin = (short) (pixelToRow(y) - 2);
        viewRowMax = (short) (viewRowMin + viewRows + 4);

        if (viewColMin < 0) {
            viewColMin = 0;
        }

        if (viewColMax > (mapCols - 1)) {
            viewColMax = (short) (mapCols - 1);
        }

        if (viewRowMin < 0) {
            viewRowMin = 0;
        }

        if (viewRowMax > (mapRows - 1)) {
            viewRowMax = (short) (mapRows - 1);
        }

        for (int x2 = viewColMin; x2 <= viewColMax; x2++) {
            for (int y2 = viewRowMin; y2 <= viewRowMax; y2++) {
                // Each tile acts only once until resetVisited or a level load, so enemies and
                // items are not spawned twice.
                if (visited[y2][x2] == false) {
                    visited[y2][x2] = true;
                    if (GameCanvas.floorMode) {
                        if (mapObj[y2][x2] > 0) {
                            if (mapObj[y2][x2] < 4) {
                                GameCanvas.addFloor(mapObj[y2][x2] - 1, x2, y2);
                            }
                        }
                    }
                    switch (mapObj[y2][x2]) {
                        case MOB_3:
                        case MOB_4:
                        case MOB_5:
                        case MOB_6:
                        case MOB_7:
                        case MOB_8:
                        case MOB_9:
                            GameCanvas.addEnemy((byte) mapObj[y2][x2] - MOB_1 + 1, -1, x2, y2);
                            break;
                        case OBJ_HINT:
                            // Each hint sign takes the next text id, counting on from the
                            // level's firstHintText value.
                            GameCanvas.addHint(x2, y2, nextHintText, -1);
                            nextHintText++;
                            break;
                        case OBJ_COLUMN:
                            GameCanvas.addItem(4, x2, y2);
                            break;
                        case ITEM_FIRST:
                        case 59:
                        case 60:
                        case 61:
                        case 63:
                            // Ids 58..61 and 63 map to items 0..3 and 5; the column uses item 4.
                            GameCanvas.addItem(((byte) mapObj[y2][x2] - ITEM_FIRST), x2, y2);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // draws just the map objects

    private static void paintObjects(Graphics g, int x, int y, int ox, int oy, int tx, int ty) {

        // set the first column and first row to be drawn
        int col = pixelToCol(x);
        int px = 0;
        int py = 0;
        // Drawing starts at the row holding the strip's last pixel line and works upward. firstX is
        // the screen x of the first column's left edge, which lies left of ox by the partial tile.
        // With 16-pixel tiles, y=100, ty=40 and oy=0, that first row is row 8, with its top at
        // screen y 28.
        int firstX = ox - (x % tileWidth);
        int row = pixelToRow(y + ty - 1);
        int rowY = oy - ((y + ty - 1) % tileHeight) + ty - 1;

        // Stops once a row lies fully above oy or row 0 has been drawn.
        while (((rowY + tileHeight) >= oy) && (row >= 0)) {
            int tileX = firstX;
            // tileCol is not checked against mapCols, so the strip must stay inside the map width.
            int tileCol = col;
            // draw a row of tile
            while (tileX < (ox + tx)) {
                int t = 0;
                // calculate the position of the tile on the screen
                px = tileX;
                py = rowY;
                if (mapObj[row][tileCol] >= 0) {
                    t = mapObj[row][tileCol];
                } else {
                    t = (256 + mapObj[row][tileCol]);
                }
                // use the map value to obtain the correct tile from the tile map
                if (t > 0) {
                    // Ids 1..42 come from the tile sheet at index id-1, and 43..47 from the object
                    // strip. Ids 48 and above draw nothing.
                    if (t < OBJ_FIRST) {
                        t -= 1;
                        g.setClip(px, py, tileWidth, tileHeight);
                        g.drawImage(tiles, px - colToPixel((t % 7)), py - rowToPixel((t / 7)), Graphics.LEFT | Graphics.TOP);

                    } else if (t < OBJ_COLUMN) {

                        t -= OBJ_FIRST;
                        px = tileX;
                        py = rowY;
                        g.setClip(px, py, itemsWidth, itemsHeight);
                        g.drawImage(items, px - (t * itemsWidth), py, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // move to the next tile in the column and increment the column counter
                tileX += tileWidth;
                tileCol++;
            }
            // move up to the next row
            rowY -= tileHeight;
            // decrement the row counter
            row--;

        }
    }

    public static void flushFrame() {

    }

    public static Image toGrayscale(Image src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int A = 0, R = 0, G = 0, B = 0;

        int[] rgb = new int[width * height];
        // Pixels come packed one ARGB int each, row by row.
        src.getRGB(rgb, 0, width, 0, 0, width, height);

        for (int i = 0; i < rgb.length; i++) {
            // Extract A, R, G, B
            A = (rgb[i] >> 24) & 0xFF;
            R = (rgb[i] >> 16) & 0xFF;
            G = (rgb[i] >> 8) & 0xFF;
            B = rgb[i] & 0xFF;

            int avg = (R + G + B) / 3;

            if (avg > 255) {
                avg = 255;
            } else if (avg < 0) {
                avg = 0;
            }

            rgb[i] = (A << 24) + (avg << 16) + (avg << 8) + avg; // ARGB value
        }

        // Returns null if the mutable image cannot be created.
        Image res = null;
        try {
            res = Image.createImage(width, height);
        } catch (Exception e) {
            System.out.println(e); // should not happen
        }
        //set RGB data to res_img graphics
        if (res != null) {
            Graphics res_g = res.getGraphics();
            res_g.drawRGB(rgb, 0, width, 0, 0, width, height, false);
        } else {
            return null;
        }

        return res;
    }

    public static int calcPathDelta(int x, int y) {
        int temp = 0;
        int tileCost = lookupCost(pixelToCol(x), pixelToRow(y));
        // Costs 1..299 describe a sloped surface. The tens digit is the height at the tile's left
        // edge and the ones digit the height at its right edge, both in units of tileWidth/6
        // pixels. Zero and blocked costs return 0.
        if ((tileCost > 0) && (tileCost < BLOCKED_COST)) {
            // get the base cost of the path
            int base = tileCost / 10;
            // get the differential from the mod
            int slope = tileCost % 10;
            slope = slope - base;
            temp = x % tileWidth; // x distance from left side of tile
            // calculate the slope of the tangent line
            temp *= (slope);
            // add the minimum base cost
            temp += colToPixel(base);
            // Worked example with 12-pixel tiles, cost 36 and x offset 6: (6*3 + 36)/6 = 9. The
            // result is then rowBottomY(y) - 10.
            temp /= 6;
            /* select the bottom of the specified tile and subtract the y pixel value
             to return the difference between the top of the nearest tile and the point
             on the line at the specified x coordinate*/
            temp = rowBottomY(y) - temp - 1;
        }
        return temp;
    }

    public static int tileCost(int x, int y) {
        return lookupCost(pixelToCol(x), pixelToRow(y));
    }

    public static int colToScreenX(int _col) {
        return colToPixel(_col) + halfTileWidth;
    }

    public static int rowToScreenY(int _row) {
        return rowToPixel(_row) + halfTileHeight;
    }

    public static int rowToBottomY(int _row) {
        return rowToPixel(_row) + tileHeight;
    }

    public static int snapRowY(int y) {
        // returns the Y value of the top of the row that the specified point lies on
        return rowToPixel(pixelToRow(y));
    }

    public static int rowBottomY(int y) {
        // returns the Y value of the bottom of the row that the specified point lies on
        return rowToPixel(pixelToRow(y)) + tileHeight;
    }

    public static int colLeftX(int x) {
        // returns the X value of the left side of the column that the specified point lies on
        return colToPixel(pixelToCol(x));
    }

    public static int colRightX(int x) {
        // returns the X value of the right side of the column that the specified point lies on
        return colToPixel(pixelToCol(x)) + tileWidth;
    }

    public static int getPixelWidth() {
        return mapPixelW;
    }

    public static int getPixelHeight() {
        return mapPixelH;
    }

    public static int getCursorX() {
        //  return the x position within the level
        return viewPortX;
    }

    public static int getCursorY() {
        //  return the y position within the level
        return viewPortY;
    }

    // converts a specified column value to a pixel value

    public static int colToPixel(int _col) {
        return (_col * tileWidth);
    }

    public static int rowToPixel(int _row) {
        if (_row < 0) {
            return -1;
        }

        return (_row * tileHeight);
    }

    public static int pixelToCol(int _x) {
        if (_x < 0) {
            return -1;
        }
        // returns the col base upon a specified x value in pixels
        return (_x / tileWidth);
    }

    /**
     * Negative input is not flagged here. Integer division truncates toward zero, so
     * -1..-(tileHeight-1) all give row 0.
     */
    public static int pixelToRow(int _y) {
        // returns the row base upon a specified y value in pixels
        return (_y / tileHeight);
    }

    private static int lookupCost(int _col, int _row) {
        /* take into account background
         tiles and objects on top of the
         tile map*/
        lastCostIndex = tileIdAt(_col, _row);
        // moveCost and moveBias hold 64 entries, so only ids 0..63 can be looked up. The id is
        // kept so that lastBias() reports the bias of this same tile.
        return moveCost[lastCostIndex];
    }

    /**
     * Meaningful only after a lookupCost call made through tileCost or calcPathDelta. It always
     * reflects the most recent such call.
     */
    public static int lastBias() {
        return moveBias[lastCostIndex];
    }

    /**
     * Positions off the map get fixed ids. Left of the map gives 1 (cost 300, blocked). Above or
     * right of it gives 0 (cost 0). Below it gives 49 (cost 600). Stored bytes are read back as
     * 0..255.
     */
    public static int tileIdAt(int _col, int _row) {
        // return the tile ID of a specified tile position
        // return 0 if position outside of map

        if (_col < 0) {
            return 1;
        }

        if ((_row < 0) || (_col > (mapCols - 1))) {
            return 0;
        }

        if (_row > (mapRows - 1)) {
            return 49;
        }
        int tileID = mapObj[_row][_col];

        if (tileID < 0) {
            tileID = 256 + tileID;
        }

        return (tileID);
    }

    public static void setTileAt(int _col, int _row, int _tile, boolean _tileCoords) {
        // set the value of a particular tile without having to load the map again
        // convert x,y pos to column and row if necessary
        int x = _col;
        int y = _row;

        // When _tileCoords is true, _col and _row are tile indices; when false, they are pixels.
        if (!_tileCoords) {
            x = pixelToCol(x);
            y = pixelToRow(y);
        }

        // Ids 128..256 are stored as negative bytes (200 becomes -56), and 256 becomes 0.
        // Positions outside the map are ignored.
        if (_tile > 256) {
            return;
        }

        if (_tile > 127) {
            _tile -= 256;
        }

        if ((x < 0) || (x >= mapCols)) {
            return;
        }

        if ((y < 0) || (y >= mapRows)) {
            return;
        }

        mapObj[y][x] = (byte) _tile;
    }
}
