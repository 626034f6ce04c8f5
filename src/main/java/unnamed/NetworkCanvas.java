/*
 * A full-screen canvas that plays one of four roles, chosen by its constructor: the shared request
 * queue, a single HTTP request, a progress screen, or a timed popup. Each role runs on its own
 * thread through run, which switches on mode. postRequest enqueues request canvases on the queue
 * singleton. The queue thread starts them one at a time via startRequest, which builds the full
 * URL and starts the request thread; each request clears the queue's current slot when it
 * finishes. sendRequest posts the body in chunks sized by cell 20 and reports through the shared
 * ActionHandler's onResponse or onError.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NetworkCanvas
        extends FullCanvas
        implements Runnable {

    private static final BaseMidlet midlet;

    static {
        // Read once at class load, so the midlet must be constructed before this class is first
        // used.
        midlet = BaseMidlet.getInstance();
    }

    /**
     * Set by cancel and polled by each mode's loop; showPopup also checks it on the registered
     * popup.
     */
    public boolean stopped;
    // 0 request queue, 1 single request, 2 progress screen, 3 popup
    private int mode;
    /**
     * Pending request canvases, used only by the queue instance.
     */
    private Vector queue;

    // Shared actions handling
    private static Object lock = new Object();
    /**
     * Request being sent by the queue; while it is set, nothing more is taken from the queue.
     */
    private NetworkCanvas current;
    private static NetworkCanvas instance;

    // Network request handling
    private NetworkCanvas owner;
    private String url;
    private byte[] body;
    private long time;
    private boolean showProgress;
    private boolean saveRequest;
    private int retryCount;
    /**
     * Makes the stopped check and the handler callback in sendRequest atomic against cancel.
     */
    private Object responseLock;
    /**
     * Body of the last 200 reply; each chunk replaces it, so the final chunk's reply is the one
     * delivered.
     */
    private byte[] response;
    private HttpConnection connection;

    // Activity indicator
    private int[][] spinnerOffsets = {
        { 7, -3 },
        { 14, 0 },
        { 17, 7 },
        { 14, 14 },
        { 7, 17 },
        { 0, 14 },
        { -3, 7 },
        { 0, 0 }, };
    /**
     * Rotation step of the spinner shades, stepped backward by run.
     */
    private int spinIndex;
    /**
     * Eight shades from the background color to white; drawSpinner spreads them over the eight
     * dots.
     */
    private static final int[] spinnerColors = {
        0xFF263A59, 0xFF374966, 0xFF485873, 0xFF617086, 0xFF7B879A, 0xFFAEB5C1,
        0xFFDBDEE3, 0xFFFFFFFF, };

    // User interface handling
    private boolean keyHandled = false;
    /**
     * Loaded only for the progress screen; paint draws it when present.
     */
    private Image adImage;

    // Popup handling
    private long delay;
    private String message;
    private Hashtable postData;
    private String[] lines;
    /**
     * Set once the popup delay passes without a cancel.
     */
    private boolean showSpinner;

    // UI settings
    public static final Font labelFont
            = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);

    /**
     * Stopping depends on mode: the queue also drops the singleton and wakes its thread, a request
     * sets the flag under responseLock, and a popup wakes its waiting thread and cancels the
     * shared queue as well.
     */
    public final void cancel() {
        switch (mode) {
            case 0:
                synchronized (lock) {
                    instance = null;
                    stopped = true;
                    lock.notifyAll();
                    break;
                }
            case 1:
                synchronized (responseLock) {
                    stopped = true;
                }
                break;
            case 2:
                stopped = true;
                break;
            case 3:
                synchronized (midlet.lock) {
                    stopped = true;
                    midlet.lock.notifyAll();
                    getInstance().cancel();
                }
                break;
        }
    }

    public final void run() {
        switch (mode) {
            case 0:
                synchronized (lock) {
                    // lock.wait releases the lock, so enqueue and cancel can run while the queue
                    // thread idles for up to 100 ms.
                    while (true) {
                        if (stopped) {
                            if (current != null) {
                                current.cancel();
                            }

                            return;
                        }
                        // A new request is taken only after the previous one has called
                        // clearCurrent.
                        if ((current == null) && (queue.size() > 0)) {
                            current = (NetworkCanvas) queue.elementAt(0);
                            queue.removeElementAt(0);
                            // startRequest runs the request on its own thread, so network delays
                            // do not block this loop.
                            current.startRequest(this);
                        } else {
                            try {
                                lock.wait(100);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            case 1:
                sendRequest();

                break;
            case 2:

                while (!stopped) {
                    // Steps the rotation backward with wraparound: from 0 it goes to (8 + 0 - 1) %
                    // 8 = 7.
                    spinIndex = ((spinnerColors.length + spinIndex) - 1)
                            % spinnerColors.length;
                    repaint();

                    // Waiting 60 ms on this canvas paces the animation.
                    synchronized (this) {
                        try {
                            wait(60);
                        } catch (Exception ex) {
                        }
                    }

                }
                break;
            case 3:
                synchronized (midlet.lock) {
                    if (!stopped) {
                        try {
                            // The notifyAll in cancel ends this wait early, so a popup cancelled
                            // during the delay never shows its spinner.
                            midlet.lock.wait(delay);
                        } catch (Exception ex) {
                        }
                    }

                    if (!stopped) {
                        showSpinner = true;
                        // ActionHandler(8) starts only when the delay ran out without a cancel.
                        new ActionHandler(8);
                    }
                }

                while (true) {
                    spinIndex = ((spinnerColors.length + spinIndex) - 1)
                            % spinnerColors.length;
                    repaint();

                    try {
                        synchronized (midlet.lock) {
                            if (stopped) {
                                break;
                            }

                            // Waiting on the midlet lock lets cancel end the animation without
                            // waiting out the 60 ms.
                            midlet.lock.wait(60);
                        }
                    } catch (Exception ex) {
                    }
                }
                break;
        }
    }

    /**
     * Only getInstance calls this; the queue thread starts immediately.
     */
    private NetworkCanvas() {
        queue = new Vector();
        mode = 0;
        BaseMidlet.runInBackground(this);
    }

    private void clearCurrent() {
        current = null;
    }

    public final void enqueue(NetworkCanvas canvas) {
        synchronized (lock) {
            queue.addElement(canvas);
        }
    }

    /**
     * After cancel clears instance, the next call builds a new queue and thread.
     */
    public static NetworkCanvas getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new NetworkCanvas();
            }

            return instance;
        }
    }

    /**
     * Request canvases are not started here; the queue calls startRequest.
     */
    public NetworkCanvas(String url, byte[] body, long time,
            boolean saveRequest, boolean showProgress, int retryCount) {
        this.url = url;
        this.body = body;
        this.time = time;
        this.saveRequest = saveRequest;
        this.showProgress = showProgress;
        this.retryCount = retryCount;
        responseLock = new Object();
        mode = 1;
    }

    private void startRequest(NetworkCanvas parent) {
        owner = parent;

        // With saveRequest, the body, time and URL go to cells 8, 9 and 10 before sending; a
        // completed send empties cell 8.
        if (saveRequest) {
            midlet.saveRecord(8, body);
            midlet.saveLong(9, time);
            midlet.saveRecord(10, url.getBytes());
        }

        // The base URL comes from an application property, and the relative url is appended to it.
        StringBuffer buffer;
        (buffer = new StringBuffer(
                midlet.getAppProperty("Galrotix-Server-URL")))
                .append(url);
        // Picks the separator so the gd parameter joins any existing query string.
        if (url.indexOf('?') == -1) {
            buffer.append('?');
        } else {
            buffer.append('&');
        }

        // The gd value joins these parts with dashes: the install id, the base-62 request time,
        // the base-62 time in cell 18, the base-62 current time and the app id.
        buffer.append("gd=").append(new String(midlet.loadRecord(5)));
        buffer.append("-").append(BaseMidlet.encodeBase62(time));
        buffer.append("-").append(
                BaseMidlet.encodeBase62(midlet.loadLong(18)));
        buffer.append("-").append(
                BaseMidlet.encodeBase62(System.currentTimeMillis()));
        buffer.append("-").append(midlet.getAppId());
        // url is replaced by the full address; sendRequest appends the chunk parameters to it.
        url = buffer.toString();
        BaseMidlet.runInBackground(this);
    }

    private void sendRequest() {
        NetworkCanvas progressScreen = null;

        try {
            int postStatus;
            do {
                // The progress screen is created once and kept across repeated passes.
                if (showProgress && progressScreen == null) {
                    progressScreen = new NetworkCanvas(this);
                    midlet.show(progressScreen);
                }

                int block = (int) midlet.loadLong(20);
                // Ceiling division: a 40000-byte body with a 16384-byte block gives two full
                // chunks plus one of 7232 bytes, so limit is 3. An empty body gives limit 0 and
                // goes straight to success.
                int limit = (body.length / block)
                        + ((body.length % block) == 0 ? 0 : 1);

                int start = 0;
                postStatus = 0;
                for (int i = 0; i < limit; i++) {
                    // Only the final chunk can be shorter than block.
                    int length = Math.min(body.length - start, block);

                    // Chunk index and chunk count query parameters
                    StringBuffer buffer;
                    (buffer = new StringBuffer())
                            .append("&pi=").append(i)
                            .append("&pc=").append(limit);

                    if (!stopped) {
                        postStatus = postChunk(
                                new StringBuffer().append(url).append(
                                        buffer.toString()).toString(),
                                body, start, length, retryCount);

                    } else {
                        // A cancelled request stops sending and takes the cancel path below.
                        postStatus = 2;
                    }
                    switch (postStatus) {
                        case 1:
                            // Status 100: halve and store the block size, then leave the for loop;
                            // the do-while restarts from the first chunk with the smaller blocks.
                            block /= 2;
                            midlet.saveLong(20, block);
                            i = limit;
                            break;
                        case 0:
                            start += block;
                            break;
                        case 2:
                            // A cancel stops the whole queue, not just this request.
                            owner.cancel();
                            owner.clearCurrent();
                            return;
                        // Any other status is an error: -1 for an exception, -2 for no connection,
                        // or an HTTP status. If the request was not cancelled, the handler is told
                        // and the queue is stopped, once responseLock is released: a stopping
                        // queue takes its own lock before responseLock.
                        default:
                            synchronized (responseLock) {
                                if (!stopped) {
                                    BaseMidlet.getHandler().onError(postStatus);
                                }
                            }
                            if (!stopped) {
                                owner.cancel();
                            }

                            return;
                    }
                }
            } while (postStatus != 0);

            // Clears the saved request body once every chunk is accepted.
            midlet.saveRecord(8, null);
            midlet.saveLong(18, System.currentTimeMillis());

            synchronized (responseLock) {
                if (!stopped) {
                    BaseMidlet.getHandler().onResponse(response);
                }

                // Freeing the slot lets the queue thread take the next request.
                owner.clearCurrent();
            }
        } finally {
            if (progressScreen != null) {
                // Stops the progress animation thread whatever the outcome.
                progressScreen.cancel();
            }
        }
    }

    /**
     * Returns 0 for status 200, 1 for status 100, 2 when cancelled, -1 on an exception, -2 for no
     * connection, or else the HTTP status. Failures other than status 100 are retried by
     * recursion, so retriesLeft is the total number of attempts: 3 gives up to three tries, and 0
     * or 1 gives one.
     */
    private int postChunk(String url, byte[] bodyData, int dataOffset,
            int dataLength, int retriesLeft) {
        int result = 0;

        OutputStream out = null;
        InputStream in = null;
        try {
            // The third argument asks Connector for timeout exceptions.
            connection = (HttpConnection) Connector.open(url,
                    Connector.READ_WRITE, true);
            if (connection == null) {
                result = -2;
            } else {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Accept",
                        "application/octet-stream");
                connection.setRequestProperty("Accept-Charset", "*");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("Connection", "close");

                out = connection.openOutputStream();
                out.write(bodyData, dataOffset, dataLength);

                int status;
                // The response code is read only after the chunk has been written.
                if ((status = connection.getResponseCode()) == 200) {
                    in = connection.openInputStream();
                    ByteArrayOutputStream responseBuffer
                            = new ByteArrayOutputStream();
                    int value;
                    while ((value = in.read()) != -1) {
                        responseBuffer.write(value);
                    }

                    response = responseBuffer.toByteArray();
                } else if (status == 100) {
                    // Tells the caller to resend with a smaller block
                    return 1;
                } else {
                    result = status;
                }
            }
        } catch (Exception ex) {
            result = -1;
        } finally {
            BaseMidlet.closeInput(in);
            BaseMidlet.closeOutput(out);
            BaseMidlet.closeConnection(connection);
        }

        // A cancel during the attempt overrides any result, including success.
        if (stopped) {
            return 2;
        } else if ((result != 0) && (retriesLeft > 1)) {
            return postChunk(url, bodyData, dataOffset, dataLength,
                    retriesLeft - 1);
        } else {
            return result;
        }
    }

    /**
     * Progress screen; its animation thread starts before the image loads, and a missing image
     * leaves adImage null.
     */
    private NetworkCanvas(NetworkCanvas parent) {
        mode = 2;
        BaseMidlet.runInBackground(this);
        try {
            adImage = Image.createImage("/adImage.png");
        } catch (Exception ex) {
        }
    }

    public NetworkCanvas(long milliseconds, String waitMessage,
            Hashtable postData, String[] newLines) {
        mode = 3;
        delay = milliseconds;
        // Appending through a StringBuffer turns a null waitMessage into the text "null".
        message = new StringBuffer().append("").append(waitMessage).toString();
        this.postData = postData;
        lines = newLines;
    }

    private static void drawMessage(Graphics g, String text) {
        // Anchored at the bottom-right corner of a 240 by 320 layout.
        g.drawString(text, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawSpinner(Graphics g) {
        // Painting waiting spinner
        for (int i = 0; i < spinnerColors.length; i++) {
            // Dot i gets shade (i + spinIndex) mod 8, so changing spinIndex moves the shades
            // around the ring.
            g.setColor(spinnerColors[(i + spinIndex) % spinnerColors.length]);
            // Dots are 5-pixel circles placed at the offsets around the point (214, 6).
            g.fillArc(214 + spinnerOffsets[i][0],
                    6 + spinnerOffsets[i][1], 5, 5, 0, 360);
        }
    }

    public final void paint(Graphics g) {
        // Background
        g.setColor(0x263A59);
        // Every drawing position assumes a 240 by 320 screen.
        g.fillRect(0, 0, 240, 320);

        if (adImage != null) {
            g.drawImage(adImage, 120, 172, Graphics.VCENTER
                    | Graphics.HCENTER);
        }

        g.setColor(0xFFFFFF);

        switch (mode) {
            case 2:
                drawMessage(g, BaseMidlet.getString(4));
                drawSpinner(g);
                break;
            case 3:
                drawMessage(g, message);
                if (showSpinner) {
                    drawSpinner(g);
                }
                g.setColor(0xFFFFFF);
                g.setFont(labelFont);
                if (lines != null) {
                    for (int i = 0; i < lines.length; i++) {
                        // Lines are 24 pixels apart and centred as a block: with three lines the
                        // tops are at (320 - 72) / 2 = 124, then 148 and 172.
                        g.drawString(lines[i], 120,
                                ((320 - (24 * lines.length)) / 2)
                                + (i * 24),
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        // Avoiding key multi key press
        if (keyHandled) {
            return;
        }

        switch (mode) {
            case 2:
                switch (keyCode) {
                    // Key code -7 on the progress screen resets the midlet, stopping the queue and
                    // dropping the handler, then starts ActionHandler(5).
                    case -7:
                        keyHandled = true;
                        midlet.reset();
                        new ActionHandler(5);
                        break;
                }

                return;
            case 3:
                switch (keyCode) {
                    case -7:
                        keyHandled = true;
                        // Key code -7 cancels the popup, which also stops the request queue, then
                        // hands any postData to the handler.
                        cancel();

                        if (postData != null) {
                            BaseMidlet.getHandler().handlePopupData(postData);
                        }

                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Clears the popup reference when the popup is hidden, so the next showPopup starts without
     * consulting it. A popup hidden by the one that replaced it leaves the new one registered.
     */
    public final void hideNotify() {
        if (mode == 3) {
            synchronized (midlet.lock) {
                if (midlet.canvas == this) midlet.canvas = null;
            }
        }
    }
}
