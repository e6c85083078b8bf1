import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The stat rule the fights rest on (tables.md's worked example): 石猛 (fighter.dat row 2) with
 * his fixed 猎户皮袄, 猎户长弓 and 狼牙坠: base + growth x (level - 1) + the equipment's effects.
 */
public class FighterStatsTest extends GameTestBase {
    @Test
    public void statsAreTableGrowthAndEquipment() throws Exception {
        boot();
        Fighter f = new Fighter(canvas.game);
        f.loadUnit((byte) 2);
        f.applyLevelUp();
        assertEquals(170, f.maxHp);
        assertEquals(35, f.maxMp);
        assertEquals(10, f.spellAttack);
        assertEquals(20, f.speed);
        assertEquals(12, f.defense);
        assertEquals(10, f.spellDefense);
        assertEquals(15, f.critRate);
        assertEquals(16, f.dodgeRate);
        assertEquals(10, f.damageUp);
        assertTrue(f.fastEnergy);
        assertEquals(55, f.escapeRate);
        f.level = 3;
        f.applyLevelUp();
        assertEquals(196, f.maxHp);
        assertEquals(16, f.defense);
    }
}
