/*
 * Runs the game's MIDlet: a worker thread started in onStart walks a small state machine, showing
 * the splash, the menu, an info screen or a match, and then waits on the MIDlet's monitor until
 * something sets a new state and notifies it. returnToMenu and SplashCanvas key presses wake the
 * worker, and stopWorker also ends its loop. A match runs in the TicTacToeCanvas held in session.
 * The network callbacks and send methods pass moves, results and messages between that session and
 * the base class's posting methods, ordering player ids and logs by side. Settings live in the
 * static fields pollInterval and soundOn and are saved as one record in the "settings" record
 * store.
 */
package cz.galrotix.game.tictactoe;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.ActionHandler;
import unnamed.BaseMidlet;
import unnamed.InfoScreen;
import unnamed.Placeholder;
import unnamed.Resources;
import unnamed.ScreenTask;
import unnamed.SplashCanvas;
import unnamed.TicTacToeCanvas;

public class TicTacToe extends BaseMidlet implements Runnable {
    private TicTacToeCanvas session;
    private boolean paused = false;
    private Thread worker;
    private boolean stopped;

    /**
     * Read by run on each loop pass to pick the screen. returnToMenu sets it and then notifies
     * this object so the waiting worker takes it up.
     */
    public int state;
    private static final int STATE_SPLASH = 1;
    public static final int STATE_MENU = 2;
    public static final int STATE_NEW_GAME = 4;
    public static final int STATE_EXIT = 8;
    public static final int STATE_HELP = 5;
    public static final int STATE_SETTINGS = 6;
    public static final int STATE_ABOUT = 7;
    public static final int STATE_ONLINE_GAME = 9;

    public static boolean soundOn;
    public static boolean hintsEnabled;
    public static long pollInterval;

    public TicTacToe() {
    }

    public final void onStart() {
        try {
            // If the Nokia class is absent, forName throws and the catch skips the backlight call,
            // so start-up goes on.
            if (Class.forName("com.nokia.mid.ui.DeviceControl") != null) {
                DeviceControl.setLights(0, 100);
            }
        } catch (Exception e) {
        }

        // Creates record 1 on first run. loadSettings opens the store without creating it, so
        // without this it would fail silently and leave pollInterval at 0 and sound off.
        TicTacToe.initSettings();
        TicTacToe.loadSettings();
        // Loads the texts for the device locale before any screen that uses them is built.
        Resources.setLanguage(getLocale());
        show(new SplashCanvas(this, 0));
        // The worker shows the splash for up to 5 seconds, or less if a key press notifies it.
        state = STATE_SPLASH;
        // stopped is reset so a start after onDestroy runs the loop again. Both fields are set
        // before start, so the new thread sees them.
        stopped = false;
        worker = new Thread(this);
        worker.start();
    }

    public final void onDestroy() {
        stopWorker();
    }

    public final void onPause() {
        // Pausing stops the worker and the session exactly as destroying does.
        onDestroy();
    }

    // Stops the worker loop, wakes the worker waiting in a screen state and wakes up a running
    // session so it can end.
    public final void stopWorker() {
        // Takes this object's monitor first and then the session's; code that nests the two should
        // keep that order. notifyAll also wakes a worker in the timed splash wait.
        synchronized (this) {
            stopped = true;
            notifyAll();
            if (session != null) {
                synchronized (session) {
                    session.stopAllTasks();
                    session.notify();
                }
            }
        }
    }

    /**
     * Unlike returnToMenu, it leaves state unchanged and wakes nobody. Once session is null,
     * showDialog falls back to a dialog, and onStatus and onMessage are ignored.
     */
    public final void prepareExit() {
        if (session != null) {
            session.stopAllTasks();
            session = null;
        }
    }

    public final synchronized void returnToMenu() {
        if (session != null) {
            session.stopAllTasks();
            session = null;
        }

        // state is set before notify, so the woken worker leaves its case and shows the menu on
        // its next pass. Example: a worker waiting in STATE_NEW_GAME wakes, loops, and runs the
        // ScreenTask.
        state = STATE_MENU;

        // The method is synchronized because notify needs this monitor held. It wakes one thread
        // waiting on this object.
        notify();
    }

    public void run() {
        // Each pass handles one state and, except for splash and exit, parks in wait() until
        // notified. Exceptions, including InterruptedException, are swallowed, so the loop goes on
        // until stopped is set.
        while (!stopped) {
            try {
                switch (state) {
                    case STATE_SPLASH:
                        synchronized (this) {
                            // Either 5000 ms pass or a splash key press notifies first; the menu
                            // follows in both cases.
                            wait(5000);
                        }
                        state = STATE_MENU;
                        break;

                    case STATE_MENU:
                        synchronized (this) {
                            // The task starts while the monitor is held, and only wait releases
                            // it. Any notify the task sends through this monitor therefore arrives
                            // after the worker is waiting.
                            runInBackground(new ScreenTask(this, 0));
                            wait();
                        }
                        break;

                    case STATE_NEW_GAME:
                        // The time limit is getMoveTime, 300000 ms. There are no opponent
                        // profiles and the names are empty.
                        startNamedMatch(0, getMoveTime(), loadKey(),
                                null, null, "", "");
                        synchronized (this) {
                            wait();
                        }
                        break;

                    case STATE_HELP:
                        synchronized (this) {
                            show(new InfoScreen(this, 1));
                            wait();
                        }
                        break;

                    case STATE_SETTINGS:
                        synchronized (this) {
                            show(new InfoScreen(this, 2));
                            wait();
                        }
                        break;

                    case STATE_ABOUT:
                        synchronized (this) {
                            show(new InfoScreen(this, 0));
                            wait();
                        }
                        break;

                    case STATE_EXIT:
                        destroyApp(true);
                        notifyDestroyed();
                        break;

                    case STATE_ONLINE_GAME:
                        synchronized (this) {
                            joinOnlineGame();
                            wait();
                        }
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * During a match, only the text reaches the session; title and buttons are used only when no
     * session exists.
     */
    public final void showDialog(String title, String text, String buttons) {
        if (session != null) {
            session.showMessage(text);
        } else {
            show(createDialog(title, text, buttons));
        }
    }

    public final void handleResponse(int counter, int turn, int side, long timeLeft,
            long moveTime, byte[] key,
            byte[][] logs, String[] playerNames, boolean online) {
        // The entry at index 0 when side is 0, or index 1 for any other value, supplies
        // localLog and localName. The other entry supplies remoteLog and remoteName.
        byte[] localLog = side == 0 ? logs[0] : logs[1];
        byte[] remoteLog = side == 0 ? logs[1] : logs[0];
        String localName = side == 0 ? playerNames[0] : playerNames[1];
        String remoteName = side == 0 ? playerNames[1] : playerNames[0];

        createSession(counter, turn, side, timeLeft, moveTime,
                key, localLog, remoteLog, localName, remoteName, online);
    }

    public final void startNamedMatch(int localPlayer, long timeLimit, byte[] profile,
            byte[] playerOne, byte[] playerTwo,
            String nameOne, String nameTwo) {
        byte[][] profiles;
        String[] names;

        // playerOne and nameOne always end up at index localPlayer when that is 0 or 1. Example:
        // localPlayer 1 with names "A" and "B" gives {"B", "A"}. Any other value takes the else
        // branch.
        if (localPlayer == 0) {
            profiles = new byte[][]{playerOne, playerTwo};
            names = new String[]{nameOne, nameTwo};
        } else {
            profiles = new byte[][]{playerTwo, playerOne};
            names = new String[]{nameTwo, nameOne};
        }

        startSession(localPlayer, timeLimit, profile,
                profiles, new byte[][]{null, null}, names);
    }

    public final void createSession(int counter, int turn, int side, long timeLeft,
            long moveTime, byte[] key,
            byte[] localLog, byte[] remoteLog,
            String localName, String remoteName,
            boolean online) {
        // Any failure while building or showing the canvas sends the worker back to the menu,
        // rather than leaving it waiting in a game state.
        try {
            session = new TicTacToeCanvas(this, counter, turn, side,
                    timeLeft, moveTime, localLog, remoteLog,
                    localName, remoteName, online);
            show(session);
        } catch (Exception e) {
            e.printStackTrace();
            returnToMenu();
        }
    }

    public final String getAppId() {
        return "YOUR_APP_ID";
    }

    public final byte[] loadKey() {
        return Placeholder.getMarkerBytes();
    }

    public final long getMoveTime() {
        // Five minutes in milliseconds. The long literals keep the product in long arithmetic.
        return 5L * 60L * 1000L;
    }

    public final boolean checkReady() {
        return paused;
    }

    // The ids are ordered so that the first side's id comes first.
    public final void sendMove(long firstId, long secondId, byte[] log, int counter, int side) {
        long[] ids;

        // session must be non-null here, or a NullPointerException reaches the caller.
        if (session.isFirstSide()) {
            ids = new long[]{firstId, secondId};
        } else {
            ids = new long[]{secondId, firstId};
        }

        postMove(ids, log, counter, side);
    }

    /**
     * Orders the ids as sendMove does before posting the result, and needs a live session for the
     * same reason.
     */
    public final void sendResult(long firstId, long secondId, byte[] log, byte[] key,
            byte[] scores, int action) {
        long[] ids;

        if (session.isFirstSide()) {
            ids = new long[]{firstId, secondId};
        } else {
            ids = new long[]{secondId, firstId};
        }

        postResult(ids, log, key, scores, action);
    }

    public final void onData(byte[] log, int counter, int side, long moveTime) {
        // Needs a live session. The side is not passed on.
        session.onRemoteMove(moveTime, log, counter);
    }

    public final void onClose() {
        returnToMenu();
    }

    public final void onStatus(int reason) {
        // Status and message callbacks that arrive without a session are dropped.
        if (session != null) {
            session.handleChoice(reason);
        }
    }

    public final void onMessage(String text) {
        if (session != null) {
            session.showLocalMessage(text);
        }
    }

    /**
     * Record layout is an 8-byte long for the poll interval, then a 1-byte boolean for sound, 9
     * bytes in all. It is written only into an empty store, so it becomes record id 1, which save
     * and load address. The defaults are a 10000 ms poll interval with sound on.
     */
    public static void initSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("settings", true);
            // Only an empty store gets the defaults, so settings already saved are kept.
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                DataOutputStream data = new DataOutputStream(bytes);
                data.writeLong(10000L);
                data.writeBoolean(true);

                byte[] bytesData = bytes.toByteArray();
                store.addRecord(bytesData, 0, bytesData.length);
            }
        } catch (Exception e) {
        } finally {
            closeRecordStore(store);
        }
    }

    public static void saveSettings() {
        RecordStore store = null;
        try {
            // With false, the store must already exist; otherwise the save fails quietly and the
            // values stay only in memory.
            store = RecordStore.openRecordStore("settings", false);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);

            data.writeLong(pollInterval);
            data.writeBoolean(soundOn);

            byte[] bytesData = bytes.toByteArray();

            // Overwrites record 1 in the layout initSettings writes. loadSettings reads the two
            // fields back in the same order.
            store.setRecord(1, bytesData, 0, bytesData.length);
        } catch (Exception e) {
        } finally {
            closeRecordStore(store);
        }
    }

    public static void loadSettings() {
        RecordStore store = null;
        try {
            // On any failure, pollInterval and soundOn keep their previous values.
            store = RecordStore.openRecordStore("settings", false);

            byte[] bytesData = store.getRecord(1);

            ByteArrayInputStream bytes = new ByteArrayInputStream(bytesData);
            DataInputStream data = new DataInputStream(bytes);

            pollInterval = data.readLong();
            soundOn = data.readBoolean();
        } catch (Exception e) {
        } finally {
            closeRecordStore(store);
        }
    }

    public static long getPollInterval() {
        return pollInterval;
    }

    public static String getBuildInfo() {
        return "1";
    }

    /**
     * Asks the game server for the opponent's log, chat lines and clock.
     */
    public static void poll() {
        sendRequest("poll", null);
    }

    public static void sendMessage(String text) {
        sendRequest("chat", text);
    }

    /**
     * The body is the online game (record 21) and the local side, then the text if there is one.
     * Without a session nothing is sent.
     */
    private static void sendRequest(String path, String text) {
        TicTacToe game = (TicTacToe) getInstance();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // Side code 0 for the first side, 1 otherwise. A null session throws here and is
            // caught.
            data.writeInt(game.session.isFirstSide() ? 0 : 1);
            if (text != null) {
                data.writeUTF(text);
            }
            ActionHandler.send(path, game.loadLong(21), bytes, false);
        } catch (Exception e) {
        }
    }
}
