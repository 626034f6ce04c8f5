/*
 * Walks the MIDlet from splash to menu, pauses and resumes it, opens Help and About and closes
 * each with its command, then exits. Each screen change is awaited through the emulator before the
 * next key or command is sent.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void splashGivesWayToTheMenuWhoseScreensOpenAndClose() throws Exception {
        BaseMidlet game = Emulator.start("http://localhost:1/");
        // FIRE dismisses the splash screen; the menu only appears after it.
        Emulator.press(Emulator.FIRE);
        List menu = Emulator.waitFor(ScreenTask.class);
        assertArrayEquals(new String[]{"New game", "Online game", "Settings", "Help", "About",
            "Exit", "Česky"}, Emulator.entries(menu));

        // A pause ends the worker waiting in the menu; the start that resumes runs a new one.
        Thread worker = (Thread) Emulator.field(game, "worker");
        MIDletBridge.getMIDletAccess().pauseApp();
        worker.join(2000);
        // The worker must stop within the 2-second join.
        assertFalse(worker.isAlive());
        MIDletBridge.getMIDletAccess().startApp();
        // Resuming starts again from the splash screen, so FIRE is pressed again to reach the
        // menu.
        Emulator.waitFor(SplashCanvas.class);
        Emulator.press(Emulator.FIRE);
        menu = Emulator.waitFor(ScreenTask.class);

        Emulator.choose(menu, Emulator.HELP);
        InfoScreen help = Emulator.waitFor(InfoScreen.class);
        assertEquals("Help", help.getTitle());
        Emulator.command(help);

        Emulator.choose(Emulator.waitFor(ScreenTask.class), Emulator.ABOUT);
        InfoScreen about = Emulator.waitFor(InfoScreen.class);
        assertEquals("About", about.getTitle());
        assertEquals("Version: 1.0.0", ((StringItem) about.get(2)).getText());
        // The About screen shows the URL passed to `Emulator.start`.
        assertEquals("Server: http://localhost:1/", ((StringItem) about.get(5)).getText());
        Emulator.command(about);

        Emulator.choose(Emulator.waitFor(ScreenTask.class), Emulator.EXIT);
        // Exit counts as done once the emulator's current MIDlet is no longer this instance.
        Emulator.await("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
