/*
 * Keeps a player's turn history as a Vector whose entries are either Position moves or marker
 * strings starting with '*' for draw offers, replies and resignation. The byte constructor parses
 * the '|'-terminated form that toString and toBytes produce. A cursor lets callers step through
 * the entries with currentMove, currentTurn and advance.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class MoveLog {

    public int playerIndex;
    private Vector entries;
    private int cursor;
    private static final String RESIGNED = "*G";
    private static final String DRAW_PENDING = "*D?";
    private static final String DRAW_ACCEPTED = "*DY";
    private static final String DRAW_REJECTED = "*DN";

    public MoveLog(Board brd) {
        entries = new Vector();
        cursor = 0;
    }

    public MoveLog(Board brd, byte[] encoded)
            throws IOException {
        this(brd);

        try {
            int l;
            String encString = new String(encoded);
            // Anything up to the first ']' is a header and is skipped.
            int s = encString.indexOf(']');
            if (s != -1) {
                encString = encString.substring(s + 1);
            }

            // Only tokens ended by '|' are read, so trailing text without one is dropped. An empty
            // token, a '|' at the very start, stops parsing.
            while ((l = encString.indexOf('|')) > 0) {
                String encTurn = encString.substring(0, l);
                if (encTurn.charAt(0) == '*') {
                    entries.addElement(encTurn);
                } else {
                    entries.addElement(Position.decode(encTurn));
                }
                encString = encString.substring(l + 1);
            }

            lastMove();
        } catch (Exception e) {
            // Every failure, including a failed Position.decode, is reported as an IOException
            // carrying the raw input.
            throw new IOException("Incompatible score profile: " + new String(encoded));
        }
    }

    public final void addMove(Position move) {
        entries.addElement(move);
    }

    public final Position currentMove() {
        // Throws once cursor has passed the end. A marker entry yields null.
        Object o = entries.elementAt(cursor);
        if (o instanceof Position) {
            return (Position) o;
        }
        return null;
    }

    public final Position lastMove() {
        // Markers are skipped: moveAt recurses backwards to the newest Position, or returns null
        // when there is none.
        return moveAt(entries.size() - 1);
    }

    private Position moveAt(int index) {
        if (index < 0) {
            return null;
        }
        Object o = entries.elementAt(index);
        if (o instanceof Position) {
            return (Position) o;
        }
        return moveAt(index - 1);
    }

    public final int currentTurn() {
        return turnAt(cursor);
    }

    public final void advance() {
        ++cursor;
    }

    public final int lastTurn() {
        int s = entries.size();
        if (s == 0) {
            return 0;
        }
        return turnAt(s - 1);
    }

    /**
     * Codes are 0 past the end, 1 move, 2 draw offered, 3 accepted, 4 rejected and 5 resigned.
     * A '*' entry that the constructor accepted but that matches none of these throws here.
     */
    private int turnAt(int index) {
        // Example: entries [move, "*D?"] give 1 at index 0, 2 at index 1 and 0 at index 2.
        if (index >= entries.size()) {
            return 0;
        }
        Object o = entries.elementAt(index);
        if (o instanceof Position) {
            return 1;
        }
        if (o.equals(DRAW_PENDING)) {
            return 2;
        }
        if (o.equals(DRAW_ACCEPTED)) {
            return 3;
        }
        if (o.equals(DRAW_REJECTED)) {
            return 4;
        }
        if (o.equals(RESIGNED)) {
            return 5;
        }
        throw new IllegalStateException("Invalid turn on stack");
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        int s = entries.size();

        for (int i = 0; i < s; ++i) {
            // Each entry, the last one included, is followed by '|', and no header is written,
            // which is the form the constructor reads.
            buffer.append(entries.elementAt(i).toString()).append('|');
        }

        return buffer.toString();
    }

    public final byte[] toBytes() {
        // Uses the platform default charset, as the constructor's new String does.
        return this.toString().getBytes();
    }

    public final void addPendingTurn() {
        entries.addElement(DRAW_PENDING);
    }

    public final void addResignTurn() {
        entries.addElement(RESIGNED);
    }

    public final void addYesTurn() {
        entries.addElement(DRAW_ACCEPTED);
    }

    public final void addNoTurn() {
        entries.addElement(DRAW_REJECTED);
    }
}
