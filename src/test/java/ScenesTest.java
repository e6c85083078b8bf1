import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ScenesTest extends GameTestBase {
    /** Issue 9: every shipped scene file loads through screen 15 and its init event runs to its end. */
    @Test
    public void everySceneLoadsAndRunsItsInitEvent() throws Exception {
        if (canvas == null) newGameIdle();
        String[] files = new File("src/main/resources/scene").list();
        for (int i = 0; i < files.length; i++) {
            Game.gotoScene(Integer.parseInt(files[i].substring(0, files[i].indexOf('.'))));
            readBoxesUntilScreen(7, 600);
            assertTrue(files[i], GameState.ready);
        }
    }

    /**
     * A scene with no init event (the tests' scene 99) after the village's, which has one: it is
     * ready as it shows, with no init runner left; its villager's defaultPos 1 places him by his
     * second attrib entry.
     */
    @Test
    public void sceneWithoutInitEventIsReadyAtOnce() throws Exception {
        if (canvas == null) newGameIdle();
        Game.gotoScene(99);
        untilScreen(7, 600);
        assertTrue(GameState.ready);
        assertNull(GameState.initEvents);
        assertEquals(48, Game.npcs[1].posX);
        assertEquals(Npc.DIR_RIGHT, Game.npcs[1].initialDirection);
    }

    /**
     * Job 4, the commands no other event uses, played from the keys: the carrier (step waits for
     * the walk, changeSpeed, changeFrequency, setNpcInitPos), the conjurer (setStatus, changeModle,
     * npcAppear), the lottery (random, set temp, <int temp>, setType, type[n]), the watchman
     * (screenFlash, showGame, initType), the trainer's battle event (stopBattle, showBattleText,
     * breakBattle; then changeLevel, addLog) and the hunter (changeBomb).
     */
    @Test
    public void newCommandsDoWhatTheySay() throws Exception {
        if (canvas == null) newGameIdle();
        Game.gotoScene(1); // the village, whatever scene the other test left
        readBoxesUntilScreen(7, 600);
        Npc carrier = Game.npcs[11];
        placePlayer(2, 21, Npc.DIR_UP);
        key(-5);
        key(-5);
        int top = carrier.posY;
        for (int i = 0; ScriptRunner.running; i++) {
            assertTrue(i < 300);
            frames(1);
            top = Math.min(top, carrier.posY);
        }
        assertEquals(17 * 16 + 16, top); // up 3 cells, and only then down 2
        assertEquals(19 * 16 + 16, carrier.posY);
        assertEquals(4, carrier.baseSpeed);
        assertEquals(4, carrier.frequency);

        Npc conjurer = Game.npcs[12], dove = Game.npcs[13];
        assertFalse(dove.visible);
        placePlayer(3, 7, Npc.DIR_UP);
        key(-5);
        key(-5);
        assertEquals(4, conjurer.action);
        readBoxesUntilScreen(7, 300);
        assertEquals(Npc.ACTION_IDLE, conjurer.action);
        assertEquals(Game.findImageIndex("s26"), conjurer.imageIndex);
        assertEquals(26, conjurer.spriteType);
        assertTrue(dove.visible);
        assertEquals(4 * 16, dove.posX);
        assertEquals(5 * 16 + 16, dove.posY);

        int gold = Game.gold;
        placePlayer(6, 3, Npc.DIR_UP);
        key(-5);
        String said = readBoxesUntilScreen(7, 300).replace("\n", "");
        int won = GameState.temp;
        assertTrue(said, won % 10 == 0 && won >= 10 && won <= 60 && said.indexOf("赏你" + won + "文钱") > 0);
        assertEquals(gold + won, Game.gold);
        key(-5);
        assertTrue(readBoxesUntilScreen(7, 300).startsWith("摇签人：一天只摇一签"));
        assertEquals(gold + won, Game.gold);

        placePlayer(2, 3, Npc.DIR_UP);
        key(-5);
        untilScreen(50, 100);
        choose(0);
        assertTrue(Game.fadeOutPending);
        untilBox();
        assertFalse(Game.showMap);
        assertFalse(Game.fadeOutPending);
        readBoxesUntilScreen(7, 300);
        assertTrue(Game.showMap);
        assertEquals(0, Game.types[0]); // the lottery may be drawn again

        placePlayer(9, 4, Npc.DIR_UP);
        talkAndChoose(0);
        untilScreen(23, 300);
        untilBox();
        assertTrue(BattleController.paused);
        assertEquals("教头", ((Object[]) MainCanvas.boxes.elementAt(0))[1]);
        assertEquals("停！点到为止。", boxText());
        key(-5);
        frames(2);
        assertEquals(15, MainCanvas.currentScreen);
        assertFalse(BattleController.paused);
        assertTrue(Game.battle.enemies[0].hp > 0);
        assertTrue(readBoxesUntilScreen(7, 2000).startsWith("好悟性"));
        assertEquals(5, Game.fighters[0].level);
        assertEquals(1, MainCanvas.logIndex);

        walkToField();
        placePlayer(5, 11, Npc.DIR_UP);
        key(-5);
        readBoxesUntilScreen(7, 300);
        assertTrue(Game.frozen);
        int x = Game.instance.monsters[0][0];
        frames(10);
        assertEquals(x, Game.instance.monsters[0][0]);

        placePlayer(1, 12, Npc.DIR_LEFT);
        key(-3);
        readBoxesUntilScreen(7, 1500);
        assertEquals(19 * 16 + 16, Game.npcs[11].posY); // where setNpcInitPos left the carrier
    }
}
