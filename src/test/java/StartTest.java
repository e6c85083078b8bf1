import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {
    /** Jobs 1 and 2: the MIDlet starts on the title; new game loads the first scene's map. */
    @Test
    public void newGameLoadsTheFirstScene() throws Exception {
        boot();
        assertEquals(MainCanvas.TITLE, MainCanvas.currentScreen);
        assertNotNull(Game.items);
        assertNotNull(Game.skills);
        key(-5);
        untilScreen(7, 400);
        assertEquals(MainCanvas.mainCanvas.firstScene, Game.camera.mapId);
        assertTrue(canvas.game.bubbleVisible);
        assertEquals(2, Game.slots[0][0]);
        assertEquals(0, Game.slots[0][2]);
    }
}
