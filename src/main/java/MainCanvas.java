import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The game's canvas (240x320, full screen): the loop thread, the keys, the draw queue flush, the
 * one "go to screen" method setState and the screens the code switches to. Screens (as the
 * callers pass them, compared as bytes): 7 map, 11 save, 15 loading, 23 battle, 34/36/38 shops,
 * 43 game over, 50 choice, 63 caption card, -26 (0xE6) chess, -25 (0xE7) guess the number, and
 * the two the canvas adds: TITLE and PARTY_MENU.
 */
public final class MainCanvas extends Canvas implements Runnable {
    static MainCanvas mainCanvas;
    static byte currentScreen = -1;
    static final byte TITLE = 1;
    static final byte PARTY_MENU = 2;

    // choice box (screen 50) and caption card (screen 63)
    static String dialogTitle;
    static String[] dialogOptions;
    static int dialogSelected;
    static boolean dialogCancelable;
    static String dialogText;

    static int waitTicks;
    static int frameCounter;
    static int pendingReset;
    static int fontHeight;
    static boolean keyHeld;
    static int damageScale = 100;
    static byte shopMax = 9;
    static short logIndex;

    byte defaultSound = 1;
    byte[][] frameTiles = {{0, 0, 8, 8}, {16, 0, 8, 8}, {0, 16, 8, 8}, {16, 16, 8, 8}};
    int listSize;

    // battle view
    byte actionCursor;
    int listLength;
    boolean canSelect;
    byte[][] bagGrid;
    byte[] slotIds;
    byte selectedSlot;
    int slotStep = 1;
    byte[][] bagCounts;
    byte cursorRow = 1;
    byte option;
    boolean confirmed;

    Game game;
    Thread thread;
    boolean running;
    static final int FRAME_MS = 60;
    static Font font;
    Image buffer;
    Graphics bufferGraphics;
    // pending key events, handled one per frame by the loop thread
    int[] keyCodes = new int[32];
    boolean[] keyDowns = new boolean[32];
    int keyHead, keyTail;
    // message boxes, the first one showing: {String[] lines, String speaker or null, int[] {head, top}}
    static Vector boxes = new Vector();
    static byte returnScreen = 7; // the screen under the choice box (50) and the caption card (63)
    static byte loadFrom;
    static boolean loadPending;
    static boolean sceneLoad;
    static short[][] keptMonsters;
    static int fadeStep;
    static boolean drawError;

    public MainCanvas() {
        mainCanvas = this;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        buffer = Image.createImage(240, 320);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setFont(font);
        game = new Game();
        game.loadEquips();
        game.loadItems();
        game.loadFighters();
        game.loadSkills();
        game.loadSprites();
        game.initFighterArray();
        setState(TITLE);
    }

    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
        MidiPlayer.releasePlayer();
    }

    // the loop: one key event, then update and draw the current screen into the buffer, show it
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                nextKey();
                frame(bufferGraphics);
            } catch (Exception e) {
                e.printStackTrace();
                GameImages.drawOrderCount = 0;
            }
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void keyPressed(int key) {
        addKey(key, true);
    }

    public void keyReleased(int key) {
        addKey(key, false);
    }

    void addKey(int key, boolean down) {
        synchronized (keyCodes) {
            if ((keyTail + 1) % keyCodes.length != keyHead) {
                keyCodes[keyTail] = key;
                keyDowns[keyTail] = down;
                keyTail = (keyTail + 1) % keyCodes.length;
            }
        }
    }

    // one event per frame, so a press is seen by one update before its release
    void nextKey() {
        int key;
        boolean down;
        synchronized (keyCodes) {
            if (keyHead == keyTail) {
                return;
            }
            key = keyCodes[keyHead];
            down = keyDowns[keyHead];
            keyHead = (keyHead + 1) % keyCodes.length;
        }
        if (!down) {
            if (key == -5 || key == 53) {
                keyHeld = false;
            } else if (currentScreen == 7 && isDirection(key)) {
                game.playerAct(key); // stops the walk at the next cell
            }
            return;
        }
        if (boxes.size() > 0) {
            boxes.removeElementAt(0); // a key closes the box showing
            return;
        }
        switch (currentScreen) {
            case 7:
                if (key == -5 || key == 53) {
                    keyHeld = true;
                } else if (isDirection(key)) {
                    game.playerMove(key);
                } else if (key == -6 && GameState.inputEnabled) {
                    setState(PARTY_MENU);
                }
                break;
            case 15:
                break;
            case 23:
                Game.battle.onKeyPressed(key);
                break;
            case 43:
                setState(TITLE);
                break;
            case 50:
                choiceKey(key);
                break;
            case 63:
                currentScreen = returnScreen;
                break;
            case -25:
                game.handleGuessKey(key);
                break;
            case -26:
                game.handleChessKey(key);
                break;
            default:
                menuKeyPressed(key);
        }
    }

    static boolean isDirection(int key) {
        return key >= -4 && key <= -1 || key == 50 || key == 52 || key == 54 || key == 56;
    }

    void choiceKey(int key) {
        switch (key) {
            case -1:
            case 50:
                if (dialogSelected > 0) {
                    dialogSelected--;
                }
                break;
            case -2:
            case 56:
                if (dialogSelected < dialogOptions.length - 1) {
                    dialogSelected++;
                }
                break;
            case -5:
            case -6:
            case 53:
                currentScreen = returnScreen; // the script reads dialogSelected as choice
                break;
            case -7:
                if (dialogCancelable) {
                    dialogSelected = -1;
                    currentScreen = returnScreen;
                }
                break;
        }
    }

    /*
     * The one "go to screen" call. 15 starts a load (its stage is chosen on the first loading
     * frame, see loadFrame), 23 sets the battle up, 43 stops the music, the menu screens get
     * enterMenu; 50 and 63 are drawn over the screen that was current.
     */
    static void setState(byte screen) {
        MainCanvas c = mainCanvas;
        if (screen == 15) {
            if (currentScreen == 15) {
                return; // a pause during a load: the load goes on
            }
            loadFrom = currentScreen;
            loadPending = true;
        }
        fadeStep = 0;
        waitTicks = 0;
        currentScreen = screen;
        switch (screen) {
            case 23:
                c.game.enterMap();
                Game.battle.setMode((byte) 0);
                GameMap.setViewport(0, 0);
                GameState.setActiveNpcIds(BattleController.lastAction < 0 ? null : new String[]{"" + BattleController.lastAction});
                break;
            case 43:
                MidiPlayer.releasePlayer();
                break;
            case TITLE:
            case PARTY_MENU:
            case 11:
            case 34:
            case 36:
            case 38:
                c.enterMenu(screen);
                break;
        }
    }

    // update the current screen, then queue its drawing, the boxes over it, and flush the queue
    void frame(Graphics g) {
        frameCounter++;
        if (currentScreen != 50 && currentScreen != 63) {
            returnScreen = currentScreen;
        }
        byte updated = currentScreen;
        switch (currentScreen) {
            case 7:
                if (boxes.size() == 0) {
                    game.update();
                }
                break;
            case 15:
                loadFrame();
                break;
            case 23:
                if (boxes.size() == 0) {
                    GameMap.setViewport(0, 0);
                    Game.battle.update();
                    if (currentScreen == 23) {
                        GameState.runBattleEvents();
                        if (ScriptRunner.breakPending) { // script breakBattle: battleResult is 1
                            ScriptRunner.breakPending = false;
                            setState((byte) 15);
                        }
                    }
                }
                break;
            case 63:
                if (++waitTicks > 30) {
                    currentScreen = returnScreen;
                }
                break;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int vx = GameMap.viewX;
        int vy = GameMap.viewY;
        switch (currentScreen) {
            case 7:
                drawMap(g);
                if (GameState.inputEnabled && boxes.size() == 0) {
                    drawSoftKeys("菜单", "");
                }
                break;
            case 15:
                GameImages.queueText((byte) 4, "加载中...", vx + 120, vy + 150, 33, 0xFFFFFF, 2);
                GameImages.queueFilledRect((byte) 1, vx + 40, vy + 170, 160, 8, false, 20, 0xFFFFFF, 2);
                GameImages.queueFilledRect((byte) 1, vx + 42, vy + 172, 157 * Math.min(Math.max(game.loadStage, 0), 40) / 40, 5, true, 20, 0xE5D56F, 2);
                break;
            case 23:
                if (updated != 23) {
                    GameMap.setViewport(0, 0);
                }
                Game.battle.draw();
                Effects.drawEffects(g);
                break;
            case 43:
                GameImages.queueText((byte) 4, "战斗失败", vx + 120, vy + 130, 33, 0xFF0000, 2);
                GameImages.queueText((byte) 4, "游戏结束", vx + 120, vy + 160, 33, 0xFFFFFF, 2);
                drawSoftKeys("任意键重新开始", "");
                break;
            case 50:
                if (returnScreen == 7) {
                    drawMap(g);
                }
                drawChoice();
                break;
            case 63:
                String[] lines = wrapText(dialogText == null ? "" : dialogText, 12);
                for (int i = 0; i < lines.length; i++) {
                    GameImages.queueText((byte) 4, lines[i], vx + 120, vy + 160 + (i * 2 + 1 - lines.length) * (fontHeight + 4) / 2, 33, 0xFFFFFF, 9000);
                }
                break;
            case -25:
                game.runState();
                break;
            case -26:
                game.drawChess(vx + 40, vy + 40, 1);
                break;
            default:
                runMenu();
        }
        drawBox();
        flush(g);
    }

    void drawMap(Graphics g) {
        game.paint(g);
        game.updateEffect();
        Effects.drawEffects(g);
    }

    /*
     * Screen 15. The stage is chosen on the first frame, when the caller has set its flags
     * (Game.setMusic and Game.pause switch the screen first): a new scene (pendingMusic) loads
     * from stage 0; after a battle, whose enterMap released the images and saved the player's
     * place, from 10 (the map's monsters are kept, so the beaten one stays gone); any other
     * reload (a pause) only finishes (40); with no world loaded (title, game over) nothing loads.
     */
    void loadFrame() {
        if (loadPending) {
            loadPending = false;
            keptMonsters = null;
            sceneLoad = Game.pendingMusic;
            if (Game.pendingMusic) {
                game.loadStage = 0;
            } else if (Game.npcs == null || loadFrom == 43 || loadFrom == TITLE || loadFrom == -1) {
                currentScreen = loadFrom;
                return;
            } else if (loadFrom == 23) {
                game.loadStage = 10;
                keptMonsters = game.monsters;
            } else {
                game.loadStage = 40;
            }
        }
        if (game.runLoadStep()) {
            if (keptMonsters != null) {
                game.monsters = keptMonsters;
                keptMonsters = null;
            }
            if (!Game.cameraFixed && Game.npcs != null) { // the camera starts on the player
                Npc p = Game.npcs[Game.currentNpc];
                GameMap.setViewport(Game.camera.clampX(p.posX + GameMap.tileWidth / 2), Game.camera.clampY(p.posY - GameMap.tileWidth / 2));
            }
            game.bubbleVisible = sceneLoad;
            setState((byte) 7);
        }
    }

    // sort the queue by depth (stable, so equal depths keep their order), draw it, empty it
    static void flush(Graphics g) {
        int n = GameImages.drawOrderCount;
        int[] order = GameImages.drawOrder;
        short[] depth = GameImages.delay;
        for (int i = 1; i < n; i++) {
            int idx = order[i];
            int j = i - 1;
            while (j >= 0 && depth[order[j]] > depth[idx]) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = idx;
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < n; i++) {
            try {
                GameImages.drawQueued(g, order[i]);
            } catch (Exception e) {
                if (!drawError) {
                    drawError = true;
                    e.printStackTrace();
                }
            }
        }
        GameImages.drawOrderCount = 0;
    }

    // a box over the current screen; a key closes it
    static void showDialog(String[] lines) {
        boxes.insertElementAt(new Object[]{lines, null, null}, 0);
    }

    // queued behind the boxes already there
    static void showDialogNext(String[] lines) {
        boxes.addElement(new Object[]{lines, null, null});
    }

    /*
     * A speech box: head is the head image (n = image "head"+n, 0 none), top 1 puts the box at
     * the top of the screen, else at the bottom (battle text always at the top, over the
     * fighters). A long text takes several boxes, three lines each.
     */
    static void showText(int head, int top, String name, String text, boolean battle) {
        String[] lines = wrapText(text, 216 / font.charWidth('国'));
        for (int i = 0; i < lines.length; i += 3) {
            String[] page = new String[Math.min(3, lines.length - i)];
            System.arraycopy(lines, i, page, 0, page.length);
            boxes.addElement(new Object[]{page, name == null ? "" : name, new int[]{head, battle ? 1 : top}});
        }
    }

    // splits a text into lines of n characters ('\n' also ends a line)
    static String[] wrapText(String text, int n) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n' || line.length() == n) {
                lines.addElement(line.toString());
                line.setLength(0);
                if (c == '\n') {
                    continue;
                }
            }
            line.append(c);
        }
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    void drawBox() {
        if (boxes.size() == 0) {
            return;
        }
        Object[] box = (Object[]) boxes.elementAt(0);
        String[] lines = (String[]) box[0];
        int vx = GameMap.viewX;
        int vy = GameMap.viewY;
        int lineH = fontHeight + 4;
        if (box[1] == null) {
            int w = 0;
            for (int i = 0; i < lines.length; i++) {
                w = Math.max(w, font.stringWidth(lines[i]));
            }
            w = Math.min(w + 24, 236);
            int h = lines.length * lineH + 12;
            int y = vy + (320 - h) / 2;
            drawFrame((short) 251, frameTiles, vx + (240 - w) / 2, y, w, h, 0xE5D56F, 9950, false);
            for (int i = 0; i < lines.length; i++) {
                GameImages.queueText((byte) 4, lines[i], vx + 120, y + 6 + i * lineH + lineH / 2, 33, 0x402000, 9950);
            }
            return;
        }
        String name = (String) box[1];
        int[] flags = (int[]) box[2];
        int h = 3 * lineH + lineH + 12;
        int y = vy + (flags[1] != 0 ? 4 : 316 - h);
        drawFrame((short) 251, frameTiles, vx + 4, y, 232, h, 0xE5D56F, 9950, false);
        if (flags[0] > 0) {
            int img = Game.findEquipIndex("head" + flags[0]);
            if (img >= 0 && GameImages.getImage(img) != null) {
                GameImages.queueImageSize(img, vx + 6, flags[1] != 0 ? y + h + GameImages.getImage(img).getHeight() : y, 36, (byte) 0, 9949);
            }
        }
        GameImages.queueText((byte) 4, name, vx + 12, y + 6, 20, 0xA00000, 9950);
        for (int i = 0; i < lines.length; i++) {
            GameImages.queueText((byte) 4, lines[i], vx + 12, y + 6 + (i + 1) * lineH, 20, 0x402000, 9950);
        }
        if (frameCounter % 8 < 4) {
            GameImages.queueText((byte) 4, "▼", vx + 228, y + h - 4, 40, 0x402000, 9950);
        }
    }

    // screen 50: the title and options that Game.showDialog set, the cursor on dialogSelected
    void drawChoice() {
        int vx = GameMap.viewX;
        int vy = GameMap.viewY;
        int lineH = fontHeight + 6;
        boolean title = dialogTitle != null && dialogTitle.length() > 0;
        int n = dialogOptions == null ? 0 : dialogOptions.length;
        int w = title ? font.stringWidth(dialogTitle) : 0;
        for (int i = 0; i < n; i++) {
            w = Math.max(w, font.stringWidth(dialogOptions[i]) + 20);
        }
        w = Math.min(w + 24, 236);
        int h = (n + (title ? 1 : 0)) * lineH + 12;
        int x = vx + (240 - w) / 2;
        int y = vy + 316 - h;
        drawFrame((short) 251, frameTiles, x, y, w, h, 0xE5D56F, 9900, false);
        int row = y + 6;
        if (title) {
            GameImages.queueText((byte) 4, dialogTitle, vx + 120, row + lineH / 2, 33, 0xA00000, 9900);
            row += lineH;
        }
        for (int i = 0; i < n; i++) {
            if (i == dialogSelected) {
                GameImages.queueFilledRect((byte) 1, x + 6, row, w - 12, lineH, true, 20, 0xFFF6C0, 9900);
                GameImages.queueText((byte) 4, "▶", x + 10, row + 3, 20, 0xA00000, 9900);
            }
            GameImages.queueText((byte) 4, dialogOptions[i], x + 26, row + 3, 20, 0x402000, 9900);
            row += lineH;
        }
        if (dialogCancelable) {
            drawSoftKeys("确定", "取消");
        }
    }

    // called by Game.paint while Game.fadeOutPending: black stripes that close in
    static void fadeOut() {
        if (fadeStep < 8) {
            fadeStep++;
        }
        for (int i = 0; i < 320; i += 8) {
            GameImages.queueFilledRect((byte) 1, GameMap.viewX, GameMap.viewY + i, 240, fadeStep, true, 20, 0, 9800);
        }
    }

    /*
     * A framed box (world coordinates, top-left x, y): the fill colour, a border, and the four
     * corners cut from image img by tiles (top-left, top-right, bottom-left, bottom-right) when
     * the image is big enough for them. noFill leaves the inside open.
     */
    void drawFrame(short img, byte[][] tiles, int x, int y, int w, int h, int color, int depth, boolean noFill) {
        if (!noFill) {
            GameImages.queueFilledRect((byte) 1, x, y, w, h, true, 20, color, depth);
        }
        GameImages.queueFilledRect((byte) 1, x, y, w - 1, h - 1, false, 20, 0x6B4A1E, depth);
        GameImages.queueFilledRect((byte) 1, x + 2, y + 2, w - 5, h - 5, false, 20, 0xB08840, depth);
        Image frame = GameImages.getImage(img);
        if (frame != null && frame.getWidth() >= 24 && frame.getHeight() >= 24) {
            GameImages.queueImageBytes(img, x, y, tiles[0], 20, (byte) 0, depth);
            GameImages.queueImageBytes(img, x + w - tiles[1][2], y, tiles[1], 20, (byte) 0, depth);
            GameImages.queueImageBytes(img, x, y + h - tiles[2][3], tiles[2], 20, (byte) 0, depth);
            GameImages.queueImageBytes(img, x + w - tiles[3][2], y + h - tiles[3][3], tiles[3], 20, (byte) 0, depth);
        }
    }

    // a small pointer at x, y: dir 0 points down (drawn above a thing), 2 points up (below it)
    void drawHandIcon(int x, int y, int dir, int depth) {
        int bob = frameCounter % 6 < 3 ? 0 : 2;
        for (int i = 0; i < 5; i++) {
            int row = dir == 2 ? y + 6 + bob - i : y + bob + i;
            GameImages.queueFilledRect((byte) 1, x - 4 + i, row, 9 - i * 2, 1, true, 20, 0xFFE000, depth);
        }
    }

    // the soft key labels at the bottom corners
    void drawSoftKeys(String left, String right) {
        if (left != null && left.length() > 0) {
            GameImages.queueTextOutline((byte) 4, left, GameMap.viewX + 3, GameMap.viewY + 318, 36, 0, 0xFFFFFF, 9990);
        }
        if (right != null && right.length() > 0) {
            GameImages.queueTextOutline((byte) 4, right, GameMap.viewX + 237, GameMap.viewY + 318, 40, 0, 0xFFFFFF, 9990);
        }
    }

    // n lines of a list from line waitTicks on; listSize is the number of scroll positions
    void drawPagedList(int x, int y, String[] lines, int n, int color, int depth) {
        listSize = Math.max(1, lines.length - n + 1);
        if (waitTicks >= listSize) {
            waitTicks = listSize - 1;
        }
        int lineH = fontHeight + 2;
        for (int i = 0; i < n && waitTicks + i < lines.length; i++) {
            GameImages.queueText((byte) 4, lines[waitTicks + i], x, y + i * lineH, 20, color, depth);
        }
        if (waitTicks > 0) {
            GameImages.queueText((byte) 4, "▲", GameMap.viewX + 230, y, 24, color, depth);
        }
        if (waitTicks < listSize - 1) {
            GameImages.queueText((byte) 4, "▼", GameMap.viewX + 230, y + n * lineH, 40, color, depth);
        }
    }

    // a cell cursor (the chess board's), blinking when blink is set
    void drawCell(int x, int y, int w, int h, int depth, boolean blink) {
        if (!blink || frameCounter % 6 < 4) {
            GameImages.queueFilledRect((byte) 1, x, y, w - 1, h - 1, false, 20, 0xFFE000, depth);
            GameImages.queueFilledRect((byte) 1, x + 1, y + 1, w - 3, h - 3, false, 20, 0xFFE000, depth);
        }
    }

    // drawn by GameMap.paint instead of the tile map for a scene of map id 0: the scene's name
    // running across a dark screen
    void drawScrollingBanner() {
        String name = Game.camera.mapName == null ? "" : Game.camera.mapName;
        int w = font.stringWidth(name);
        GameImages.queueFilledRect((byte) 1, GameMap.viewX, GameMap.viewY, 240, 320, true, 20, 0x101828, 1);
        GameImages.queueText((byte) 4, name, GameMap.viewX + 240 - frameCounter * 2 % (240 + w), GameMap.viewY + 40, 20, 0xE5D56F, 2);
    }

    // ---- battle view (BattleController.view) ----
    // the one-line caption of the current step, at the top
    void drawMessageBox(String text) {
        int w = Math.min(Math.max(font.stringWidth(text) + 24, 120), 236);
        int h = fontHeight + 8;
        drawFrame((short) 251, frameTiles, GameMap.viewX + (240 - w) / 2, GameMap.viewY + 4, w, h, 0xE5D56F, 700, false);
        GameImages.queueText((byte) 4, text, GameMap.viewX + 120, GameMap.viewY + 4 + h / 2, 33, 0x402000, 700);
    }

    // a party member's card (55 wide from x, below y): name, 精 (hp) and 神 (mp) with bars; the
    // acting member's card is lit
    void drawPartyCard(Fighter f, int x, int y, int index, int depth) {
        boolean acting = Game.battle.isCurrentUnit(index);
        int lineH = fontHeight + 1;
        drawFrame((short) 251, frameTiles, x, y + 1, 55, 64, f.hp <= 0 ? 0x9A9A9A : (acting ? 0xFFF6C0 : 0xE5D56F), depth, false);
        GameImages.queueText((byte) 4, f.name, x + 27, y + 3 + lineH / 2, 33, acting ? 0xC00000 : 0x402000, depth);
        GameImages.queueText((byte) 4, "精" + f.hp, x + 4, y + 3 + lineH, 20, 0x402000, depth);
        drawBar(x + 4, y + 4 + 2 * lineH, f.hp, f.maxHp, 0xD02020, depth);
        GameImages.queueText((byte) 4, "神" + f.mp, x + 4, y + 8 + 2 * lineH, 20, 0x402000, depth);
        drawBar(x + 4, y + 9 + 3 * lineH, f.mp, f.maxMp, 0x2040D0, depth);
    }

    void drawBar(int x, int y, int value, int max, int color, int depth) {
        GameImages.queueFilledRect((byte) 1, x, y, 47, 3, true, 20, 0x402000, depth);
        if (max > 0 && value > 0) {
            GameImages.queueFilledRect((byte) 1, x, y, 47 * Math.min(value, max) / max, 3, true, 20, color, depth);
        }
    }

    // the panel of the skill list (mode 10)
    void drawShadow(int x, int y, int depth) {
        drawFrame((short) 251, frameTiles, x, y, 176, 184, 0xE5D56F, depth, false);
    }

    /*
     * The acting fighter's skill list (its abilityCosts are skill ids): name and cost, greyed
     * when Game.canUseSkill says no, the cursor on actionCursor; sets listLength and canSelect.
     */
    void drawFighter(Fighter f, int x, int y, int depth, boolean showCost) {
        byte[] ids = f.abilityCosts;
        listLength = ids == null ? 0 : ids.length;
        int lineH = fontHeight + 6;
        GameImages.queueText((byte) 4, f.name + " 技能", x + 88, y + 4 + lineH / 2, 33, 0xA00000, depth);
        canSelect = false;
        if (listLength == 0) {
            GameImages.queueText((byte) 4, "没有技能", x + 88, y + 4 + lineH * 2, 33, 0x402000, depth);
            return;
        }
        int rows = 7;
        int first = Math.max(0, Math.min(actionCursor - rows + 1, listLength - rows));
        for (int i = first; i < listLength && i < first + rows; i++) {
            Skill skill = Game.skills[ids[i]];
            boolean usable = game.canUseSkill(f, skill, false) || game.canUseSkill(f, skill, true);
            int row = y + 4 + lineH * (i - first + 1);
            if (i == actionCursor) {
                canSelect = usable;
                GameImages.queueFilledRect((byte) 1, x + 6, row, 164, lineH, true, 20, 0xFFF6C0, depth);
            }
            int color = usable ? 0x402000 : 0x9A9A9A;
            GameImages.queueText((byte) 4, skill.message, x + 10, row + 3, 20, color, depth);
            if (showCost) {
                String cost = skill.costMp > 0 ? "神" + skill.costMp : (skill.costRage > 0 ? "怒" + skill.costRage : (skill.costEnergy > 0 ? "气" + skill.costEnergy : ""));
                GameImages.queueText((byte) 4, cost, x + 166, row + 3, 24, color, depth);
            }
        }
        GameImages.queueText((byte) 4, "神" + f.mp + " 怒" + f.rage + " 气" + f.energy, x + 88, y + 180, 33, 0x402000, depth);
    }

    /*
     * Builds the bag page from Game.slots: items only, one cell per stack; bagGrid rows are
     * {usable, count, item id}, slotIds maps a cell to its row of Game.slots. Two cells a row.
     */
    void refreshBagSlots() {
        bagGrid = new byte[Game.maxSlots][3];
        slotIds = new byte[Game.maxSlots];
        int cell = 0;
        for (int i = 0; i < Game.slots.length && cell < bagGrid.length; i++) {
            if (Game.slots[i][0] > 0 && Game.slots[i][1] == 1) {
                bagGrid[cell][0] = 1;
                bagGrid[cell][1] = Game.slots[i][0];
                bagGrid[cell][2] = Game.slots[i][2];
                slotIds[cell] = (byte) i;
                cell++;
            }
        }
        slotStep = 2;
    }

    // the bag page (modes 7 and 9): eight rows of two cells around selectedSlot
    void drawBagPage(int x, int y, byte[][] grid, int depth) {
        int lineH = fontHeight + 6;
        drawFrame((short) 251, frameTiles, x, y, 176, 16 + 9 * lineH, 0xE5D56F, depth, false);
        GameImages.queueText((byte) 4, "物品", x + 88, y + 4 + lineH / 2, 33, 0xA00000, depth);
        int first = bagFirstRow(grid.length);
        for (int c = first * 2; c < grid.length && c < first * 2 + 16; c++) {
            int cx = x + 6 + c % 2 * 82;
            int cy = y + 4 + lineH * (c / 2 - first + 1);
            if (c == selectedSlot) {
                GameImages.queueFilledRect((byte) 1, cx, cy, 82, lineH, true, 20, 0xFFF6C0, depth);
            }
            if (grid[c][1] > 0) {
                GameImages.queueText((byte) 4, Game.items[grid[c][2]].name, cx + 3, cy + 3, 20, grid[c][0] != 0 ? 0x402000 : 0x9A9A9A, depth);
                GameImages.queueText((byte) 4, "" + grid[c][1], cx + 80, cy + 3, 24, 0x402000, depth);
            }
        }
    }

    int bagFirstRow(int cells) {
        return Math.max(0, Math.min(selectedSlot / 2 - 7, (cells + 1) / 2 - 8));
    }

    // the bag page's scroll marks at its right side (kind 1 = the bag)
    void drawMarker(int y, int kind, int depth) {
        int rows = bagGrid == null ? 0 : (bagGrid.length + 1) / 2;
        int first = bagFirstRow(bagGrid == null ? 0 : bagGrid.length);
        int x = GameMap.viewX + 32 + 170;
        if (first > 0) {
            GameImages.queueText((byte) 4, "▲", x, y, 24, 0xA00000, depth);
        }
        if (first + 8 < rows) {
            GameImages.queueText((byte) 4, "▼", x, y + 9 * (fontHeight + 6), 40, 0xA00000, depth);
        }
    }

    /*
     * The list of a shop (the battle shop and the map shops 36/38, which tell equipment from
     * items by the screen): bagCounts rows {offered, 0, id}, as many rows as the bag so the
     * cursor (selectedSlot, stepping slotStep) never leaves it.
     */
    void setShopItems(byte[] ids) {
        bagCounts = new byte[Math.max(Game.maxSlots, ids.length)][3];
        for (int i = 0; i < ids.length; i++) {
            bagCounts[i][0] = 1;
            bagCounts[i][2] = ids[i];
        }
        slotStep = 1;
    }

    // the battle shop's list (modes 12 and 13): item and price at damageScale percent, and gold
    void drawBattleFrame(int x, int y, byte[][] rows, int depth) {
        int lineH = fontHeight + 6;
        int px = x + 32;
        int py = y + 58;
        drawFrame((short) 251, frameTiles, px, py, 176, 16 + 10 * lineH, 0xE5D56F, depth, false);
        GameImages.queueText((byte) 4, "商店", px + 88, py + 4 + lineH / 2, 33, 0xA00000, depth);
        int first = Math.max(0, Math.min(selectedSlot - 7, rows.length - 8));
        for (int i = first; i < rows.length && i < first + 8; i++) {
            int ry = py + 4 + lineH * (i - first + 1);
            if (i == selectedSlot) {
                GameImages.queueFilledRect((byte) 1, px + 6, ry, 164, lineH, true, 20, 0xFFF6C0, depth);
            }
            if (rows[i][0] != 0) {
                Item item = Game.items[rows[i][2]];
                GameImages.queueText((byte) 4, item.name, px + 10, ry + 3, 20, 0x402000, depth);
                GameImages.queueText((byte) 4, item.price * damageScale / 100 + "两", px + 166, ry + 3, 24, 0x402000, depth);
            }
        }
        GameImages.queueText((byte) 4, "金钱 " + Game.gold + "两", px + 88, py + 10 + 9 * lineH + lineH / 2, 33, 0x402000, depth);
    }

    /*
     * The buy panel (mode 13): quantity cursorRow, total, confirm/cancel on option. When
     * confirmed it buys: gold falls by price x quantity and the items go into the bag, or it is
     * refused (not enough gold, bag full) and nothing changes; a message says which.
     */
    void drawShopBuyList(int x, int y, int depth) {
        Item item = Game.items[bagCounts[selectedSlot][2]];
        int total = item.price * damageScale / 100 * cursorRow;
        if (confirmed) {
            confirmed = false;
            if (Game.gold < total) {
                showDialog(new String[]{"金钱不足！"});
            } else if (!game.hasEmptySlot(Game.slots)) {
                showDialog(new String[]{"背包已满！"});
            } else {
                Game.gold -= total;
                Game.addReward(new byte[]{cursorRow, 1, bagCounts[selectedSlot][2]}, Game.slots);
                showDialog(new String[]{"购买" + item.name + "X" + cursorRow, "花费" + total + "两"});
            }
        }
        int lineH = fontHeight + 6;
        int px = x + 50;
        int py = y + 110;
        drawFrame((short) 251, frameTiles, px, py, 140, 12 + 4 * lineH, 0xE5D56F, depth, false);
        GameImages.queueText((byte) 4, item.name, px + 70, py + 6 + lineH / 2, 33, 0xA00000, depth);
        GameImages.queueText((byte) 4, "数量 ▲" + cursorRow + "▼", px + 70, py + 6 + lineH + lineH / 2, 33, 0x402000, depth);
        GameImages.queueText((byte) 4, "总价 " + total + "两", px + 70, py + 6 + 2 * lineH + lineH / 2, 33, 0x402000, depth);
        for (int i = 0; i < 2; i++) {
            int ox = px + 10 + i * 64;
            if (i == option) {
                GameImages.queueFilledRect((byte) 1, ox, py + 6 + 3 * lineH, 56, lineH, true, 20, 0xFFF6C0, depth);
            }
            GameImages.queueText((byte) 4, i == 0 ? "确定" : "取消", ox + 28, py + 6 + 3 * lineH + lineH / 2, 33, 0x402000, depth);
        }
    }

    // ---- menus: title, party menu, shops, save (menus helper) ----
    /*
     * Screens TITLE, PARTY_MENU, 11 (save), 34 (sell), 36 (buy equipment), 38 (buy items).
     * setState calls enterMenu(screen) on entering one of them; the loop calls runMenu() once per
     * frame while one is current (update, then queue its drawing; the canvas flushes the queue);
     * keyPressed passes the raw key code to menuKeyPressed. The shop lists are set by
     * setShopItems (bagCounts rows: [0] offered, [2] id) with the cursor selectedSlot; prices at
     * damageScale percent, quantity limit shopMax. The title's "new game" calls newGame().
     */
    void enterMenu(byte screen) {
    }

    void runMenu() {
    }

    void menuKeyPressed(int key) {
        if (currentScreen == TITLE) {
            newGame();
        } else {
            setState((byte) 7);
        }
    }
    // ---- end menus ----

    // a new game (the title's "new game"): fresh fighters and bag, then the first scene loads
    void newGame() {
        boxes.removeAllElements();
        GameState.clearEvents();
        game.initFighterArray();
        game.initGame();
        Game.setMusic(defaultSound);
    }
}
