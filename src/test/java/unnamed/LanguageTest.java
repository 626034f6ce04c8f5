package unnamed;

import static org.junit.Assert.assertEquals;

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

        Emulator.choose(menu, Emulator.LANGUAGE);
        menu = Emulator.waitFor(ScreenTask.class);
        assertEquals("New game", menu.getString(Emulator.NEW_GAME));
        assertEquals("Communication error", BaseMidlet.getString(1));
    }
}
