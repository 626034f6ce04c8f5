/*
 * Stand-in for the game server, which cannot be had: plain, in memory, for two phones at a time.
 * It pairs the phones that join, passes the moves, chat lines and results between them and keeps
 * the move clock. Run: java -cp target/classes gameserver.GameServer [port] [move time in ms].
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer implements HttpHandler {

    private static final class Game {
        final long id;
        int turn;
        long deadline;
        boolean started;
        boolean over;
        final int[] counters = new int[2];
        final byte[][] logs = {new byte[0], new byte[0]};
        final List<List<String>> chats = new ArrayList<List<String>>();

        Game(long id) {
            this.id = id;
            chats.add(new ArrayList<String>());
            chats.add(new ArrayList<String>());
        }
    }

    private final long moveTime;
    private final Map<Long, Game> games = new HashMap<Long, Game>();
    private final Map<String, ByteArrayOutputStream> chunks = new HashMap<String, ByteArrayOutputStream>();
    private Game waiting;
    private long lastId;

    public GameServer(long moveTime) {
        this.moveTime = moveTime;
    }

    /**
     * Starts the server on the port; 0 takes a free one.
     */
    public static HttpServer start(int port, long moveTime) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new GameServer(moveTime));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        long moveTime = args.length > 1 ? Long.parseLong(args[1]) : 300000L;
        start(port, moveTime);
        System.out.println("Game server stand-in on http://localhost:" + port + "/, move time "
                + moveTime + " ms");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        // The chunks of one request share its gd; the joined body is handled with the last one.
        String key = query.get("gd");
        ByteArrayOutputStream body = chunks.remove(key);
        if (body == null) {
            body = new ByteArrayOutputStream();
        }
        copy(exchange.getRequestBody(), body);
        byte[] answer = new byte[0];
        if (Integer.parseInt(query.get("pi")) < Integer.parseInt(query.get("pc")) - 1) {
            chunks.put(key, body);
        } else {
            String path = exchange.getRequestURI().getPath().substring(1);
            answer = answer(path, new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private byte[] answer(String path, DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        long now = System.currentTimeMillis();
        if (path.equals("join")) {
            readBytes(in);
            if (waiting == null) {
                waiting = new Game(++lastId);
                games.put(waiting.id, waiting);
                writeWaiting(out, waiting);
            } else {
                Game game = waiting;
                waiting = null;
                game.started = true;
                game.deadline = now + moveTime;
                writeStart(out, game, 1, now);
            }
            return bytes.toByteArray();
        }
        Game game = games.get(in.readLong());
        if (game == null) {
            out.writeByte('E');
        } else if (path.equals("wait")) {
            if (game.started) {
                writeStart(out, game, 0, now);
            } else {
                writeWaiting(out, game);
            }
        } else if (path.equals("leave")) {
            if (game == waiting) {
                waiting = null;
                games.remove(game.id);
            }
            out.writeByte('E');
        } else if (path.equals("move")) {
            int next = in.readInt();
            int side = 1 - next;
            game.counters[side] = in.readInt();
            game.logs[side] = readBytes(in);
            game.turn = next;
            game.deadline = now + moveTime;
            out.writeByte('T');
            out.writeInt(3);
        } else if (path.equals("poll")) {
            int side = in.readInt();
            out.writeByte('M');
            out.writeInt(game.counters[1 - side]);
            out.writeLong(Math.max(0L, game.deadline - now));
            writeBytes(out, game.logs[1 - side]);
            for (String text : game.chats.get(side)) {
                out.writeByte('C');
                out.writeUTF(text);
            }
            game.chats.get(side).clear();
            if (!game.over && now > game.deadline) {
                out.writeByte('T');
                out.writeInt(game.turn == side ? 2 : 1);
            }
        } else if (path.equals("chat")) {
            int side = in.readInt();
            game.chats.get(1 - side).add(in.readUTF());
        } else if (path.equals("result")) {
            int side = in.readInt();
            in.readInt();
            readBytes(in);
            game.logs[side] = readBytes(in);
            game.over = true;
            out.writeByte('E');
        }
        return bytes.toByteArray();
    }

    private static void writeWaiting(DataOutputStream out, Game game) throws IOException {
        out.writeByte('W');
        out.writeLong(game.id);
        out.writeUTF("Waiting for an opponent");
    }

    private void writeStart(DataOutputStream out, Game game, int side, long now) throws IOException {
        out.writeByte('S');
        out.writeLong(game.id);
        out.writeInt(Math.max(game.counters[0], game.counters[1]));
        out.writeInt(game.turn);
        out.writeInt(side);
        out.writeLong(Math.max(0L, game.deadline - now));
        out.writeLong(moveTime);
        out.writeUTF("Player 1");
        out.writeUTF("Player 2");
        writeBytes(out, game.logs[0]);
        writeBytes(out, game.logs[1]);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
