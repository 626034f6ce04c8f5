/*
 * Builds a form in one of three layouts picked by mode: 0 lists application properties, platform,
 * memory, encoding and locale; 1 shows a single text; 2 offers a poll-interval gauge and a sound
 * on/off choice. The first command received is handled once: in mode 2 the edited values are
 * written back to static settings on TicTacToe and saved, then the back command sets the game
 * state to the menu and wakes a thread waiting on the game object.
 */
package unnamed;

import cz.galrotix.game.tictactoe.TicTacToe;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class InfoScreen extends Form implements CommandListener
{
  private int mode;
  private TicTacToe game;

  /**
   * Set by the first commandAction call so any later command is ignored, meaning settings are
   * saved and the game notified at most once per screen.
   */
  private boolean handled;

  private Command backCommand;

  /**
   * Both controls are created only in mode 2 and stay null otherwise, which is why commandAction
   * reads them only in that mode.
   */
  private Gauge timeGauge;
  private ChoiceGroup soundChoice;

  public InfoScreen(TicTacToe game, int mode)
  {
    super("");
    this.game = game;
    this.mode = mode;

    setCommandListener(this);

    backCommand = new Command(Resources.getText(14), Command.BACK, 0);

    switch (mode)
    {
      case 0:
        setTitle(Resources.getText(1));

        append(game.getAppProperty("MIDlet-Name"));
        append(Resources.getText(2));
        append(Resources.getText(3) + game.getAppProperty("MIDlet-Version"));
        append(Resources.getText(4) + game.getAppProperty("MIDlet-Vendor"));
        append(Resources.getText(5) + TicTacToe.getBuildInfo());

        // show the server URL only up to the end of its ".com" host
        String hostname = game.getAppProperty("Galrotix-Server-URL");
        // For example a value continuing past ".com" with a path is cut just after ".com"; with no
        // ".com" the whole value is shown.
        int idx = hostname.indexOf(".com");
        if (idx != -1) hostname = hostname.substring(0, idx + ".com".length());
        append(Resources.getText(6) + hostname);

        append(Resources.getText(8) + System.getProperty("microedition.platform"));
        append(Resources.getText(9) + Runtime.getRuntime().totalMemory());
        append(Resources.getText(10) + Runtime.getRuntime().freeMemory());
        append(Resources.getText(11) + System.getProperty("microedition.encoding"));
        append(Resources.getText(12) + System.getProperty("microedition.locale"));

        if (TicTacToe.hintsEnabled)
          append(Resources.getText(13) + game.getAppId());

        addCommand(backCommand);
        break;

      case 1:
        setTitle(Resources.getText(15));
        append(Resources.getText(16));
        addCommand(backCommand);
        break;

      case 2:
        setTitle(Resources.getText(45));

        // The gauge works in whole seconds (0 to 60) while the poll interval is kept in
        // milliseconds, so the value is divided by 1000 here.
        timeGauge = new Gauge(Resources.getText(46), true, 60, (int) (TicTacToe.getPollInterval() / 1000L));

        soundChoice = new ChoiceGroup(Resources.getText(49), ChoiceGroup.EXCLUSIVE);
        soundChoice.append(Resources.getText(24), null);
        soundChoice.append(Resources.getText(25), null);
        // Index 0 is the first appended option, so it is selected when sound is on.
        soundChoice.setSelectedIndex(TicTacToe.soundOn ? 0 : 1, true);

        append(timeGauge);
        append(soundChoice);

        addCommand(backCommand);
        break;
    }
  }

  public final void commandAction(Command command, Displayable screen)
  {
    // The check and set happen under one lock so two overlapping command callbacks cannot both get
    // through.
    synchronized (this)
    {
      if (handled) return;
      handled = true;
    }

    switch (mode)
    {
      case 2:
        // Gauge values under 10 are raised to 10 seconds; a gauge at 3 gives 3000 ms, stored as
        // 10000.
        TicTacToe.pollInterval = Math.max(10000L, timeGauge.getValue() * 1000L);
        TicTacToe.soundOn = soundChoice.getSelectedIndex() == 0;
        TicTacToe.saveSettings();
        break;
    }

    if (command.equals(backCommand))
    {
      // notify needs the game's monitor held, and setting the state inside the same block lets the
      // woken thread see it.
      synchronized (game)
      {
        game.state = TicTacToe.STATE_MENU;
        game.notify();
      }
    }
  }
}
