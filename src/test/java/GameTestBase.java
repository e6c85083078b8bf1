import org.microemu.app.Headless;

/**
 * Boots GameMIDlet in MicroEmulator's headless host, stops the canvas's loop thread and then
 * runs the canvas's own frames one by one, so a test sees each key as the loop would. The
 * helpers below play as a player would: keys, message boxes read and closed, choices, battles.
 */
public abstract class GameTestBase {
    static MainCanvas canvas;

    static void boot() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (MainCanvas.mainCanvas == null || MainCanvas.mainCanvas.thread == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        canvas = MainCanvas.mainCanvas;
        canvas.stop();
        canvas.thread.join();
        canvas.running = true;
    }

    /** Runs n frames of the loop. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.nextKey();
            canvas.frame(canvas.bufferGraphics);
        }
    }

    /** Runs frames until the screen is n; fails after max frames. */
    static void untilScreen(int n, int max) {
        for (int i = 0; MainCanvas.currentScreen != (byte) n; i++) {
            if (i > max) throw new AssertionError("screen " + MainCanvas.currentScreen + ", not " + n);
            frames(1);
        }
    }

    /** Runs frames until a box shows; fails after 300 frames. */
    static void untilBox() {
        for (int i = 0; MainCanvas.boxes.size() == 0; i++) {
            if (i > 300) throw new AssertionError("no box; screen " + MainCanvas.currentScreen);
            frames(1);
        }
    }

    /** Presses and releases a key through the canvas, as the host does. */
    static void key(int code) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(1);
    }

    /**
     * From the title (booting first if the game has not started): OK on the cursor's entry,
     * 新游戏 when nothing moved it; then the intro (event 1) runs to its end and the player has
     * control on the first map.
     */
    static void newGameIdle() throws Exception {
        if (canvas == null) {
            boot();
        }
        untilScreen(MainCanvas.TITLE, 10);
        key(-5);
        readBoxesUntilScreen(7, 2000);
        assertFlag(1, 1);
    }

    static void assertFlag(int event, int value) {
        if (GameState.flags[event] != value) throw new AssertionError("event[" + event + "] " + GameState.flags[event]);
    }

    /** Puts the player on cell (col, row) facing dir (0 up, 1 right, 2 down, 3 left); 2 frames run. */
    static Npc placePlayer(int col, int row, int dir) {
        Npc p = Game.npcs[Game.currentNpc];
        p.placeAt(col * 16, row * 16 + 16, dir);
        frames(2);
        return p;
    }

    /** The lines of the message box showing, joined with line breaks, or "". */
    static String boxText() {
        if (MainCanvas.boxes.size() == 0) {
            return "";
        }
        String[] lines = (String[]) ((Object[]) MainCanvas.boxes.elementAt(0))[0];
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(i > 0 ? "\n" : "").append(lines[i]);
        }
        return b.toString();
    }

    /**
     * Runs frames, reading and closing each message box with OK, until the screen is n with no
     * box (for the map, 7: the player has control, no event under way, for 5 frames running);
     * fails after max frames. Returns the boxes' text, a line a line.
     */
    static String readBoxesUntilScreen(int n, int max) {
        StringBuffer text = new StringBuffer();
        for (int i = 0, calm = 0; calm < 5; i++) {
            if (i > max) throw new AssertionError("screen " + MainCanvas.currentScreen + ", not " + n + "; text " + text);
            if (MainCanvas.boxes.size() > 0) {
                text.append(boxText()).append('\n');
                key(-5);
                calm = 0;
            } else {
                boolean done = MainCanvas.currentScreen == (byte) n;
                if (done && n != 7) return text.toString();
                if (done) {
                    done = GameState.inputEnabled && GameState.ready && !ScriptRunner.running;
                    for (int j = 0; j < GameState.commonEvents.length; j++) done &= !GameState.commonEvents[j].conditionMet;
                }
                calm = done ? calm + 1 : 0;
                frames(1);
            }
        }
        return text.toString();
    }

    /** At the choice box (screen 50): picks option i with the keys. */
    static void choose(int i) {
        if (MainCanvas.currentScreen != 50) throw new AssertionError("no choice; screen " + MainCanvas.currentScreen);
        for (int k = 0; k < i; k++) key(-2);
        key(-5);
    }

    /**
     * OK to whom the player faces, his boxes read up to the choice box, option picked; returns
     * when the event shows a box or another screen, or has ended.
     */
    static void talkAndChoose(int option) {
        key(-5);
        readBoxesUntilScreen(50, 300);
        choose(option);
        for (int i = 0; i < 100 && MainCanvas.currentScreen == 7 && MainCanvas.boxes.size() == 0 && ScriptRunner.running; i++) {
            frames(1);
        }
    }

    /** From control in the village: through its east exit to the field (scene 2), until control. */
    static void walkToField() {
        placePlayer(28, 12, Npc.DIR_RIGHT);
        key(-4);
        readBoxesUntilScreen(7, 1500);
    }

    /** How many of equipment (category 0) or item (1) id the bag holds. */
    static int countInBag(int category, int id) {
        int n = 0;
        for (int i = 0; i < Game.slots.length; i++) {
            if (Game.slots[i][0] > 0 && Game.slots[i][1] == category && Game.slots[i][2] == id) n += Game.slots[i][0];
        }
        return n;
    }

    // battles (jobs 7-11)

    /**
     * From any screen (booting first): on the field with control, the party at full health (a
     * new game leaves 萧云 and 柳青 at 1, Game.initFighters). A game over or the title starts a
     * new game; a battle left open is left as an escape leaves it.
     */
    static void field() throws Exception {
        if (canvas == null) {
            newGameIdle();
        }
        if (MainCanvas.currentScreen == 23) {
            MainCanvas.setState((byte) 15);
        }
        if (MainCanvas.currentScreen == 43) {
            frames(20);
            key(-5);
        }
        if (MainCanvas.currentScreen == MainCanvas.TITLE) {
            newGameIdle();
        }
        readBoxesUntilScreen(7, 2000);
        if (Game.camera.mapId != 2) {
            walkToField();
        }
        for (int i = 0; i < 3; i++) {
            Game.fighters[i].hp = Game.fighters[i].maxHp;
        }
    }

    /**
     * A battle of the party against the enemy ids, as the script commands start one: initEmy
     * (Game.addEnemy) for each, then setBattle (Game.setBattle). Fixed random numbers from here.
     */
    static void fight(byte[] party, boolean noEscape, boolean retreat, int... enemies) {
        Game.partyMembers = party;
        for (int i = 0; i < enemies.length; i++) {
            Game.addEnemy(enemies[i]);
        }
        Game.setBattle(noEscape, retreat);
        Game.random.setSeed(7);
    }

    /** Runs frames until the action bar waits for the party member at index who. */
    static void untilTurn(int who) {
        for (int i = 0; !(MainCanvas.currentScreen == 23 && Game.battle.mode == 2 && Game.battle.activeIndex == who && MainCanvas.boxes.size() == 0); i++) {
            if (i > 600) throw new AssertionError("no turn for " + who + "; screen " + MainCanvas.currentScreen + " mode " + Game.battle.mode);
            frames(1);
        }
    }

    /** Runs frames until the acting unit's action is over (the next unit is chosen). */
    static void untilActed() {
        for (int i = 0; Game.battle.mode != 1; i++) {
            if (i > 300) throw new AssertionError("action not over; mode " + Game.battle.mode);
            frames(1);
        }
    }

    /** Each enemy at 1 hp, then fightOn. */
    static void win() {
        for (int i = 0; i < Game.battle.enemies.length; i++) {
            Game.battle.enemies[i].hp = 1;
        }
        fightOn();
    }

    /**
     * The party attacks the first enemy standing at each turn, and the result messages are read
     * on, until the battle ends.
     */
    static void fightOn() {
        for (int i = 0; MainCanvas.currentScreen == 23; i++) {
            if (i > 3000) throw new AssertionError("battle not over; mode " + Game.battle.mode);
            if (Game.battle.mode == 2 && MainCanvas.boxes.size() == 0) {
                key(-5);
                key(-5);
            } else if (Game.battle.mode == 11) {
                key(-5); // the result messages go on with a key
            } else {
                frames(1);
            }
        }
    }
}
