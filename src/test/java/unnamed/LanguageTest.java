/*
 * Switches the menu language with its last entry and back, checking the labels, the framework's
 * strings and the stored locale. In between, it puts a different format mark into record 1 and
 * reruns the store's start-up, which must reset that mark and drop the Czech locale.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void theMenuSwitchesBetweenEnglishAndCzech() throws Exception {
        List menu = Emulator.startToMenu("http://localhost:1/");
        assertEquals("Česky", menu.getString(Emulator.LANGUAGE));

        Emulator.choose(menu, Emulator.LANGUAGE);
        menu = Emulator.waitFor(ScreenTask.class);
        assertEquals("Nová hra", menu.getString(Emulator.NEW_GAME));
        assertEquals("English", menu.getString(Emulator.LANGUAGE));
        assertEquals("Chyba komunikace", BaseMidlet.getString(1));
        assertEquals("cs", BaseMidlet.getInstance().getLocale());

        // A store of another format is cleared as a start finds it, cells never made included.
        BaseMidlet game = BaseMidlet.getInstance();
        // This differs from the 0x020107 that a start leaves in record 1, so initStore must treat
        // the store as another format.
        game.saveLong(1, 0x020106);
        // initStore is private, so reflection runs it just as a start would.
        Method initStore = BaseMidlet.class.getDeclaredMethod("initStore");
        initStore.setAccessible(true);
        initStore.invoke(game);
        assertEquals(0x020107, game.loadLong(1));
        assertNotEquals("cs", game.getLocale());

        Emulator.choose(menu, Emulator.LANGUAGE);
        menu = Emulator.waitFor(ScreenTask.class);
        assertEquals("New game", menu.getString(Emulator.NEW_GAME));
        assertEquals("Communication error", BaseMidlet.getString(1));
    }
}
