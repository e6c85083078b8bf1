import static org.junit.Assert.*;

import org.junit.Test;

public class TalkTest extends WorldTestBase {
    /**
     * Job 4: OK facing the elder runs his event: a speech box with his name, then the choice box
     * (screen 50); the option picked is read as `choice` by the script's if.
     */
    @Test
    public void talkAndChoose() throws Exception {
        newGameIdle();
        int gold = Game.gold;
        place(8, 8, Npc.DIR_UP);
        key(-5);
        Object[] box = (Object[]) MainCanvas.boxes.elementAt(0);
        assertEquals("村长", box[1]);
        assertTrue(((String[]) box[0])[0].startsWith("山贼占了村东的野狼坡"));
        play(50, 100);
        assertEquals("愿意帮村长吗？", MainCanvas.dialogTitle);
        assertArrayEquals(new String[]{"愿意", "再想想"}, MainCanvas.dialogOptions);
        choose(1);
        text.setLength(0);
        play();
        assertTrue(text.toString(), text.toString().startsWith("那你先在村里转转吧"));
        assertFlag(101, 0);
        assertEquals(gold, Game.gold);
    }
}
