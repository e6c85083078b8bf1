import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the guard's event in scene 2 (setTeam 0,1; initEmy 3; initEmy 4; setBattle; if isWin). */
public class ScriptedBattleTest extends GameTestBase {
    /** Talks to the guard from (20,12) and takes 比试; fails unless his battle starts. */
    static void challenge() {
        placePlayer(20, 12, Npc.DIR_RIGHT);
        talkAndChoose(0);
        readBoxesUntilScreen(23, 300);
        Game.random.setSeed(7);
    }

    /**
     * The battle has the script's team and enemies, escape refused, retreat allowed. Lost, the map comes
     * back and the script reads isWin false (the taunt, the gate stays shut); won, it reads true:
     * the gate opens, the guard goes, 200 gold, event[102] set.
     */
    @Test
    public void guardBattleIsLostThenWon() throws Exception {
        field();
        Game.fighters[0].hp = 1;
        Game.fighters[1].hp = 1;
        challenge();
        assertEquals("萧云", Game.battle.players[0].unitName);
        assertEquals("柳青", Game.battle.players[1].unitName);
        assertEquals("山贼", Game.battle.enemies[0].unitName);
        assertEquals("野狼", Game.battle.enemies[1].unitName);
        assertFalse(BattleController.canEscape);
        fightOn();
        assertEquals(0, BattleController.battleResult);
        untilBox();
        assertEquals(7, MainCanvas.currentScreen);
        assertEquals("回去再练几年吧！", boxText());
        readBoxesUntilScreen(7, 2000);
        assertEquals(1, GameMap.eventData[0][4]);
        assertTrue(Game.npcs[1].visible);

        field();
        int gold = Game.gold;
        challenge();
        win();
        readBoxesUntilScreen(7, 2000);
        assertEquals(0, GameMap.eventData[0][4]);
        assertFalse(Game.npcs[1].visible);
        assertEquals(1, GameState.flags[102]);
        assertEquals(gold + 15 + 8 + 200, Game.gold);
    }
}
