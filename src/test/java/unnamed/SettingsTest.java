/*
 * Checks that the settings screen stores the poll interval and the sound choice. Each round sets
 * the gauge and choice group, leaves with Back, overwrites the static fields in `TicTacToe` and
 * calls `loadSettings`. The asserted values therefore have to come back from storage, not from
 * what the screen set directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.galrotix.game.tictactoe.TicTacToe;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SettingsTest {

    /**
     * Shared between rounds and replaced by the menu that `set` returns to.
     */
    private static List menu;

    /**
     * Sets the settings screen's gauge and sound choice, leaves it with Back, then loads the
     * stored settings afresh.
     */
    private static void set(int seconds, boolean sound) throws Exception {
        Emulator.choose(menu, Emulator.SETTINGS);
        InfoScreen settings = Emulator.waitFor(InfoScreen.class);
        ((Gauge) settings.get(0)).setValue(seconds);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(sound ? 0 : 1, true);
        Emulator.command(settings);
        menu = Emulator.waitFor(ScreenTask.class);
        // Overwriting both fields with wrong values before `loadSettings` makes the asserts below
        // fail unless the stored values are read back.
        TicTacToe.pollInterval = 0;
        TicTacToe.soundOn = !sound;
        TicTacToe.loadSettings();
    }

    @Test
    public void theScreenStoresThePollIntervalInMillisecondsAndTheSound() throws Exception {
        // Nothing listens on port 1; the URL is only needed to start the MIDlet.
        menu = Emulator.startToMenu("http://localhost:1/");
        // A first start stores the defaults.
        assertEquals(10000L, TicTacToe.getPollInterval());
        assertTrue(TicTacToe.soundOn);

        set(0, false);
        // A gauge value of 0 still reads back as the 10000 ms default, while 30 reads back as
        // 30000 ms.
        assertEquals(10000L, TicTacToe.getPollInterval());
        assertFalse(TicTacToe.soundOn);

        set(30, true);
        assertEquals(30000L, TicTacToe.getPollInterval());
        assertTrue(TicTacToe.soundOn);
    }
}
