import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the pay offer in battle (mode 14) against the billing stand-in, which answers unpaid. */
public class PayOfferTest extends GameTestBase {
    /** Its left soft key shows 支付未成功; nothing is bought, and the right soft key goes back to the action bar. */
    @Test
    public void payOfferIsRefusedAndTheBattleGoesOn() throws Exception {
        field();
        fight(new byte[] {0}, false, false, 3);
        int gold = Game.gold;
        untilTurn(0);
        for (int i = 0; i < 5; i++) key(-4);
        key(-5);
        assertEquals(14, Game.battle.mode);
        key(-6);
        assertEquals("支付未成功", boxText());
        key(-5);
        key(-7);
        assertEquals(2, Game.battle.mode);
        assertEquals(0, Game.battle.activeIndex);
        assertEquals(60, Game.battle.enemies[0].hp);
        assertEquals(gold, Game.gold);
    }
}
