import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest extends GameTestBase {
    /** The host pauses the MIDlet (pauseApp: Game.pause), then resumes it (startApp). */
    static void pauseAndResume() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        host.pauseApp();
        frames(3);
        host.startApp();
        frames(3);
    }

    /**
     * Job 20: paused and resumed on the map, the map comes back as it was (scene, player, event
     * flags) and the keys walk again. Paused over the guard's choice box, the box comes back and
     * the script reads the answer then picked; paused in the battle that follows, the battle
     * comes back, not the map.
     */
    @Test
    public void pauseAndResumeKeepTheGame() throws Exception {
        newGameIdle();
        walkToField();
        Npc p = placePlayer(18, 12, Npc.DIR_RIGHT);
        pauseAndResume();
        assertEquals(7, MainCanvas.currentScreen);
        assertEquals(2, Game.camera.mapId);
        assertSame(p, Game.npcs[Game.currentNpc]);
        assertEquals(18 * 16, p.posX);
        assertFlag(1, 1);
        key(-4);
        frames(6);
        assertEquals(19 * 16, p.posX);

        placePlayer(20, 12, Npc.DIR_RIGHT); // the guard stands at (21, 12)
        key(-5);
        readBoxesUntilScreen(50, 100);
        pauseAndResume();
        assertEquals(50, MainCanvas.currentScreen);
        choose(0); // 比试
        readBoxesUntilScreen(23, 100);
        Fighter[] enemies = Game.battle.enemies;
        frames(10);
        pauseAndResume();
        assertEquals(23, MainCanvas.currentScreen);
        assertSame(enemies, Game.battle.enemies);
    }
}
