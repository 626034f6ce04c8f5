package unnamed;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import cz.galrotix.game.tictactoe.TicTacToe;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Test;

import gameserver.GameServer;

/**
 * A stand-in with a five-second move time: the side on turn runs out of time.
 */
public class TimeoutTest {

    private static HttpServer server;

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void eachSidesTimeRunsOut() throws Exception {
        server = GameServer.start(0, 5000);
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        List menu = Emulator.startToMenu(url);
        SecondPhone phone = new SecondPhone(url);
        TicTacToe.credits = 300;

        // The MIDlet, on turn, does not move.
        TicTacToeCanvas canvas = OnlineGameTest.joinGame(menu, phone);
        Emulator.awaitScreen(canvas, 15);
        assertTrue(phone.poll().contains("T 1"));
        Emulator.press(Emulator.FIRE);
        menu = Emulator.waitFor(ScreenTask.class);

        // The MIDlet moves; the phone does not.
        canvas = OnlineGameTest.joinGame(menu, phone);
        Emulator.press(Emulator.FIRE);
        phone.awaitLog("0|");
        Emulator.awaitScreen(canvas, 14);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(ScreenTask.class);
    }
}
