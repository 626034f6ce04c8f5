/*
 * Checks MoveLog's text form in both directions. A log built from moves and markers is written
 * with toBytes and read back. Text with a header ending in ']' is read past that header. Text that
 * is no log is refused with an IOException that quotes it. The last-move, last-turn and cursor
 * queries are checked on each log that is read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class MoveLogTest {

    @Test
    public void readsItsOwnTextWithMarkersBack() throws IOException {
        MoveLog log = new MoveLog(null);
        log.addMove(new Position(2, 2));
        log.addPendingTurn();
        log.addMove(new Position(0, 3));
        log.addNoTurn();

        MoveLog read = new MoveLog(null, log.toBytes());
        // Cells are written row by row on the 19-wide board, so (2, 2) becomes 2 × 19 + 2 = 40 and
        // (0, 3) becomes 3.
        assertEquals("40|*D?|3|*DN|", read.toString());
        // The last move steps back over the trailing marker.
        assertEquals("3", read.lastMove().toString());
        assertEquals(4, read.lastTurn());
        // The cursor walks the entries from the start, 0 past the end.
        assertEquals(1, read.currentTurn());
        assertEquals(2, read.currentMove().row);
        read.advance();
        assertEquals(2, read.currentTurn());
        assertNull(read.currentMove());
        read.advance();
        read.advance();
        read.advance();
        assertEquals(0, read.currentTurn());
    }

    @Test
    public void skipsAHeaderAndReadsEachMarker() throws IOException {
        MoveLog read = new MoveLog(null, "p1]*G|*DY|*D?|".getBytes());
        assertEquals("*G|*DY|*D?|", read.toString());
        assertNull(read.lastMove());
        assertEquals(5, read.currentTurn());
        read.advance();
        assertEquals(3, read.currentTurn());
        assertEquals(2, read.lastTurn());
        // An empty log has no turn, so lastTurn gives 0.
        assertEquals(0, new MoveLog(null, new byte[0]).lastTurn());
    }

    @Test
    public void textThatIsNoLogIsRefused() {
        try {
            new MoveLog(null, "12|x|".getBytes());
            fail();
        } catch (IOException e) {
            assertEquals("Incompatible score profile: 12|x|", e.getMessage());
        }
    }
}
