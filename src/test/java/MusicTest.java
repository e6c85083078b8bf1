import static org.junit.Assert.*;

import org.junit.Test;

public class MusicTest extends GameTestBase {
    /**
     * Job 18: the village plays its BGM (1); the musician's changeBGM plays tune 5, and
     * "别弹了" (changeBGM 0,0) stops the music; the missing sound device of the test host is
     * tolerated.
     */
    @Test
    public void sceneTuneAndChangeBgm() throws Exception {
        newGameIdle();
        assertEquals(1, MidiPlayer.currentId);
        placePlayer(18, 16, Npc.DIR_DOWN); // the musician stands at (18, 17)
        talkAndChoose(0);
        readBoxesUntilScreen(7, 1500);
        assertEquals(5, MidiPlayer.currentId);
        talkAndChoose(2);
        readBoxesUntilScreen(7, 1500);
        assertEquals(-1, MidiPlayer.currentId);
    }
}
