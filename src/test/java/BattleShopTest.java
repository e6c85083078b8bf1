import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the action bar's shop (modes 12 and 13): items 0..14 at 150%, quantity 1..9, confirm. */
public class BattleShopTest extends GameTestBase {
    /**
     * Two 金创药 (60, so 90 each in battle): gold falls by 180 and the bag holds two more. With
     * 100 gold the same order is refused (金钱不足！) and nothing changes.
     */
    @Test
    public void buyTwoAndRefusedWhenGoldIsShort() throws Exception {
        field();
        fight(new byte[] {0}, false, false, 3);
        Game.gold = 500;
        untilTurn(0);
        for (int i = 0; i < 3; i++) key(-4);
        key(-5);
        key(-2);
        key(-5);
        key(-1);
        key(-5);
        frames(1);
        assertEquals(320, Game.gold);
        assertEquals(1, Game.slots[1][1]);
        assertEquals(1, Game.slots[1][2]);
        assertEquals(2, Game.slots[1][0]);
        key(-5);

        Game.gold = 100;
        key(-5);
        frames(1);
        assertEquals("金钱不足！", boxText());
        assertEquals(100, Game.gold);
        assertEquals(2, Game.slots[1][0]);
    }
}
