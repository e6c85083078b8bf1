import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the fight, driven through the canvas's keys (BattleController.onKeyPressed). */
public class FightTest extends GameTestBase {
    static final byte[] HERO = {0};

    /** Attack: the target cursor moves to the second enemy, and only that one is hit. */
    @Test
    public void attackHitsTheChosenEnemy() throws Exception {
        field();
        fight(HERO, false, false, 3, 3);
        untilTurn(0);
        key(-5);
        key(-2);
        key(-5);
        untilActed();
        assertEquals(60, Game.battle.enemies[0].hp);
        assertTrue(Game.battle.enemies[1].hp < 60);
    }

    /**
     * Skills: 复苏术 (a fallen ally) on a standing one is refused with 目标不符合 and costs
     * nothing; 寒冰咒 on the enemy costs its 6 mp and hurts.
     */
    @Test
    public void skillCostsMpAndAWrongTargetIsRefused() throws Exception {
        field();
        fight(new byte[] {0, 1}, false, false, 3);
        Fighter liu = Game.fighters[1];
        untilTurn(1);
        key(-4);
        key(-5);
        key(-2);
        key(-2);
        key(-5);
        key(-5);
        assertEquals("目标不符合", boxText());
        key(-5);
        assertEquals(60, liu.mp);
        key(-7);
        key(-1);
        key(-5);
        key(-5);
        untilActed();
        assertEquals(54, liu.mp);
        assertTrue(Game.battle.enemies[0].hp < 60);
    }

    /** Items: 止血草 from the bag on the wounded hero: the stack falls by one, hp 30% of max + 20 up. */
    @Test
    public void bagItemHealsAPartyMember() throws Exception {
        field();
        fight(HERO, false, false, 3);
        Fighter hero = Game.fighters[0];
        hero.hp = 30;
        int count = Game.slots[0][0];
        assertEquals(0, Game.slots[0][2]);
        untilTurn(0);
        key(-4);
        key(-4);
        key(-5);
        key(-5);
        key(-5);
        assertEquals(count - 1, Game.slots[0][0]);
        untilActed();
        assertEquals(30 + hero.maxHp * 30 / 100 + 20, hero.hp);
    }

    /**
     * Victory over 山贼 and 野狼: the party's gold and exp grow by the enemies' own (the unpaid
     * rate, job 11), the hero levels up and learns 连环剑, and the map comes back.
     */
    @Test
    public void victoryGivesGoldAndExpAndReturnsToTheMap() throws Exception {
        field();
        fight(HERO, false, false, 3, 4);
        Fighter hero = Game.fighters[0];
        hero.exp = 0;
        int gold = Game.gold;
        int level = hero.level;
        int need = hero.expToNextLevel;
        win();
        untilScreen(7, 100);
        assertEquals(1, BattleController.battleResult);
        assertEquals(gold + 15 + 8, Game.gold);
        assertEquals(level + 1, hero.level);
        assertEquals(11 - need, hero.exp);
        assertFalse(Game.canLearnSkill(hero, 1));
        assertEquals(2, Game.camera.mapId);
    }

    /** The boss fight (scene 2's script): escape is refused (不能逃跑！), and defeat is game over. */
    @Test
    public void bossForbidsEscapeAndDefeatIsGameOver() throws Exception {
        field();
        Game.partyMembers = HERO;
        placePlayer(25, 12, Npc.DIR_RIGHT);
        Game.fighters[0].hp = 1;
        key(-5);
        readBoxesUntilScreen(23, 200);
        Game.random.setSeed(7);
        assertEquals("山贼头目", Game.battle.enemies[0].unitName);
        untilTurn(0);
        for (int i = 0; i < 4; i++) key(-4);
        key(-5);
        assertEquals("不能逃跑！", boxText());
        key(-5);
        assertEquals(2, Game.battle.mode);
        for (int i = 0; i < 4; i++) key(-3);
        key(-5);
        key(-5);
        untilScreen(43, 600);
    }

    /**
     * A status on a group goes on to the others when the first target does not take it: 石猛's
     * 战意激昂 (attack +30% for 3 turns, all allies) where the hero holds a stronger one. Each
     * target gains its own energy, once.
     */
    @Test
    public void groupStatusReachesEveryTarget() throws Exception {
        field();
        fight(new byte[] {0, 2}, false, false, 3);
        untilTurn(1);
        Game.fighters[0].statusTimers[5] = new short[] {2, 50};
        Game.fighters[0].energy = 0;
        Game.fighters[2].energy = 0;
        key(-4);
        key(-5);
        key(-2);
        key(-5);
        key(-5);
        untilActed();
        assertEquals(50, Game.fighters[0].statusTimers[5][1]);
        assertEquals(3, Game.fighters[2].statusTimers[5][0]);
        assertEquals(30, Game.fighters[2].statusTimers[5][1]);
        assertEquals(Game.fighters[0].fastEnergy ? 5 : 3, Game.fighters[0].energy);
        assertEquals(Game.fighters[2].fastEnergy ? 5 : 3, Game.fighters[2].energy);
    }
}
