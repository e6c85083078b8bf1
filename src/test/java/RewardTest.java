import static org.junit.Assert.*;

import org.junit.Test;

public class RewardTest extends WorldTestBase {
    static int count(int category, int id) {
        int n = 0;
        for (int i = 0; i < Game.slots.length; i++) {
            if (Game.slots[i][0] > 0 && Game.slots[i][1] == category && Game.slots[i][2] == id) n += Game.slots[i][0];
        }
        return n;
    }

    /**
     * Job 5: the elder's gifts (changeItem, changeEquip, changeMoney, changeExp) fill the bag,
     * the gold and the leader's exp, each with its message; his flag keeps them to once.
     */
    @Test
    public void elderGivesOnce() throws Exception {
        newGameIdle();
        int exp = Game.fighters[0].exp;
        place(8, 8, Npc.DIR_UP);
        key(-5);
        play(50, 100);
        choose(0);
        text.setLength(0);
        play();
        String said = text.toString();
        assertTrue(said, said.indexOf("得到" + Game.items[1].name + "X3") >= 0);
        assertTrue(said, said.indexOf("得到" + Game.equips[10].displayText + "X1") >= 0);
        assertTrue(said, said.indexOf("得到金钱500两") >= 0);
        assertEquals(3, count(1, 1));
        assertEquals(1, count(0, 10));
        assertEquals(500, Game.gold);
        assertEquals(exp + 50, Game.fighters[0].exp);
        assertFlag(101, 1);

        key(-5);
        play(50, 100);
        choose(0);
        play();
        assertEquals(3, count(1, 1));
        assertEquals(500, Game.gold);
    }
}
