/**
 * For the tests of the map's menus and mini-games (jobs 12-17): places the player, reads the
 * message boxes and runs frames until the map is idle or a screen shows.
 */
public abstract class VillageTestBase extends GameTestBase {
    /** New game, then the intro (event 1) runs to its end. */
    static void newGameIdle() throws Exception {
        newGame();
        for (int i = 0; GameState.flags[1] == 0; i++) {
            if (i > 1500) throw new AssertionError("the intro did not end");
            until(7, 1500);
            frames(1);
        }
        until(7, 100);
    }

    /** Puts the player on cell (col, row) facing dir (0 up, 1 right, 2 down, 3 left). */
    static void place(int col, int row, int dir) {
        Game.npcs[Game.currentNpc].placeAt(col * 16, row * 16 + 16, dir);
        frames(2);
    }

    /**
     * Runs frames, closing every message box with OK, until the screen is n (the map only when
     * no event runs and the player has control); returns the boxes' text.
     */
    static String until(int n, int max) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; ; i++) {
            if (i > max) throw new AssertionError("screen " + MainCanvas.currentScreen + ", not " + n + "; text " + text);
            if (MainCanvas.boxes.size() > 0) {
                String[] lines = (String[]) ((Object[]) MainCanvas.boxes.elementAt(0))[0];
                for (int j = 0; j < lines.length; j++) text.append(lines[j]).append('\n');
                key(-5);
            } else if (MainCanvas.currentScreen == (byte) n && (n != 7 || !ScriptRunner.running && GameState.inputEnabled && GameState.ready)) {
                return text.toString();
            } else {
                frames(1);
            }
        }
    }

    /**
     * Talks to whom the player faces and, at the choice box, picks option i; returns when the
     * event shows a box or another screen, or has ended.
     */
    static String talk(int option) {
        key(-5);
        String text = until(50, 300);
        for (int i = 0; i < option; i++) key(-2);
        key(-5);
        for (int i = 0; i < 100 && MainCanvas.currentScreen == 7 && MainCanvas.boxes.size() == 0 && ScriptRunner.running; i++) {
            frames(1);
        }
        return text;
    }

    /** How many of equipment (category 0) or item (1) id the bag holds. */
    static int count(int category, int id) {
        int n = 0;
        for (int i = 0; i < Game.slots.length; i++) {
            if (Game.slots[i][0] > 0 && Game.slots[i][1] == category && Game.slots[i][2] == id) n += Game.slots[i][0];
        }
        return n;
    }
}
