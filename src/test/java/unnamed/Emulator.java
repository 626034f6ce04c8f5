package unnamed;

import cz.galrotix.game.tictactoe.TicTacToe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the real MIDlet headless in the test's JVM, as a phone runs it, and hands it keys and
 * commands the way the emulator does. One MIDlet a JVM: each test class gets its own fork.
 */
final class Emulator {

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    // Main menu entries.
    static final int NEW_GAME = 0;
    static final int ONLINE_GAME = 1;
    static final int SETTINGS = 2;
    static final int HELP = 3;
    static final int ABOUT = 4;
    static final int EXIT = 5;
    static final int LANGUAGE = 6;

    private Emulator() {
    }

    /**
     * Starts the MIDlet with the built jad, its server URL replaced, and returns it on its splash.
     */
    static TicTacToe start(String serverUrl) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("target", "tictactoe.jad")),
                StandardCharsets.UTF_8).replaceAll("(?m)^Galrotix-Server-URL: .*$",
                        "Galrotix-Server-URL: " + serverUrl);
        File file = File.createTempFile("tictactoe", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
            TicTacToe.class.getName(), "--propertiesjad", file.getPath()});
        waitFor(SplashCanvas.class);
        return (TicTacToe) BaseMidlet.getInstance();
    }

    /**
     * Starts the MIDlet and cuts its splash short with a key, as a user does.
     */
    static List startToMenu(String serverUrl) throws Exception {
        start(serverUrl);
        press(FIRE);
        return waitFor(ScreenTask.class);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Presses and releases each key, giving the MIDlet time to act on it.
     */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            Thread.sleep(200);
        }
    }

    /**
     * Holds the key down for the time, as a user does, then releases it.
     */
    static void hold(int key, long millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(200);
    }

    /**
     * Waits up to 20 seconds for a screen of the type to be shown.
     */
    static <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Displayable shown = current();
            if (type.isInstance(shown)) {
                return type.cast(shown);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown, but " + current());
    }

    /**
     * Picks a menu entry as the fire key on a list does, and waits for the menu to go.
     */
    static void choose(List menu, int entry) throws InterruptedException {
        menu.setSelectedIndex(entry, true);
        display().commandAction(List.SELECT_COMMAND, menu);
        leave(menu);
    }

    /**
     * Fires the screen's only command, as its soft key does, and waits for the screen to go.
     */
    static void command(Displayable screen) throws InterruptedException {
        Vector commands = display().getCurrentUI().getCommandsUI();
        Command command = ((CommandUI) commands.elementAt(0)).getCommand();
        display().commandAction(command, screen);
        leave(screen);
    }

    private static void leave(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 400 && current() == screen; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Reads a private field, where a screen keeps what it shows.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Waits up to 20 seconds for the condition.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(what);
    }

    static void awaitScreen(final TicTacToeCanvas canvas, final int screen) throws Exception {
        await("Screen " + screen, () -> field(canvas, "screenState").equals(screen));
    }

    /**
     * The colour of a pixel of what the display last painted.
     */
    static int pixel(int x, int y) {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    static String[] entries(List menu) {
        String[] labels = new String[menu.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = menu.getString(i);
        }
        return labels;
    }
}
