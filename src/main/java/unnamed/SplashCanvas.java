/*
 * Draws the start-up splash and lets a key press cut it short by notifying the MIDlet's monitor,
 * which wakes the worker from its timed splash wait. Only mode 0 does anything. If /splash.png
 * cannot be loaded, paint fills the screen and centres the MIDlet-Name property instead.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import cz.galrotix.game.tictactoe.TicTacToe;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas {

    private TicTacToe midlet;
    private Image splashImage;
    private int mode;

    public SplashCanvas(TicTacToe midlet, int mode) {
        this.midlet = midlet;
        this.mode = mode;
        switch (mode) {
            case 0:
                try {
                    // A missing or unreadable image leaves splashImage null, which selects the
                    // fallback in paint.
                    splashImage = Image.createImage("/splash.png");
                } catch (IOException e) {
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        switch (mode) {
            case 0:
                if (splashImage != null) {
                    g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(16777215);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(0);
                    g.drawString(midlet.getAppProperty("MIDlet-Name"),
                            getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                }
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        switch (mode) {
            case 0:
                // notify must be called while holding the MIDlet's monitor.
                synchronized (midlet) {
                    midlet.notify();
                }
        }
    }
}
