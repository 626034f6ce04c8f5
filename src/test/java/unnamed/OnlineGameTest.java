package unnamed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import cz.galrotix.game.tictactoe.TicTacToe;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gameserver.GameServer;

/**
 * The MIDlet against the test's phone through the game server stand-in.
 */
public class OnlineGameTest {

    private static HttpServer server;
    private static SecondPhone phone;

    @BeforeClass
    public static void start() throws Exception {
        server = GameServer.start(0, 300000);
        phone = startAgainst(server);
    }

    /**
     * Starts the MIDlet against the server, to its menu, and returns the test's phone.
     */
    static SecondPhone startAgainst(HttpServer server) throws Exception {
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        Emulator.startToMenu(url);
        // Polls every 300 ms rather than every 10 s.
        TicTacToe.pollInterval = 300;
        return new SecondPhone(url);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * The MIDlet joins first and waits; the test's phone fills the game, side 1.
     */
    static TicTacToeCanvas joinGame(SecondPhone phone) throws Exception {
        Emulator.choose(Emulator.waitFor(ScreenTask.class), Emulator.ONLINE_GAME);
        Emulator.await("waiting popup", () -> BaseMidlet.getInstance().canvas != null);
        assertEquals(Arrays.asList("S 1  "), phone.join());
        TicTacToeCanvas canvas = Emulator.waitFor(TicTacToeCanvas.class);
        Emulator.awaitScreen(canvas, 1);
        return canvas;
    }

    @Test
    public void movesGoBothWaysUntilFiveInARowAndTheResultReachesTheServer() throws Exception {
        TicTacToeCanvas canvas = joinGame(phone);
        String mine = "";
        String theirs = "";
        for (int column = 0; column < 5; column++) {
            Emulator.press(Emulator.FIRE);
            mine += column + "|";
            if (column < 4) {
                phone.awaitLog(mine);
                theirs += (19 + column) + "|";
                assertEquals(Arrays.asList("T 3"), phone.move(2 * column + 2, theirs));
                final String sent = theirs;
                Emulator.await(sent, () -> canvas.playerTwo.toString().equals(sent));
                Emulator.press(Emulator.RIGHT);
            }
        }
        // The winning move goes to the server with the result, once the result screen is left.
        Emulator.awaitScreen(canvas, 11);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(ScreenTask.class);
        assertEquals(Arrays.asList("M 7 0|1|2|3|4|"), phone.poll());
    }

    @Test
    public void chatLinesGoBothWays() throws Exception {
        TicTacToeCanvas canvas = joinGame(phone);
        // A line break, then a word wider than the chat.
        phone.post("chat", phone.game, 1, "hi\n" + String.join("", Collections.nCopies(60, "x")));
        // The hint icon flashes until the chat is opened, here by holding the star key past the
        // key repeat; the cursor blinks it starts are kept.
        Emulator.await("hint icon", () -> Emulator.field(canvas, "blinkTask") != null);
        Set<Object> blinks = new HashSet<Object>();
        Emulator.display().keyPressed('*');
        for (int i = 0; i < 35; i++) {
            blinks.add(Emulator.field(canvas, "cursorTask"));
            Thread.sleep(20);
        }
        Emulator.display().keyReleased('*');
        Emulator.awaitScreen(canvas, 16);
        assertEquals(null, Emulator.field(canvas, "blinkTask"));
        assertEquals("hi", ((String[][]) Emulator.field(canvas, "messageLines"))[0][0]);

        // Key 2 three times types "c"; after an arrow, key 3 types "d" from the start of its
        // letters. The left soft key sends them.
        Emulator.press('2', '2', '2', Emulator.RIGHT, '3', Emulator.LEFT_SOFT);
        Emulator.await("chat", () -> phone.poll().contains("C cd"));

        // Leaving the chat stops every cursor blink it started.
        Emulator.press('*');
        blinks.remove(null);
        for (Object blink : blinks) {
            assertEquals(true, Emulator.field(blink, "cancelled"));
        }
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.UP, Emulator.FIRE);
        Emulator.waitFor(ScreenTask.class);
    }

    @Test
    public void aDrawDeclinedThenOneAccepted() throws Exception {
        TicTacToeCanvas canvas = joinGame(phone);
        // The MIDlet offers from its in-game menu; the phone declines.
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.FIRE);
        Emulator.awaitScreen(canvas, 5);
        Emulator.press(Emulator.FIRE);
        phone.awaitLog("*D?|");
        phone.move(1, "*DN|");
        Emulator.awaitScreen(canvas, 1);

        // After a move of each, the phone offers and the MIDlet accepts.
        Emulator.press(Emulator.FIRE);
        phone.awaitLog("*D?|0|");
        phone.move(2, "*DN|*D?|");
        Emulator.awaitScreen(canvas, 6);
        Emulator.press(Emulator.FIRE);
        Emulator.awaitScreen(canvas, 7);
        phone.awaitLog("*D?|0|*DY|");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(ScreenTask.class);
    }

    @Test
    public void eachSideMayResign() throws Exception {
        TicTacToeCanvas canvas = joinGame(phone);
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.awaitScreen(canvas, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.awaitScreen(canvas, 10);
        phone.awaitLog("*G|");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(ScreenTask.class);

        canvas = joinGame(phone);
        Emulator.press(Emulator.FIRE);
        phone.awaitLog("0|");
        phone.move(1, "*G|");
        Emulator.awaitScreen(canvas, 9);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(ScreenTask.class);
    }
}
