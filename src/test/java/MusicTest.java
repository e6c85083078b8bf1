import static org.junit.Assert.*;

import org.junit.Test;

public class MusicTest extends WorldTestBase {
    /**
     * Job 18: the village plays its BGM (1); the musician's changeBGM plays tune 5, and
     * "别弹了" (changeBGM 0,0) stops the music; the missing sound device of the test host is
     * tolerated.
     */
    @Test
    public void sceneTuneAndChangeBgm() throws Exception {
        newGameIdle();
        assertEquals(1, MidiPlayer.currentId);
        place(18, 16, Npc.DIR_DOWN); // the musician stands at (18, 17)
        key(-5);
        play(50, 100);
        choose(0);
        play();
        assertEquals(5, MidiPlayer.currentId);
        key(-5);
        play(50, 100);
        choose(2);
        play();
        assertEquals(-1, MidiPlayer.currentId);
    }
}
