package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class HotSeatTest {

    private static List menu;

    @BeforeClass
    public static void start() throws Exception {
        menu = Emulator.startToMenu("http://localhost:1/");
    }

    private static TicTacToeCanvas newGame() throws Exception {
        Emulator.choose(menu, Emulator.NEW_GAME);
        TicTacToeCanvas canvas = Emulator.waitFor(TicTacToeCanvas.class);
        Emulator.awaitScreen(canvas, 1);
        return canvas;
    }

    @Test
    public void fiveInARowEndsTheGameAndTheMenuReturns() throws Exception {
        TicTacToeCanvas canvas = newGame();
        // The first seat plays row 0, the second row 1; the cursor is shared.
        Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.UP, Emulator.RIGHT, Emulator.FIRE);
            if (i < 3) {
                Emulator.press(Emulator.DOWN, Emulator.FIRE);
            }
        }
        // The line blinks, then the result screen takes any key.
        Emulator.awaitScreen(canvas, 11);
        assertEquals("0|1|2|3|4|", canvas.playerOne.toString());
        Emulator.press(Emulator.FIRE);
        menu = Emulator.waitFor(ScreenTask.class);
    }

    @Test
    public void aTakenCellIsIgnoredAndQuitReturnsToTheMenu() throws Exception {
        final TicTacToeCanvas canvas = newGame();
        Emulator.press(Emulator.FIRE);
        // The seats swapped: the second seat's log is on turn.
        Emulator.await("swap", () -> canvas.playerTwo.toString().equals("0|"));
        assertEquals("", canvas.playerOne.toString());
        Emulator.press(Emulator.FIRE);
        assertEquals("", canvas.playerOne.toString());

        // Held past the key repeat, the right soft key opens the menu once, and closes it again.
        Emulator.hold(Emulator.RIGHT_SOFT, 700);
        Emulator.awaitScreen(canvas, 3);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.awaitScreen(canvas, 1);
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.FIRE);
        menu = Emulator.waitFor(ScreenTask.class);
    }
}
