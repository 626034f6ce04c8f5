/*
 * Tests `BaseMidlet.wrapText` with widths given as whole letters of the monospace small font. With
 * a monospace font, a width of n times one letter's width fits exactly n characters. The tests
 * cover breaking at spaces, breaking inside words, newlines and empty text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BaseMidlet.wrapText, which the waiting popup's lines go through, measured with the emulator's
 * monospace font as the game screens measure.
 */
public class TextWrapTest {

    private static Font font;
    /**
     * Width of one character in pixels; `wrap` multiplies it by the letter count to get the pixel
     * width passed to `wrapText`.
     */
    private static int letter;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("http://localhost:1/");
        font = TicTacToeCanvas.smallFont;
        letter = font.charWidth('a');
    }

    private static String[] wrap(String text, int letters) {
        return BaseMidlet.wrapText(text, letters * letter, font);
    }

    @Test
    public void breaksAtTheLastSpaceThatFitsAndDropsIt() {
        // At 6 letters "ab cd " cannot take "efg", so the line breaks at the space after "cd" and
        // drops that space. At 9 letters the whole 9-character text fits on one line.
        assertArrayEquals(new String[]{"ab cd", "efg"}, wrap("ab cd efg", 6));
        assertArrayEquals(new String[]{"ab cd efg"}, wrap("ab cd efg", 9));
    }

    @Test
    public void breaksInsideAWordWithoutSpaces() {
        // A word with no space is cut every 4 letters, leaving "ij" as the remainder.
        assertArrayEquals(new String[]{"abcd", "efgh", "ij"}, wrap("abcdefghij", 4));
    }

    @Test
    public void aNewlineAlwaysEndsALine() {
        assertArrayEquals(new String[]{"ab", "cd"}, wrap("ab\ncd", 9));
        // The newline splits the text first. Then "cdefgh" is still cut at 4 letters into "cdef"
        // and "gh".
        assertArrayEquals(new String[]{"ab", "cdef", "gh"}, wrap("ab\ncdefgh", 4));
    }

    @Test
    public void emptyTextIsOneEmptyLine() {
        assertArrayEquals(new String[]{""}, wrap("", 4));
    }
}
