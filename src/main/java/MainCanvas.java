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
    static int priceScale = 100;
    static byte shopMax = 9;
    static short logIndex;

    byte firstScene = 1;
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
    static boolean newStart;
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
                if (waitTicks > 15) {
                    setState(TITLE);
                }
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
                c.game.enterBattle();
                Game.battle.setMode((byte) 0);
                GameMap.setViewport(0, 0);
                GameState.setActiveBattleEvents(BattleController.battleEventId < 0 ? null : new String[]{"" + BattleController.battleEventId});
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
        if (currentScreen != 50 && currentScreen != 63 && currentScreen != 15) { // a pause (15) keeps the screen under 50/63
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
            case 43:
                waitTicks++;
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
                drawBattleLabels();
                break;
            case 43:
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
                game.runGuess();
                drawGuessLabels(vx, vy);
                break;
            case -26:
                game.drawChess(vx + 40, vy + 40, 1);
                drawChessLabels(vx + 40, vy + 40);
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
        for (int i = 0; Game.npcs != null && i < Game.npcs.length; i++) { // names over the sprites
            Npc n = Game.npcs[i];
            if (n.visible && n.name != null) {
                GameImages.queueTextOutline((byte) 4, n.name, n.posX + 8, n.posY - 26, 33, 0, i == Game.currentNpc ? 0xFFFF00 : 0xFFFFFF, n.posY + 31);
            }
        }
        if (Game.chasing) { // the chase's timer bar in words
            GameImages.queueTextOutline((byte) 4, "跟踪 " + game.fightTime + "/60", GameMap.viewX + 236, GameMap.viewY + 16, 24, 0, 0xFFFFFF, 2000);
        }
    }

    // words for the guessing game's digit pictures: the four digits and the rounds so far
    void drawGuessLabels(int vx, int vy) {
        if (Game.guessState > 2) {
            return;
        }
        if (Game.guessState == 0) {
            for (int i = 0; i < 4; i++) {
                GameImages.queueText((byte) 4, "" + Game.guessDigits[i], vx + 71 + i * 33, vy + 61, 33, 0xFFFFFF, 10);
            }
        }
        int y = vy + (Game.guessState == 0 ? 120 : 80);
        String[] head = {"次", "猜测", "数对", "位对"};
        int[] col = {45, 84, 130, 184};
        for (int c = 0; c < 4; c++) {
            GameImages.queueText((byte) 4, head[c], vx + col[c], y - 2, 33, 0x00CCFF, 10);
        }
        for (int i = 0; i < game.guessHistory.size(); i++) {
            int[] row = (int[]) game.guessHistory.elementAt(i);
            String[] cells = {"" + (row[0] + 1), "" + row[1] + row[2] + row[3] + row[4], "" + row[5], "" + row[6]};
            for (int c = 0; c < 4; c++) {
                GameImages.queueText((byte) 4, cells[c], vx + col[c], y + 20 + i * 20, 33, 0xFFFFFF, 10);
            }
        }
    }

    // the chess pieces as discs: pig pink, sheep white, turning grey
    void drawChessLabels(int x, int y) {
        if (Game.chessState == 6 || game.chessBoard == null) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                int piece = game.chessBoard[i][j];
                if (piece != 0) {
                    GameImages.queueRoundRect((byte) 2, x + i * 20 + 3, y + j * 20 + 3, 14, 14, 0, 360, true, 20, piece == 1 ? 0xFF90A8 : (piece == 2 ? 0xFFFFFF : 0x909090), 1);
                }
            }
        }
        GameImages.queueText((byte) 4, "猪棋(粉)：你    羊棋(白)：电脑", x + 80, y + 172, 33, 0xFFFFFF, 1);
    }

    /*
     * Screen 15. The stage is chosen on the first frame, when the caller has set its flags
     * (Game.gotoScene and Game.pause switch the screen first): a new game loads from stage 0
     * (clearWorld, which also zeroes the event flags); another scene (pendingScene) from 2, so
     * the flags stay; after a battle, whose enterBattle released the images and saved the player's
     * place, from 10 (the map's monsters are kept, so the beaten one stays gone); any other
     * reload (a pause on the map) only finishes (40); a pause (Game.paused) over another screen
     * (a box, a menu, a mini-game, a battle) goes back to it as it was; with no world loaded
     * (title, game over) nothing loads.
     */
    void loadFrame() {
        if (loadPending) {
            loadPending = false;
            keptMonsters = null;
            sceneLoad = Game.pendingScene;
            if (Game.pendingScene) {
                game.loadStage = newStart ? 0 : 2;
                newStart = false;
            } else if (Game.npcs == null || loadFrom != 7 && (loadFrom != 23 || Game.paused)) {
                Game.paused = false;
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
            Game.paused = false;
            if (keptMonsters != null) {
                game.monsters = keptMonsters;
                keptMonsters = null;
            }
            if (!Game.cameraFixed && Game.npcs != null) { // the camera starts on the player
                Npc p = Game.npcs[Game.currentNpc];
                GameMap.setViewport(Game.camera.clampX(p.posX + GameMap.tileWidth / 2), Game.camera.clampY(p.posY - GameMap.tileWidth / 2));
            }
            if (sceneLoad) {
                game.bubbleVisible = true; // the map-name bubble of a new scene
            }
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
            int img = Game.findImageIndex("head" + flags[0]);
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
    static final String[] ACTIONS = {"攻击", "技能", "物品", "商店", "逃跑", "禁招"};

    // words over the battle's pictures: each fighter's name and 精, and the action bar's entries
    void drawBattleLabels() {
        BattleController b = Game.battle;
        Fighter[][] sides = {b.players, b.enemies};
        for (int s = 0; s < 2; s++) {
            for (int i = 0; sides[s] != null && i < sides[s].length; i++) {
                Fighter f = sides[s][i];
                if (f.hp > 0) {
                    GameImages.queueTextOutline((byte) 4, f.unitName + " 精" + f.hp, f.x, f.y - 44, 33, 0, s == 0 ? 0xFFFFFF : 0xFFC0C0, f.y + 31);
                }
            }
        }
        if (b.mode == 2 && !BattleController.autoMode) {
            for (int i = 0; i < ACTIONS.length; i++) {
                int color = i == BattleController.phase ? 0xFFFF00 : (i == 4 && !BattleController.canEscape ? 0x808080 : 0xFFFFFF);
                GameImages.queueText((byte) 4, ACTIONS[i], GameMap.viewX + 32 + i * 35, GameMap.viewY + 254 - 9, 33, color, 621);
            }
        }
    }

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
        GameImages.queueText((byte) 4, f.unitName, x + 27, y + 3 + lineH / 2, 33, acting ? 0xC00000 : 0x402000, depth);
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
     * The acting fighter's skill list (skillIds): name and cost (神 mp, 怒
     * from the energy meter), greyed when the fighter cannot pay it, the cursor on actionCursor;
     * sets listLength and canSelect. It is Game.canUseSkill's cost test without its target-type
     * test: that one is for the party menu, while in battle Skill.targetType is the cast form
     * (0 melee ... 6 escape) and every form can be cast.
     */
    void drawFighter(Fighter f, int x, int y, int depth, boolean showCost) {
        byte[] ids = f.skillIds;
        listLength = ids == null ? 0 : ids.length;
        int lineH = fontHeight + 6;
        GameImages.queueText((byte) 4, f.unitName + " 技能", x + 88, y + 4 + lineH / 2, 33, 0xA00000, depth);
        canSelect = false;
        if (listLength == 0) {
            GameImages.queueText((byte) 4, "没有技能", x + 88, y + 4 + lineH * 2, 33, 0x402000, depth);
            return;
        }
        int rows = 7;
        int first = Math.max(0, Math.min(actionCursor - rows + 1, listLength - rows));
        for (int i = first; i < listLength && i < first + rows; i++) {
            Skill skill = Game.skills[ids[i]];
            boolean usable = f.mp >= skill.costMp && f.energy >= skill.costRage && f.energy >= skill.costEnergy;
            int row = y + 4 + lineH * (i - first + 1);
            if (i == actionCursor) {
                canSelect = usable;
                GameImages.queueFilledRect((byte) 1, x + 6, row, 164, lineH, true, 20, 0xFFF6C0, depth);
            }
            int color = usable ? 0x402000 : 0x9A9A9A;
            GameImages.queueText((byte) 4, skill.message, x + 10, row + 3, 20, color, depth);
            if (showCost) {
                String cost = (skill.costMp > 0 ? "神" + skill.costMp : "") + (skill.costRage + skill.costEnergy > 0 ? "怒" + (skill.costRage + skill.costEnergy) : "");
                GameImages.queueText((byte) 4, cost, x + 166, row + 3, 24, color, depth);
            }
        }
        GameImages.queueText((byte) 4, "神" + f.mp + "  怒" + f.energy, x + 88, y + 172, 33, 0x402000, depth);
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

    // the bag page's scroll marks at its right side (kind 1 = the bag): ▼ while items lie below
    void drawMarker(int y, int kind, int depth) {
        if (bagGrid == null) {
            return;
        }
        int first = bagFirstRow(bagGrid.length);
        int x = GameMap.viewX + 32 + 170;
        if (first > 0) {
            GameImages.queueText((byte) 4, "▲", x, y, 24, 0xA00000, depth);
        }
        for (int c = (first + 8) * 2; c < bagGrid.length; c++) {
            if (bagGrid[c][1] > 0) {
                GameImages.queueText((byte) 4, "▼", x, y + 9 * (fontHeight + 6), 40, 0xA00000, depth);
                break;
            }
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

    // the battle shop's list (modes 12 and 13): item and price at priceScale percent, and gold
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
                GameImages.queueText((byte) 4, item.price * priceScale / 100 + "两", px + 166, ry + 3, 24, 0x402000, depth);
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
        int total = item.price * priceScale / 100 * cursorRow;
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
     * priceScale percent, quantity limit shopMax. The title's "new game" calls newGame().
     *
     * The save is one record (id 1) of the record store SAVE_STORE, written by saveGame and read
     * by loadGame, all through DataOutput/DataInput: byte scene id (Game.sceneId); short x, short
     * y, byte direction of the player npc; int gold; short n + n bytes GameState.flags; byte n + n
     * rows of three shorts GameState.spawnTable; byte n + n rows of three bytes Game.slots; byte
     * n + n bytes Game.partyMembers; byte n + n fighters, each byte level, int exp, int hp, int
     * mp, byte n + n skill ids (n = -1 for none), three rows of three bytes buffs; byte n + n
     * bytes Game.types.
     */
    static final String SAVE_STORE = "save";
    static final String[] MENU_PAGES = {"状态", "物品", "装备", "技能"};
    static final String[] EQUIP_SLOTS = {"武器", "防具", "饰品"};
    /*
     * menuCursor: the cursor of the list shown (title, save box, page list, the second step's
     * list); menuPage: the party menu's page (0 the page list, 1 + index of MENU_PAGES);
     * menuStep: 0 the page's own list, 1 the choice that follows it (target member, equipment
     * from the bag, quantity in a shop); menuMember: the party member a page shows; menuSlot:
     * the cursor of the page's own list, kept while step 1 runs.
     */
    byte menuCursor;
    byte menuPage;
    byte menuStep;
    byte menuMember;
    byte menuSlot;

    void enterMenu(byte screen) {
        menuCursor = 0;
        menuPage = 0;
        menuStep = 0;
        menuSlot = 0;
        menuMember = 0;
    }

    void runMenu() {
        int x = GameMap.viewX;
        int y = GameMap.viewY;
        GameImages.queueFilledRect((byte) 1, x, y, 240, 320, true, 20, 0x101828, 9100);
        switch (currentScreen) {
            case TITLE:
                menuList(new String[]{"新游戏", "继续游戏"}, menuCursor, 80, 180, 2);
                break;
            case 11:
                menuText("保存当前进度？", 120, 120, 0xFFFFFF, 17);
                menuList(new String[]{"保存", "不保存"}, menuCursor, 80, 160, 2);
                drawSoftKeys("确定", "返回");
                break;
            case 34:
            case 36:
            case 38:
                drawShop();
                break;
            case PARTY_MENU:
                drawPartyMenu();
                break;
        }
    }

    void menuKeyPressed(int key) {
        boolean ok = key == -5 || key == 53 || key == -6;
        int move = key == -1 || key == 50 ? -1 : key == -2 || key == 56 ? 1 : 0;
        int side = key == -3 || key == 52 ? -1 : key == -4 || key == 54 ? 1 : 0;
        switch (currentScreen) {
            case TITLE:
                menuCursor = (byte) ((menuCursor + move + 2) % 2);
                if (ok && menuCursor == 0) {
                    newGame();
                } else if (ok && !loadGame()) {
                    showDialog(new String[]{"没有存档"});
                }
                break;
            case 11:
                menuCursor = (byte) ((menuCursor + move + 2) % 2);
                if (ok || key == -7) {
                    setState((byte) 7);
                }
                if (ok && menuCursor == 0) {
                    showDialog(new String[]{saveGame() ? "保存成功" : "保存失败"});
                }
                break;
            case 34:
            case 36:
            case 38:
                shopKey(key, ok, move);
                break;
            case PARTY_MENU:
                partyMenuKey(key, ok, move, side);
                break;
        }
    }

    // queues one line of menu text at screen position x, y (anchor 20 left, 17 centred)
    void menuText(String text, int x, int y, int color, int anchor) {
        GameImages.queueText((byte) 4, text, GameMap.viewX + x, GameMap.viewY + y, anchor, color, 9102);
    }

    // a list of rows 20 high from x, y showing at most rows of them around the cursor (highlighted)
    void menuList(String[] lines, int cursor, int x, int y, int rows) {
        int top = Math.max(0, Math.min(cursor - rows / 2, lines.length - rows));
        for (int i = top; i < lines.length && i < top + rows; i++) {
            if (i == cursor) {
                GameImages.queueFilledRect((byte) 1, GameMap.viewX + x - 4, GameMap.viewY + y + (i - top) * 20 - 2, 240 - 2 * (x - 4), 20, true, 20, 0x3060A0, 9101);
            }
            menuText(lines[i], x, y + (i - top) * 20, i == cursor ? 0xFFFF00 : 0xFFFFFF, 20);
        }
    }

    // the indexes of the rows of table whose column 0 is nonzero and, for category >= 0, whose
    // column 1 is category (Game.slots: 0 equipment, 1 items)
    static byte[] listRows(byte[][] table, int category) {
        byte[] rows = new byte[0];
        for (int i = 0; table != null && i < table.length; i++) {
            if (table[i][0] != 0 && (category < 0 || table[i][1] == category)) {
                rows = Game.appendByte(rows, (byte) i);
            }
        }
        return rows;
    }

    // name of a Game.slots-style row (count, category, id)
    static String rowName(byte[] row) {
        return row[1] == 0 ? Game.equips[row[2]].displayText : Game.items[row[2]].name;
    }

    // the equipment's bonuses: the four flat ones under the status page's labels, then its two
    // effect codes through EquipInfo.describeEffect
    static String[] equipLabels(EquipInfo e) {
        String[] labels = new String[0];
        short[] flat = {e.spellAttack, e.speed, e.defense, e.spellDefense};
        String[] names = {"仙攻", "速度", "防御", "仙防"};
        for (int i = 0; i < flat.length; i++) {
            if (flat[i] != 0) {
                labels = addLine(labels, names[i] + (flat[i] > 0 ? "+" : "") + flat[i]);
            }
        }
        if (e.firstEffect != 0) {
            labels = addLine(labels, EquipInfo.describeEffect(e.firstEffect, e.firstEffectValue));
        }
        if (e.secondEffect != 0) {
            labels = addLine(labels, EquipInfo.describeEffect(e.secondEffect, e.secondEffectValue));
        }
        return labels;
    }

    static String[] addLine(String[] lines, String line) {
        String[] result = new String[lines.length + 1];
        System.arraycopy(lines, 0, result, 0, lines.length);
        result[lines.length] = line;
        return result;
    }

    // ---- shops (34 sell, 36 buy equipment, 38 buy items) ----
    // row i of the list as a Game.slots row (count, category, id): on screen 34 the bag's own
    byte[] shopRow(int i) {
        return currentScreen == 34 ? Game.slots[i] : new byte[]{1, (byte) (currentScreen == 36 ? 0 : 1), bagCounts[i][2]};
    }

    // price of one of shop row i at priceScale percent, or on screen 34 the selling price of bag
    // row i (equipment: half its price)
    int shopPrice(int i) {
        byte[] row = shopRow(i);
        if (currentScreen == 34) {
            return row[1] == 0 ? Game.equips[row[2]].cost / 2 : Game.items[row[2]].sellPrice;
        }
        return (row[1] == 0 ? Game.equips[row[2]].cost : Game.items[row[2]].price) * priceScale / 100;
    }

    byte[] shopRows() {
        return currentScreen == 34 ? listRows(Game.slots, -1) : listRows(bagCounts, -1);
    }

    void drawShop() {
        byte[] rows = shopRows();
        menuText(currentScreen == 34 ? "出售" : "购买", 8, 6, 0x00CCFF, 20);
        menuText("金钱 " + Game.gold + "两", 232, 6, 0xFFFFFF, 24);
        String[] lines = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            byte[] row = shopRow(rows[i]);
            lines[i] = rowName(row) + (currentScreen == 34 && row[1] != 0 ? " X" + row[0] : "") + "  " + shopPrice(rows[i]) + "两";
        }
        if (selectedSlot >= rows.length) {
            selectedSlot = (byte) Math.max(0, rows.length - 1);
        }
        menuList(lines, selectedSlot, 12, 32, 8);
        if (rows.length > 0) {
            byte[] row = shopRow(rows[selectedSlot]);
            String[] text = row[1] == 0 ? equipLabels(Game.equips[row[2]]) : wrapText(Game.items[row[2]].description, 216 / font.charWidth('\u56FD'));
            for (int i = 0; i < text.length && i < 5; i++) {
                menuText(text[i], 12, 200 + i * 18, 0xC0C0C0, 20);
            }
            if (menuStep == 1) {
                GameImages.queueFilledRect((byte) 1, GameMap.viewX + 30, GameMap.viewY + 120, 180, 60, true, 20, 0x304060, 9103);
                GameImages.queueText((byte) 4, "数量 " + menuCursor + "  共" + shopPrice(rows[selectedSlot]) * menuCursor + "两", GameMap.viewX + 120, GameMap.viewY + 130, 17, 0xFFFF00, 9104);
                GameImages.queueText((byte) 4, "上下键改变数量", GameMap.viewX + 120, GameMap.viewY + 152, 17, 0xFFFFFF, 9104);
            }
        }
        drawSoftKeys(currentScreen == 34 ? "出售" : "购买", "返回");
    }

    void shopKey(int key, boolean ok, int move) {
        byte[] rows = shopRows();
        if (menuStep == 1) {
            menuCursor = (byte) Math.max(1, Math.min(shopMax, menuCursor - move));
            if (key == -7) {
                menuStep = 0;
            } else if (ok) {
                menuStep = 0;
                buy(bagCounts[rows[selectedSlot]][2], menuCursor, shopPrice(rows[selectedSlot]) * menuCursor);
            }
        } else if (key == -7) {
            setState((byte) 7);
        } else if (rows.length > 0) {
            selectedSlot = (byte) ((selectedSlot + move + rows.length) % rows.length);
            if (ok && currentScreen == 34) {
                sell(rows[selectedSlot]);
            } else if (ok) {
                menuStep = 1;
                menuCursor = 1;
            }
        }
    }

    // buys count of equipment (screen 36) or item (38) id for price gold in all
    void buy(int id, int count, int price) {
        if (Game.gold < price) {
            showDialog(new String[]{"金钱不足"});
        } else if (currentScreen == 36 ? game.countEmptySlots() < count : !game.hasEmptySlot(Game.slots)) {
            showDialog(new String[]{"背包已满"});
        } else {
            Game.gold -= price;
            if (currentScreen == 36) {
                for (int i = 0; i < count; i++) {
                    Game.awardEquip(id);
                }
            } else {
                Game.awardItem(id, count);
            }
        }
    }

    // sells one of bag row i; an emptied row is removed. What has no price (keepsakes, the
    // special equipment) is not sold.
    void sell(int i) {
        int price = shopPrice(i);
        String name = rowName(Game.slots[i]);
        if (price <= 0) {
            showDialog(new String[]{name + "不能出售"});
            return;
        }
        Game.gold += price;
        if (--Game.slots[i][0] <= 0) {
            Game.removeRow(i, Game.slots);
        }
        showDialog(new String[]{"卖出" + name + "，得到金钱" + price + "两"});
    }

    // ---- party menu ----
    Fighter member(int i) {
        return Game.fighters[Game.partyMembers[i]];
    }

    void drawPartyMenu() {
        if (menuPage == 0) {
            menuText("菜单", 8, 6, 0x00CCFF, 20);
            menuText("金钱 " + Game.gold + "两", 232, 6, 0xFFFFFF, 24);
            menuList(MENU_PAGES, menuCursor, 80, 60, 4);
            drawSoftKeys("确定", "返回");
            return;
        }
        Fighter f = member(menuMember);
        menuText(MENU_PAGES[menuPage - 1], 8, 6, 0x00CCFF, 20);
        if (menuPage != 2) {
            menuText("< " + f.unitName + " >", 232, 6, 0xFFFFFF, 24);
        }
        switch (menuPage) {
            case 1:
                // left the points, right the percentages the equipment effects (describeEffect) raise
                String[] status = {"等级 " + f.level, "经验 " + f.exp + "/" + f.expToNextLevel, "精 " + f.hp + "/" + f.maxHp,
                        "神 " + f.mp + "/" + f.maxMp, "攻击 " + f.attack, "仙攻 " + f.spellAttack, "防御 " + f.defense,
                        "仙防 " + f.spellDefense, "速度 " + f.speed};
                String[] rates = {"爆击 " + f.critRate + "%", "躲避 " + f.dodgeRate + "%", "普通伤害+" + f.damageUp + "%",
                        "仙术伤害+" + f.spellDamageUp + "%", "普通吸收 " + f.absorbRate + "%", "仙术吸收 " + f.spellAbsorbRate + "%"};
                for (int i = 0; i < status.length; i++) {
                    menuText(status[i], 12, 32 + i * 22, 0xFFFFFF, 20);
                }
                for (int i = 0; i < rates.length; i++) {
                    menuText(rates[i], 128, 32 + i * 22, 0xFFFFFF, 20);
                }
                break;
            case 2:
                byte[] rows = listRows(Game.slots, 1);
                String[] lines = new String[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    lines[i] = Game.items[Game.slots[rows[i]][2]].name + " X" + Game.slots[rows[i]][0];
                }
                menuList(lines, menuSlot, 12, 32, 7);
                if (rows.length > 0) {
                    String[] text = wrapText(Game.items[Game.slots[rows[menuSlot]][2]].description, 216 / font.charWidth('\u56FD'));
                    for (int i = 0; i < text.length && i < 2; i++) {
                        menuText(text[i], 12, 176 + i * 18, 0xC0C0C0, 20);
                    }
                }
                if (menuStep == 1) {
                    drawMembers(216);
                }
                break;
            case 3:
                for (int i = 0; i < 3; i++) {
                    menuList(new String[]{EQUIP_SLOTS[i] + " " + (f.buffs[i][0] == 0 ? "无" : Game.equips[f.buffs[i][2]].displayText)}, menuSlot == i ? 0 : -1, 12, 32 + i * 20, 1);
                }
                if (f.buffs[menuSlot][0] != 0) {
                    String[] labels = equipLabels(Game.equips[f.buffs[menuSlot][2]]);
                    for (int i = 0; i < labels.length && i < 3; i++) {
                        menuText(labels[i], 24, 96 + i * 18, 0xC0C0C0, 20);
                    }
                }
                if (menuStep == 1) {
                    menuText("更换为", 12, 136, 0x00CCFF, 20);
                    String[] choices = equipChoices(f);
                    menuList(choices, menuCursor, 12, 156, 4);
                    int row = equipRow(f);
                    if (row >= 0) {
                        String[] text = equipLabels(Game.equips[Game.slots[row][2]]);
                        for (int i = 0; i < text.length && i < 3; i++) {
                            menuText(text[i], 24, 240 + i * 18, 0xC0C0C0, 20);
                        }
                    }
                }
                break;
            case 4:
                String[] skills = new String[f.skillIds == null ? 0 : f.skillIds.length];
                for (int i = 0; i < skills.length; i++) {
                    Skill s = Game.skills[f.skillIds[i]];
                    skills[i] = s.message + "  神" + s.costMp;
                }
                menuList(skills, menuSlot, 12, 32, 7);
                if (skills.length > 0) {
                    String[] text = wrapText(Game.skills[f.skillIds[menuSlot]].description, 216 / font.charWidth('\u56FD'));
                    for (int i = 0; i < text.length && i < 2; i++) {
                        menuText(text[i], 12, 176 + i * 18, 0xC0C0C0, 20);
                    }
                }
                if (menuStep == 1) {
                    drawMembers(216);
                }
                break;
        }
        drawSoftKeys(menuPage == 1 ? "" : "确定", "返回");
    }

    // the party with hp and mp, cursor menuCursor: the target of an item or a skill
    void drawMembers(int y) {
        String[] lines = new String[Game.partyMembers.length];
        for (int i = 0; i < lines.length; i++) {
            Fighter f = member(i);
            lines[i] = f.unitName + " 精" + f.hp + "/" + f.maxHp + " 神" + f.mp + "/" + f.maxMp;
        }
        menuList(lines, menuCursor, 12, y, 3);
    }

    // step 1 of the equipment page: "take off" when the slot holds one, then the bag's equipment
    // of that slot's kind
    String[] equipChoices(Fighter f) {
        byte[] rows = equipRows();
        String[] choices = new String[0];
        if (f.buffs[menuSlot][0] != 0) {
            choices = addLine(choices, "卸下");
        }
        for (int i = 0; i < rows.length; i++) {
            choices = addLine(choices, Game.equips[Game.slots[rows[i]][2]].displayText);
        }
        return choices;
    }

    byte[] equipRows() {
        byte[] all = listRows(Game.slots, 0);
        byte[] rows = new byte[0];
        for (int i = 0; i < all.length; i++) {
            if (Game.equips[Game.slots[all[i]][2]].kind == menuSlot) {
                rows = Game.appendByte(rows, all[i]);
            }
        }
        return rows;
    }

    // bag row of step 1's cursor, -1 for "take off"
    int equipRow(Fighter f) {
        int i = menuCursor - (f.buffs[menuSlot][0] != 0 ? 1 : 0);
        byte[] rows = equipRows();
        return i >= 0 && i < rows.length ? rows[i] : -1;
    }

    void partyMenuKey(int key, boolean ok, int move, int side) {
        if (menuPage == 0) {
            menuCursor = (byte) ((menuCursor + move + MENU_PAGES.length) % MENU_PAGES.length);
            if (key == -7) {
                setState((byte) 7);
            } else if (ok) {
                menuPage = (byte) (menuCursor + 1);
                menuStep = 0;
                menuSlot = 0;
                menuCursor = 0;
            }
            return;
        }
        Fighter f = member(menuMember);
        if (menuStep == 1) {
            int n = menuPage == 3 ? equipChoices(f).length : Game.partyMembers.length;
            menuCursor = (byte) (n == 0 ? 0 : (menuCursor + move + side + n) % n);
            if (key == -7) {
                menuStep = 0;
            } else if (ok && menuPage == 2) {
                useItem(listRows(Game.slots, 1)[menuSlot]);
            } else if (ok && menuPage == 3 && n > 0) {
                changeEquip(f, equipRow(f));
                menuStep = 0;
            } else if (ok && menuPage == 4) {
                useSkill(f, Game.skills[f.skillIds[menuSlot]], member(menuCursor));
            }
            return;
        }
        int n = menuPage == 2 ? listRows(Game.slots, 1).length : menuPage == 3 ? 3 : menuPage == 4 && f.skillIds != null ? f.skillIds.length : 0;
        if (key == -7) {
            menuCursor = (byte) (menuPage - 1);
            menuPage = 0;
        } else if (side != 0 && menuPage != 2) {
            menuMember = (byte) ((menuMember + side + Game.partyMembers.length) % Game.partyMembers.length);
            menuSlot = 0;
        } else if (n > 0) {
            menuSlot = (byte) ((menuSlot + move + n) % n);
            if (ok && menuPage != 1) {
                menuStep = 1;
                menuCursor = 0;
            }
        }
    }

    // uses bag row i's item on the member at menuCursor (on every living member for actionType 2;
    // actionType 5 only on a fallen one); the stack falls by one through Game.consumeItem, which
    // returns to the page list when it runs out
    void useItem(int i) {
        Item item = Game.items[Game.slots[i][2]];
        boolean used = false;
        for (int k = 0; k < Game.partyMembers.length; k++) {
            Fighter f = member(k);
            if ((k == menuCursor || item.actionType == 2) && (item.actionType == 5 ? f.hp <= 0 : f.hp > 0)) {
                int hp = Math.min(f.maxHp, f.hp + game.scaleValue(item.hpAmount, f.maxHp, item.hpFactor));
                int mp = Math.min(f.maxMp, f.mp + game.scaleValue(item.amountA, f.maxMp, item.factorA));
                used |= hp > f.hp || mp > f.mp;
                f.hp = Math.max(f.hp, hp);
                f.mp = Math.max(f.mp, mp);
            }
        }
        if (used) {
            game.consumeItem(i, 1, PARTY_MENU, true);
        } else {
            showDialog(new String[]{"无法使用"});
        }
    }

    // a healing skill (effectType 4) of caster on target, or on the whole party for typeCode 2,
    // when Game.canUseSkill allows; the cost is paid through Game.applySkill
    void useSkill(Fighter caster, Skill skill, Fighter target) {
        if (skill.effectType != 4 || skill.values == null || !game.canUseSkill(caster, skill, caster == target)) {
            showDialog(new String[]{"无法使用"});
            return;
        }
        for (int k = 0; k < Game.partyMembers.length; k++) {
            Fighter f = member(k);
            if ((f == target || skill.typeCode == 2) && (skill.typeCode == 5 ? f.hp <= 0 : f.hp > 0)) {
                for (int i = 0; i < skill.values.length; i++) {
                    f.hp = Math.min(f.maxHp, f.hp + f.maxHp * skill.values[i] / 100);
                }
            }
        }
        game.applySkill(caster, skill);
    }

    // puts bag row i on f in slot menuSlot (the slot's old one goes back to the bag; the
    // equipment's level is the level needed), or takes the slot's equipment off into an empty
    // bag row when i is -1; then recomputes f's stats
    void changeEquip(Fighter f, int i) {
        if (i < 0 && !game.hasEmptySlot(Game.slots)) {
            showDialog(new String[]{"背包已满"});
            return;
        }
        if (i >= 0 && f.level < Game.equips[Game.slots[i][2]].level) {
            showDialog(new String[]{"等级不足"});
            return;
        }
        if (i < 0) {
            i = Game.findEmptySlot(Game.slots);
        }
        Game.swapRow(f.buffs, Game.slots, menuSlot, i);
        if (Game.slots[i][0] == 0) {
            Game.removeRow(i, Game.slots);
        }
        f.applyLevelUp();
    }

    // ---- save and continue ----
    static boolean saveGame() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            Npc player = Game.npcs[Game.currentNpc];
            out.writeByte(Game.sceneId);
            out.writeShort(player.posX);
            out.writeShort(player.posY);
            out.writeByte(player.direction);
            out.writeInt(Game.gold);
            out.writeShort(GameState.flags.length);
            out.write(GameState.flags);
            out.writeByte(GameState.spawnTable.length);
            for (int i = 0; i < GameState.spawnTable.length; i++) {
                for (int j = 0; j < 3; j++) {
                    out.writeShort(GameState.spawnTable[i][j]);
                }
            }
            out.writeByte(Game.slots.length);
            for (int i = 0; i < Game.slots.length; i++) {
                out.write(Game.slots[i]);
            }
            out.writeByte(Game.partyMembers.length);
            out.write(Game.partyMembers);
            out.writeByte(Game.fighters.length);
            for (int i = 0; i < Game.fighters.length; i++) {
                Fighter f = Game.fighters[i];
                out.writeByte(f.level);
                out.writeInt(f.exp);
                out.writeInt(f.hp);
                out.writeInt(f.mp);
                out.writeByte(f.skillIds == null ? -1 : f.skillIds.length);
                if (f.skillIds != null) {
                    out.write(f.skillIds);
                }
                for (int j = 0; j < 3; j++) {
                    out.write(f.buffs[j]);
                }
            }
            out.writeByte(Game.types.length);
            out.write(Game.types);
            byte[] data = bytes.toByteArray();
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // reads the save back into fresh fighters and loads its scene through screen 15 (from load
    // step 2, so the flags read here stay); false when there is none. The world left from before
    // (a game over) is cleared here, as new game's load step 1 would.
    boolean loadGame() {
        byte[] data;
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(SAVE_STORE, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            boxes.removeAllElements();
            GameState.clearEvents();
            game.clearWorld();
            game.initFighterArray();
            byte scene = in.readByte();
            Game.setTarget(in.readShort(), in.readShort(), in.readByte(), true);
            Game.gold = in.readInt();
            GameState.flags = new byte[in.readShort()];
            in.readFully(GameState.flags);
            GameState.spawnTable = new short[in.readByte()][3];
            for (int i = 0; i < GameState.spawnTable.length; i++) {
                for (int j = 0; j < 3; j++) {
                    GameState.spawnTable[i][j] = in.readShort();
                }
            }
            Game.slots = new byte[in.readByte()][3];
            for (int i = 0; i < Game.slots.length; i++) {
                in.readFully(Game.slots[i]);
            }
            Game.partyMembers = new byte[in.readByte()];
            in.readFully(Game.partyMembers);
            int n = in.readByte();
            for (int i = 0; i < n; i++) {
                Fighter f = Game.fighters[i];
                f.level = in.readByte();
                f.exp = in.readInt();
                f.hp = in.readInt();
                f.mp = in.readInt();
                int skills = in.readByte();
                f.skillIds = skills < 0 ? null : new byte[skills];
                if (f.skillIds != null) {
                    in.readFully(f.skillIds);
                }
                for (int j = 0; j < 3; j++) {
                    in.readFully(f.buffs[j]);
                }
                f.applyLevelUp();
            }
            Game.types = new byte[in.readByte()];
            in.readFully(Game.types);
            Game.paused = false;
            Game.frozen = false;
            BattleController.paused = false;
            Game.gotoScene(scene);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
    // ---- end menus ----

    // a new game (the title's "new game"): fresh fighters, then Game.initGame (bag, gold, flags,
    // the first scene, firstScene) loads from stage 0
    void newGame() {
        boxes.removeAllElements();
        GameState.clearEvents();
        game.initFighterArray();
        newStart = true;
        game.initGame();
        Game.gotoScene(Game.sceneId);
    }
}
