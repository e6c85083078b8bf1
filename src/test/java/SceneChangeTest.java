import static org.junit.Assert.*;

import org.junit.Test;

public class SceneChangeTest extends GameTestBase {
    /**
     * Job 6: walking into the village's east exit runs setScene 2,16,208,right + complete: the
     * field loads once through screen 15 with the player at (1, 12) facing right, and its init
     * event runs (the guard beaten before stays gone, his gate open).
     */
    @Test
    public void exitLoadsTheFieldOnce() throws Exception {
        newGameIdle();
        GameState.flags[102] = 1; // the guard was beaten
        placePlayer(28, 12, Npc.DIR_RIGHT);
        key(-4);
        int loads = 0;
        for (int i = 0; i < 300; i++) {
            byte before = MainCanvas.currentScreen;
            frames(1);
            if (MainCanvas.currentScreen == 15 && before != 15) loads++;
        }
        assertEquals(1, loads);
        assertEquals(7, MainCanvas.currentScreen);
        assertEquals(2, Game.camera.mapId);
        Npc p = Game.npcs[Game.currentNpc];
        assertEquals(16, p.posX);
        assertEquals(12 * 16 + 16, p.posY);
        assertEquals(Npc.DIR_RIGHT, p.direction);
        assertTrue(GameState.ready);
        assertFalse(Game.npcs[1].visible);
        assertEquals(0, GameMap.eventData[0][4]);
        assertTrue(Game.npcs[2].visible);
    }
}
