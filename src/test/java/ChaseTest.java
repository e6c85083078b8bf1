import static org.junit.Assert.*;

import org.junit.Test;

public class ChaseTest extends GameTestBase {
    /** Talks to the constable at (26,13) until his startGame has begun the chase. */
    static void startChase() {
        placePlayer(26, 14, 0);
        key(-5);
        for (int i = 0; MainCanvas.boxes.size() > 0 || !Game.chasing; i++) { // his two speeches
            assertTrue(i < 200);
            if (MainCanvas.boxes.size() > 0) key(-5); else frames(1);
        }
    }

    static int distance(Npc a, Npc b) {
        return (int) Math.sqrt((a.posX - b.posX) * (a.posX - b.posX) + (a.posY - b.posY) * (a.posY - b.posY));
    }

    /**
     * Job 17: the constable's startGame in scene 52. Walking up to the spy gets the player seen
     * and, seen twice, the chase ends: the street reloads with the player at (28,15). Standing
     * still loses him (the timer runs out) twice: the same end. Following him 5-6 cells behind,
     * along the street and up the alley, lets the script go on: 300 gold and back to the village.
     */
    @Test
    public void seenLostAndFollowed() throws Exception {
        newGameIdle();
        placePlayer(14, 22, 2);
        key(-2); // the village's south exit
        for (int i = 0; i < 400 && Game.camera.mapId != 52; i++) frames(1);
        readBoxesUntilScreen(7, 400);
        assertEquals(52, Game.camera.mapId);
        int gold = Game.gold;

        startChase();
        canvas.keyPressed(-3); // straight at him
        String text = readBoxesUntilScreen(7, 400);
        canvas.keyReleased(-3);
        frames(2);
        assertTrue(text, text.indexOf("找死") >= 0);
        assertFalse(Game.chasing);
        assertEquals(448, Game.npcs[0].posX);
        assertEquals(256, Game.npcs[0].posY);

        startChase();
        text = readBoxesUntilScreen(7, 600);
        assertTrue(text, text.indexOf("跟丢了") >= 0);
        assertFalse(Game.chasing);
        assertEquals(52, Game.camera.mapId);
        assertEquals(448, Game.npcs[0].posX);

        startChase();
        Npc player = Game.npcs[0];
        Npc spy = Game.npcs[1];
        int held = 0;
        for (int i = 0; MainCanvas.boxes.size() == 0; i++) {
            assertTrue(i < 1000);
            int want = distance(player, spy) <= 100 ? 0 : player.posX > 64 ? -3 : -1;
            if (want != held) {
                if (held != 0) canvas.keyReleased(held);
                if (want != 0) canvas.keyPressed(want);
                held = want;
            }
            frames(1);
        }
        if (held != 0) canvas.keyReleased(held);
        text = readBoxesUntilScreen(7, 600);
        assertTrue(text, text.indexOf("破屋") >= 0 && text.indexOf("300") >= 0);
        assertEquals(gold + 300, Game.gold);
        assertEquals(1, Game.camera.mapId);
        assertFalse(Game.chasing);
    }
}
