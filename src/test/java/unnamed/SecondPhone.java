/*
 * Acts as a second client in tests: it encodes typed fields into a POST body, sends each body as
 * one request, and turns the binary answer into short text records that assertions compare. The
 * game id read from a start or waiting record is kept in `game` and sent by `move` and `poll`, so
 * `join` must come first. The request counter gives each request its own `gd` value. `awaitLog`
 * repeats `poll` until the other side's log shows up.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The test's own phone: it talks to the game server in the MIDlet's protocol, on side 1.
 */
final class SecondPhone {

    private final String url;
    /**
     * Pre-incremented before each request, so the first request carries gd=phone-1 and no two
     * requests from this phone share a value.
     */
    private int requests;
    /**
     * Holds 0 until an S or W record has been read; `records` overwrites it on each later one.
     */
    long game;

    SecondPhone(String url) {
        this.url = url;
    }

    /**
     * Posts the fields (long, int, UTF text, or bytes with their length) and reads the answer's
     * records, each as text: "M counter log", "C text", "T code", "E", "W", or "S side log0 log1".
     */
    List<String> post(String path, Object... fields) throws IOException {
        // A `long` argument boxes to Long and is written as 8 bytes, and an `int` boxes to Integer
        // and is written as 4. For example, move(3, "19|") sends the game id (8), 0 (4), 3 (4),
        // the length 3 (4) and the 3 log bytes, 23 bytes in all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        for (Object field : fields) {
            if (field instanceof Long) {
                body.writeLong((Long) field);
            } else if (field instanceof Integer) {
                body.writeInt((Integer) field);
            } else if (field instanceof String) {
                body.writeUTF((String) field);
            } else {
                // Any field that is not a Long, Integer or String must be a byte[]. It is written
                // as an int length followed by its bytes, the form that `text` reads back.
                body.writeInt(((byte[]) field).length);
                body.write((byte[]) field);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                url + path + "?gd=phone-" + ++requests + "&pi=0&pc=1").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body is written and closed before the input stream is opened, so the whole request
        // goes out before the answer is read.
        OutputStream out = connection.getOutputStream();
        out.write(bytes.toByteArray());
        out.close();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        for (int b; (b = in.read()) != -1; ) {
            answer.write(b);
        }
        // The answer is buffered in full first, so `available()` on the in-memory stream gives
        // exactly the bytes left. An empty answer yields an empty list.
        return records(new DataInputStream(new ByteArrayInputStream(answer.toByteArray())));
    }

    private List<String> records(DataInputStream in) throws IOException {
        List<String> records = new ArrayList<String>();
        while (in.available() > 0) {
            char tag = (char) in.readByte();
            switch (tag) {
                case 'S':
                    game = in.readLong();
                    in.readInt();
                    in.readInt();
                    int side = in.readInt();
                    in.readLong();
                    in.readLong();
                    in.readUTF();
                    in.readUTF();
                    // Only the side and the two logs are kept. When both logs are empty the two
                    // trailing texts are empty, which gives "S 1  " with two spaces.
                    records.add("S " + side + " " + text(in) + " " + text(in));
                    break;
                case 'W':
                    game = in.readLong();
                    in.readUTF();
                    records.add("W");
                    break;
                case 'M':
                    int moves = in.readInt();
                    in.readLong();
                    // For example, "M 7 0|1|2|3|4|" is counter 7 followed by the log text; the
                    // long in between is read and dropped.
                    records.add("M " + moves + " " + text(in));
                    break;
                case 'C':
                    records.add("C " + in.readUTF());
                    break;
                case 'T':
                    records.add("T " + in.readInt());
                    break;
                default:
                    // Any other tag, such as 'E', is taken as a record with no payload and is
                    // reported as the bare letter.
                    records.add(String.valueOf(tag));
            }
        }
        return records;
    }

    private static String text(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        // Decodes with the platform default charset; the logs used in the tests hold only ASCII
        // digits, letters, '*', '?' and '|'.
        return new String(data);
    }

    List<String> join() throws IOException {
        return post("join", "---".getBytes());
    }

    /**
     * Sends side 1's log; the turn passes to side 0.
     */
    List<String> move(int counter, String log) throws IOException {
        return post("move", game, 0, counter, log.getBytes());
    }

    List<String> poll() throws IOException {
        return post("poll", game, 1);
    }

    /**
     * Polls until the MIDlet's log is the one given, for up to 20 seconds.
     */
    void awaitLog(String log) throws Exception {
        String last = null;
        // 200 tries with 100 ms sleeps give about 20 seconds plus the time the requests take. Only
        // the first record of each poll answer is checked.
        for (int i = 0; i < 200; i++) {
            last = poll().get(0);
            // The leading space keeps a longer log from matching by suffix. "M 2 *D?|0|" does not
            // end with " 0|", so awaitLog("0|") waits for a log that is exactly "0|".
            if (last.endsWith(" " + log)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Log " + log + " never came, last " + last);
    }
}
