package unnamed;

import cz.galrotix.game.tictactoe.TicTacToe;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Screen started by the worker. Mode 0, the only mode handled, is the main menu: each entry sets
 * the game's state and wakes it, and the last one switches the language.
 */
public final class ScreenTask extends List implements Runnable, CommandListener {

    // The state each menu entry starts, in the order of the entries.
    private static final int[] STATES = {TicTacToe.STATE_NEW_GAME, TicTacToe.STATE_ONLINE_GAME,
            TicTacToe.STATE_SETTINGS, TicTacToe.STATE_HELP, TicTacToe.STATE_ABOUT,
            TicTacToe.STATE_EXIT};

    private TicTacToe game;
    private boolean handled;

    public ScreenTask(TicTacToe game, int mode) {
        super(Resources.getText(42), List.IMPLICIT);
        this.game = game;
        switch (mode) {
            case 0:
                append(Resources.getText(0), null);
                append(Resources.getText(7), null);
                append(Resources.getText(45), null);
                append(Resources.getText(15), null);
                append(Resources.getText(1), null);
                append(Resources.getText(41), null);
                // Labelled with the language it switches to.
                append(Resources.languageLabels[Resources.isDefaultLanguage() ? 1 : 0], null);
                setCommandListener(this);
                break;
        }
    }

    public final void run() {
        game.show(this);
    }

    public final void commandAction(Command command, Displayable screen) {
        // As in InfoScreen, only the first selection acts.
        synchronized (this) {
            if (handled) return;
            handled = true;
        }

        int state = TicTacToe.STATE_MENU;
        if (getSelectedIndex() < STATES.length) {
            state = STATES[getSelectedIndex()];
        } else {
            // The menu comes back in the other language, which the stored locale keeps.
            game.setLocale(Resources.languageNames[Resources.isDefaultLanguage() ? 1 : 0]);
            Resources.setLanguage(game.getLocale());
        }

        synchronized (game) {
            game.state = state;
            game.notify();
        }
    }
}
