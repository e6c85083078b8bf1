import static org.junit.Assert.*;

import org.junit.Test;

public class SceneOnceTest extends GameTestBase {
    /**
     * Rule: a script's `complete` after `setScene` changes the scene once (ScriptRunner.hasPending
     * is spent by applyPending). In the field, the healer's event ends in complete 0 as well: it
     * does its work (fullHp, changeSkill) and the player stays where he is.
     */
    @Test
    public void laterCompleteKeepsTheScene() throws Exception {
        newGameIdle();
        walkToField();
        assertEquals(2, Game.camera.mapId);
        assertFalse(ScriptRunner.hasPending);

        Fighter leader = Game.fighters[0];
        leader.hp = 1;
        leader.mp = 0;
        Npc p = placePlayer(4, 5, Npc.DIR_UP); // the healer stands at (4, 4)
        key(-5);
        for (int i = 0; i < 300; i++) {
            if (MainCanvas.boxes.size() > 0) key(-5); else frames(1);
            assertTrue(MainCanvas.currentScreen != 15);
        }
        assertEquals(2, Game.camera.mapId);
        assertEquals(4 * 16, p.posX);
        assertEquals(5 * 16 + 16, p.posY);
        assertEquals(leader.maxHp, leader.hp);
        assertEquals(leader.maxMp, leader.mp);
        assertTrue(Game.indexOf((byte) 1, leader.skillIds) >= 0);
    }
}
