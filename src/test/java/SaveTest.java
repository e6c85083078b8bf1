import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class SaveTest extends GameTestBase {
    /**
     * Job 14: continue without a save says so; the scholar's save (screen 11) writes the game;
     * after playing on elsewhere, continue on the title brings back the scene, the place, gold,
     * flags, bag and party (level, hp, skills, equipment) of the save.
     */
    @Test
    public void saveThenContinue() throws Exception {
        boot();
        untilScreen(MainCanvas.TITLE, 10);
        key(-2);
        key(-5); // 继续游戏
        assertEquals("没有存档", boxText());
        key(-5);
        key(-1);
        newGameIdle(); // 新游戏

        Game.gold = 777;
        Game.addReward(new byte[]{3, 1, 4}, Game.slots);
        Game.partyMembers = new byte[]{0, 1};
        GameState.flags[101] = 1;
        Fighter hero = Game.fighters[0];
        hero.level = 3;
        hero.exp = 40;
        hero.buffs[0] = new byte[]{1, 0, 0};
        hero.applyLevelUp();
        hero.hp = 50;
        Game.learnSkill(hero, 1);
        byte[][] bag = new byte[Game.slots.length][];
        for (int i = 0; i < bag.length; i++) bag[i] = (byte[]) Game.slots[i].clone();
        byte[] skills = (byte[]) hero.skillIds.clone();
        int maxHp = hero.maxHp;

        placePlayer(17, 9, 0);
        talkAndChoose(0); // 记录: save
        assertEquals(11, MainCanvas.currentScreen);
        key(-5);
        assertTrue(readBoxesUntilScreen(7, 100).indexOf("保存成功") >= 0);

        // play on: another scene, gold spent, the bag and party changed
        Game.gold = 0;
        Game.slots = new byte[48][3];
        Game.partyMembers = new byte[]{0};
        GameState.flags[101] = 0;
        hero.level = 1;
        hero.buffs[0] = new byte[3];
        walkToField();
        assertEquals(2, Game.camera.mapId);

        MainCanvas.setState(MainCanvas.TITLE); // quit and start again
        key(-2);
        key(-5); // 继续游戏
        readBoxesUntilScreen(7, 400);
        assertEquals(1, Game.camera.mapId);
        Npc player = Game.npcs[Game.currentNpc];
        assertEquals(17 * 16, player.posX);
        assertEquals(9 * 16 + 16, player.posY);
        assertEquals(0, player.direction);
        assertEquals(777, Game.gold);
        assertEquals(1, GameState.flags[101]);
        for (int i = 0; i < bag.length; i++) assertArrayEquals(bag[i], Game.slots[i]);
        assertArrayEquals(new byte[]{0, 1}, Game.partyMembers);
        hero = Game.fighters[0];
        assertEquals(3, hero.level);
        assertEquals(40, hero.exp);
        assertEquals(50, hero.hp);
        assertEquals(maxHp, hero.maxHp);
        assertEquals(Arrays.toString(skills), Arrays.toString(hero.skillIds));
        assertArrayEquals(new byte[]{1, 0, 0}, hero.buffs[0]);
    }
}
