/**
 * For the battle tests (jobs 7-11): a new game played up to control on the field (scene 2), and
 * battles started from it the way the script's setTeam/initEmy/setBattle start them.
 */
public abstract class BattleTestBase extends GameTestBase {
    static BattleController battle;

    /**
     * From any screen (booting first): on the field with control, the party at full health (a
     * new game leaves 萧云 and 柳青 at 1, Game.initFighters). A game over or the title starts a
     * new game; a battle left open is left as an escape leaves it.
     */
    static void field() throws Exception {
        if (canvas == null) {
            newGame();
        }
        battle = Game.battle;
        if (MainCanvas.currentScreen == 23) {
            MainCanvas.setState((byte) 15);
        }
        if (MainCanvas.currentScreen == 43) {
            frames(20);
            key(-5);
        }
        if (MainCanvas.currentScreen == MainCanvas.TITLE) {
            key(-5);
            untilScreen(7, 400);
        }
        idle();
        if (Game.camera.mapId != 2) {
            Game.setTarget(16, 208, 1, true);
            Game.setMusic(2);
            idle();
        }
        for (int i = 0; i < 3; i++) {
            Game.fighters[i].hp = Game.fighters[i].maxHp;
        }
    }

    /** Runs frames, closing message boxes and taking the first choice, until the map has control. */
    static void idle() {
        for (int i = 0, calm = 0; calm < 5; i++) {
            if (i > 2000) throw new AssertionError("no control; screen " + MainCanvas.currentScreen);
            if (MainCanvas.boxes.size() > 0 || MainCanvas.currentScreen == 50) {
                key(-5);
                calm = 0;
            } else {
                calm = MainCanvas.currentScreen == 7 && GameState.inputEnabled && !ScriptRunner.running ? calm + 1 : 0;
                frames(1);
            }
        }
    }

    /**
     * A battle of the party against the enemy ids, as the script commands start one: initEmy
     * (Game.addResult) for each, then setBattle (Game.endBattle). Fixed random numbers from here.
     */
    static void fight(byte[] party, boolean noEscape, boolean retreat, int... enemies) {
        Game.partyMembers = party;
        for (int i = 0; i < enemies.length; i++) {
            Game.addResult(enemies[i]);
        }
        Game.endBattle(noEscape, retreat);
        Game.random.setSeed(7);
    }

    /** Runs frames until the action bar waits for the party member at index who. */
    static void untilTurn(int who) {
        for (int i = 0; !(MainCanvas.currentScreen == 23 && battle.mode == 2 && battle.activeIndex == who && MainCanvas.boxes.size() == 0); i++) {
            if (i > 600) throw new AssertionError("no turn for " + who + "; screen " + MainCanvas.currentScreen + " mode " + battle.mode);
            frames(1);
        }
    }

    /** Runs frames until the acting unit's action is over (the next unit is chosen). */
    static void untilActed() {
        for (int i = 0; battle.mode != 1; i++) {
            if (i > 300) throw new AssertionError("action not over; mode " + battle.mode);
            frames(1);
        }
    }

    /** Each enemy at 1 hp, then fightOn. */
    static void win() {
        for (int i = 0; i < battle.enemies.length; i++) {
            battle.enemies[i].hp = 1;
        }
        fightOn();
    }

    /**
     * The party attacks the first enemy standing at each turn, and the result messages are read
     * on, until the battle ends.
     */
    static void fightOn() {
        for (int i = 0; MainCanvas.currentScreen == 23; i++) {
            if (i > 3000) throw new AssertionError("battle not over; mode " + battle.mode);
            if (battle.mode == 2 && MainCanvas.boxes.size() == 0) {
                key(-5);
                key(-5);
            } else if (battle.mode == 11) {
                key(-5); // the result messages go on with a key
            } else {
                frames(1);
            }
        }
    }

    /** The lines of the message box showing, or "". */
    static String box() {
        if (MainCanvas.boxes.size() == 0) {
            return "";
        }
        String[] lines = (String[]) ((Object[]) MainCanvas.boxes.elementAt(0))[0];
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }
}
