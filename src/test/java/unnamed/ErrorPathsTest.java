package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gameserver.GameServer;

/**
 * Requests that fail, answers that cannot be read, and the user's aborts. The MIDlet's server
 * passes requests to the stand-in, unless a test has an answer of its own ready.
 */
public class ErrorPathsTest implements HttpHandler {

    private static final GameServer STAND_IN = new GameServer(300000);
    private static volatile byte[] answer;
    private static volatile long delay;
    private static HttpServer server;
    private static int port;
    private static SecondPhone phone;

    public void handle(HttpExchange exchange) throws IOException {
        byte[] own = answer;
        if (own == null) {
            STAND_IN.handle(exchange);
            return;
        }
        answer = null;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
        }
        exchange.sendResponseHeaders(200, own.length);
        OutputStream out = exchange.getResponseBody();
        out.write(own);
        out.close();
    }

    private static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ErrorPathsTest());
        server.start();
        port = server.getAddress().getPort();
    }

    @BeforeClass
    public static void start() throws Exception {
        startServer();
        phone = OnlineGameTest.startAgainst(server);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Chooses the online game and expects a dialog with the text, whose command leads back to
     * the menu.
     */
    private static void joinFailsWith(String text) throws Exception {
        Emulator.choose(Emulator.waitFor(ScreenTask.class), Emulator.ONLINE_GAME);
        Form dialog = Emulator.waitFor(Form.class);
        assertEquals(text, ((StringItem) dialog.get(0)).getText());
        Emulator.command(dialog);
        Emulator.waitFor(ScreenTask.class);
    }

    @Test
    public void aStoppedServerEndsInTheCommunicationError() throws Exception {
        TicTacToeCanvas canvas = OnlineGameTest.joinGame(phone);
        server.stop(0);
        // In a game the canvas shows the text; fire leaves it.
        Emulator.awaitScreen(canvas, 18);
        assertEquals("An error occurred during communication: -1",
                String.join(" ", (String[]) Emulator.field(canvas, "menuItems")));
        // The message box is painted over the board.
        Thread.sleep(300);
        assertEquals(0, Emulator.pixel(30, 110));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(ScreenTask.class);

        joinFailsWith("An error occurred during communication: -1");
        startServer();
    }

    @Test
    public void anAnswerThatCannotBeReadEndsInTheMalformedDataDialog() throws Exception {
        answer = new byte[]{'X'};
        joinFailsWith("Malformed server data");

        // A record cut short inside its log, in a game, neither hangs nor goes unnoticed.
        TicTacToeCanvas canvas = OnlineGameTest.joinGame(phone);
        answer = new byte[]{'M', 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, '1', '|'};
        Emulator.awaitScreen(canvas, 18);
        assertEquals("Malformed server data",
                ((String[]) Emulator.field(canvas, "menuItems"))[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(ScreenTask.class);
    }

    @Test
    public void abortOnTheProgressScreenAndOnTheWaitingPopup() throws Exception {
        delay = 2000;
        answer = new byte[]{'E'};
        Emulator.choose(Emulator.waitFor(ScreenTask.class), Emulator.ONLINE_GAME);
        Emulator.waitFor(NetworkCanvas.class);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(ScreenTask.class);
        delay = 0;

        Emulator.choose(Emulator.waitFor(ScreenTask.class), Emulator.ONLINE_GAME);
        Emulator.await("waiting popup", () -> BaseMidlet.getInstance().canvas != null);
        // Past its delay the popup asks again and a new one replaces it, still the one registered.
        Thread.sleep(4000);
        assertSame(BaseMidlet.getInstance().canvas, Emulator.current());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(ScreenTask.class);
        // The stand-in dropped the game the MIDlet waited in.
        assertEquals(Arrays.asList("W"), phone.join());
        phone.post("leave", phone.game);
    }
}
