import static org.junit.Assert.*;

import org.junit.Test;

public class TalkTest extends GameTestBase {
    /**
     * Job 4: OK facing the elder runs his event: a speech box with his name, then the choice box
     * (screen 50); the option picked is read as `choice` by the script's if. The messenger's
     * event moves him along the corridor to (25, 5) and back, and turns him left.
     */
    @Test
    public void talkShowsSpeechThenChoice() throws Exception {
        newGameIdle();
        int gold = Game.gold;
        placePlayer(8, 8, Npc.DIR_UP);
        key(-5);
        Object[] box = (Object[]) MainCanvas.boxes.elementAt(0);
        assertEquals("村长", box[1]);
        assertTrue(((String[]) box[0])[0].startsWith("山贼占了村东的野狼坡"));
        readBoxesUntilScreen(50, 100);
        assertEquals("愿意帮村长吗？", MainCanvas.dialogTitle);
        assertArrayEquals(new String[]{"愿意", "再想想"}, MainCanvas.dialogOptions);
        choose(1);
        String said = readBoxesUntilScreen(7, 1500);
        assertTrue(said, said.startsWith("那你先在村里转转吧"));
        assertFlag(101, 0);
        assertEquals(gold, Game.gold);

        Npc messenger = Game.npcs[9];
        placePlayer(19, 5, Npc.DIR_RIGHT); // he stands at (20, 5)
        key(-5);
        int far = messenger.posX;
        for (int i = 0; i < 100; i++) {
            if (MainCanvas.boxes.size() > 0) key(-5); else frames(1);
            far = Math.max(far, messenger.posX);
        }
        readBoxesUntilScreen(7, 1500);
        assertEquals(25 * 16, far);
        assertEquals(20 * 16, messenger.posX);
        assertEquals(Npc.DIR_LEFT, messenger.direction);
    }
}
