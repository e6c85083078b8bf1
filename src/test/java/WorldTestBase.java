/**
 * For the tests of the map and its scripts (jobs 3-6, 18-20): a new game played up to control,
 * the player put on a cell, and frames run until the player has control again.
 */
public abstract class WorldTestBase extends GameTestBase {
    /** The message boxes' lines read by play, one per line. */
    static StringBuffer text = new StringBuffer();

    /** New game; the intro runs to its end. */
    static void newGameIdle() throws Exception {
        newGame();
        play();
        assertFlag(1, 1);
    }

    static void assertFlag(int event, int value) {
        if (GameState.flags[event] != value) throw new AssertionError("event[" + event + "] " + GameState.flags[event]);
    }

    /** Puts the player on cell (col, row) facing dir (0 up, 1 right, 2 down, 3 left). */
    static Npc place(int col, int row, int dir) {
        Npc p = Game.npcs[Game.currentNpc];
        p.placeAt(col * 16, row * 16 + 16, dir);
        frames(1);
        return p;
    }

    /**
     * Runs frames, reading and closing each message box with OK, until the screen is n (for the
     * map: no event under way, input on, for 5 frames running); fails after max frames.
     */
    static void play(int n, int max) {
        for (int i = 0, idle = 0; idle < 5; i++) {
            if (i > max) throw new AssertionError("screen " + MainCanvas.currentScreen + ", not " + n + "; text " + text);
            if (MainCanvas.boxes.size() > 0) {
                String[] lines = (String[]) ((Object[]) MainCanvas.boxes.elementAt(0))[0];
                for (int j = 0; j < lines.length; j++) text.append(lines[j]).append('\n');
                key(-5);
                idle = 0;
            } else {
                boolean done = MainCanvas.currentScreen == (byte) n;
                if (done && n == 7) {
                    for (int j = 0; j < GameState.commonEvents.length; j++) done &= !GameState.commonEvents[j].conditionMet;
                    done &= GameState.inputEnabled && GameState.ready;
                }
                if (done && n != 7) return;
                idle = done ? idle + 1 : 0;
                frames(1);
            }
        }
    }

    /** Until the player has control on the map. */
    static void play() {
        play(7, 1500);
    }

    /** At the choice box (screen 50): picks option i with the keys. */
    static void choose(int i) {
        if (MainCanvas.currentScreen != 50) throw new AssertionError("no choice; screen " + MainCanvas.currentScreen);
        for (int k = 0; k < i; k++) key(-2);
        key(-5);
    }
}
