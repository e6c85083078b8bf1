/*
 * Holds one game map: it parses the map's property lines, loads two tile layers plus object,
 * marker and event tables from resources, and draws them each frame. initialize must run after the
 * properties are parsed, because the data name and the object set come from them. It builds a
 * wrapping off-screen buffer, picks the object table, then loads the layers and tables. paint
 * shows the tile view through that buffer, which drawView keeps current by redrawing only newly
 * exposed tile rows and columns, then queues objects, events and markers through GameImages with
 * draw priorities. Camera position, map size and tile layers are static and shared, so tileAt and
 * setViewport work without an instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameMap - loads the map layers and scene data and draws them to the screen.
 */
public final class GameMap {
    /**
     * Screen size in pixels, static and shared by every instance; the constructor stores it, and
     * the buffer, clamp and draw code size themselves from it.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Tile size in pixels; createBuffer sets both to 16, then each loadLayer overwrites them with
     * the values read from its file.
     */
    static byte tileWidth;
    static byte tileHeight;
    /**
     * Map size in tiles as {columns, rows}; both layers share it, so each loadLayer call
     * overwrites it and the layer loaded last decides it.
     */
    static int[] mapDims = new int[2];
    /**
     * Per-layer flags, one short per image entry of that layer, read in loadLayer; isWalkable
     * tests bit 15 of the entry selected by a tile's low six bits.
     */
    short[][] tileFlags = new short[2][];
    int unusedZ = 0;
    int unusedD = 0;
    /**
     * Per-layer image names read in loadLayer and handed to GameImages.loadImageBank by
     * loadLayers.
     */
    String[][] layerNames = new String[2][];
    /**
     * Top-left of the visible area in map pixels; scrollTo keeps each axis between 0 and map size
     * minus screen size.
     */
    static int viewX;      // camera X
    static int viewY;      // camera Y
    /**
     * Tile bytes per layer, stored column by column (index = column * rows + row). Slot 0 comes
     * from the "b" file and is drawn on top; slot 1 comes from the "a" file, is drawn beneath and
     * is the walkable base. Bits 0-5 of each byte hold an image index and bits 6-7 a rotation; -1
     * marks an empty cell.
     */
    static byte[][] tileLayers = new byte[2][];
    static Game gameCore;
    public static short[][] sceneObjects;
    public static final short anchorTop = 20;
    public static final short tileOffset = 30;
    public static final short bigAnchor = 2000;
    public static final short farLimit = 5000;
    public static final short farthestLimit = 9000;
    public static final short smallOffset = 10;
    public static final short anchorBottom = 20;
    public static final short clipHeight = 350;
    /**
     * Set from the "id" property; map 0 draws a scrolling banner instead of tiles, and maps 4 and
     * 7 suppress one object effect in drawObjects.
     */
    byte mapId;

    String mapName;

    /**
     * Set from "dat"; it names the layer files /map/<dat>a.dat and /map/<dat>b.dat and the tables
     * under /data.
     */
    String dataName;

    int bgmId;

    /**
     * Parsed from a comma-separated "enemys" value; the literal "null" leaves it null.
     */
    byte[] enemyIds;

    int unusedF = 0;
    /**
     * Index into BattleController.BG_IMAGES used by loadBattleBg.
     */
    short battleBgId;

    int unusedVoid = 0;
    int unusedM = 0;

    public static final byte DIR_DOWN = 0;
    public static final byte DIR_LEFT = 1;
    public static final byte DIR_UP = 2;
    public static final byte DIR_RIGHT = 3;

    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_ATTACK = 2;
    public static final byte STATE_HURT = 3;
    public static final byte STATE_DEAD = 4;
    public static final byte STATE_SPECIAL = 5;
    public static final byte STATE_CAST = 6;

    /**
     * Set by the "weather" property; values 0 to 3 choose a table, and any other value leaves
     * objectTable as it was.
     */
    static byte objectSet = 0;  // selects the object table in loadObjectTable

    /**
     * Rows of {id, image id, draw offset x, draw offset y, hit width, hit height, priority mode};
     * mode -1 draws at fixed priority 20, mode 0 at the object's y plus 22, and mode 1 at 2000.
     */
    short[][] objectTable;
    /**
     * Placed objects as rows of {id, x, y, direction}, loaded from /data/<name>.bin; y is the
     * bottom edge of the object's hit box.
     */
    static short[][] objectData;
    /**
     * Rows whose columns 1 to 3 hold x, y and a direction 0-3, loaded from /data/y_<name>.bin.
     */
    short[][] markerData;
    public static boolean showingCG = false;
    public static byte cgIndex;
    public static final byte CURSOR_NORMAL = 0;
    public static final byte CURSOR_SELECT = 1;
    public static final byte CURSOR_CANCEL = 2;
    /**
     * Most pixels scrollTo moves the camera on each axis per call.
     */
    public static byte scrollStep = 10;
    /**
     * Where the followed target sits on screen: initialize sets half the screen width and half the
     * height plus 20, so a 240x320 screen puts it at (120, 180).
     */
    int offsetX;
    int offsetY;
    /**
     * Static; while true, scrollTo calls fireCallback once the camera is within 6 pixels of the
     * clamped target, then clears it. setPendingCallback does not set it.
     */
    static boolean pendingCallback = false;
    /**
     * Script and label to jump to when the camera arrives; both are cleared after one use.
     */
    ScriptRunner callbackTarget;
    String callbackLabel;
    /**
     * Off-screen image used as a wrapping ring of tiles; map pixel (px, py) is held at (px mod
     * bufferWidth, py mod bufferHeight).
     */
    Image mapBuffer;
    int bufferWidth;
    int bufferHeight;
    boolean bufferDirty;  // whether the whole buffer has to be redrawn
    /**
     * drawView compares these with the current visible range to find the columns and rows that
     * have just come into view.
     */
    int cachedStartX;  // tile range currently held in the buffer
    int cachedStartY;
    int cachedEndX;
    int cachedEndY;
    /**
     * Event rows of {type, x, y, direction, state}; static, loaded from /data/md_<name>.bin, drawn
     * by drawEvents and hit-tested by findEventAt.
     */
    static short[][] eventData;
    public static final byte EVT_TYPE_0 = 0;
    public static final byte EVT_TYPE_1 = 1;
    public static final byte EVT_TYPE_2 = 2;
    public static final byte EVT_TYPE_3 = 3;
    public static final byte EVT_TYPE_4 = 4;
    public static final byte EVT_TYPE_5 = 5;
    public static final byte EVT_TYPE_6 = 6;
    public static final byte EVT_FLAG_0 = 0;
    public static final byte EVT_FLAG_1 = 1;
    public static final byte EVT_FLAG_2 = 2;
    public static final byte EVT_FLAG_3 = 3;
    public static final byte EVT_FLAG_4 = 4;

    /**
     * Releases the tile layers and the map buffer.
     */
    public void release() {
        // Replacing the array leaves both layer slots null, so tileAt and the tile drawing must
        // not run until loadLayer fills them again; initialize does that after calling this.
        tileLayers = new byte[2][];
        mapBuffer = null;
        System.gc();
    }

    /**
     * Applies one "key value" line, split on spaces; unknown keys are ignored. For example,
     * "enemys 3,5" gives enemyIds {3, 5}, and "weather 2" selects object table 2 on the next
     * initialize.
     */
    public void parseProperty(String line) {
        String[] property = ScriptRunner.split(line, " ");
        if (property[0].equals("id")) {
            this.mapId = (byte) ScriptRunner.parseInt(property[1]);
        } else if (property[0].equals("name")) {
            this.mapName = property[1];
        } else if (property[0].equals("dat")) {
            this.dataName = property[1];
        } else if (property[0].equals("weather")) {
            objectSet = (byte) ScriptRunner.parseInt(property[1]);
        } else if (property[0].equals("BGM")) {
            this.bgmId = ScriptRunner.parseInt(property[1]);
        } else if (property[0].equals("enemys")) {
            if (property[1].equals("null")) {
                this.enemyIds = null;
                return;
            }
            String[] enemyNames = ScriptRunner.split(property[1], ",");
            this.enemyIds = new byte[enemyNames.length];
            for (int i = 0; i < this.enemyIds.length; i++) {
                this.enemyIds[i] = (byte) ScriptRunner.parseInt(enemyNames[i]);
            }
        } else if (property[0].equals("battleBg")) {
            this.battleBgId = (short) ScriptRunner.parseInt(property[1]);
        }
    }

    /**
     * Screen size and core go into static fields, so the newest instance's values are the ones all
     * readers see.
     */
    public GameMap(Game core, int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.setViewport(0, 0);
        this.gameCore = core;
    }

    public static void setViewport(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /**
     * Picks one fixed table by objectSet. In each table the id column equals the row position, so
     * drawObjects can switch on the row it found as on the id. Values outside 0 to 3 leave the
     * previous table in place.
     */
    void loadObjectTable() {
        switch (objectSet) {
            case 0:
                this.objectTable = new short[][]{{0, 99, 0, 0, 64, 32, 0}, {1, 100, -1, -5, 16, 16, 0}, {2, 102, 0, 0, 16, 16, 0}, {3, 114, 0, 8, 96, 32, 0}, {4, 115, 0, 0, 48, 80, 0}, {5, 128, 0, 0, 32, 32, 0}, {6, 128, 0, -5, 0, 0, 0}, {7, 103, 0, 0, 48, 32, 0}, {8, 118, -26, 0, 16, 32, 0}, {9, 131, -27, 1, 32, 32, 0}, {10, 132, -10, 0, 48, 32, 0}, {11, 144, 1, 1, 32, 16, 0}, {12, 128, -5, -7, 0, 0, 0}, {13, 159, -2, -4, 0, 0, -1}, {14, 160, -2, 0, 16, 16, 0}, {15, 161, 2, -4, 48, 16, 0}, {16, 143, 0, 0, 0, 0, -1}, {17, 145, 0, 0, 32, 16, 0}};
                return;
            case 1:
                this.objectTable = new short[][]{{0, 112, -8, 0, 16, 16, 0}, {1, 119, -8, 0, 32, 16, 0}, {2, 119, -8, 0, 32, 16, 0}, {3, 131, -24, 8, 32, 16, 0}, {4, 134, -26, 0, 48, 32, 0}, {5, 134, -26, 0, 48, 32, 0}, {6, 138, 0, 0, 0, 0, 1}, {7, 139, 0, 0, 0, 0, 1}, {8, 141, -10, 0, 16, 16, 0}, {9, 147, -49, 8, 16, 16, 0}, {10, 154, -28, 5, 16, 16, 0}, {11, 155, 0, 0, 0, 0, 0}, {12, 162, 0, 0, 0, 0, -1}, {13, 163, -25, 2, 32, 32, 0}, {14, 129, -19, 6, 160, 96, 0}, {15, 136, -16, 6, 128, 64, 0}, {16, 165, 0, 0, 0, 0, 1}, {17, 164, 0, 0, 0, 0, 1}, {18, 142, 3, 0, 16, 16, 0}, {19, 156, 0, 0, 48, 16, 0}};
                return;
            case 2:
                this.objectTable = new short[][]{{0, 106, -2, 5, 32, 48, 0}, {1, 116, 0, 0, 0, 0, 0}, {2, 126, 0, 0, 0, 0, -1}, {3, 126, 0, 0, 0, 0, -1}, {4, 126, 0, 0, 0, 0, -1}, {5, 126, 0, 0, 0, 0, -1}, {6, 146, 5, 0, 48, 32, 0}, {7, 148, 0, 0, 0, 0, 0}, {8, 149, 0, 0, 32, 16, 0}, {9, 150, 0, 0, 32, 16, 0}, {10, 151, 0, 0, 0, 0, -1}, {11, 153, -3, 0, 16, 16, 0}, {12, 158, 0, 0, 16, 16, 0}, {13, 166, -8, 0, 16, 16, 0}, {14, 167, 0, 0, 0, 0, -1}, {15, 101, 0, 0, 0, 0, -1}, {16, 110, 0, 0, 0, 0, -1}};
                return;
            case 3:
                this.objectTable = new short[][]{{0, 104, 0, 0, 48, 16, 0}, {1, 105, 0, 0, 48, 16, -1}, {2, 107, 0, 0, 64, 48, -1}, {3, 108, 0, 0, 64, 48, -1}, {4, 109, 0, 0, 0, 0, -1}, {5, 111, 0, 0, 0, 0, -1}, {6, 113, 0, 0, 0, 0, -1}, {7, 117, 0, 0, 48, 16, 0}, {8, 120, 0, 0, 16, 16, 0}, {9, 121, 0, 0, 16, 16, 0}, {10, 122, 0, 0, 0, 0, -1}, {11, 123, 0, 0, 0, 0, -1}, {12, 124, 0, 0, 32, 32, 0}, {13, 125, 0, 0, 32, 31, 0}, {14, 127, 0, 0, 0, 0, -1}, {15, 133, -4, 0, 16, 16, 0}, {16, 140, 0, 0, 48, 16, 0}, {17, 152, 0, 0, 32, 16, 0}, {18, 156, 0, 0, 48, 16, 0}, {19, 157, 0, 0, 16, 16, 0}, {20, 159, 0, 0, 0, 0, -1}, {21, 160, -1, 3, 16, 16, 0}, {22, 137, -8, 0, 0, 0, 1}};
                return;
        }
    }

    /**
     * Queues each placed object whose id is found in the current table and skips ids that are not.
     * Each is drawn at its position plus the table's offsets, with anchor 36, which in MIDP
     * Graphics is BOTTOM|LEFT.
     */
    public void drawObjects() {
        if (objectData == null) {
            return;
        }
        for (int i = 0; i < objectData.length; i++) {
            short id = objectData[i][0];
            short x = objectData[i][1];
            short y = objectData[i][2];
            byte dir = (byte) objectData[i][3];
            int index = findObjectRow(id);
            if (index != -1) {
                int drawX = objectTable[index][2];
                int drawY = objectTable[index][3];
                short sprId = objectTable[index][1];
                int prio = objectTable[index][6];
                // Priority stays y for any mode other than -1, 0 and 1. Example: mode 0 at y = 100
                // gives 100 + 30 - 8 = 122.
                int priority = y;
                switch (prio) {
                    case -1:
                        priority = 20;
                        break;
                    case 0:
                        priority = (short) ((y + 30) - 8);
                        break;
                    case 1:
                        priority = 2000;
                        break;
                }
                // Every path in each set's inner switch ends with continue, so no case falls
                // through into the next set.
                switch (objectSet) {
                    case 0:
                        switch (index) {
                            // Rows 6 and 12 of set 0 are not drawn at all.
                            case 6:
                            case 12:
                                continue;
                            default:
                                GameImages.queueImageSize(sprId, x + drawX, y + drawY, 36, dir, priority);
                                // Every third frame, row 5 also spawns an effect 16 pixels right
                                // of and 19 up from its draw point, one priority above it, except
                                // on maps 4 and 7.
                                if (index == 5 && MainCanvas.frameCounter % 3 == 0 && this.mapId != 4 && this.mapId != 7) {
                                    Effects.addEffect(((x + drawX) + 16) - 0, ((y + drawY) - 20) + 1, 32, 0, priority + 1);
                                }
                                continue;
                        }
                    case 1:
                        switch (index) {
                            case 8:
                            case 18:
                                // Three-frame animation: frameCounter % 3 selects a 23x73 slice of
                                // the strip, at source x 0, 23 or 46.
                                GameImages.queueImageCrop(sprId, x + drawX, y + drawY, 23 * (MainCanvas.frameCounter % 3), 0, 23, 73, 36, dir, priority);
                                continue;
                            // Rows 11, 12, 14 and 15 are drawn twice; the second copy uses
                            // transform 1 at a fixed x offset from the object's x (58, 49, 80 or
                            // 64), ignoring the table's draw offset and the row's direction.
                            case 11:
                                GameImages.queueImageSize(sprId, x + drawX, y + drawY, 36, (byte) 0, priority);
                                GameImages.queueImageSize(sprId, x + 58, y + drawY, 36, (byte) 1, priority);
                                continue;
                            case 12:
                                GameImages.queueImageSize(sprId, x + drawX, y + drawY, 36, (byte) 0, priority);
                                GameImages.queueImageSize(sprId, x + 49, y + drawY, 36, (byte) 1, priority);
                                continue;
                            case 14:
                                GameImages.queueImageSize(sprId, x + drawX, y + drawY, 36, (byte) 0, priority);
                                GameImages.queueImageSize(sprId, x + 80, y + drawY, 36, (byte) 1, priority);
                                continue;
                            case 15:
                                GameImages.queueImageSize(sprId, x + drawX, y + drawY, 36, (byte) 0, priority);
                                GameImages.queueImageSize(sprId, x + 64, y + drawY, 36, (byte) 1, priority);
                                continue;
                            default:
                                GameImages.queueImageSize(sprId, x + drawX, y + drawY, 36, dir, priority);
                                continue;
                        }
                    case 2:
                        switch (index) {
                            case 1:
                                continue;
                            default:
                                GameImages.queueImageSize(sprId, x + drawX, y + drawY, 36, dir, priority);
                                // Rows 13 and 14 get an extra animated 14x22 overlay from image
                                // 116, using the same three-frame cycle.
                                if (index == 13) {
                                    GameImages.queueImageCrop(116, (x + 1) - 0, (y + drawY) - 30, 14 * (MainCanvas.frameCounter % 3), 0, 14, 22, 36, dir, priority);
                                }
                                if (index == 14) {
                                    GameImages.queueImageCrop(116, (x + drawX) + 7, (y + drawY) - 8, 14 * (MainCanvas.frameCounter % 3), 0, 14, 22, 36, dir, priority);
                                }
                                continue;
                        }
                    case 3:
                        // Set 3 has no special rows; every object in it is queued the plain way.
                        GameImages.queueImageSize(sprId, x + drawX, y + drawY, 36, dir, priority);
                        break;
                }
            }
        }
    }

    /**
     * Queues each marker as a three-frame animation. Directions 0 and 2 use image 172 in 17x16
     * frames with transforms 0 and 2; directions 1 and 3 use image 171 in 16x17 frames with
     * transforms 1 and 0. Priority is y + 22 for direction 0 and 30 otherwise, and other direction
     * values draw nothing.
     */
    void drawMarkers() {
        if (this.markerData == null) {
            return;
        }
        for (int i = 0; i < this.markerData.length; i++) {
            short prX = this.markerData[i][1];
            short prY = this.markerData[i][2];
            int direction = this.markerData[i][3];
            int tt = MainCanvas.frameCounter % 3;
            switch (direction) {
                case 0:
                case 2:
                    GameImages.queueImageCrop(172, prX - 0, prY, 17 * tt, 0, 17, 16, 36, direction == 0 ? (byte) 0 : (byte) 2, direction == 0 ? prY + 30 - 8 : 30);
                    break;
                case 1:
                case 3:
                    GameImages.queueImageCrop(171, prX - 0, prY, 16 * tt, 0, 16, 17, 36, direction == 3 ? (byte) 0 : (byte) 1, 30);
                    break;
            }
        }
    }

    void loadObjectFiles(final String s) {
        objectData = null;
        this.markerData = null;
        // Objects come from /data/<s>.bin and markers from /data/y_<s>.bin, both read through
        // Game.readShortTable.
        objectData = this.gameCore.readShortTable("/data/" + s + ".bin");
        this.markerData = this.gameCore.readShortTable("/data/y_" + s + ".bin");
    }

    void loadEventData(final String s) {
        eventData = null;
        // Events come from /data/md_<s>.bin.
        eventData = this.gameCore.readShortTable("/data/md_" + s + ".bin");
    }

    void loadLayers() {
        // Each layer file is read before its image bank is loaded, because loadImageBank takes the
        // names that loadLayer just produced; layer 0 goes to bank 1 and layer 1 to bank 2.
        loadLayer("/map/" + this.dataName + "b.dat", 0);
        GameImages.loadImageBank(layerNames[0], 1);
        loadLayer("/map/" + this.dataName + "a.dat", 1);
        GameImages.loadImageBank(layerNames[1], 2);
    }

    public void initialize() {
        // Requires dataName and objectSet to be set by parseProperty first. release drops the old
        // layers, then createBuffer sizes the buffer with 16-pixel tiles, because it resets the
        // tile size before loadLayers reads the file values.
        release();
        createBuffer();
        loadObjectTable();
        this.sceneObjects = null;
        this.objectData = null;
        // Target offset: half the screen across, and 20 pixels below the vertical centre.
        this.offsetX = this.screenWidth / 2;
        this.offsetY = (this.screenHeight / 2) + 20;
        loadLayers();
        loadObjectFiles(this.dataName);
        loadEventData(this.dataName);
    }

    public void drawBackground(final Graphics g) {
        // Clears a fixed 240x320 area at the camera position to black, whatever the stored screen
        // size.
        g.setColor(0);
        g.fillRect(viewX, viewY, 240, 320);
    }

    void drawCG() {
        // Maps cgIndex 0, 1 and 2 to images 16, 17 and 18, and any other value keeps 16. The
        // battle background is always drawn, and -1 shows it alone; the picture is queued top-left
        // anchored (20) at (15, 16) from the camera with priority 2000.
        int cgImage = 16;
        switch (cgIndex) {
            case 0:
                cgImage = 16;
                break;
            case 1:
                cgImage = 17;
                break;
            case 2:
                cgImage = 18;
                break;
        }
        this.gameCore.drawBattleBg(0, 2000);
        if (cgIndex != -1) {
            GameImages.queueImageSize(cgImage, viewX + 15, viewY + 16, 20, (byte) 0, 2000);
        }
    }

    public void paint(final Graphics graphics) {
        if (this.tileLayers == null) {
            return;
        }
        // A CG scene replaces the map entirely. Otherwise map 0 shows the scrolling banner instead
        // of tiles, every other map blits the tile view, and then the sprite queues are filled.
        if (showingCG) {
            drawCG();
        } else {
            if (this.mapId == 0) {
                this.gameCore.canvas.drawScrollingBanner();
            } else {
                drawView(graphics, viewX, viewY);
            }
            drawAll();
            drawMarkers();
        }
    }

    public void drawAll() {
        drawObjects();
        drawEvents();
        drawMarkers();
    }

    public int clampX(final int x) {
        // Camera x that centres on x: x - offsetX, clamped between 0 and map width minus screen
        // width. Example: on a 640-pixel map with a 240 screen and offsetX 120, x = 100 gives 0
        // and x = 600 gives 400. The upper bound is applied last, so on a map narrower than the
        // screen the result is negative.
        int x2 = (short) Math.min((short) Math.max((short) (x - this.offsetX), 0), mapDims[0] * this.tileWidth - this.screenWidth);
        return x2;
    }

    public int clampY(final int y) {
        // Same as clampX on the vertical axis, using offsetY and map height.
        int y2 = (short) Math.min((short) Math.max((short) (y - this.offsetY), 0), mapDims[1] * this.tileHeight - this.screenHeight);
        return y2;
    }

    // Moves the camera towards the target by at most scrollStep per call
    public void scrollTo(final int targetX, final int targetY) {
        // Example with scrollStep 10: a desired x of 35 from viewX 0 moves to 10, 20 and 30, then
        // the remaining gap of 5 snaps straight to 35. Each axis is clamped to the map after its
        // step, with the same bounds as clampX.
        int x = targetX - this.offsetX;
        int y = targetY - this.offsetY;
        if (Math.abs(x - viewX) > scrollStep) {
            if (x - viewX >= scrollStep) {
                viewX += scrollStep;
            } else {
                viewX -= scrollStep;
            }
        } else {
            viewX = (short) x;
        }
        viewX = (short) Math.max(viewX, 0);
        viewX = (short) Math.min(viewX, mapDims[0] * this.tileWidth - this.screenWidth);
        if (Math.abs(y - viewY) > scrollStep) {
            if (y - viewY >= scrollStep) {
                viewY += scrollStep;
            } else {
                viewY -= scrollStep;
            }
        } else {
            viewY = (short) y;
        }
        viewY = (short) Math.max(viewY, 0);
        viewY = (short) Math.min(viewY, mapDims[1] * this.tileHeight - this.screenHeight);
        // The callback fires on the first call that lands within 6 pixels of the clamped target,
        // which also covers targets near a map edge that the camera cannot reach exactly.
        if (pendingCallback && isNearTarget(targetX, targetY)) {
            pendingCallback = false;
            fireCallback();
        }
    }

    public boolean isNearTarget(final int x, final int y) {
        // Recomputes the clamped camera position for (x, y) as clampX and clampY do, and reports
        // whether the current camera is less than 6 pixels from it on both axes.
        int dist = 6;
        short viewX1 = (short) Math.min((short) Math.max((short) (x - this.offsetX), 0), mapDims[0] * this.tileWidth - this.screenWidth);
        short viewY1 = (short) Math.min((short) Math.max((short) (y - this.offsetY), 0), mapDims[1] * this.tileHeight - this.screenHeight);
        return Math.abs(viewX - viewX1) < dist && Math.abs(viewY - viewY1) < dist;
    }

    public void setPendingCallback(final ScriptRunner target, final String label) {
        // Only stores where to jump; the jump happens only if pendingCallback is also true.
        this.callbackTarget = target;
        this.callbackLabel = label;
    }

    public void fireCallback() {
        // The target is cleared after jumping, so one arrival triggers at most one jump.
        if (this.callbackTarget != null) {
            this.callbackTarget.gotoLabel(this.callbackLabel);
            this.callbackTarget = null;
            this.callbackLabel = null;
        }
    }

    public boolean isWalkable(final int x, final int y) {
        // A point is walkable only if its layer 1 tile exists and has bit 15 of its flags set, and
        // its layer 0 tile is either empty or also has bit 15 set. Negative coordinates and empty
        // base tiles are blocked.
        if (this.tileLayers == null) {
            return true;
        }
        if (x < 0 || x > mapDims[0] * this.tileHeight || y < 0 || y > mapDims[1] * this.tileHeight) {
            return false;
        }
        if (tileAt(x, y, 1) == -1) {
            return false;
        }
        if (GameImages.testBit(this.tileFlags[1][tileIndex(tileAt(x, y, 1))], (byte) 15)) {
            if (tileAt(x, y, 0) == -1) {
                return true;
            }
            if (GameImages.testBit(this.tileFlags[0][tileIndex(tileAt(x, y, 0))], (byte) 15)) {
                return true;
            }
        }
        return false;
    }

    public static byte tileAt(final int x, final int y, final int layer) {
        // Column-major lookup. Example: with 16-pixel tiles and 20 rows, point (40, 70) is column
        // 2, row 4, index 2 * 20 + 4 = 44. An index outside the layer returns -1, the same value
        // as an empty cell.
        int cx = x / tileWidth;
        int cy = y / tileHeight;
        int index = (cx * mapDims[1]) + cy;  // layers are stored column by column
        if (index >= 0 && index < tileLayers[layer].length) {
            return tileLayers[layer][index];
        }
        return -1;
    }

    public static int getTileRotation(final int tile) {
        // Bits 6-7 of the tile byte give a rotation code 0-3 for GameImages.drawImageRegion; for
        // byte 0x85, read as -123, the arithmetic shift gives 2.
        return (tile >> 6) & 0x3;
    }

    public static int getTileFlag(final int tile) {
        // Returns bit 6 of the value: shifting left one and then right seven brings it to bit 0.
        return (tile << 1) >> 7 & 1;
    }

    public static int tileIndex(final int tile) {
        // Low six bits, the image index 0-63 within the layer; this is the same value tileFrame
        // returns.
        return tile &0x3F;
    }

    static int toUnsigned(final byte b) {
        // Maps a signed byte to 0-255; for example, -1 becomes 255.
        int nb = b;
        if (b < 0) {
            nb = b + 256;
        }
        return nb;
    }

    public void loadBattleBg() {
        // Looks up the background entry for battleBgId and requests image 0, 1 or 2 from
        // GameImages; the returned image is not kept, and any other entry requests nothing.
        switch (BattleController.BG_IMAGES[this.battleBgId]) {
            case 0:
                GameImages.getImage(0);
                return;
            case 1:
                GameImages.getImage(1);
                return;
            case 2:
                GameImages.getImage(2);
                return;
            default:
        }
    }

    public static void drawTiledBackground(final int imgId, final int y, int depth, final int flip) {
        // Parallax strip: the first copy starts at viewX * depth / 100, then steps right in whole
        // image widths until it is within one width of the camera, and screenWidth / imgW + 2
        // copies are queued. Example: imgW 100, screen 240, depth 50 and viewX 400 give 200,
        // stepped to 400, and four copies at 400, 500, 600 and 700. The flip argument fills the
        // slot that other queueImageCrop calls use for priority.
        int imgW = GameImages.getImage(imgId).getWidth();
        int imgH = GameImages.getImage(imgId).getHeight();
        int s = (screenWidth / imgW) + 2;
        int startX = ((viewX * depth) * 10) / 1000;
        while (viewX - startX >= imgW) {
            startX += imgW;
        }
        for (int i = 0; i < s; i++) {
            GameImages.queueImageCrop(imgId, startX + (i * imgW), y, 0, 0, imgW, imgH, 20, (byte) 0, flip);
        }
    }

    // Returns the objectTable row with the given id, or -1
    int findObjectRow(final int id) {
        // Linear scan that returns the first matching row, so a duplicated id would hide the later
        // rows.
        int i = 0;
        while (i < this.objectTable.length) {
            if (this.objectTable[i][0] != id) {
                i++;
            } else {
                return i;
            }
        }
        return -1;
    }

    // Returns the index of the object whose box contains the point, or -1
    public int findObjectAt(final int x, final int y) {
        // The box spans x from the object's x to x + width - 1, and y strictly between y - height
        // and y, upward from the object's base. Example: an object at (50, 100) with a 32x16 box
        // is hit for x 50-81 and y 85-99. Rows with zero width or height are never hit, and the
        // first match in objectData order wins.
        if (this.objectData == null) {
            return -1;
        }
        for (int i = 0; i < this.objectData.length; i++) {
            int row = findObjectRow(this.objectData[i][0]);
            if (row != -1) {
                short collW = this.objectTable[row][4];
                short collH = this.objectTable[row][5];
                if (collW != 0 && collH != 0 && x >= this.objectData[i][1] && x < this.objectData[i][1] + collW && y < this.objectData[i][2] && y > this.objectData[i][2] - collH) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int tileFrame(int tile) {
        return tile & 0x3f;
    }

    public int getTileFrameAt(int x, int y, int depth) {
        // Image index of the tile under a map point on the given layer; for an out-of-range point,
        // tileAt's -1 yields 63.
        return tileFrame(tileAt(x, y, depth));
    }

    // Reads one layer file: map size, tile size, tile bytes and the image table
    public void loadLayer(final String mapDat, final int layerIdx) {
        // File layout: map columns and rows as unsigned bytes, tile width and height as signed
        // bytes, columns * rows tile bytes, a short image count, then for each image a one-byte
        // name length, the name bytes and a short of flags. Reading either layer overwrites
        // mapDims and the tile size.
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(mapDat));
        try {
            mapDims[0] = GameImages.unsignedByte(dis.readByte());
            mapDims[1] = GameImages.unsignedByte(dis.readByte());
            this.tileWidth = dis.readByte();
            this.tileHeight = dis.readByte();
            int size = mapDims[0] * mapDims[1];
            tileLayers[layerIdx] = new byte[size];
            dis.readFully(tileLayers[layerIdx]);
            short imgCount = dis.readShort();
            this.layerNames[layerIdx] = new String[imgCount];
            this.tileFlags[layerIdx] = new short[imgCount];
            for (int i = 0; i < imgCount; i++) {
                byte[] buffer = new byte[dis.readByte()];
                dis.readFully(buffer);
                this.layerNames[layerIdx][i] = new String(buffer);
                this.tileFlags[layerIdx][i] = dis.readShort();
            }
            dis.close();
        } catch (Exception ex) {
            // Any read failure is printed and swallowed; fields read before the failure keep their
            // new values.
            System.out.println("map error:" + layerIdx);
            ex.printStackTrace();
        }
    }

    public void drawTileMap(final Graphics screenGfx) {
        // Draws both layers straight to the given Graphics without the buffer. Starting at the
        // cell under the camera's top-left, it walks screenWidth / tileWidth + 2 columns and, in
        // each, rowCount consecutive indices, which are consecutive rows because storage is
        // column-major. Example: camera (100, 50), 16-pixel tiles and 20 rows give startIdx 6 * 20
        // + 3 = 123.
        int startIdx = ((viewX / this.tileWidth) * mapDims[1]) + (viewY / this.tileHeight);
        int colCount = (screenWidth / this.tileWidth) + 2;
        int rowCount = (screenHeight / this.tileHeight) + 2;
        for (int x = 0; x < colCount; x++) {
            int rowStart = startIdx + (mapDims[1] * x);
            // lower layer (tileLayers[1])
            for (int i = rowStart; i < rowStart + rowCount; i++) {
                if (i < tileLayers[1].length && i >= 0) {
                    int t = tileIndex(tileLayers[1][i]);
                    int layerX = (i / mapDims[1]) * this.tileHeight;
                    int layerY = (i % mapDims[1]) * this.tileWidth;
                    // An empty base cell is painted black instead of drawn from an image.
                    if (tileLayers[1][i] == -1) {
                        screenGfx.setColor(0);
                        screenGfx.fillRect(layerX - viewX, layerY - viewY, this.tileWidth, this.tileHeight);
                    } else {
                        GameImages.drawImageRegion(screenGfx, t + 600, layerX - viewX, layerY - viewY, 0, 0, this.tileWidth, this.tileHeight, 20, getTileRotation(tileLayers[1][i]));
                    }
                }
            }
            // upper layer (tileLayers[0])
            for (int j = rowStart; j < rowStart + rowCount; j++) {
                // Empty upper cells are skipped, leaving the base tile visible.
                if (j < tileLayers[0].length && j >= 0 && tileLayers[0][j] != -1) {
                    int t = tileIndex(tileLayers[0][j]);
                    int layerX = (j / mapDims[1]) * this.tileHeight;
                    int layerY = (j % mapDims[1]) * this.tileWidth;
                    GameImages.drawImageRegion(screenGfx, t + 300, layerX - viewX, layerY - viewY, 0, 0, this.tileWidth, this.tileHeight, 20, getTileRotation(tileLayers[0][j]));
                }
            }
        }
    }

    // Creates the wrapping map buffer, two tiles larger than the screen
    void createBuffer() {
        // The tile size is forced to 16 here, before any layer file is read. Example: a 240x320
        // screen gives a 272x352 buffer, 17 columns by 22 rows. That is exactly the range drawView
        // keeps cached, so a tile that comes into view overwrites the one that just left.
        this.mapBuffer = null;
        this.bufferDirty = true;
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.bufferWidth = (this.screenWidth - (this.screenWidth % this.tileWidth)) + (this.tileWidth * 2);
        this.bufferHeight = (this.screenHeight - (this.screenHeight % this.tileHeight)) + (this.tileHeight * 2);
        this.mapBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
    }

    // Copies a rectangle of the map buffer to the screen
    void drawBufferPart(final Graphics screenGfx, final int bufX, final int bufY, final int w, final int h, final int destX, final int destY) {
        // Clips to the destination rectangle and draws the whole buffer shifted so that buffer
        // point (bufX, bufY) lands on (destX, destY), with anchor 20 (TOP|LEFT); the clip is then
        // reset to the full screen.
        screenGfx.setClip(destX, destY, w, h);
        screenGfx.drawImage(this.mapBuffer, destX - bufX, destY - bufY, 20);
        screenGfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    // Updates the newly visible tiles in the buffer and draws the visible part
    void drawView(final Graphics g, final int viewX, final int viewY) {
        Graphics bufGfx = this.mapBuffer.getGraphics();
        // The visible range runs from the cell under the camera's top-left through the screen size
        // in tiles plus one more; for example, viewX 100 with 16-pixel tiles and a 240 screen
        // gives columns 6 to 22.
        int startCol = viewX / this.tileWidth;
        int endCol = (startCol + (this.screenWidth / this.tileWidth)) + 1;
        int startRow = viewY / this.tileHeight;
        int endRow = (startRow + (this.screenHeight / this.tileHeight)) + 1;
        // After createBuffer, the whole range is drawn once and recorded as cached.
        if (this.bufferDirty) {
            this.bufferDirty = false;
            drawBufferRegion(bufGfx, startCol, startRow, endCol, endRow);
            this.cachedStartX = startCol;
            this.cachedStartY = startRow;
            this.cachedEndX = endCol;
            this.cachedEndY = endRow;
        }
        // horizontal scroll
        if (this.cachedStartX != startCol) {
            // Only columns that came into view are drawn. Example: if the cached range is 6-22 and
            // the new one is 7-23, column 23 is drawn at buffer x 23 * 16 mod 272 = 96, the slot
            // column 6 used. Moving left draws from the new start up to the old start minus one.
            int drawStart;
            int drawEnd;
            if (this.cachedStartX < startCol) {
                drawStart = this.cachedEndX + 1;
                drawEnd = endCol;
            } else {
                drawStart = startCol;
                drawEnd = this.cachedStartX - 1;
            }
            drawBufferRegion(bufGfx, drawStart, startRow, drawEnd, endRow);
            this.cachedStartX = startCol;
            this.cachedEndX = endCol;
        }
        // vertical scroll
        if (this.cachedStartY != startRow) {
            // Rows are drawn across the new column range; the horizontal pass above already used
            // the new rows, so a diagonal move also covers the corner.
            int drawStart;
            int drawEnd;
            if (this.cachedStartY < startRow) {
                drawStart = this.cachedEndY + 1;
                drawEnd = endRow;
            } else {
                drawStart = startRow;
                drawEnd = this.cachedStartY - 1;
            }
            drawBufferRegion(bufGfx, startCol, drawStart, endCol, drawEnd);
            this.cachedStartY = startRow;
            this.cachedEndY = endRow;
        }
        // the buffer wraps around, so the view may span up to four parts
        int cx = viewX % this.bufferWidth;
        int cy = viewY % this.bufferHeight;
        int ex = (viewX + this.screenWidth) % this.bufferWidth;
        int ey = (viewY + this.screenHeight) % this.bufferHeight;
        if (ex > cx) {
            if (ey > cy) {
                drawBufferPart(g, cx, cy, this.screenWidth, this.screenHeight, 0, 0);
            } else {
                drawBufferPart(g, cx, cy, this.screenWidth, this.screenHeight - ey, 0, 0);
                drawBufferPart(g, cx, 0, this.screenWidth, ey, 0, this.screenHeight - ey);
            }
        } else if (ey > cy) {
            drawBufferPart(g, cx, cy, this.screenWidth - ex, this.screenHeight, 0, 0);
            drawBufferPart(g, 0, cy, ex, this.screenHeight, this.screenWidth - ex, 0);
        } else {
            drawBufferPart(g, cx, cy, this.screenWidth - ex, this.screenHeight - ey, 0, 0);
            drawBufferPart(g, cx, 0, this.screenWidth - ex, ey, 0, this.screenHeight - ey);
            drawBufferPart(g, 0, cy, ex, this.screenHeight - ey, this.screenWidth - ex, 0);
            drawBufferPart(g, 0, 0, ex, ey, this.screenWidth - ex, this.screenHeight - ey);
        }
    }

    // Renders the given tile range into the map buffer
    void drawBufferRegion(final Graphics g, final int startCol, final int startRow, final int endCol, final int endRow) {
        // Walks the inclusive range. Buffer positions start at col * tileWidth and row *
        // tileHeight modulo the buffer size and wrap back to 0 as they step. Layer 1 is drawn
        // first, or black where empty, then layer 0 on top where it is not empty.
        int startDraw = ((startRow * this.tileHeight)) % this.bufferHeight;
        int bufY = startDraw;
        int row = startRow;
        while (row <= endRow) {
            int startDraw2 = ((startCol * this.tileWidth)) % this.bufferWidth;
            int bufX = startDraw2;
            int col = startCol;
            while (col <= endCol) {
                byte layer0 = tileAt(col * this.tileWidth, row * this.tileHeight, 1);
                int tlx = tileFrame(layer0);
                int tlRotation = getTileRotation(layer0);
                if (layer0 != -1) {
                    // Each draw is clipped to its own cell, so a tile image cannot paint over the
                    // neighbouring cells of the ring.
                    g.setClip(bufX, bufY, this.tileWidth, this.tileHeight);
                    GameImages.drawImageRegion(g, tlx + 600, bufX, bufY, 0, 0, this.tileWidth, this.tileHeight, 20, tlRotation);
                    g.setClip(viewX, viewY, 240, 350);
                } else {
                    g.setClip(bufX, bufY, this.tileWidth, this.tileHeight);
                    g.setColor(0);
                    g.fillRect(bufX, bufY, this.tileWidth, this.tileHeight);
                    g.setClip(viewX, viewY, 240, 350);
                }
                layer0 = tileAt(col * this.tileWidth, row * this.tileHeight, 0);
                int tlx2 = tileFrame(layer0);
                int tlRotation2 = getTileRotation(layer0);
                if (layer0 != -1) {
                    g.setClip(bufX, bufY, this.tileWidth, this.tileHeight);
                    GameImages.drawImageRegion(g, tlx2 + 300, bufX, bufY, 0, 0, this.tileWidth, this.tileHeight, 20, tlRotation2);
                    g.setClip(viewX, viewY, 240, 350);
                }
                bufX += this.tileWidth;
                if (bufX >= this.bufferWidth) {
                    bufX -= this.bufferWidth;
                }
                col++;
            }
            bufY += this.tileHeight;
            if (bufY >= this.bufferHeight) {
                bufY -= this.bufferHeight;
            }
            row++;
        }
    }

    /**
     * Queues each event by type, using column 4 as its state. Most types show only when it is 1.
     * Type 2 always shows base image 166 and adds the animated overlay when the state is 1. Type 3
     * always shows image 98: with transform 2 at y + 4 when the state is 1, or with transform 0 at
     * y - 16 otherwise. Types outside 0-6 draw nothing.
     */
    void drawEvents() {
        if (eventData == null) {
            return;
        }
        for (int i = 0; i < eventData.length; i++) {
            short type = eventData[i][0];
            short x = eventData[i][1];
            short y = eventData[i][2];
            byte dir = (byte) eventData[i][3];
            switch (type) {
                case 0:
                    if (eventData[i][4] == 1) {
                        GameImages.queueImageSize(175, x + 0, y, 36, dir, y + 30);
                    }
                    break;
                case 1:
                    if (eventData[i][4] == 1) {
                        GameImages.queueImageSize(176, x + 0, y, 36, dir, y + 30);
                    }
                    break;
                case 2:
                    if (eventData[i][4] == 1) {
                        GameImages.queueImageCrop(116, (x + 1) - 0, (y - 31), 14 * (MainCanvas.frameCounter % 3), 0, 14, 22, 36, (byte) 0, y + 30);
                    }
                    GameImages.queueImageSize(166, (x - 7) - 0, (y - 3), 36, (byte) 0, y + 30);
                    break;
                case 3:
                    if (eventData[i][4] == 1) {
                        GameImages.queueImageSize(98, (x + 5) - 0, (y + 4), 36, (byte) 2, 30);
                    } else {
                        GameImages.queueImageSize(98, (x + 5) - 0, (y - 16), 36, (byte) 0, 30);
                    }
                    // Every third frame, type 3 also spawns an effect at priority 31, just above
                    // its fixed 30.
                    if (MainCanvas.frameCounter % 3 == 0) {
                        Effects.addEffect(((x + 8) - 0), ((y - 20) + 4), 32, 0, 31);
                    }
                    break;
                case 4:
                    if (eventData[i][4] == 1) {
                        GameImages.queueImageSize(135, x + 0, y, 36, dir, 30);
                    }
                    break;
                case 5:
                    if (eventData[i][4] == 1) {
                        GameImages.queueImageSize(130, x + 0, y, 36, (byte) 0, 30);
                    }
                    break;
                case 6:
                    if (eventData[i][4] == 1) {
                        // Type 6 uses priority 2000 rather than a y-based value.
                        GameImages.queueImageCrop(116, (x + 1) - 0, y - 0, 14 * (MainCanvas.frameCounter % 3), 0, 14, 22, 36, (byte) 0, 2000);
                    }
                    break;
            }
        }
    }

    // Returns the index of the event whose box contains the point, or -1
    byte findEventAt(final int x, final int y) {
        // Only types 0 and 1 with state 1, and type 2 in any state, have a 16x16 box, laid out
        // above the event's y like findObjectAt's boxes; other events are never hit. The first
        // match wins.
        if (eventData == null) {
            return -1;
        }
        for (int i = 0; i < eventData.length; i++) {
            short type = eventData[i][0];
            short eventX = eventData[i][1];
            short eventY = eventData[i][2];
            short flag = eventData[i][4];
            int collisionWidth = 0;
            int collisionHeight = 0;
            switch (type) {
                case 0:
                case 1:
                    if (flag == 1) {
                        collisionWidth = 16;
                        collisionHeight = 16;
                        break;
                    }
                    break;
                case 2:
                    collisionWidth = 16;
                    collisionHeight = 16;
                    break;
            }
            if (collisionWidth != 0 && collisionHeight != 0 && x >= eventX && x < eventX + collisionWidth && y < eventY && y > eventY - collisionHeight) {
                return (byte) i;
            }
        }
        return -1;
    }
}
