package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the texts of the board panel in the graphics' current font and colour.
 */
public final class TextRenderer {

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }
}
