package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Each constructor carries out one action of the framework. The shared handler of
 * BaseMidlet.getHandler() joins games, reads the game server's answers and shows the dialogs.
 * Every request body starts with the online game, record 21.
 */
public final class ActionHandler implements CommandListener {

    /**
     * The local side of the online game, as its 'S' record gave it.
     */
    private static int side;

    /**
     * 0 is the shared handler, 5 the user's abort on the progress screen, 7 the about dialog and
     * 8 a waiting popup whose delay ran out.
     */
    public ActionHandler(int action) {
        BaseMidlet midlet = BaseMidlet.getInstance();
        switch (action) {
            case 5:
                midlet.onClose();
                break;
            case 7:
                midlet.showDialog(midlet.getAppProperty("MIDlet-Name"), BaseMidlet.getVersion(),
                        BaseMidlet.getString(3));
                break;
            case 8:
                send("wait", midlet.loadLong(21), null, false);
                break;
        }
    }

    public ActionHandler(String url) {
        try {
            BaseMidlet.getInstance().platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    /**
     * A local game needs no server, so it is handed straight back.
     */
    public ActionHandler(int counter, int side, int turn, String[] names, long timeLeft,
            long moveTime, boolean online) {
        BaseMidlet midlet = BaseMidlet.getInstance();
        midlet.handleResult(counter, turn, side, timeLeft, moveTime, midlet.pendingData,
                midlet.pendingPayloads, midlet.pendingKeys, names, online);
    }

    /**
     * A local move is handed straight back as the other seat's update.
     */
    public ActionHandler(int counter, int side, long moveTime) {
        BaseMidlet midlet = BaseMidlet.getInstance();
        midlet.handleData(midlet.pendingPayloads[0], counter, side, moveTime);
    }

    /**
     * An online move: the side on turn next, the move counter and the local log.
     */
    public ActionHandler(long[] ids, int counter, int side) {
        BaseMidlet midlet = BaseMidlet.getInstance();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        try {
            body.writeInt(side);
            body.writeInt(counter);
            BaseMidlet.writeBytes(body, midlet.pendingPayloads[0]);
        } catch (IOException e) {
        }
        send("move", midlet.loadLong(21), bytes, false);
    }

    /**
     * The end of a game: an online one reports the local side, the action, the scores and the
     * local log; a local one just returns to the menu.
     */
    public ActionHandler(long[] ids, byte[] scores, int action, boolean online) {
        BaseMidlet midlet = BaseMidlet.getInstance();
        if (!online) {
            midlet.onClose();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        try {
            body.writeInt(side);
            body.writeInt(action);
            BaseMidlet.writeBytes(body, scores);
            BaseMidlet.writeBytes(body, midlet.pendingPayloads[0]);
        } catch (IOException e) {
        }
        send("result", midlet.loadLong(21), bytes, true);
    }

    /**
     * Posts the game followed by the rest of the body, if any.
     */
    public static void send(String path, long game, ByteArrayOutputStream rest,
            boolean showProgress) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeLong(game);
            if (rest != null) {
                rest.writeTo(bytes);
            }
        } catch (IOException e) {
        }
        BaseMidlet.postRequest(path, bytes.toByteArray(), System.currentTimeMillis(), false,
                showProgress, 3);
    }

    /**
     * Joins an online game with the player's key.
     */
    public final void join() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            BaseMidlet.writeBytes(new DataOutputStream(bytes), BaseMidlet.getInstance().loadKey());
        } catch (IOException e) {
        }
        BaseMidlet.postRequest("join", bytes.toByteArray(), System.currentTimeMillis(), false,
                true, 3);
    }

    public final Displayable createDialog(String title, String text, String label) {
        Form dialog = new Form(title);
        dialog.append(text);
        dialog.addCommand(new Command(label, Command.OK, 0));
        dialog.setCommandListener(this);
        return dialog;
    }

    public final void commandAction(Command command, Displayable screen) {
        BaseMidlet.getInstance().onClose();
    }

    public final void onError(int status) {
        BaseMidlet.getInstance().showDialog(BaseMidlet.getString(1),
                BaseMidlet.getString(2) + status, BaseMidlet.getString(3));
    }

    /**
     * The user left the waiting popup: the game it waited for is dropped.
     */
    public final void handlePopupData(Hashtable postData) {
        send("leave", ((Long) postData.get("game")).longValue(), null, false);
    }

    /**
     * Acts on each record of the answer in turn. Runs on the request's thread, so it sends no
     * request itself.
     */
    public final void onResponse(byte[] response) {
        BaseMidlet midlet = BaseMidlet.getInstance();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
            while (in.available() > 0) {
                switch (in.readByte()) {
                    case 'S': {
                        long game = in.readLong();
                        int counter = in.readInt();
                        int turn = in.readInt();
                        side = in.readInt();
                        long timeLeft = in.readLong();
                        long moveTime = in.readLong();
                        String[] names = new String[]{in.readUTF(), in.readUTF()};
                        byte[][] logs = new byte[][]{BaseMidlet.readBytes(in),
                            BaseMidlet.readBytes(in)};
                        synchronized (BaseMidlet.lock) {
                            if (midlet.canvas != null) {
                                midlet.canvas.cancel();
                            }
                        }
                        midlet.saveLong(21, game);
                        midlet.handleResult(counter, turn, side, timeLeft, moveTime,
                                midlet.loadKey(), logs, new byte[][]{null, null}, names, true);
                        break;
                    }
                    case 'W': {
                        long game = in.readLong();
                        midlet.saveLong(21, game);
                        Hashtable postData = new Hashtable();
                        postData.put("game", new Long(game));
                        midlet.showPopup(3000, BaseMidlet.getString(4), postData, in.readUTF());
                        break;
                    }
                    case 'M': {
                        int counter = in.readInt();
                        long timeLeft = in.readLong();
                        midlet.handleData(BaseMidlet.readBytes(in), counter, 0, timeLeft);
                        break;
                    }
                    case 'C':
                        midlet.onMessage(in.readUTF());
                        break;
                    case 'T':
                        midlet.onStatus(in.readInt());
                        break;
                    case 'E':
                        midlet.onClose();
                        break;
                    default:
                        throw new IOException("Unknown record");
                }
            }
        } catch (Exception e) {
            midlet.showDialog(BaseMidlet.getString(5), BaseMidlet.getString(6),
                    BaseMidlet.getString(3));
        }
    }
}
