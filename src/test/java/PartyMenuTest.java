import static org.junit.Assert.*;

import org.junit.Test;

public class PartyMenuTest extends GameTestBase {
    /** The text the current menu screen shows. */
    static String shown() {
        canvas.runMenu();
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < GameImages.drawOrderCount; i++) {
            String t = GameImages.text[GameImages.drawOrder[i]];
            if (t != null) s.append(t).append('\n');
        }
        GameImages.drawOrderCount = 0;
        return s.toString();
    }

    /**
     * Job 13: the map's left soft key opens the party menu: the status page; a healing item used
     * on a hurt member (the stack falls); an equipment put on from the bag and taken off again,
     * the stats recomputed each time; a healing skill cast on another member outside battle.
     */
    @Test
    public void statusItemsEquipmentAndSkills() throws Exception {
        newGameIdle();
        Game.partyMembers = new byte[]{0, 1}; // as setTeam 0,1 gives
        Fighter hero = Game.fighters[0];
        Fighter healer = Game.fighters[1];
        healer.applyLevelUp();
        healer.mp = healer.maxMp;
        key(-6);
        assertEquals(MainCanvas.PARTY_MENU, MainCanvas.currentScreen);

        key(-5); // 状态
        String status = shown();
        assertTrue(status, status.indexOf("等级 " + hero.level) >= 0 && status.indexOf("精 " + hero.hp + "/" + hero.maxHp) >= 0);
        key(-4); // the next member
        assertTrue(shown().indexOf(healer.unitName) >= 0);
        key(-3);
        key(-7);

        hero.hp = 10;
        key(-2);
        key(-5); // 物品: 止血草 X2
        key(-5); // on the first member
        key(-5);
        Item herb = Game.items[0];
        assertEquals(Math.min(hero.maxHp, 10 + hero.maxHp * herb.hpAmount / 100 + herb.hpFactor), hero.hp);
        assertTrue(hero.hp > 10);
        assertEquals(1, Game.slots[0][0]);
        key(-7);
        key(-7);

        Game.addReward(new byte[]{1, 0, 10}, Game.slots); // 布衣 (armour, 精上限+20) in the bag
        int maxHp = hero.maxHp;
        key(-2);
        key(-5); // 装备
        key(-2); // the armour slot
        key(-5);
        assertTrue(shown().indexOf(Game.equips[10].displayText) >= 0);
        key(-5); // put it on
        assertEquals(10, hero.buffs[1][2]);
        assertEquals(0, countInBag(0, 10));
        assertEquals(maxHp + 20, hero.maxHp);
        assertTrue(shown().indexOf("精上限+20") >= 0);
        key(-5);
        key(-5); // 卸下
        assertEquals(0, hero.buffs[1][0]);
        assertEquals(1, countInBag(0, 10));
        assertEquals(maxHp, hero.maxHp);
        key(-7);

        hero.hp = 10;
        int mp = healer.mp;
        Skill heal = Game.skills[healer.skillIds[0]]; // 回春术
        key(-2);
        key(-5); // 技能
        key(-4); // 柳青's skills
        key(-5);
        key(-5); // on 萧云
        assertEquals(10 + hero.maxHp * heal.values[0] / 100, hero.hp);
        assertEquals(mp - heal.costMp, healer.mp);
        key(-7);
        key(-7);
        key(-7);
        assertEquals(7, MainCanvas.currentScreen);
    }
}
