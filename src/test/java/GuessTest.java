import static org.junit.Assert.*;

import org.junit.Test;

public class GuessTest extends GameTestBase {
    /**
     * Job 15: the fortune teller's toGuessNum (screen 231, -25 as a byte): digits picked with the
     * keys, repeated digits refused, each guess kept with its right digits and places, the help
     * page and back; a win rewards through isWinGuess, seven misses lose and reward nothing.
     */
    @Test
    public void winAndLose() throws Exception {
        newGameIdle();
        placePlayer(6, 16, 2);
        talkAndChoose(0); // 来
        assertEquals(-25, MainCanvas.currentScreen);
        frames(1); // the game is dealt
        Game.correctDigits = new byte[]{0, 1, 2, 4};
        Game game = canvas.game;

        key(-2); // 1,1,2,3: refused
        key(-5);
        assertEquals("有重复的数字！", boxText());
        key(-5);
        key(-1); // 0,1,2,3
        key(-5);
        assertArrayEquals(new int[]{0, 0, 1, 2, 3, 3, 3}, (int[]) game.guessHistory.elementAt(0));
        key(-6); // help, then back
        assertEquals(3, Game.guessState);
        key(-7);
        for (int i = 0; i < 3; i++) key(-4);
        key(-2); // 0,1,2,4
        key(-5);
        assertEquals(1, Game.guessState);
        key(-5);
        int gold = Game.gold;
        String text = readBoxesUntilScreen(7, 200);
        assertTrue(text, text.indexOf("神了") >= 0);
        assertEquals(gold + 100, Game.gold);
        assertEquals(2, countInBag(1, 2));

        talkAndChoose(0);
        frames(1);
        Game.correctDigits = new byte[]{5, 6, 7, 8};
        for (int i = 0; i < 7; i++) key(-5);
        assertEquals(2, Game.guessState);
        assertEquals(7, game.guessHistory.size());
        key(-5);
        text = readBoxesUntilScreen(7, 200);
        assertTrue(text, text.indexOf("差一点") >= 0);
        assertEquals(gold + 100, Game.gold);
    }
}
