package unnamed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import cz.galrotix.game.tictactoe.TicTacToe;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gameserver.GameServer;

/**
 * The MIDlet against the test's phone through the game server stand-in.
 */
public class OnlineGameTest {

    private static HttpServer server;
    private static List menu;
    private static SecondPhone phone;

    @BeforeClass
    public static void start() throws Exception {
        server = GameServer.start(0, 300000);
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        menu = Emulator.startToMenu(url);
        phone = new SecondPhone(url);
        // Polls every 300 ms rather than every 10 s.
        TicTacToe.credits = 300;
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * The MIDlet joins first and waits; the test's phone fills the game, side 1.
     */
    static TicTacToeCanvas joinGame(List menu, SecondPhone phone) throws Exception {
        Emulator.choose(menu, Emulator.ONLINE_GAME);
        for (int i = 0; i < 200 && BaseMidlet.getInstance().canvas == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("S 1  "), phone.join());
        TicTacToeCanvas canvas = Emulator.waitFor(TicTacToeCanvas.class);
        Thread.sleep(300);
        return canvas;
    }

    @Test
    public void movesGoBothWaysUntilFiveInARowAndTheResultReachesTheServer() throws Exception {
        TicTacToeCanvas canvas = joinGame(menu, phone);
        String mine = "";
        String theirs = "";
        for (int column = 0; column < 5; column++) {
            Emulator.press(Emulator.FIRE);
            mine += column + "|";
            if (column < 4) {
                phone.awaitLog(mine);
                theirs += (19 + column) + "|";
                assertEquals(Arrays.asList("T 3"), phone.move(2 * column + 2, theirs));
                for (int i = 0; i < 100 && !canvas.playerTwo.toString().equals(theirs); i++) {
                    Thread.sleep(50);
                }
                assertEquals(theirs, canvas.playerTwo.toString());
                Emulator.press(Emulator.RIGHT);
            }
        }
        // The winning move goes to the server with the result, once the result screen is left.
        Thread.sleep(1500);
        Emulator.press(Emulator.FIRE);
        menu = Emulator.waitFor(ScreenTask.class);
        assertEquals(Arrays.asList("M 7 0|1|2|3|4|"), phone.poll());
    }
}
