/*
 * Drives the running MIDlet from its menu. The about dialog must carry the MIDlet's name and
 * version, and its command must lead back to the menu. Opening a URL must reach the emulator as a
 * platform request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The framework's calls a game may make: the about dialog and opening a URL on the phone.
 */
public class FrameworkCallsTest {

    @Test
    public void aboutShowsTheVersionAndOpenUrlAsksThePhone() throws Exception {
        Emulator.startToMenu("http://localhost:1/");
        BaseMidlet.showAbout();
        Form about = Emulator.waitFor(Form.class);
        assertEquals("TicTacToe", about.getTitle());
        assertEquals("2.1.10", ((StringItem) about.get(0)).getText());
        Emulator.command(about);
        Emulator.waitFor(ScreenTask.class);

        // The emulator reports the platform request as a message. Collecting messages lets the
        // test wait for it instead of sleeping a fixed time.
        final List<String> messages = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        BaseMidlet.openUrl("http://localhost:1/help");
        Emulator.await("platform request", () -> !messages.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: "
                + "http://localhost:1/help", messages.get(0));
    }
}
