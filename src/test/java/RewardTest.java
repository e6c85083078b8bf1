import static org.junit.Assert.*;

import org.junit.Test;

public class RewardTest extends GameTestBase {
    /**
     * Job 5: the elder's gifts (changeItem, changeEquip, changeMoney, changeExp) fill the bag,
     * the gold and the leader's exp, each with its message; his flag keeps them to once.
     */
    @Test
    public void elderGivesOnce() throws Exception {
        newGameIdle();
        int exp = Game.fighters[0].exp;
        placePlayer(8, 8, Npc.DIR_UP);
        talkAndChoose(0);
        String said = readBoxesUntilScreen(7, 1500);
        assertTrue(said, said.indexOf("得到" + Game.items[1].name + "X3") >= 0);
        assertTrue(said, said.indexOf("得到" + Game.equips[10].displayText + "X1") >= 0);
        assertTrue(said, said.indexOf("得到金钱500两") >= 0);
        assertEquals(3, countInBag(1, 1));
        assertEquals(1, countInBag(0, 10));
        assertEquals(500, Game.gold);
        assertEquals(exp + 50, Game.fighters[0].exp);
        assertFlag(101, 1);

        talkAndChoose(0);
        readBoxesUntilScreen(7, 1500);
        assertEquals(3, countInBag(1, 1));
        assertEquals(500, Game.gold);
    }

    /** changeSkill: true teaches the hero a skill, false takes one away. */
    @Test
    public void changeSkillTeachesAndRemoves() throws Exception {
        if (canvas == null) boot();
        ScriptRunner script = new ScriptRunner();
        script.parseLine("type initEvent");
        script.parseLine("1. changeSkill true,0,1");
        script.parseLine("2. changeSkill false,0,4");
        script.buildScript();
        for (int i = 0; !script.stepAndCheckEnd(); i++) {
            assertTrue(i < 10);
        }
        assertArrayEquals(new byte[] {1}, Game.fighters[0].skillIds);
    }
}
