package unnamed;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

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
        SecondPhone phone = OnlineGameTest.startAgainst(server);

        // The MIDlet, on turn, does not move.
        TicTacToeCanvas canvas = OnlineGameTest.joinGame(phone);
        Emulator.awaitScreen(canvas, 15);
        assertTrue(phone.poll().contains("T 1"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(ScreenTask.class);

        // The MIDlet moves; the phone does not.
        canvas = OnlineGameTest.joinGame(phone);
        Emulator.press(Emulator.FIRE);
        phone.awaitLog("0|");
        Emulator.awaitScreen(canvas, 14);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(ScreenTask.class);
    }
}
