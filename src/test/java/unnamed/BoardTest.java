package unnamed;

import static org.junit.Assert.assertEquals;

import cz.galrotix.game.tictactoe.TicTacToe;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Board's result rules, through the line of the last move as the game checks it.
 */
public class BoardTest {

    private static TicTacToe game;
    private TicTacToeCanvas session;
    private Board board;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start("http://localhost:1/");
    }

    @Before
    public void newBoard() throws Exception {
        session = new TicTacToeCanvas(game, 0, 0, 0, 1000, 1000, null, null, "", "", false);
        board = new Board(session);
    }

    /**
     * Puts player 0's stones from (row, column) on in the direction; the last one is the move.
     */
    private int line(int row, int column, int rowStep, int columnStep, int length) {
        Position move = null;
        for (int i = 0; i < length; i++) {
            move = new Position(row + i * rowStep, column + i * columnStep);
            board.setCell(0, move);
        }
        session.playerOne.addMove(move);
        return board.checkResult(0);
    }

    @Test
    public void fiveInEachDirectionWin() throws Exception {
        assertEquals(1, line(5, 5, 0, 1, 5));
        newBoard();
        assertEquals(1, line(5, 5, 1, 0, 5));
        newBoard();
        assertEquals(1, line(5, 5, 1, 1, 5));
        newBoard();
        assertEquals(1, line(5, 9, 1, -1, 5));
    }

    @Test
    public void linesAtTheEdgesWin() throws Exception {
        assertEquals(1, line(18, 14, 0, 1, 5));
        newBoard();
        assertEquals(1, line(14, 0, 1, 0, 5));
        newBoard();
        assertEquals(1, line(0, 18, 1, -1, 5));
    }

    @Test
    public void sixWinAndFourDoNot() throws Exception {
        assertEquals(1, line(3, 3, 1, 1, 6));
        newBoard();
        assertEquals(0, line(3, 3, 0, 1, 4));
        // The move in the middle of a line counts both ways.
        board.setCell(0, new Position(3, 8));
        session.playerOne.addMove(new Position(3, 8));
        assertEquals(0, board.checkResult(0));
        board.setCell(0, new Position(3, 7));
        session.playerOne.addMove(new Position(3, 7));
        assertEquals(1, board.checkResult(0));
    }

    @Test
    public void anOpponentsStoneBreaksTheLine() {
        board.setCell(1, new Position(7, 7));
        assertEquals(0, line(7, 3, 0, 1, 4) + line(7, 8, 0, 1, 1));
    }

    @Test
    public void aFullBoardWithoutALineIsADraw() {
        // Pairs of cells alternate along each row, shifted row by row: no five anywhere. The last
        // cell stays empty.
        Position move = null;
        int owner = 0;
        for (int cell = 0; cell < 360; cell++) {
            move = new Position(cell / 19, cell % 19);
            owner = ((move.column + 2 * (move.row % 2) + move.row / 2) / 2) % 2;
            board.setCell(owner, move);
        }
        (owner == 0 ? session.playerOne : session.playerTwo).addMove(move);
        assertEquals(2, board.checkResult(owner));
    }
}
