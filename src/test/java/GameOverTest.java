import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest extends GameTestBase {
    /**
     * Job 19: jumping off the field's cliff runs `gameOver`: the game over screen (43), a key
     * leads to the title, and its new game starts afresh: the first scene at the start cell, the
     * intro again, fresh gold, bag, flags, party and fighters.
     */
    @Test
    public void cliffGameOverThenNewStart() throws Exception {
        newGameIdle();
        walkToField();
        assertEquals(2, Game.camera.mapId);
        Game.gold = 999;
        Game.partyMembers = new byte[]{0, 1};
        GameState.flags[101] = 1;
        Game.types[0] = 1; // type[0], as the lottery leaves it
        Fighter leader = Game.fighters[0];
        int level = leader.level;
        leader.level = 5;
        leader.exp = 77;

        placePlayer(3, 19, Npc.DIR_DOWN);
        key(-2); // onto the cliff (3, 20)
        readBoxesUntilScreen(50, 40);
        choose(0); // 跳下去
        String said = readBoxesUntilScreen(43, 100);
        assertTrue(said, said.startsWith("你纵身一跃"));
        frames(20);
        key(-5);
        assertEquals(MainCanvas.TITLE, MainCanvas.currentScreen);
        newGameIdle(); // the intro plays again
        assertEquals(1, Game.camera.mapId);
        Npc p = Game.npcs[Game.currentNpc];
        assertEquals(6 * 16, p.posX);
        assertEquals(12 * 16 + 16, p.posY);
        assertEquals(0, Game.gold);
        assertArrayEquals(new byte[]{0}, Game.partyMembers);
        assertArrayEquals(new byte[]{2, 1, 0}, Game.slots[0]);
        assertEquals(0, Game.slots[1][0]);
        assertFlag(101, 0);
        assertEquals(0, Game.types[0]);
        assertEquals(level, Game.fighters[0].level);
        assertEquals(0, Game.fighters[0].exp);
    }
}
