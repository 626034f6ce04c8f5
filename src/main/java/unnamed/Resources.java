/*
 * Loads shared game assets once, in a static initializer: the names and labels of two languages,
 * then every image from one bundled resource. setLanguage later picks the language whose name
 * prefixes the device locale, fills texts from that resource and passes seven of the texts to
 * BaseMidlet. Images are fetched by index through getImage, and loadIcons reads a separate set on
 * demand.
 */
package unnamed;

import cz.galrotix.game.tictactoe.TicTacToe;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Resources {

    private static final String LANGUAGE_DEFAULT = "lng_default";
    private static final String LANGUAGE_LOCALE = "lng_locale";
    private static Image[] images;
    private static int languageIndex;
    public static final int IMG_BACKGROUND = 0;
    public static final int IMG_CIRCLE = 2;
    public static final int IMG_CROSS = 3;
    public static final int IMG_CURSOR = 4;
    public static final int IMG_WINNING_LINE = 5;
    private static final int IMG_COUNT = 9;
    public static final int LNG_ONLINE = 51;
    public static final int LNG_COMMUNICATION_ERROR = 52;
    public static final int LNG_COMMUNICATION_ERROR_TEXT = 53;
    public static final int LNG_EXIT = 54;
    public static final int LNG_ABORT = 55;
    public static final int LNG_CRITICAL_ERROR = 56;
    public static final int LNG_MALFORMED_DATA = 57;
    public static final int LNG_COUNT = 58;
    public static String[] languageNames;
    public static String[] languageLabels;
    public static final String[] texts = new String[LNG_COUNT];


    static {
        BaseMidlet midlet = BaseMidlet.getInstance();

        DataInputStream input = null;
        // Each language resource starts with two UTF strings. The first fills that language's slot
        // in languageNames, and the second fills the other language's slot in languageLabels.
        languageNames = new String[2];
        languageLabels = new String[2];
        try {
            input = new DataInputStream(midlet.getClass().getResourceAsStream("/" + LANGUAGE_DEFAULT));
            languageNames[0] = input.readUTF();
            languageLabels[1] = input.readUTF();
            // The first stream is closed here. finally then closes the second, or the first if
            // reading it failed.
            input.close();

            input = new DataInputStream(midlet.getClass().getResourceAsStream("/" + LANGUAGE_LOCALE));
            languageNames[1] = input.readUTF();
            languageLabels[0] = input.readUTF();
        } catch (IOException e) {
        } finally {
            TicTacToe.closeInput(input);
        }
        
        loadImages();

        languageIndex = 0;
    }

    private static final void loadImages() {
        DataInputStream input = null;
        try {
            input = new DataInputStream(BaseMidlet.getInstance().getClass().getResourceAsStream("/images"));
            // The resource starts with an int count, followed by each image in the form
            // BaseMidlet.readBytes reads. An error partway leaves the remaining entries null.
            images = new Image[input.readInt()];

            for (int i = 0; i < images.length; ++i) {
                byte[] imageData = BaseMidlet.readBytes(input);
                images[i] = Image.createImage(imageData, 0, imageData.length);
            }
        } catch (IOException e) {
        } finally {
            TicTacToe.closeInput(input);
        }
    }

    public static final Image getImage(int index) {
        // images is null if loadImages failed before allocating it. The index must be below the
        // count stored in the resource.
        return images[index];
    }

    /**
     * Index 0 loads the default texts; any other index loads the locale texts. Seven of them go to
     * BaseMidlet, so its strings follow a switch either way.
     */
    public static final void setLanguage(String localeLanguage) {
        languageIndex = findLanguage(localeLanguage);
        if (languageIndex == 0) {
            loadTexts(LANGUAGE_DEFAULT);
        } else {
            loadTexts(LANGUAGE_LOCALE);
        }
        BaseMidlet.setLocalStrings(new String[]{getText(LNG_ONLINE), getText(LNG_COMMUNICATION_ERROR), getText(LNG_COMMUNICATION_ERROR_TEXT), getText(LNG_EXIT), getText(LNG_ABORT), getText(LNG_CRITICAL_ERROR), getText(LNG_MALFORMED_DATA)});
    }

    public static final String getText(int id) {
        return texts[id];
    }

    public static final int findLanguage(String localeLanguage) {
        if (localeLanguage == null) {
            return 0;
        }
        int languageIndex = 0;
        for (int i = 0; i < languageNames.length; ++i) {
            // Case-insensitive prefix match. The first matching name wins, and no match gives 0.
            // Example: locale "xx-YY" matches a name "xx".
            if (localeLanguage.toLowerCase().startsWith(languageNames[i].toLowerCase())) {
                languageIndex = i;
                break;
            }
        }
        return languageIndex;
    }

    private static final void loadTexts(String resName) {
        BaseMidlet midlet = BaseMidlet.getInstance();
        DataInputStream input = null;
        try {
            input = new DataInputStream(midlet.getClass().getResourceAsStream("/" + resName));
            // Skips the two header strings that the static initializer reads.
            input.readUTF();
            input.readUTF();
            int textId = 0;
            // Fills all 58 slots in order. A read error leaves the remaining slots holding
            // whatever was loaded before.
            while (textId < Resources.LNG_COUNT) {
                texts[textId++] = input.readUTF();
            }
        } catch (IOException e) {
        } finally {
            TicTacToe.closeInput(input);
        }
    }

    public static final Image[] loadIcons() {
        BaseMidlet midlet = BaseMidlet.getInstance();
        Image[] icons = new Image[IMG_COUNT];
        DataInputStream input = null;

        try {
            input = new DataInputStream(midlet.getClass().getResourceAsStream("/icons"));
            for (int iconIndex = 0; iconIndex < IMG_COUNT; ++iconIndex) {
                byte[] imageData = BaseMidlet.readBytes(input);
                icons[iconIndex] = Image.createImage(imageData, 0, imageData.length);
            }
        } catch (Exception e) {
        } catch (Throwable e) {
        } finally {
            TicTacToe.closeInput(input);
        }

        return icons;
    }

    public static boolean isDefaultLanguage() {
        return languageIndex == 0;
    }

}
