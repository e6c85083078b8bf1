import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest extends GameTestBase {
    /**
     * Job 3: a direction key walks the leader one cell; the border wall and a standing NPC
     * block; held, the walk goes on and the camera follows; the patrolling guard walks by itself.
     */
    @Test
    public void walkCellByCell() throws Exception {
        newGameIdle();
        Npc p = Game.npcs[Game.currentNpc];
        assertEquals(6 * 16, p.posX);
        assertEquals(12 * 16 + 16, p.posY);
        Npc guard = Game.npcs[8];
        int guardX = guard.posX, guardY = guard.posY;

        key(-4);
        frames(6);
        assertEquals(7 * 16, p.posX);
        assertEquals(12 * 16 + 16, p.posY);
        assertEquals(Npc.DIR_RIGHT, p.direction);

        placePlayer(1, 12, 3); // the west border wall is at column 0
        key(-3);
        frames(6);
        assertEquals(16, p.posX);

        placePlayer(7, 7, 1); // the elder stands at (8, 7)
        key(-4);
        frames(6);
        assertEquals(7 * 16, p.posX);
        key(-1);
        frames(6);
        assertEquals(6 * 16 + 16, p.posY);

        placePlayer(1, 12, 1);
        frames(20);
        assertEquals(0, GameMap.viewX);
        canvas.keyPressed(-4);
        boolean guardMoved = false; // a patrol can bring him back to where he stood
        for (int i = 0; i < 60; i++) {
            frames(1);
            guardMoved |= guard.posX != guardX || guard.posY != guardY;
        }
        canvas.keyReleased(-4);
        frames(6);
        assertTrue(p.posX > 10 * 16);
        assertEquals(0, p.posX % 16);
        assertEquals(Game.camera.clampX(p.posX + 8), GameMap.viewX);
        assertTrue(GameMap.viewX > 0);
        assertTrue(guardMoved);
    }
}
