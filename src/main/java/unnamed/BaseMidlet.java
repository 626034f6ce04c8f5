/*
 * Abstract MIDlet base that keeps settings in small record stores, one store per numbered cell,
 * each holding a single record, and routes game network actions through ActionHandler and the
 * NetworkCanvas request queue. The constructor builds the store name prefix and runs initStore.
 * initStore resets the cells when the format value in cell 1 differs, then fills defaults for
 * missing cells. Game code calls startSession, postMove or postResult, which set the pending byte
 * arrays and start an ActionHandler. Replies come back through handleResult or handleData, which
 * clear those arrays and pass on to the subclass callbacks. Pause and destroy call reset, which
 * stops the request queue and drops the shared handler.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class BaseMidlet
        extends MIDlet {
    // Shared reference to application instance
    private static BaseMidlet instance;
    /**
     * Created lazily by getHandler under nullLock and set back to null by reset.
     */
    private static ActionHandler handler;
    private static Display display;

    /** Popup canvas instance. */
    public NetworkCanvas canvas;
    /** Object for locking multithreaded operations. */
    public static final Object lock;
    /**
     * Guards creation and clearing of handler.
     */
    private static final Object nullLock;
    /**
     * Name prefix of every cell store: cell n lives in the store named by this prefix followed by
     * n.
     */
    public final String storePrefix;
    // Default strings
    private static final String[] defaultStrings;
    /**
     * These three arrays are set by startSession, postMove and postResult, and cleared to null by
     * handleResult and handleData.
     */
    public byte[] pendingData;
    public byte[][] pendingPayloads;
    public byte[][] pendingKeys;
    /**
     * Replaces defaultStrings when set; a null entry falls back to the default at the same index.
     */
    private static String[] localStrings;

    static {
        lock = new Object();
        nullLock = new Object();
        defaultStrings = new String[]{
            "On - line",
            "Communication error",
            "An error occured durring communication: ",
            "Exit",
            "Abort",
            "Critical Error",
            "Malformed server data"
        };
    }

    public BaseMidlet() {
        // getAppId runs here, before any subclass constructor body, so an override must not rely
        // on subclass fields.
        storePrefix = new StringBuffer()
                .append("_galrotix").append(getAppId()).toString();
        instance = this;
        initStore();

    }

    private void initStore() {
        // Record 1 holds the storage format; on a mismatch every record is
        // deleted and the store is set up again
        if (isRecordMissing(1)) {
            // Fresh store: writes the format value and falls through to fill the defaults below.
            saveLong(1, 0x020107);
        } else if (loadLong(1) != 0x020107) {
            closeRecordStore(null);
            try {
                // Deletes cells 1 to 23, skipping those never created. The recursive call finds
                // record 1 missing, writes the version and fills the defaults, so it recurses only
                // once. If another delete error is thrown, the loop stops and the old data is kept.
                for (int i = 1; i < 24; i++) {
                    try {
                        RecordStore.deleteRecordStore(
                                new StringBuffer().append(storePrefix).append(i)
                                .toString());
                    } catch (RecordStoreNotFoundException ex) {
                    }
                }
                initStore();
                return;
            } catch (Exception ex) {
            }
        }

        String appId;
        // Record 5 is the install id sent as the first gd field. It is "0" when the Galrotix-IID
        // property is absent.
        if (isRecordMissing(5)) {
            if ((appId = getAppProperty("Galrotix-IID")) == null) {
                appId = "0";
            }
            saveRecord(5, appId.getBytes());
        }

        if (isRecordMissing(6)) {
            // Cell 6 keeps the time of the first run; it is written only when missing.
            saveLong(6, System.currentTimeMillis());
        }

        if (isRecordMissing(7)) {
            if ((appId = System.getProperty(
                    "microedition.locale")) == null) {
                appId = "en-US";
            }
            saveRecord(7, appId.getBytes());
        }
        // Cell 9 is the time of the last saved request, written by NetworkCanvas.startRequest.
        if (isRecordMissing(9)) {
            saveLong(9, 0);
        }
        // Cell 4 is the counter base; getCounter reports it plus 20, so a fresh store gives 20.
        if (isRecordMissing(4)) {
            saveLong(4, 0);
        }
        if (isRecordMissing(15)) {
            // One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
            saveLong(15, (long) 24 * 60 * 60 * 1000);
        }
        if (isRecordMissing(16)) {
            saveLong(16, 0);
        }
        // Unlike the other cells, cell 18 is overwritten on every start; it is also refreshed
        // after each completed request and is sent in every gd field.
        saveLong(18, System.currentTimeMillis());
        if (isRecordMissing(20)) {
            // Cell 20 is the upload chunk size in bytes; sendRequest halves it whenever the server
            // answers status 100.
            saveLong(20, 16384);
        }
    }

    public final void startApp() {
        onStart();
    }

    public final void pauseApp() {
        onPause();
        // reset runs after the subclass hook, so onPause and onDestroy still see the live handler.
        reset();
    }

    public final void destroyApp(boolean unconditional) {
        onDestroy();
        reset();
    }

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onDestroy();

    public final void joinOnlineGame() {
        // prepareExit runs before the handler is asked to join.
        prepareExit();
        getHandler().join();
    }

    public static final BaseMidlet getInstance() {
        return instance;
    }

    public abstract void returnToMenu();

    public final void show(Displayable d) {
        if (display == null) {
            // The Display is fetched on first use and cached in a static field.
            display = Display.getDisplay(this);
        }
        display.setCurrent(d);
    }

    public abstract byte[] loadKey();

    public abstract String getAppId();

    public abstract void prepareExit();

    public abstract boolean checkReady();

    public static void reset() {
        synchronized (nullLock) {
            // getInstance builds a queue if none exists, and cancelling the queue clears the
            // shared instance, so the next request starts a new queue thread.
            NetworkCanvas.getInstance().cancel();
            // The next getHandler call creates a fresh handler.
            handler = null;
        }
    }

    public final int getCounter() {
        // Example: cell 4 at 0 gives 20; at -20 it gives 0, the point where handleResult stops
        // decrementing.
        return (int) (loadLong(4) + 20);
    }

    public final void setLocale(String loc) {
        saveRecord(7, loc.getBytes());
    }

    public final String getLocale() {
        return new String(loadRecord(7));
    }

    public static final ActionHandler getHandler() {
        // Checked once without the lock and again inside it, so only one handler is built when
        // threads race.
        if (handler == null) {
            synchronized (nullLock) {
                if (handler == null) {
                    handler
                            = new ActionHandler(0);
                }
            }
        }
        return handler;
    }

    /**
     * These close helpers ignore null and swallow close failures.
     */
    public static final void closeInput(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
    }

    public static final void closeOutput(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
            }
        }
    }

    public static final void closeRecordStore(RecordStore r) {
        if (r != null) {
            try {
                r.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }

    public static void closeConnection(Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each save deletes the cell's store and recreates it with one record, so the value is record
     * 1. Store errors are swallowed, which can leave the cell missing if the delete succeeded but
     * the write failed.
     */
    public final void saveRecord(int cell, byte[] buffer) {
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore(new StringBuffer()
                        .append(storePrefix).append(cell).toString());
            } catch (RecordStoreNotFoundException ex) {
            }
            (store = RecordStore.
                    openRecordStore(new StringBuffer().append(storePrefix)
                            .append(cell).toString(), true))
                    .addRecord(buffer, 0,
                            buffer == null ? 0 : buffer.length);
        } catch (RecordStoreException ex) {
        } finally {
            BaseMidlet.closeRecordStore(store);
        }
    }

    public final void saveLong(int cell, long value) {
        // Numbers are stored as decimal text, so loadLong reads them back with Long.parseLong.
        saveRecord(cell, Long.toString(value).getBytes());
    }

    public final long loadLong(int cell) {
        try {
            return Long.parseLong(new String(loadRecord(cell)));
        } catch (NumberFormatException nfe) {
            // Non-numeric text reads as 0.
            return 0;
        }
    }

    /**
     * Returns record 1 of the cell's store, or null when the store does not exist or a store error
     * occurs; the store is opened without being created.
     */
    public final byte[] loadRecord(int cell) {
        RecordStore store = null;
        try {
            return (store = RecordStore.
                    openRecordStore(new StringBuffer().append(storePrefix)
                            .append(cell)
                            .toString(), false)).getRecord(1);
        } catch (RecordStoreException ex) {
            return null;
        } finally {
            BaseMidlet.closeRecordStore(store);
        }
    }

    public abstract void handleResponse(int counter, int turn, int side,
            long timeLeft, long moveTime, byte[] key, byte[][] logs,
            String[] names, boolean online);

    /**
     * Record 21 at 0 marks a fresh session. postResult and postMove treat any nonzero value as an
     * online game.
     */
    public final void startSession(int turn, long timeLeft, byte[] key,
            byte[][] logs, byte[][] keys, String[] names) {
        pendingData = key;
        pendingPayloads = logs;
        pendingKeys = keys;
        saveLong(21, 0);
        new ActionHandler(0,
                0, turn, names, timeLeft, getMoveTime(), false);
    }

    public final void handleResult(int counter, int turn, int side,
            long timeLeft,
            long moveTime, byte[] key, byte[][] logs, byte[][] keys,
            String[] names, boolean online) {
        pendingData = null;
        pendingKeys = pendingPayloads
                = null;
        // Null names become "" in the caller's array before handleResponse sees them.
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                names[i] = "";
            }
        }
        // Offline results with counter 0 use up one unit by lowering cell 4, only while getCounter
        // is above 0. Example: cell 4 at -19 gives getCounter 1, so it is lowered to -20; later
        // calls leave it there.
        if (!online && (counter == 0) && (getCounter() > 0)) {
            saveLong(4, loadLong(4) - 1);
        }

        handleResponse(counter, turn, side, timeLeft, moveTime, key,
                logs, names, online);
    }

    public final void postResult(long[] ids, byte[] log,
            byte[] key, byte[] scores, int action) {
        // scores and ids must be non-empty. Only slot 0 of each array is filled here.
        pendingKeys = new byte[scores.length][];
        pendingKeys[0] = key;
        pendingPayloads = new byte[scores.length][];
        pendingPayloads[0] = log;
        // Cell 21 at 0, as set by startSession, marks an offline game.
        boolean online = loadLong(21) != 0;
        new ActionHandler(ids, scores, action, online);
    }

    public final void postMove(long[] ids, byte[] log, int counter, int side) {
        boolean online = loadLong(21) != 0;
        // Sized by the id count, so ids must be non-empty; only slot 0 is filled.
        pendingPayloads = new byte[ids.length][];

        // Online moves go to the ids with counter and side; offline moves pass the subclass move
        // time instead.
        if (online) {
            pendingPayloads[0] = log;
            new ActionHandler(ids, counter, side);
        } else {
            pendingPayloads[0] = log;
            new ActionHandler(counter, side, getMoveTime());
        }
    }

    public final void handleData(byte[] log, int counter, int side,
            long moveTime) {
        pendingData = null;
        pendingKeys = pendingPayloads = null;

        onData(log, counter, side, moveTime);
    }

    public abstract void onData(byte[] log, int counter, int side, long moveTime);

    public abstract void onClose();

    public static final byte[] readBytes(DataInputStream in)
            throws IOException {
        // Reads a length-prefixed block as written by writeBytes: a 4-byte big-endian int length,
        // then that many bytes.
        return readFully(in, in.readInt());
    }

    public static final byte[] readFully(InputStream in, int size)
            throws IOException {
        // A negative size fails at array creation.
        byte[] b = new byte[size];
        int offset = 0, read;
        while (offset < size) {
            // read may return fewer bytes than asked, so the loop continues until size bytes have
            // arrived; an early end of stream raises the IOException below.
            read = in.read(b, offset, size - offset);
            if (read < 0) throw new IOException("Data cut short");
            offset += read;
        }
        return b;
    }

    public static final void writeBytes(DataOutputStream out, byte[] data)
            throws IOException {
        // data must be non-null; its length goes first so readBytes knows how much follows.
        out.writeInt(data.length);
        out.write(data);
    }

    public static final void setLocalStrings(String[] strings)
            throws IndexOutOfBoundsException {
        // strings needs one entry per default string, seven in all.
        if (defaultStrings.length != strings.length) {
            throw new IndexOutOfBoundsException();
        }
        localStrings = strings;
    }

    public static final String getString(int id) {
        // An id outside 0 to 6 throws ArrayIndexOutOfBoundsException on either branch.
        if ((localStrings == null) || (localStrings[id] == null)) {
            return defaultStrings[id];
        } else {
            return localStrings[id];
        }
    }

    public final boolean hasFlag() {
        // True when cell 17 can be read.
        return !isRecordMissing(17);
    }

    public static void postRequest(String url, byte[] body,
            long time, boolean saveRequest, boolean showProgress,
            int retryCount) {
        // The request becomes a queued mode-1 canvas; the shared queue thread sends queued
        // requests one at a time, in order.
        NetworkCanvas.getInstance().enqueue(new NetworkCanvas(url, body, time,
                saveRequest, showProgress, retryCount));
    }

    public abstract void onMessage(String s);

    public static void openUrl(String url) {
        new ActionHandler(url);
    }

    public abstract void onStatus(int status);

    /**
     * Digits 0 to 9 map to '0' to '9', 10 to 35 map to 'a' to 'z', and 36 to 61 map to 'A' to 'Z',
     * most significant first. Example: 100 is 1 * 62 + 38, giving "1C". Negative input skips the
     * loop and yields an empty string.
     */
    public static final String encodeBase62(long i) {
        StringBuffer b = new StringBuffer();
        int decadic;

        if (i == 0) {
            b.append('0');
        }
        while (i > 0) {
            decadic = (int) (i % 62);
            if (decadic <= 9) {
                b.insert(0, (char) (48 + decadic));
            } else if (decadic <= 35) {
                b.insert(0, (char) (87 + decadic));
            } else {
                b.insert(0, (char) (29 + decadic));
            }
            i /= 62;
        }

        return b.toString();
    }

    public abstract long getMoveTime();

    public static void showAbout() {
        new ActionHandler(7);
    }

    public final boolean isRecordMissing(int cell) {
        // A cell counts as missing whenever loadRecord returns null, which includes store errors.
        return loadRecord(cell) == null;
    }

    public static void runInBackground(Runnable r) {
        // Each call starts a new thread.
        new Thread(r).start();
    }

    public final void showPopup(long delay, String message,
            Hashtable postData,
            String newMessage) {
        synchronized (lock) {
            // If the registered popup has already stopped but hideNotify has not yet cleared it,
            // this call returns without showing anything; otherwise the old popup is cancelled and
            // replaced.
            if (canvas != null) {
                if (canvas.stopped) {
                    return;
                }
                // Cancelling a popup also cancels the shared request queue.
                canvas.cancel();
            }
            // The text is wrapped to 240 pixels, the screen width that NetworkCanvas paints.
            canvas = new NetworkCanvas(delay, message, postData, wrapText(
                    newMessage, 240, NetworkCanvas.labelFont));
            show(canvas);
            // The popup's thread waits out the delay, then animates until cancelled.
            runInBackground(canvas);
        }
    }

    /**
     * Greedy wrapping by pixel width: a newline always ends a line, and when the running width
     * passes width the line ends at the last space, which is dropped, or else before the current
     * character. Example with 10-pixel characters and width 25: in "ab cd" the width reaches 30 at
     * the space, so "ab" is emitted and the rest becomes "cd".
     */
    public static final String[] wrapText(String message, int width,
            Font labelFont) {
        // An empty message yields one empty line; the loop below reads buffer[0].
        if (message.length() == 0) {
            return new String[]{message};
        }

        Vector lines = new Vector(8);
        char c;
        int lastStop,
                start;

        int maxWidth;
        int charWidth;
        maxWidth = width;
        char[] buffer = message.toCharArray();
        charWidth = 0;
        lastStop = message.length() - 1;
        start = 0;
        int i = 0,
                last = -1;
        while (true) {
            if ((c = buffer[i]) == ' ') {
                last = i;
            } else if (c == '\n') {
                lines.addElement(message.substring(start, i));
                start = i + 1;
                last = -1;
                charWidth = 0;
            }

            // A newline is measured too, after the width reset, so its width starts the next line.
            charWidth += labelFont.charWidth(buffer[i]);

            // The last character is measured before this exit, so it never triggers a break.
            if (i == lastStop) {
                break;
            }

            if (charWidth > maxWidth) {
                // Break at the last space, or at the current character
                int stop = last != -1 ? last : i;

                lines.addElement(message.substring(start, stop));

                // The width carried to the new line covers the text from the break point up to,
                // but not including, i. Because i is not advanced, character i is measured again
                // on the next pass.
                charWidth = labelFont.stringWidth(message.substring(stop, i));

                start = stop;
                if (last != -1) {
                    ++start;
                }
                last = -1;
            } else {
                ++i;
            }
        }

        // The rest after the final break or newline is the last line; it is empty when the message
        // ends with a newline.
        lines.addElement(message.substring(start));

        // Copying wrapped lines to an array
        String[] parsed = new String[lines.size()];
        lines.copyInto(parsed);
        return parsed;
    }

    public abstract void showDialog(String title,
            String text, String exitLabel);

    public static String getVersion() {
        // Returns "2.1.10".
        StringBuffer v = new StringBuffer();
        v.append(2).append('.');
        v.append(1).append('.');
        v.append(10);
        return v.toString();
    }

    public static Displayable createDialog(String title, String text,
            String label) {
        // Goes through getHandler, so it creates the shared handler if reset has cleared it.
        return getHandler().createDialog(title, text, label);
    }

}
