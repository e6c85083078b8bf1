import static org.junit.Assert.*;

import org.junit.Test;

public class ChessTest extends GameTestBase {
    /** Runs frames until the board waits for the player's (the pig's) move. */
    static void untilPigTurn() {
        for (int i = 0; Game.chessState != 1; i++) {
            assertTrue("chess state " + Game.chessState, i < 200);
            frames(1);
        }
    }

    /**
     * Job 16: the farmer's toChess (screen 230, -26 as a byte): a piece placed with the keys flips
     * the flanked one, the computer answers; the help page and back; resigning gives
     * winChessNum -1 (no reward); a game that ends with no moves left gives the piece difference,
     * which the script rewards.
     */
    @Test
    public void placeFlipResignAndEnd() throws Exception {
        newGameIdle();
        placePlayer(10, 16, 2);
        talkAndChoose(0); // 下
        assertEquals(-26, MainCanvas.currentScreen);
        untilPigTurn();
        Game game = canvas.game;
        key(-1); // cursor (3,2): flanks the sheep at (3,3)
        key(-5);
        assertEquals(1, game.chessBoard[3][2]);
        for (int i = 0; i < 8 && game.chessBoard[3][3] != 1; i++) frames(1);
        assertEquals(1, game.chessBoard[3][3]);
        untilPigTurn(); // the computer has placed a sheep
        assertEquals(6, game.chessScore[0] + game.chessScore[1]);
        key(-5); // on a taken cell: nothing happens
        assertEquals(1, Game.chessState);
        key(-6);
        assertEquals(6, Game.chessState);
        key(-7);
        key(-7); // resign
        String text = readBoxesUntilScreen(7, 200);
        assertEquals(-1, Game.chessResult);
        assertTrue(text, text.indexOf("哈哈") >= 0);

        talkAndChoose(0);
        untilPigTurn();
        game.chessBoard = new byte[8][8]; // a pig at (0,0), a sheep at (1,0)
        game.chessBoard[0][0] = 1;
        game.chessBoard[1][0] = 2;
        key(-3);
        for (int i = 0; i < 3; i++) key(-1);
        key(-5); // (2,0): the sheep flips, no one can move
        for (int i = 0; i < 30 && Game.chessState != 5; i++) frames(1);
        assertEquals(5, Game.chessState);
        key(-5);
        int gold = Game.gold;
        text = readBoxesUntilScreen(7, 200);
        assertEquals(3, Game.chessResult);
        assertTrue(text, text.indexOf("后生可畏") >= 0);
        assertEquals(gold + 100, Game.gold);
        assertEquals(2, countInBag(1, 3));
    }
}
