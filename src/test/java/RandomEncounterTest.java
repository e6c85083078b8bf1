import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: a map monster of scene 2 (/data/b2.bin) starts a battle with the scene's enemys. */
public class RandomEncounterTest extends GameTestBase {
    /**
     * A step down towards the standing monster at (168,264): it chases, touches the hero and a
     * battle starts (screen 23, battle music 4) against 山贼/野狼 (enemys 3,4). Won by auto
     * battle (key 0), the map comes back without that monster.
     */
    @Test
    public void touchingAMonsterStartsABattle() throws Exception {
        field();
        placePlayer(10, 14, Npc.DIR_DOWN);
        key(-2);
        for (int i = 0; MainCanvas.currentScreen == 7; i++) {
            assertTrue(i < 60);
            frames(1);
        }
        assertEquals(23, MainCanvas.currentScreen);
        assertEquals(4, MidiPlayer.currentId);
        assertEquals(3, canvas.game.monsters[2][3]);
        Fighter[] enemies = Game.battle.enemies;
        assertTrue(enemies.length >= 1 && enemies.length <= 2);
        for (int i = 0; i < enemies.length; i++) {
            assertTrue(enemies[i].unitName, "山贼".equals(enemies[i].unitName) || "野狼".equals(enemies[i].unitName));
            enemies[i].hp = 1;
        }
        Game.random.setSeed(7);
        untilTurn(0);
        key(48);
        for (int i = 0; MainCanvas.currentScreen != 7; i++) {
            assertTrue(i < 1500);
            if (Game.battle.mode == 11) key(-5); else frames(1);
        }
        frames(2);
        assertEquals(1, BattleController.battleResult);
        assertEquals(2, Game.camera.mapId);
        assertEquals(4, canvas.game.monsters[2][3]);
    }
}
