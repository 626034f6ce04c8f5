/*
 * Runs one tic-tac-toe match on a 240x320 full-screen canvas: the board, a status panel with names
 * and a move timer, menus, result screens and a chat view with multi-tap typing. The constructor
 * builds a Board and two MoveLogs, and the first showNotify replays both logs onto the board
 * before computeTurnState picks a screen. The int screenState decides what paint draws and how
 * keyPressed reacts, and setScreen sets the labels, texts and jobs for each screen. Local entries
 * leave through TicTacToe.sendMove and sendResult, and onRemoteMove takes in the other side's log.
 * Timed work runs as Task objects, each with its own lock and a start/stop pair.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import cz.galrotix.game.tictactoe.TicTacToe;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TicTacToeCanvas extends FullCanvas {
    /**
     * Used by paint for every string and passed to wrapText as the measuring font, so wrapped
     * widths match the text as drawn.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Image backgroundImage = Resources.getImage(1);
    /**
     * drawBoard draws firstSideIcon on the left and secondSideIcon on the right when localSide is
     * non-zero, and the other way round when it is 0.
     */
    private Image firstSideIcon = Resources.getImage(11);
    private Image secondSideIcon = Resources.getImage(10);
    private Image backIcon = Resources.getImage(8);
    /**
     * Translation that drawBoard applies to the status panel; panelY also anchors drawDots. The
     * constructor sets (0, 260), and the code for jobs 1 and 2 moves panelY in 3 px steps between
     * 260 and 320 under scrollLock.
     */
    private int panelX;
    private int panelY;
    // Characters cycled through by each number key while typing a chat message.
    private static final String[] keypadLetters = new String[]{" 0\n", ".,?!1@'-_():;&/%*#+<=>\"$?\u00a7?\u00a4??",
            "abc2\u00e1\u010d\u00e2\u00e4\u0103\u0103\u0105\u0107", "def3\u010f\u00e9\u011b\u0111\u0119",
            "ghi4\u00ed\u00ee", "jkl5\u013a\u013e\u0142?", "mno6\u0148\u00f3\u0144\u00f4\u00f6?",
            "pqrs7\u0159\u0161\u0155\u015b\u015f\u00df$", "tuv8\u0165\u00fa\u016f\u0163\u00fc?",
            "wxyz9\u017e\u00fd\u017a\u017c"};
    /**
     * Chat text being typed. cursorPos is an insertion index from 0 to its length, and only the
     * chat branch of keyPressed edits the buffer, through insertChar, replaceCharAtCursor,
     * deleteCharBeforeCursor and the reset after sending.
     */
    private StringBuffer inputBuffer;
    /**
     * inputStart and inputWindowLength select the slice of inputBuffer that fits the 216 px input
     * line. updateInputWindow recomputes both after every edit or cursor move so the cursor stays
     * inside the slice.
     */
    private int inputStart;
    private int inputWindowLength;
    private int cursorPos;
    /**
     * lastKey is the keypad digit of the previous chat press, or -1 after a non-digit key or once
     * job 6 times out; cycleIndex is the position inside that digit's keypadLetters row. A digit
     * equal to lastKey while job 6 is pending replaces the last character instead of inserting a
     * new one.
     */
    private int lastKey;
    private int cycleIndex;
    /**
     * Flipped every 500 ms by job 7 while the chat view is open; drawInputBar shows the cursor
     * only when this is true and no letter cycle is pending.
     */
    private boolean cursorVisible;
    /**
     * Screen shown again when the chat view closes. It is set on entry (1 from handleKeyCode, 2
     * from screen 2, savedScreen from the menu) and replaced by computeTurnState when onRemoteMove
     * arrives during chat. A value of 2 also hides the input-bar timer.
     */
    private int endState;
    /**
     * Makes insertChar and replaceCharAtCursor store the upper-case form of each character; #
     * toggles it in the chat view.
     */
    private boolean capsLock;
    private Image hintIcon = Resources.getImage(6);
    /**
     * Flipped every 400 ms by job 8, which showLocalMessage starts for a chat line that arrives
     * outside the chat view. paint draws hintIcon at the bottom centre while this is true, and
     * setScreen(16) stops the blinking.
     */
    private boolean hintVisible;
    /**
     * Flipped every 400 ms by job 12 so that drawInputBar alternates the timer colour;
     * onRemoteMove starts the flash when an update arrives during chat.
     */
    private boolean timerHighlighted;
    /**
     * Chat log of at most 10 entries. messageLines holds each entry already wrapped to 200 px and
     * messageIcons holds its icon; addMessage drops the oldest entry when all 10 slots are used.
     * Slots from messageCount upward stay null until they are first filled, and linesHeightFrom
     * and the scroll methods use that null to find the end of the log.
     */
    private int messageCount = 0;
    private String[][] messageLines = new String[10][];
    private Image[] messageIcons = new Image[10];
    /**
     * messageScroll and lineScroll name the top visible row, as an entry index and a line inside
     * that entry; lineScroll stays below that entry's line count.
     */
    private int messageScroll = 0;
    private int lineScroll = 0;
    /**
     * addMessage uses localIcon for type 0, the type showLocalMessage passes, and remoteIcon for
     * type 1, the type used when the left soft key sends typed text.
     */
    private Image localIcon = Resources.getImage(7);
    private Image remoteIcon = Resources.getImage(9);
    /**
     * Eight offsets that place drawDots' dots on a ring about 12 px across; row i is the position
     * of dot i.
     */
    private int[][] dotOffsets = new int[][]{{4, -2}, {8, 0}, {10, 4}, {8, 8}, {4, 10}, {0, 8}, {-2, 4}, {0, 0}};
    /**
     * Eight colours. drawDots paints dot i with entry (i + dotPhase) mod 8, so stepping dotPhase
     * makes the colours travel round the ring.
     */
    private static final int[] dotColors = new int[]{-16684486, -15698879, -14647736, -13136302, -11559331, -8471181, -5711482, -3543147};
    private boolean dotsVisible;
    /**
     * Colour rotation step from 0 to 7, moved back by one every 60 ms by job 5.
     */
    private int dotPhase;
    /**
     * Draws the player names and the timer text in the status panel.
     */
    public static final TextRenderer textRenderer = new TextRenderer();
    private TicTacToe game;
    /**
     * Counter sent with the log: onLocalMove sends moveCounter + 1, finishTurn sends it unchanged,
     * and an online onRemoteMove replaces it with the counter it receives.
     */
    private int moveCounter;
    /**
     * playerOne is the log that local entries are appended to and that onLocalMove, finishTurn and
     * reportResult send; playerTwo is replaced by each onRemoteMove. For a side of 0 or 1 the
     * constructor gives the two logs opposite playerIndex values, and offline onRemoteMove swaps
     * the logs every turn.
     */
    public MoveLog playerOne;
    public MoveLog playerTwo;
    private String localName;
    private String remoteName;
    /**
     * Board built around this canvas. It receives replayed moves through setCell, cursor moves,
     * placeAtCursor, draw, checkResult and the showWin flag.
     */
    private Board controller;
    /**
     * Side owned by this device, written to playerOne.playerIndex and controller.currentPlayer;
     * offline it alternates between 0 and 1 with each onRemoteMove.
     */
    private int localSide;
    /**
     * Current screen, read by paint, drawBoard and keyPressed. 0 waits for the replay; 1 takes
     * keys through the repeat job and handleKeyCode; 2 allows cursor moves only; 3 is the option
     * menu; 4 to 6 ask for confirmation; 7 to 15 report a result on any key; 16 is the chat view;
     * 17 animates a win; 18 shows a message; 19 is set by stopAllTasks.
     */
    private int screenState;
    private boolean isOnline;
    /**
     * paint holds this lock for a whole frame and job 0 holds it while placing a mark, so a frame
     * is not drawn in the middle of placeAtCursor. keyPressed also reads selectTask under it.
     */
    private Object paintLock = new Object();
    /**
     * Each of these locks belongs to one job kind. The start and stop helpers replace that job's
     * Task field under it, and the job waits on it so that cancel's notifyAll can cut a wait
     * short.
     */
    private Object scrollLock = new Object();
    private Object hintLock = new Object();
    private Object inputLock = new Object();
    private Object cursorLock = new Object();
    private Object blinkLock = new Object();
    private Object pollLock = new Object();
    private Object dotsLock = new Object();
    private Object repeatLock = new Object();
    private Object winLock = new Object();
    private Object timerFlashLock = new Object();
    /**
     * One reference per job kind, where null means not running for the start and stop helpers.
     * selectTask, hintTask and charCycleTask are also cleared by their own jobs when those jobs
     * finish normally.
     */
    private Task selectTask;
    private Task dotsTask;
    private Task scrollTask;
    private Task notifyTask;
    private Task hintTask;
    private Task charCycleTask;
    private Task cursorTask;
    private Task blinkTask;
    private Task pollTask;
    private Task repeatTask;
    private Task winTask;
    private Task timerFlashTask;
    /**
     * Hint text wrapped to 180 px by showHint. paint shows it on screens 1, 2 and 19, and null
     * means no hint box is drawn.
     */
    private String[] hintLines;
    /**
     * Labels drawn by drawSoftKeys; only setSoftKeys writes them, called from setScreen and from
     * the chat editing methods.
     */
    private String leftSoftKey;
    private String rightSoftKey;
    /**
     * Wrapped body text for screens 4 to 15 and 18, set by setScreen, or by showMessage before it
     * switches to 18.
     */
    private String[] menuItems;
    /**
     * Side to move. computeTurnState asks the board for a result only when this equals
     * playerOne.playerIndex, and returns screen 2 otherwise.
     */
    private int currentTurn;
    /**
     * Full time for one move in milliseconds. Each restart sets deadlineMillis to now plus this
     * value, and drawBoard divides by it to scale the 102 px bar, so it must not be 0.
     */
    private long turnTime;
    /**
     * Absolute deadline on the System.currentTimeMillis clock; the remaining time is the deadline
     * minus now, clamped at 0 by drawBoard and drawInputBar.
     */
    private long deadlineMillis;
    /**
     * Key code saved on screen 1 and fed back into handleKeyCode by the repeat job.
     */
    private int lastKeyCode;
    /**
     * Last value job 11 wrote to controller.showWin; each flip toggles it between 0 and 1, and it
     * carries over between runs.
     */
    private int flipState = 0;
    /**
     * Option texts, highlighted index and screen to return to for the menu on screen 3, all set
     * together by showMenu.
     */
    private String[] menuOptions;
    private int savedScreen;
    private int menuSelection;

    /**
     * timeLeft is the time left on the current move, while moveTime is the full move time kept for
     * later restarts. A null log builds a MoveLog from the controller alone. Nothing is replayed
     * here: the screen stays 0 until the first showNotify calls startTurns.
     */
    public TicTacToeCanvas(TicTacToe game, int counter, int turn, int side, long timeLeft, long moveTime, byte[] localLog, byte[] remoteLog, String localName, String remoteName, boolean online) throws IOException {
        this.game = game;
        // The first deadline is now plus timeLeft milliseconds. Later deadlines use moveTime,
        // stored in turnTime.
        this.deadlineMillis = System.currentTimeMillis() + timeLeft;
        this.turnTime = moveTime;
        this.moveCounter = counter;
        this.localSide = side;
        this.isOnline = online;
        this.controller = new Board(this);
        if (localLog == null) {
            this.playerOne = new MoveLog(this.controller);
        } else {
            this.playerOne = new MoveLog(this.controller, localLog);
        }
        this.playerOne.playerIndex = this.localSide;
        if (remoteLog == null) {
            this.playerTwo = new MoveLog(this.controller);
        } else {
            this.playerTwo = new MoveLog(this.controller, remoteLog);
        }
        // The remote log gets the opposite side: side 1 gives 0, and any other value gives 1.
        this.playerTwo.playerIndex = this.localSide == 1 ? 0 : 1;
        // The board's current player starts as the local side; onRemoteMove sets it again after
        // every update.
        this.controller.currentPlayer = this.localSide;
        this.localName = localName;
        this.remoteName = remoteName;
        this.panelX = 0;
        this.panelY = 260;
        // Screen 0 clears both soft-key labels and marks the canvas as not yet replayed;
        // showNotify checks for it.
        this.setScreen(0);
        this.currentTurn = turn;
        this.cycleIndex = 0;
        this.lastKey = -1;
        this.inputBuffer = new StringBuffer();
    }

    /**
     * Opens screen 3 with the given options. savedScreen lets the right soft key return, and lets
     * drawBoard keep the timer on the side it had before the menu opened.
     */
    private void showMenu(String[] options) {
        this.menuSelection = 0;
        this.menuOptions = options;
        this.savedScreen = this.screenState;
        this.setScreen(3);
    }

    /**
     * Replays both logs onto the board one entry from each per round, starting with the log that
     * has playerIndex 1. Example: if that log holds moves A and B and then ends, and the other
     * holds C and then ends, round one applies A as player 1 and C as player 0. Round two applies
     * B, then reaches the other log's end, so the loop stops after that round.
     */
    private void playTurns() {
        MoveLog localTurnLog;
        MoveLog remoteTurnLog;
        // If playerOne has playerIndex 1 it is replayed first; otherwise playerTwo is. Moves from
        // the first log go to the board as player 1, and moves from the second as player 0.
        if (this.playerOne.playerIndex == 1) {
            localTurnLog = this.playerOne;
            remoteTurnLog = this.playerTwo;
        } else {
            localTurnLog = this.playerTwo;
            remoteTurnLog = this.playerOne;
        }

        boolean sessionComplete = false;

        // Both logs are read in every round even after one of them reports kind 0, and advance is
        // called on each whatever the kind. Kinds other than 0 and 1 are stepped over without
        // touching the board.
        while (!sessionComplete) {
            switch (localTurnLog.currentTurn()) {
                case 0:
                    sessionComplete = true;
                    break;
                case 1:
                    this.applyMove(1, localTurnLog.currentMove());
                    break;
                default:
                    break;
            }

            localTurnLog.advance();

            switch (remoteTurnLog.currentTurn()) {
                case 0:
                    sessionComplete = true;
                    break;
                case 1:
                    this.applyMove(0, remoteTurnLog.currentMove());
                    break;
                default:
                    break;
            }

            remoteTurnLog.advance();
        }

        // The screen is chosen only once the board holds every replayed move, because
        // computeTurnState may ask the board for a result.
        this.setScreen(this.computeTurnState());
        // Online the cursor goes to the most recent move: the opponent's when it is now the local
        // side's turn, otherwise the local one. The poll task then keeps calling TicTacToe.poll.
        if (this.isOnline) {
            if (this.currentTurn == this.localSide) {
                this.controller.moveCursorTo(this.playerTwo.lastMove());
            } else {
                this.controller.moveCursorTo(this.playerOne.lastMove());
            }

            this.startPollTask();
        } else {
            // Offline the cursor goes to playerTwo's last move and no polling starts.
            this.controller.moveCursorTo(this.playerTwo.lastMove());
        }

    }

    /**
     * Chooses the screen from the last entry kinds of both logs, checked in this order: local kind
     * 5 gives 10; remote kind 2 gives 6; remote kind 3 or 4 needs local kind 2 and gives 8 or 1
     * with a hint; remote kind 5 gives 9. Otherwise the board decides when it is the local side's
     * turn, and 2 is returned when it is not.
     */
    private int computeTurnState() {
        int remoteStatus = this.playerTwo.lastTurn();
        int localStatus;
        if ((localStatus = this.playerOne.lastTurn()) == 5) {
            return 10;
        } else if (remoteStatus == 2) {
            return 6;
        } else {
            if (remoteStatus == 3) {
                if (localStatus == 2) {
                    this.showHint(Resources.getText(17));
                    return 8;
                }

                // Remote kind 3 or 4 with any local kind other than 2 throws
                // IllegalStateException, which reaches playTurns or onRemoteMove.
                throw new IllegalStateException("resolve state");
            } else if (remoteStatus == 4) {
                if (localStatus == 2) {
                    this.showHint(Resources.getText(18));
                    return 1;
                }

                throw new IllegalStateException("resolve state");
            } else if (remoteStatus == 5) {
                return 9;
            } else if (this.currentTurn == this.playerOne.playerIndex) {
                switch (this.controller.checkResult(this.playerTwo.playerIndex)) {
                    case 0:
                        return 1;
                    case 1:
                        return 12;
                    case 2:
                        return 13;
                    default:
                        throw new IllegalStateException("resolve state");
                }
            } else {
                return 2;
            }
        }
    }

    /**
     * Writes one replayed or received move to the board for the given side; neither log changes.
     */
    private void applyMove(int player, Position pos) {
        this.controller.setCell(player, pos);
    }

    private void startTurns() {
        this.playTurns();
    }

    /**
     * Takes in a new copy of the other side's log. It resets the deadline and replaces playerTwo.
     * Online it then applies the newest move and gives the turn to the local side; offline it
     * swaps the two logs, names and sides so the next player moves on this device. Last it clears
     * the hint, moves the cursor and picks the screen, holding the switch back while the chat view
     * is open.
     */
    public final void onRemoteMove(long moveTime, byte[] remoteLog, int counter) {
        // A log whose bytes, read as a String, equal playerTwo.toString() counts as already seen
        // and changes nothing, not even the deadline.
        if (new String(remoteLog).equals(this.playerTwo.toString())) {
            return;
        }

        // The deadline becomes now plus moveTime milliseconds.
        this.deadlineMillis = System.currentTimeMillis() + moveTime;
        // The previous log is kept: online it supplies the side index, and offline it becomes
        // playerOne.
        MoveLog prevRemoteLog = this.playerTwo;

        // If parsing throws, the trace is printed and the update is dropped; playerTwo stays the
        // previous log.
        try {
            this.playerTwo = new MoveLog(this.controller, remoteLog);
            // Online the new log keeps the side of the log it replaces.
            if (this.isOnline) {
                this.playerTwo.playerIndex = prevRemoteLog.playerIndex;
            } else {
                this.playerTwo.playerIndex = this.playerOne.playerIndex;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (this.isOnline) {
            // Stops the dots that handleChoice(3) started, now that the other side's update has
            // arrived.
            this.stopDotsTask();
            this.moveCounter = counter;
            // Only a last kind of 1 puts a mark on the board; other kinds only affect the screen
            // chosen below.
            if (this.playerTwo.lastTurn() == 1) {
                this.applyMove(this.playerTwo.playerIndex, this.playerTwo.lastMove());
            }

            // The turn passes to the local side, so computeTurnState below takes its branch that
            // checks the board.
            this.currentTurn = this.playerOne.playerIndex;
        } else {
            this.playerOne = prevRemoteLog;
            String swap = this.localName;
            this.localName = this.remoteName;
            this.remoteName = swap;
            // Offline the local side flips between 0 and 1 and the turn goes to it, so currentTurn
            // equals the side that moves next on this device.
            if (this.localSide == 1) {
                this.localSide = 0;
                this.currentTurn = 0;
            } else {
                this.localSide = 1;
                this.currentTurn = 1;
            }
        }

        // The board's current player follows the local side, which may just have flipped.
        this.controller.currentPlayer = this.localSide;
        this.showHint(null);
        // In both modes the cursor goes to the incoming log's last move.
        this.controller.moveCursorTo(this.playerTwo.lastMove());
        // While chatting the screen is not switched. The chosen screen waits in endState until
        // star or the right soft key closes chat, and the timer flash signals that something
        // arrived.
        if (this.screenState == 16) {
            this.endState = this.computeTurnState();
            this.startTimerFlashTask();
        } else {
            this.setScreen(this.computeTurnState());
        }
    }

    /**
     * Called after a local entry: the cursor goes to it. Online the turn passes to the opponent's
     * side with a full move timer on screen 2. The log is sent in both modes, with moveCounter + 1
     * and the opponent's side.
     */
    public final void onLocalMove() {
        Position lastMove = this.playerOne.lastMove();
        this.controller.moveCursorTo(lastMove);
        // Offline the screen and turn stay as they are until the next onRemoteMove swaps sides.
        if (this.isOnline) {
            this.setScreen(2);
            this.currentTurn = this.playerTwo.playerIndex;
            this.deadlineMillis = System.currentTimeMillis() + this.turnTime;
        }

        this.game.sendMove(0L, 0L, this.playerOne.toBytes(), this.moveCounter + 1, this.localSide == 1 ? 0 : 1);
    }

    /**
     * Sends the local log with the unchanged moveCounter and the opponent's side, restarts the full
     * move timer and shows newState.
     */
    private void finishTurn(int newState) {
        this.game.sendMove(0L, 0L, this.playerOne.toBytes(), this.moveCounter, this.localSide == 1 ? 0 : 1);
        this.deadlineMillis = System.currentTimeMillis() + this.turnTime;
        this.setScreen(newState);
    }

    /**
     * Draws the whole frame under paintLock. Screen 16 draws the chat view alone; every other
     * screen draws the board, the status panel, the dots and hint icon when enabled, and then the
     * overlay for the current screen.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(smallFont);
        synchronized (this.paintLock) {
            if (this.screenState != 16) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.controller.draw(graphics);
                this.drawBoard(graphics, this.panelX, this.panelY);
                if (this.dotsVisible) {
                    this.drawDots(graphics);
                }

                if (this.hintVisible) {
                    graphics.drawImage(this.hintIcon, 120, 297, Graphics.HCENTER | Graphics.VCENTER);
                }

                switch (this.screenState) {
                    case 1:
                    case 2:
                    // Screen 19, set by stopAllTasks, keeps showing hintLines and the back icon;
                    // drawMenu skips a null list.
                    case 19:
                        drawMenu(graphics, this.hintLines);
                        graphics.drawImage(this.backIcon, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                    case 3:
                        drawSelectableMenu(graphics);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        drawMenu(graphics, this.menuItems);
                        drawSoftKeys(graphics);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 18:
                        drawMenu(graphics, this.menuItems);
                        drawSoftKeys(graphics);
                        break;
                    // Screens 0 and 17 draw no overlay.
                    default:
                        break;
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.drawSoftKeys(graphics);
                this.drawInputBar(graphics);
                this.drawMessageLog(graphics);
            }

        }
    }

    /**
     * Draws the log frame, a scrollbar and 24 px rows starting at (messageScroll, lineScroll).
     * Rows start at y 18, and drawing stops after the row at offset 192, so at most nine rows are
     * shown.
     */
    private void drawMessageLog(Graphics graphics) {
        int itemIndex = 0;
        int lineIndex = lineScroll;
        graphics.setColor(0);
        graphics.fillRoundRect(6, 6, 228, 236, 12, 12);
        graphics.setColor(16777215);
        graphics.drawRoundRect(6, 6, 228, 236, 12, 12);
        graphics.setColor(13421772);
        graphics.fillRect(225, 12, 3, 224);
        graphics.setColor(16763955);
        if (messageCount > 0) {
            int totalLines = linesHeightFrom(0, 0) / 24;
            int startOffset = flatLineIndex(messageScroll, lineScroll) * 224 / totalLines;
            int visibleLines = Math.min(9, linesHeightFrom(messageScroll, lineScroll) / 24);
            int barHeight = visibleLines * 224 / totalLines;
            graphics.fillRect(225, 12 + startOffset, 3, barHeight);
        }

        graphics.setColor(16777215);

        // Only the first drawn entry starts at lineScroll; the loop update resets lineIndex to 0
        // for every later entry.
        for (int msg = messageScroll; msg < messageCount; ++msg, lineIndex = 0) {
            if (messageLines[msg] == null) {
                return;
            }

            // Each entry's icon sits beside its first drawn row, even when the entry's earlier
            // lines are scrolled off.
            graphics.drawImage(messageIcons[msg], 12, itemIndex + 28, Graphics.VCENTER | Graphics.LEFT);

            for (int line = lineIndex; line < messageLines[msg].length; ++line) {
                graphics.drawString(messageLines[msg][line], 23, itemIndex + 16 + 2, Graphics.LEFT | Graphics.TOP);
                itemIndex += 24;
                if (itemIndex > 192) {
                    return;
                }
            }
        }
    }

    /**
     * Counts the lines before the given entry and adds the line offset. Example: entries of 3 and
     * 2 lines with (1, 1) give 3 + 1 = 4.
     */
    private int flatLineIndex(int message, int line) {
        int index = 0;

        for (int i = 0; i < message; ++i) {
            index += messageLines[i].length;
        }

        return index + line;
    }

    /**
     * Appends a wrapped entry. When all 10 slots are used it first shifts entries 1 to 9 down one
     * slot, losing the oldest, and then scrolls so the newest lines sit at the bottom.
     */
    private void addMessage(String text, int type) {
        if (messageCount == 10) {
            for (int i = 1; i < 10; ++i) {
                messageLines[i - 1] = messageLines[i];
                messageIcons[i - 1] = messageIcons[i];
            }
            --messageCount;
        }

        // Lines wrapped to 200 px start at x 23, so they end before the scrollbar at x 225.
        messageIcons[messageCount] = type == 0 ? localIcon : remoteIcon;
        messageLines[messageCount++] = wrapText(text, 200, smallFont);
        // Recomputes the top row; when all entries fit in nine rows the previous scroll position
        // is kept.
        updateScrollPosition();
    }

    /**
     * Draws the input frame, the visible slice of the typed text, the cursor and, unless endState
     * is 2, the remaining move time between the soft-key labels.
     */
    private void drawInputBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRoundRect(6, 248, 228, 36, 12, 12);
        graphics.setColor(16777215);
        graphics.drawRoundRect(6, 248, 228, 36, 12, 12);
        graphics.setColor(16777215);
        // The slice bounds come from updateInputWindow and must lie inside the current buffer.
        String visibleInput = inputBuffer.toString().substring(inputStart, inputStart + inputWindowLength);
        graphics.drawString(visibleInput, 12, 256, Graphics.LEFT | Graphics.TOP);
        // The cursor is hidden while job 6 is pending, that is, while the last letter can still
        // change with another press of the same digit.
        if (cursorVisible && charCycleTask == null) {
            String beforeCursor = visibleInput.substring(0, cursorPos - inputStart);
            // cursorPos minus inputStart is the cursor's index in the slice; the bar goes one
            // pixel left of where the next character starts.
            int cursorX = smallFont.stringWidth(beforeCursor) + 12 - 1;
            graphics.setColor(16763955);
            graphics.fillRect(cursorX, 256, 2, 2 + smallFont.getBaselinePosition());
        }

        // endState is 2 when chat was opened from screen 2, directly or from its menu, and then no
        // timer is shown here.
        if (this.endState != 2) {
            long timeLeft = Math.max(0L, this.deadlineMillis - System.currentTimeMillis());
            if (this.timerHighlighted) {
                graphics.setColor(16763955);
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawString(formatTime(timeLeft), 120, 317, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Formats milliseconds as two-digit minutes and seconds, with no cap on minutes. Example:
     * 125000 ms is 2 minutes and 5 seconds, giving 02:05; 3725000 ms gives 62:05.
     */
    private static String formatTime(long millis) {
        int minutes = (int) (millis / 60000L);
        int seconds = (int) (millis % 60000L / 1000L);
        StringBuffer sb = new StringBuffer();
        if (minutes < 10) {
            sb.append('0');
        }

        sb.append(minutes).append(':');
        if (seconds < 10) {
            sb.append('0');
        }

        sb.append(seconds);
        return sb.toString();
    }

    /**
     * Clears a 30 px bar along the bottom, then draws the left label left-aligned and the right
     * label right-aligned.
     */
    private void drawSoftKeys(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 290, 240, 30);
        graphics.setColor(16777215);
        graphics.drawLine(0, 290, 240, 290);
        graphics.drawString(leftSoftKey, 5, 317, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString(rightSoftKey, 235, 317, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Centres a rounded box on x 120, 24 px per line plus 24 px padding, raised 24 px above the
     * vertical centre; a null list draws nothing. Example: three lines give height 96, top (320 -
     * 96) / 2 - 24 = 88 and text rows at 106, 130 and 154.
     */
    private static void drawMenu(Graphics graphics, String[] items) {
        if (items == null) {
            return;
        }
        int menuX = 18;
        int menuWidth = 204;
        int menuHeight = items.length * 24 + 24;
        int menuTop = (320 - menuHeight) / 2 - 24;
        graphics.setColor(0);
        graphics.fillRoundRect(menuX, menuTop, menuWidth, menuHeight, 12, 12);
        graphics.setColor(16777215);
        graphics.drawRoundRect(menuX, menuTop, menuWidth, menuHeight, 12, 12);

        for (int i = 0; i < items.length; ++i) {
            int yPos = menuTop + i * 24 + 18;
            graphics.drawString(items[i], 120, yPos, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Draws the status panel at the given offset: the background, both side icons, the two names
     * and, on screens 1, 2, 3 and 11, the timer bar and the remaining time. The translation is
     * undone at the end so that later drawing uses screen coordinates again.
     */
    private void drawBoard(Graphics graphics, int xOffset, int yOffset) {
        int timePercent;
        long timeRemaining;
        graphics.translate(xOffset, yOffset);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (this.localSide == 0) {
            graphics.drawImage(secondSideIcon, 3, 40, Graphics.LEFT | Graphics.VCENTER);
            graphics.drawImage(firstSideIcon, 237, 40, Graphics.RIGHT | Graphics.VCENTER);
        } else {
            graphics.drawImage(firstSideIcon, 3, 40, Graphics.LEFT | Graphics.VCENTER);
            graphics.drawImage(secondSideIcon, 237, 40, Graphics.RIGHT | Graphics.VCENTER);
        }

        graphics.setColor(16777215);
        // Online the panel shows the two player names; offline it shows Resources texts 19 and 20.
        if (this.isOnline) {
            textRenderer.drawText(graphics, this.localName, 11, 20, Graphics.LEFT | Graphics.TOP);
            textRenderer.drawText(graphics, this.remoteName, 229, 20, Graphics.RIGHT | Graphics.TOP);
        } else {
            textRenderer.drawText(graphics, Resources.getText(19), 11, 20, Graphics.LEFT | Graphics.TOP);
            textRenderer.drawText(graphics, Resources.getText(20), 229, 20, Graphics.RIGHT | Graphics.TOP);
        }

        graphics.setColor(3394815);
        timeRemaining = Math.max(0L, this.deadlineMillis - System.currentTimeMillis());
        // Bar width in pixels, 102 when the remaining time equals turnTime. Example: turnTime
        // 60000 with 45000 ms left gives 45000 * 102 / 60000 = 76 px.
        timePercent = (int) ((timeRemaining * 102L) / this.turnTime);

        // Screens 1 and 11 put the bar at x 11 and the time under it at x 60; screen 2 puts the
        // bar at x 127 and the time at x 180; the menu copies the screen it was opened from.
        switch (this.screenState) {
            case 1:
            case 11:
                graphics.fillRect(11, 10, timePercent, 5);
                textRenderer.drawText(graphics, formatTime(timeRemaining), 60, 40, Graphics.HCENTER | Graphics.TOP);
                break;
            case 2:
                graphics.fillRect(127, 10, timePercent, 5);
                textRenderer.drawText(graphics, formatTime(timeRemaining), 180, 40, Graphics.HCENTER | Graphics.TOP);
                break;
            case 3:
                if (this.savedScreen == 2) {
                    graphics.fillRect(127, 10, timePercent, 5);
                    textRenderer.drawText(graphics, formatTime(timeRemaining), 180, 40, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.fillRect(11, 10, timePercent, 5);
                    textRenderer.drawText(graphics, formatTime(timeRemaining), 60, 40, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            default:
                break;
        }

        graphics.translate(-xOffset, -yOffset);
    }

    /**
     * Same box as drawMenu, but rows start 12 px down instead of 18, the selected row takes the
     * highlight colour, and the soft keys are drawn too. Example: four options give height 120,
     * top 76 and rows at 88, 112, 136 and 160.
     */
    private void drawSelectableMenu(Graphics graphics) {
        int menuHeight = this.menuOptions.length * 24 + 24;
        int menuTop = (320 - menuHeight) / 2 - 24;
        int menuX = 18;
        int menuWidth = 204;
        graphics.setColor(0);
        graphics.fillRoundRect(menuX, menuTop, menuWidth, menuHeight, 12, 12);
        graphics.setColor(16777215);
        graphics.drawRoundRect(menuX, menuTop, menuWidth, menuHeight, 12, 12);

        for (int i = 0; i < this.menuOptions.length; ++i) {
            if (i == this.menuSelection) {
                graphics.setColor(16763955);
            } else {
                graphics.setColor(16777215);
            }

            int itemY = menuTop + i * 24 + 12;
            graphics.drawString(this.menuOptions[i], 120, itemY, Graphics.HCENTER | Graphics.TOP);
        }

        this.drawSoftKeys(graphics);
    }

    /**
     * Draws eight 3 px dots around a point 112 px from the left and panelY + 29 from the top, each
     * coloured by its index and dotPhase.
     */
    private void drawDots(Graphics graphics) {
        int yOffset = 29 + this.panelY;
        int xOffset = 112;
        graphics.setColor(13234069);

        for (int i = 0; i < dotColors.length; ++i) {
            // Example: with dotPhase 7, dot 0 takes colour 7 and dot 1 takes colour 0. After job 5
            // moves the phase to 6, dot 1 takes colour 7, so each colour moves one dot forward.
            graphics.setColor(dotColors[(i + this.dotPhase) % dotColors.length]);
            graphics.fillArc(xOffset + this.dotOffsets[i][0] + 2, yOffset + this.dotOffsets[i][1] + 2, 3, 3, 0, 360);
        }

    }

    /**
     * Key handler for screen 1, which keyPressed reaches through the repeat job: once at the press
     * and then repeatedly while the key is held. It maps the soft keys to -2 and -3, then opens
     * the menu, enters chat, moves the cursor or starts a placement. It requests no repaint
     * itself; the job 3 loop puts repeated moves on screen.
     */
    public final void handleKeyCode(int keyCode) {
        int action;
        if (keyCode == -6) {
            action = -2;
        } else if (keyCode == -7) {
            action = -3;
        } else {
            action = getGameAction(keyCode);
        }

        switch (action) {
            // Right soft key. Online the menu offers chat, the entries leading to screen 5
            // (offerDraw) and screen 4 (resign), and quit; when playerOne's last kind is 2, the
            // Resources text 21 entry for screen 5 is left out. Offline only the quit entry is
            // offered.
            case -3:
                if (this.isOnline) {
                    if (this.playerOne.lastTurn() == 2) {
                        this.showMenu(new String[]{Resources.getText(50), Resources.getText(22), Resources.getText(23)});
                    } else {
                        this.showMenu(new String[]{Resources.getText(50), Resources.getText(21), Resources.getText(22), Resources.getText(23)});
                    }
                } else {
                    this.showMenu(new String[]{Resources.getText(23)});
                }
                return;
            case -2:
            case -1:
            case 0:
            case 3:
            case 4:
            case 7:
            default:
                // Keys without a handled game action fall through to the raw code.
                switch (keyCode) {
                    case KEY_STAR:
                        // Star opens the chat view only online; endState 1 brings this screen back
                        // when chat closes.
                        if (this.isOnline) {
                            this.endState = 1;
                            this.setScreen(16);
                            this.startCursorTask();
                        }
                        break;
                    // 0 returns early; like any other unmatched key it does nothing here.
                    case KEY_NUM0:
                        return;
                    default:
                        break;
                }
                break;
            case UP:
                this.controller.moveUp();
                break;
            case LEFT:
                this.controller.moveLeft();
                break;
            case RIGHT:
                this.controller.moveRight();
                break;
            case DOWN:
                this.controller.moveDown();
                break;
            // FIRE hands the placement to job 0; keyPressed ignores every key until that job
            // clears selectTask.
            case FIRE:
                this.selectTask = new Task() {
                    // Set by cancel and checked only between steps of the looping cases; it does
                    // not stop a step that is already running.
                    private boolean cancelled;
                    private final TicTacToeCanvas canvas;
                    // Job number set by the initializer; it picks one case of the switch in run.
                    private final int task;

                    {
                        this.canvas = TicTacToeCanvas.this;
                        // Job 0, so run performs only the placement case below.
                        this.task = 0;
                    }

                    // The outer loop runs the chosen case again from its start whenever proceed is
                    // set, either by the outer catch or by a case's own handler. A normal return
                    // from the case ends the thread.
                    public final void run() {
                        boolean proceed = true;

                        while (proceed) {
                            proceed = false;

                            try {
                                switch (this.task) {
                                    // Placing the mark and clearing selectTask share one paintLock
                                    // section, so paint draws either the board before the mark
                                    // with the job still pending or the board after it with keys
                                    // accepted again. repaint is requested after the lock is
                                    // released.
                                    case 0:
                                        synchronized (this.canvas.paintLock) {
                                            this.canvas.controller.placeAtCursor();
                                            this.canvas.selectTask = null;
                                        }

                                        this.canvas.repaint();
                                        break;

                                    // Job 1 moves panelY up in 3 px steps while it is at least
                                    // 260, waiting 37, 34, 31 ms and so on, never less than 4 ms.
                                    // From 320 it takes 21 steps to reach 257 and then snaps to
                                    // 260; a cancel leaves panelY where it stopped.
                                    case 1:
                                        try {
                                            synchronized (this.canvas.scrollLock) {
                                                int multiplier = 0;

                                                while (this.canvas.panelY >= 260 && !cancelled) {
                                                    multiplier += 3;
                                                    int delay;
                                                    if ((delay = 40 - multiplier) < 4) {
                                                        delay = 4;
                                                    }

                                                    this.canvas.scrollLock.wait(delay);
                                                    this.canvas.repaint();
                                                    this.canvas.panelY -= 3;
                                                }

                                                if (!cancelled) {
                                                    this.canvas.panelY = 260;
                                                }
                                            }
                                        } catch (Exception e) {
                                            // If the animation throws, panelY goes straight to its
                                            // end value of 260.
                                            this.canvas.panelY = 260;
                                        }
                                        break;

                                    case 2:
                                        try {
                                            synchronized (this.canvas.scrollLock) {
                                                int multiplier = 0;

                                                while (this.canvas.panelY < 320 && !cancelled) {
                                                    multiplier += 3;
                                                    int delay;
                                                    if ((delay = 40 - multiplier) < 4) {
                                                        delay = 4;
                                                    }

                                                    this.canvas.scrollLock.wait(delay);
                                                    this.canvas.repaint();
                                                    this.canvas.panelY += 3;
                                                }

                                                if (!cancelled) {
                                                    this.canvas.panelY = 320;
                                                }
                                            }
                                        } catch (Exception e) {
                                            this.canvas.panelY = 320;
                                        }
                                        break;

                                    // Job 3 sleeps instead of waiting on a lock, so it holds no
                                    // lock and cancel has nothing to notify for it.
                                    case 3:
                                        try {
                                            while (!cancelled) {
                                                this.canvas.repaint();
                                                Thread.sleep(150L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                        break;

                                    // Job 4 waits only if it is not yet cancelled, so a cancel
                                    // that lands before the wait skips the 2000 ms entirely.
                                    case 4:
                                        synchronized (this.canvas.hintLock) {
                                            if (!cancelled) {
                                                try {
                                                    this.canvas.hintLock.wait(2000L);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }

                                        if (!cancelled) {
                                            this.canvas.showHint((String) null);
                                        }
                                        break;

                                    case 5:
                                        while (!cancelled) {
                                            this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                            this.canvas.repaint();
                                            synchronized (this.canvas.dotsLock) {
                                                try {
                                                    this.canvas.dotsLock.wait(60L);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                        break;

                                    case 6:
                                        synchronized (this.canvas.inputLock) {
                                            try {
                                                this.canvas.inputLock.wait(1500L);
                                            } catch (Exception e) {
                                            }

                                            if (!cancelled) {
                                                this.canvas.charCycleTask = null;
                                                this.canvas.cycleIndex = 0;
                                                this.canvas.lastKey = -1;
                                            }
                                        }
                                        break;

                                    case 7:
                                        synchronized (this.canvas.cursorLock) {
                                            try {
                                                while (!cancelled) {
                                                    this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                                    this.canvas.cursorLock.wait(500L);
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 8:
                                        synchronized (this.canvas.blinkLock) {
                                            try {
                                                while (!cancelled) {
                                                    this.canvas.hintVisible = !this.canvas.hintVisible;
                                                    this.canvas.blinkLock.wait(400L);
                                                }

                                                this.canvas.hintVisible = false;
                                            } catch (Exception e) {
                                                this.canvas.hintVisible = false;
                                            }
                                        }
                                        break;

                                    case 9:
                                        synchronized (this.canvas.pollLock) {
                                            try {
                                                while (!cancelled) {
                                                    TicTacToe.poll();
                                                    this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 10:
                                        synchronized (this.canvas.repeatLock) {
                                            try {
                                                this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                this.canvas.repeatLock.wait(500L);

                                                while (!cancelled) {
                                                    this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                    this.canvas.repeatLock.wait(125L);
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 11:
                                        synchronized (this.canvas.winLock) {
                                            int count = 0;

                                            try {
                                                while (count < 5 && !cancelled) {
                                                    this.canvas.repaint();
                                                    this.canvas.winLock.wait(200L);
                                                    if (this.canvas.flipState == 0) {
                                                        this.canvas.flipState = 1;
                                                    } else {
                                                        this.canvas.flipState = 0;
                                                    }

                                                    this.canvas.controller.showWin = this.canvas.flipState;
                                                    count++;
                                                }

                                                this.canvas.controller.showWin = 1;
                                                if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                                    this.canvas.setScreen(11);
                                                } else {
                                                    this.canvas.setScreen(12);
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 12:
                                        synchronized (this.canvas.timerFlashLock) {
                                            try {
                                                while (!cancelled) {
                                                    this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                                    this.canvas.timerFlashLock.wait(400L);
                                                }

                                                this.canvas.timerHighlighted = false;
                                            } catch (Exception e) {
                                                this.canvas.timerHighlighted = false;
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                proceed = true;
                            }
                        }

                    }

                    // Sets the flag first, then wakes the lock that matches the job number; jobs 1
                    // and 2 share scrollLock.
                    public final void cancel() {
                        this.cancelled = true;
                        switch (this.task) {
                            case 1:
                            case 2:
                                this.canvas.scrollLock.notifyAll();
                                return;
                            case 4:
                                this.canvas.hintLock.notifyAll();
                                return;
                            case 5:
                                this.canvas.dotsLock.notifyAll();
                                return;
                            case 6:
                                this.canvas.inputLock.notifyAll();
                                return;
                            case 7:
                                this.canvas.cursorLock.notifyAll();
                                return;
                            case 8:
                                this.canvas.blinkLock.notifyAll();
                                return;
                            case 9:
                                this.canvas.pollLock.notifyAll();
                                return;
                            case 10:
                                this.canvas.repeatLock.notifyAll();
                                return;
                            case 11:
                                this.canvas.winLock.notifyAll();
                                break;
                            default:
                                break;
                        }

                    }
                };
                // TicTacToe.runInBackground receives the job; the job clears selectTask itself
                // once the mark is placed.
                TicTacToe.runInBackground(this.selectTask);
        }

    }

    /**
     * Any key release ends the key repeat, whatever the screen.
     */
    public final void keyReleased(int keyCode) {
        this.stopRepeatTask();
    }

    /**
     * Handles a press according to the screen. Soft keys map to -2 (left) and -3 (right), the
     * clear key to -8, and other keys go through getGameAction. A press that reaches the end of
     * the method triggers a repaint; the early return while job 0 runs and the # and star returns
     * in chat do not.
     */
    public final void keyPressed(int keyCode) {
        int gameAction;
        synchronized (this.paintLock) {
            // While job 0 is placing a mark every key is dropped, so a second press cannot change
            // the board under it.
            if (this.selectTask != null) {
                return;
            }
        }

        if (keyCode == -6) {
            gameAction = -2;
        } else if (keyCode == -7) {
            gameAction = -3;
        } else if (keyCode == -8) {
            gameAction = -8;
        } else {
            gameAction = getGameAction(keyCode);
        }

        switch (this.screenState) {
            // Screen 1 does no work here: the key is saved, and the repeat job passes it to
            // handleKeyCode at once and again while it is held.
            case 1:
                this.lastKeyCode = keyCode;
                this.startRepeatTask();
                break;
            case 2:
                switch (gameAction) {
                    case -3:
                        // Right soft on screen 2 offers only the chat entry and quit.
                        this.showMenu(new String[]{Resources.getText(50), Resources.getText(23)});
                        break;
                    case UP:
                        this.controller.moveUp();
                        break;
                    case LEFT:
                        this.controller.moveLeft();
                        break;
                    case RIGHT:
                        this.controller.moveRight();
                        break;
                    case DOWN:
                        this.controller.moveDown();
                        break;
                    default:
                        switch (keyCode) {
                            // Star opens chat with endState 2, which also hides the timer in the
                            // input bar; unlike handleKeyCode, this path does not check isOnline.
                            case KEY_STAR:
                                this.endState = 2;
                                this.setScreen(16);
                                this.startCursorTask();
                                break;
                            default:
                                break;
                        }
                        break;
                }
                break;
            case 3:
                switch (gameAction) {
                    case -3:
                        // Right soft closes the menu without acting.
                        this.setScreen(this.savedScreen);
                        break;
                    case -2:
                    case FIRE:
                        // The chosen option is recognised by comparing its text with Resources
                        // texts 50 (chat, online only), 21 (screen 5), 22 (screen 4) and 23
                        // (quitGame).
                        if (this.menuOptions[this.menuSelection].equals(Resources.getText(50))) {
                            if (this.isOnline) {
                                this.endState = this.savedScreen;
                                this.setScreen(16);
                                this.startCursorTask();
                            }
                        } else if (this.menuOptions[this.menuSelection].equals(Resources.getText(21))) {
                            this.setScreen(5);
                        } else if (this.menuOptions[this.menuSelection].equals(Resources.getText(22))) {
                            this.setScreen(4);
                        } else if (this.menuOptions[this.menuSelection].equals(Resources.getText(23))) {
                            this.quitGame();
                        }
                        break;
                    case UP:
                        // Selection wraps at both ends. Example: with four options, UP from 0
                        // gives (0 - 1 + 4) % 4 = 3, and DOWN from 3 gives (3 + 1 + 4) % 4 = 0.
                        this.menuSelection = (this.menuSelection - 1 + this.menuOptions.length) % this.menuOptions.length;
                        break;
                    case DOWN:
                        this.menuSelection = (this.menuSelection + 1 + this.menuOptions.length) % this.menuOptions.length;
                        break;
                    default:
                        break;
                }
                break;
            // Screen 4: left soft or fire appends the addResignTurn entry and sends it; the
            // right soft key backs out to screen 1.
            case 4:
                switch (gameAction) {
                    case -3:
                        this.setScreen(1);
                        break;
                    case -2:
                    case FIRE:
                        this.resign();
                        break;
                    default:
                        break;
                }
                break;
            // Screen 5: left soft or fire appends the addPendingTurn entry, sends it and shows
            // screen 2; right soft returns to screen 1.
            case 5:
                switch (gameAction) {
                    case -3:
                        this.setScreen(1);
                        break;
                    case -2:
                    case FIRE:
                        this.offerDraw();
                        break;
                    default:
                        break;
                }
                break;
            // Screen 6 answers the other side: right soft appends addNoTurn and goes to screen 2,
            // while left soft or fire appends addYesTurn and shows screen 7.
            case 6:
                switch (gameAction) {
                    case -3:
                        this.declineDraw();
                        break;
                    case -2:
                    case FIRE:
                        this.acceptDraw();
                        break;
                    default:
                        break;
                }
                break;
            // Result screens: any key reports the outcome through reportResult, which stops all
            // tasks. Screens 7 and 8 send (0, 0) with action 2; 9 and 10 use action 3; 11, 12 and 13 use
            // action 5; 14 and 15 use action 4.
            case 7:
            case 8:
                this.reportResult(0, 0, 2);
                break;
            case 9:
                // With i = playerOne.playerIndex being 0 or 1, screens 9, 11 and 14 send scores
                // (i, 1 - i), and screens 10, 12 and 15 send (1 - i, i). Example: i = 0 on screen
                // 9 sends (0, 1).
                this.reportResult(this.playerOne.playerIndex == 0 ? 0 : 1, this.playerOne.playerIndex == 1 ? 0 : 1, 3);
                break;
            case 10:
                this.reportResult(this.playerOne.playerIndex == 0 ? 1 : 0, this.playerOne.playerIndex == 1 ? 1 : 0, 3);
                break;
            case 11:
                this.reportResult(this.playerOne.playerIndex == 0 ? 0 : 1, this.playerOne.playerIndex == 1 ? 0 : 1, 5);
                break;
            case 12:
                this.reportResult(this.playerOne.playerIndex == 0 ? 1 : 0, this.playerOne.playerIndex == 1 ? 1 : 0, 5);
                break;
            case 13:
                this.reportResult(0, 0, 5);
                break;
            case 14:
                this.reportResult(this.playerOne.playerIndex == 0 ? 0 : 1, this.playerOne.playerIndex == 1 ? 0 : 1, 4);
                break;
            case 15:
                this.reportResult(this.playerOne.playerIndex == 0 ? 1 : 0, this.playerOne.playerIndex == 1 ? 1 : 0, 4);
                break;
            // Chat view. Key decoding and the letter-cycle decision run under inputLock, so they
            // cannot interleave with job 6 resetting the cycle.
            case 16:
                int keyPadIndex = -1;
                synchronized (this.inputLock) {
                    switch (keyCode) {
                        // Toggles upper case for characters typed afterwards and leaves text
                        // already typed as it is.
                        case KEY_POUND:
                            this.capsLock = !this.capsLock;
                            return;
                        // Star leaves chat at once: it stops the cursor blink and timer flash,
                        // shows endState, and returns before the final repaint.
                        case KEY_STAR:
                            this.stopCursorTask();
                            this.stopTimerFlashTask();
                            this.setScreen(this.endState);
                            return;
                        // The index equals the digit.
                        case KEY_NUM0:
                            keyPadIndex = 0;
                            break;
                        case KEY_NUM1:
                            keyPadIndex = 1;
                            break;
                        case KEY_NUM2:
                            keyPadIndex = 2;
                            break;
                        case KEY_NUM3:
                            keyPadIndex = 3;
                            break;
                        case KEY_NUM4:
                            keyPadIndex = 4;
                            break;
                        case KEY_NUM5:
                            keyPadIndex = 5;
                            break;
                        case KEY_NUM6:
                            keyPadIndex = 6;
                            break;
                        case KEY_NUM7:
                            keyPadIndex = 7;
                            break;
                        case KEY_NUM8:
                            keyPadIndex = 8;
                            break;
                        case KEY_NUM9:
                            keyPadIndex = 9;
                            break;
                        default:
                            break;
                    }

                    // A pending cycle is cancelled first. The same digit then advances the cycle
                    // and overwrites the character just typed, a different digit starts a new
                    // character, and a non-digit only ends the cycle.
                    if (this.charCycleTask != null) {
                        this.charCycleTask.cancel();
                        this.charCycleTask = null;
                        if (keyPadIndex == this.lastKey) {
                            // Example with row 2, which starts abc2: pressing 2 three times, each
                            // within 1.5 s of the last, types a, then replaces it with b, then
                            // with c. The modulo wraps back to the row's first character after its
                            // last.
                            this.cycleIndex = (this.cycleIndex + keypadLetters[keyPadIndex].length() + 1) % keypadLetters[keyPadIndex].length();
                            this.replaceCharAtCursor(keypadLetters[keyPadIndex].charAt(this.cycleIndex));
                        } else if (keyPadIndex >= 0) {
                            this.cycleIndex = 0;
                            this.insertChar(keypadLetters[keyPadIndex].charAt(this.cycleIndex));
                        }
                    } else if (keyPadIndex >= 0) {
                        this.cycleIndex = 0;
                        this.insertChar(keypadLetters[keyPadIndex].charAt(this.cycleIndex));
                    }

                    // lastKey becomes -1 for non-digit keys, so a digit pressed next starts a new
                    // character even within 1.5 s.
                    this.lastKey = keyPadIndex;
                }

                // Every digit press starts a fresh job 6, so the cycle stays open for 1.5 s after
                // the latest press.
                if (keyPadIndex != -1) {
                    this.charCycleTask = new Task() {
                        private boolean cancelled;
                        private final TicTacToeCanvas canvas;
                        private final int task;

                        {
                            this.canvas = TicTacToeCanvas.this;
                            // Job 6, so only the input timeout case runs in this instance.
                            this.task = 6;
                        }

                        public final void run() {
                            boolean proceed = true;

                            while (proceed) {
                                proceed = false;

                                try {
                                    switch (this.task) {
                                        case 0:
                                            synchronized (this.canvas.paintLock) {
                                                this.canvas.controller.placeAtCursor();
                                                this.canvas.selectTask = null;
                                            }

                                            this.canvas.repaint();
                                            break;

                                        case 1:
                                            try {
                                                synchronized (this.canvas.scrollLock) {
                                                    int multiplier = 0;

                                                    while (this.canvas.panelY >= 260 && !cancelled) {
                                                        multiplier += 3;
                                                        int delay;
                                                        if ((delay = 40 - multiplier) < 4) {
                                                            delay = 4;
                                                        }

                                                        this.canvas.scrollLock.wait(delay);
                                                        this.canvas.repaint();
                                                        this.canvas.panelY -= 3;
                                                    }

                                                    if (!cancelled) {
                                                        this.canvas.panelY = 260;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                this.canvas.panelY = 260;
                                            }
                                            break;

                                        // Job 2 reverses job 1: panelY grows by 3 px while it is
                                        // below 320, with the same shrinking waits, and ends
                                        // exactly at 320. From 260 that takes 20 steps, and the
                                        // wait is 4 ms from the twelfth step on.
                                        case 2:
                                            try {
                                                synchronized (this.canvas.scrollLock) {
                                                    int multiplier = 0;

                                                    while (this.canvas.panelY < 320 && !cancelled) {
                                                        multiplier += 3;
                                                        int delay;
                                                        if ((delay = 40 - multiplier) < 4) {
                                                            delay = 4;
                                                        }

                                                        this.canvas.scrollLock.wait(delay);
                                                        this.canvas.repaint();
                                                        this.canvas.panelY += 3;
                                                    }

                                                    if (!cancelled) {
                                                        this.canvas.panelY = 320;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // An exception snaps panelY to 320, the end of this
                                                // animation.
                                                this.canvas.panelY = 320;
                                            }
                                            break;

                                        case 3:
                                            try {
                                                while (!cancelled) {
                                                    this.canvas.repaint();
                                                    Thread.sleep(150L);
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                            break;

                                        case 4:
                                            synchronized (this.canvas.hintLock) {
                                                if (!cancelled) {
                                                    try {
                                                        this.canvas.hintLock.wait(2000L);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }

                                            if (!cancelled) {
                                                this.canvas.showHint((String) null);
                                            }
                                            break;

                                        case 5:
                                            while (!cancelled) {
                                                this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                                this.canvas.repaint();
                                                synchronized (this.canvas.dotsLock) {
                                                    try {
                                                        this.canvas.dotsLock.wait(60L);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                            break;

                                        // The wait releases inputLock, so keyPressed can take it,
                                        // cancel this job and continue the cycle. Only an
                                        // uncancelled timeout resets charCycleTask, cycleIndex and
                                        // lastKey, which also lets drawInputBar show the cursor
                                        // again.
                                        case 6:
                                            synchronized (this.canvas.inputLock) {
                                                try {
                                                    this.canvas.inputLock.wait(1500L);
                                                } catch (Exception e) {
                                                }

                                                // Example: pressing 2 at 0 s types a and starts this
                                                // job; 2 again at 1 s cancels it, types b and starts
                                                // another job. With no press by 2.5 s that job
                                                // resets the cycle, so a 2 at 3 s types a new a.
                                                if (!cancelled) {
                                                    this.canvas.charCycleTask = null;
                                                    this.canvas.cycleIndex = 0;
                                                    this.canvas.lastKey = -1;
                                                }
                                            }
                                            break;

                                        case 7:
                                            synchronized (this.canvas.cursorLock) {
                                                try {
                                                    while (!cancelled) {
                                                        this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                                        this.canvas.cursorLock.wait(500L);
                                                    }
                                                } catch (Exception e) {
                                                    proceed = true;
                                                }
                                            }
                                            break;

                                        case 8:
                                            synchronized (this.canvas.blinkLock) {
                                                try {
                                                    while (!cancelled) {
                                                        this.canvas.hintVisible = !this.canvas.hintVisible;
                                                        this.canvas.blinkLock.wait(400L);
                                                    }

                                                    this.canvas.hintVisible = false;
                                                } catch (Exception e) {
                                                    this.canvas.hintVisible = false;
                                                }
                                            }
                                            break;

                                        case 9:
                                            synchronized (this.canvas.pollLock) {
                                                try {
                                                    while (!cancelled) {
                                                        TicTacToe.poll();
                                                        this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                                    }
                                                } catch (Exception e) {
                                                    proceed = true;
                                                }
                                            }
                                            break;

                                        case 10:
                                            synchronized (this.canvas.repeatLock) {
                                                try {
                                                    this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                    this.canvas.repeatLock.wait(500L);

                                                    while (!cancelled) {
                                                        this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                        this.canvas.repeatLock.wait(125L);
                                                    }
                                                } catch (Exception e) {
                                                    proceed = true;
                                                }
                                            }
                                            break;

                                        case 11:
                                            synchronized (this.canvas.winLock) {
                                                int count = 0;

                                                try {
                                                    while (count < 5 && !cancelled) {
                                                        this.canvas.repaint();
                                                        this.canvas.winLock.wait(200L);
                                                        if (this.canvas.flipState == 0) {
                                                            this.canvas.flipState = 1;
                                                        } else {
                                                            this.canvas.flipState = 0;
                                                        }

                                                        this.canvas.controller.showWin = this.canvas.flipState;
                                                        count++;
                                                    }

                                                    this.canvas.controller.showWin = 1;
                                                    if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                                        this.canvas.setScreen(11);
                                                    } else {
                                                        this.canvas.setScreen(12);
                                                    }
                                                } catch (Exception e) {
                                                    proceed = true;
                                                }
                                            }
                                            break;

                                        case 12:
                                            synchronized (this.canvas.timerFlashLock) {
                                                try {
                                                    while (!cancelled) {
                                                        this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                                        this.canvas.timerFlashLock.wait(400L);
                                                    }

                                                    this.canvas.timerHighlighted = false;
                                                } catch (Exception e) {
                                                    this.canvas.timerHighlighted = false;
                                                }
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    proceed = true;
                                }
                            }

                        }

                        // keyPressed calls this while holding inputLock, so the notifyAll on
                        // inputLock wakes the waiting job once keyPressed releases the lock.
                        public final void cancel() {
                            this.cancelled = true;
                            switch (this.task) {
                                case 1:
                                case 2:
                                    this.canvas.scrollLock.notifyAll();
                                    return;
                                case 4:
                                    this.canvas.hintLock.notifyAll();
                                    return;
                                case 5:
                                    this.canvas.dotsLock.notifyAll();
                                    return;
                                case 6:
                                    this.canvas.inputLock.notifyAll();
                                    return;
                                case 7:
                                    this.canvas.cursorLock.notifyAll();
                                    return;
                                case 8:
                                    this.canvas.blinkLock.notifyAll();
                                    return;
                                case 9:
                                    this.canvas.pollLock.notifyAll();
                                    return;
                                case 10:
                                    this.canvas.repeatLock.notifyAll();
                                    return;
                                case 11:
                                    this.canvas.winLock.notifyAll();
                                    break;
                                default:
                                    break;
                            }

                        }
                    };
                    // The job is started outside inputLock; it takes the lock itself before its
                    // 1500 ms wait.
                    TicTacToe.runInBackground(this.charCycleTask);
                } else {
                    switch (gameAction) {
                        // The clear key deletes the character before the cursor, or the first
                        // character when the cursor is at 0.
                        case -8:
                            this.cycleIndex = 0;
                            if (this.inputBuffer.length() > 0) {
                                this.deleteCharBeforeCursor();
                            }
                            break;
                        // Right soft deletes like the clear key; with an empty buffer it leaves
                        // chat and shows endState again.
                        case -3:
                            this.cycleIndex = 0;
                            if (this.inputBuffer.length() == 0) {
                                this.stopCursorTask();
                                this.stopTimerFlashTask();
                                this.setScreen(this.endState);
                            } else {
                                this.deleteCharBeforeCursor();
                            }
                            break;
                        // Left soft adds the text to the log as type 1, passes it to
                        // TicTacToe.sendMessage, then resets the buffer, the slice, the cursor and
                        // the labels.
                        case -2:
                            String message = this.inputBuffer.toString();
                            this.addMessage(message, 1);
                            TicTacToe.sendMessage(message);
                            this.inputBuffer.setLength(0);
                            this.lineScroll = 0;
                            this.messageScroll = 0;
                            this.cursorPos = 0;
                            this.inputWindowLength = 0;
                            this.inputStart = 0;
                            this.cycleIndex = 0;
                            this.setSoftKeys("", Resources.getText(14));
                            break;
                        // UP and DOWN scroll the log by one row; LEFT and RIGHT move the cursor
                        // within 0 and the buffer length.
                        case UP:
                            this.scrollMessagesUp();
                            break;
                        case LEFT:
                            --this.cursorPos;
                            if (this.cursorPos < 0) {
                                this.cursorPos = 0;
                            }

                            // updateInputWindow keeps the moved cursor inside the visible slice.
                            this.updateInputWindow();
                            break;
                        case RIGHT:
                            ++this.cursorPos;
                            if (this.cursorPos > this.inputBuffer.length()) {
                                this.cursorPos = this.inputBuffer.length();
                            }

                            this.updateInputWindow();
                            break;
                        case DOWN:
                            this.scrollMessagesDown();
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Screen 18 quits on left soft or fire and ignores other keys.
            case 18:
                switch (gameAction) {
                    case -2:
                    case FIRE:
                        this.quitGame();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // One repaint covers every change made above.
        this.repaint();
    }

    /**
     * Moves the top row back by one line, crossing into the previous entry's last line. Example:
     * at (2, 0) with entry 1 holding 3 lines, the top becomes (1, 2); at (0, 0) nothing changes.
     */
    private void scrollMessagesUp() {
        if (this.lineScroll == 0) {
            if (this.messageScroll > 0) {
                --this.messageScroll;
                this.lineScroll = this.messageLines[this.messageScroll].length - 1;
            }
        } else {
            --this.lineScroll;
        }

    }

    /**
     * Moves the top row forward by one line, but only while more than nine rows (216 px) remain
     * from the current top, so scrolling stops once the newest line reaches the bottom row. An
     * empty log returns at once.
     */
    private void scrollMessagesDown() {
        if (this.messageLines[this.messageScroll] == null) {
            return;
        }

        if (this.lineScroll < this.messageLines[this.messageScroll].length - 1) {
            if (this.linesHeightFrom(this.messageScroll, this.lineScroll) > 216) {
                ++this.lineScroll;
            }
        } else if (this.linesHeightFrom(this.messageScroll, this.lineScroll) > 216) {
            ++this.messageScroll;
            // A null slot means the last entry was passed, so the move is undone.
            if (this.messageLines[this.messageScroll] == null) {
                --this.messageScroll;
            } else {
                this.lineScroll = 0;
            }
        }

    }

    private void updateScrollPosition() {
        int remainingHeight = 0;

        for (int i = this.messageCount - 1; i >= 0; --i) {
            for (int j = this.messageLines[i].length - 1; j >= 0; --j) {
                remainingHeight += 24;
                if (remainingHeight > 216) {
                    if (j == this.messageLines[i].length - 1) {
                        this.messageScroll = i + 1;
                        this.lineScroll = 0;
                    } else {
                        this.messageScroll = i;
                        this.lineScroll = j + 1;
                    }

                    return;
                }
            }
        }

    }

    /**
     * Height in pixels of every row from (message, line) to the end of the log; the line offset
     * applies to the first entry only. Example: entries of 3 and 2 lines from (0, 1) give (3 - 1)
     * * 24 + 2 * 24 = 96.
     */
    private int linesHeightFrom(int message, int line) {
        int totalHeight = 0;

        for (int i = message; i < 10 && this.messageLines[i] != null; line = 0) {
            totalHeight += (this.messageLines[i].length - line) * 24;
            ++i;
        }

        return totalHeight;
    }

    /**
     * Overwrites the character just typed. cursorPos is at least 1 here, because the cycle only
     * continues right after insertChar moved the cursor, and any other key ends the cycle.
     */
    private void replaceCharAtCursor(char ch) {
        if (this.capsLock) {
            ch = Character.toUpperCase(ch);
        }

        this.inputBuffer.setCharAt(this.cursorPos - 1, ch);
        this.updateInputWindow();
    }

    /**
     * With the cursor at 0 there is nothing before it, so the character after it is removed
     * instead; callers check that the buffer is not empty. When the buffer becomes empty the
     * labels switch back to the empty-input pair.
     */
    private void deleteCharBeforeCursor() {
        if (this.cursorPos == 0) {
            this.inputBuffer.deleteCharAt(0);
        } else {
            this.inputBuffer.deleteCharAt(--this.cursorPos);
        }

        if (this.inputBuffer.length() == 0) {
            this.setSoftKeys("", Resources.getText(14));
        }

        this.updateInputWindow();
    }

    /**
     * Inserts at the cursor, moves the cursor past the new character, and sets the labels used for
     * non-empty input.
     */
    private void insertChar(char ch) {
        if (this.capsLock) {
            ch = Character.toUpperCase(ch);
        }

        this.inputBuffer.insert(this.cursorPos++, ch);
        this.updateInputWindow();
        this.setSoftKeys(Resources.getText(48), Resources.getText(47));
    }

    /**
     * Keeps the cursor inside the visible slice. If the cursor moved to or before the slice start,
     * the slice restarts one character before it; then the start moves right until the cursor fits
     * within the first wrapped 216 px line. Example: if 20 characters fit and the cursor is at 30
     * with the start at 0, the start advances to 10, showing characters 10 to 29.
     */
    private void updateInputWindow() {
        if (this.cursorPos <= this.inputStart && this.cursorPos > 0) {
            this.inputStart = this.cursorPos - 1;
        }

        while (true) {
            // The slice length comes from the first wrapped line, so a break at a space can end
            // the slice before the 216 px are full.
            String visible = wrapFirstLine(this.inputBuffer.toString().substring(this.inputStart), 216, smallFont);
            this.inputWindowLength = visible.length();
            if (this.cursorPos <= this.inputStart + this.inputWindowLength) {
                return;
            }

            ++this.inputStart;
        }
    }

    /**
     * Sends playerOne's log with two score bytes and the action code, passing null for the other
     * log, then stops every job.
     */
    private void reportResult(int firstScore, int secondScore, int action) {
        byte[] scores = new byte[2];
        scores[0] = (byte) firstScore;
        scores[1] = (byte) secondScore;
        this.game.sendResult(0L, 0L, this.playerOne.toBytes(), null, scores, action);
        this.stopAllTasks();
    }

    /**
     * Every task is stopped before TicTacToe.returnToMenu takes over.
     */
    private void quitGame() {
        this.stopAllTasks();
        this.game.returnToMenu();
    }

    /**
     * offerDraw, acceptDraw and declineDraw each append one playerOne entry and send it through
     * finishTurn: pending then screen 2, yes then screen 7, no then screen 2.
     */
    private void offerDraw() {
        this.playerOne.addPendingTurn();
        this.finishTurn(2);
    }

    private void acceptDraw() {
        this.playerOne.addYesTurn();
        this.finishTurn(7);
    }

    private void declineDraw() {
        this.playerOne.addNoTurn();
        this.finishTurn(2);
    }

    /**
     * Appends the addResignTurn entry, sends the log and shows screen 10.
     */
    private void resign() {
        this.playerOne.addResignTurn();
        this.finishTurn(10);
    }

    /**
     * Sets the labels and wrapped text for a screen, starts or stops the jobs tied to it, and only
     * then records the new state. Body texts are wrapped to 180 px.
     */
    public final void setScreen(int state) {
        switch (state) {
            case 1:
            case 2:
                this.setSoftKeys("", Resources.getText(27));
                break;
            case 3:
                this.setSoftKeys(Resources.getText(26), Resources.getText(28));
                break;
            case 4:
                this.setSoftKeys(Resources.getText(24), Resources.getText(25));
                this.menuItems = wrapText(Resources.getText(30), 180, smallFont);
                break;
            case 5:
                this.setSoftKeys(Resources.getText(24), Resources.getText(25));
                this.menuItems = wrapText(Resources.getText(29), 180, smallFont);
                break;
            case 6:
                this.setSoftKeys(Resources.getText(24), Resources.getText(25));
                this.menuItems = wrapText(Resources.getText(31), 180, smallFont);
                break;
            // Screens 7 to 15 stop the poll job, so this canvas makes no more TicTacToe.poll calls
            // while a result is shown.
            case 7:
                this.setSoftKeys(Resources.getText(26), "");
                this.menuItems = wrapText(Resources.getText(33), 180, smallFont);
                this.stopPollTask();
                break;
            case 8:
                this.setSoftKeys(Resources.getText(26), "");
                this.menuItems = wrapText(Resources.getText(32), 180, smallFont);
                this.stopPollTask();
                break;
            case 9:
                this.setSoftKeys(Resources.getText(26), "");
                this.menuItems = wrapText(Resources.getText(35), 180, smallFont);
                this.stopPollTask();
                break;
            case 10:
                this.setSoftKeys(Resources.getText(26), "");
                this.menuItems = wrapText(Resources.getText(34), 180, smallFont);
                this.stopPollTask();
                break;
            case 11:
                this.setSoftKeys(Resources.getText(26), "");
                this.menuItems = wrapText(Resources.getText(37), 180, smallFont);
                this.stopPollTask();
                break;
            case 12:
                this.setSoftKeys(Resources.getText(26), "");
                this.menuItems = wrapText(Resources.getText(36), 180, smallFont);
                this.stopPollTask();
                break;
            case 13:
                this.setSoftKeys(Resources.getText(26), "");
                this.menuItems = wrapText(Resources.getText(38), 180, smallFont);
                this.stopPollTask();
                break;
            case 14:
                this.setSoftKeys(Resources.getText(26), "");
                this.menuItems = wrapText(Resources.getText(39), 180, smallFont);
                this.stopPollTask();
                break;
            case 15:
                this.setSoftKeys(Resources.getText(26), "");
                this.menuItems = wrapText(Resources.getText(40), 180, smallFont);
                this.stopPollTask();
                break;
            // Entering chat stops the hint-icon blink, because the chat view shows new lines
            // itself, and picks the labels by whether any text is waiting.
            case 16:
                this.stopBlinkTask();
                if (this.inputBuffer.length() > 0) {
                    this.setSoftKeys(Resources.getText(48), Resources.getText(47));
                } else {
                    this.setSoftKeys("", Resources.getText(14));
                }
                break;
            // Screen 17 clears both labels and starts job 11, which later moves to screen 11 or
            // 12.
            case 17:
                this.setSoftKeys("", "");
                this.startWinTask();
                break;
            case 18:
                this.setSoftKeys(Resources.getText(26), "");
                break;
            // Any other value, including 0 and 19, clears both labels.
            default:
                this.setSoftKeys("", "");
        }

        // Assigned last, so code that reads screenState during the switch above still sees the
        // previous screen.
        this.screenState = state;
    }

    private void setSoftKeys(String left, String right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    /**
     * Stops every job, including the job 3 repaint loop, so nothing repaints on its own
     * afterwards. screenState is set to 19 directly rather than through setScreen, so the labels
     * stay as they were.
     */
    public final void stopAllTasks() {
        this.screenState = 19;
        if (this.notifyTask != null) {
            this.notifyTask.cancel();
        }

        // The select, scroll, hint and input jobs are cancelled under their own locks; the helpers
        // called below take their locks themselves and also clear their references.
        synchronized (this.paintLock) {
            if (this.selectTask != null) {
                this.selectTask.cancel();
            }
        }

        synchronized (this.scrollLock) {
            if (this.scrollTask != null) {
                this.scrollTask.cancel();
            }
        }

        synchronized (this.hintLock) {
            if (this.hintTask != null) {
                this.hintTask.cancel();
            }
        }

        synchronized (this.inputLock) {
            if (this.charCycleTask != null) {
                this.charCycleTask.cancel();
            }
        }

        this.stopDotsTask();
        this.stopCursorTask();
        this.stopBlinkTask();
        this.stopPollTask();
        this.stopRepeatTask();
        this.stopTimerFlashTask();
    }

    /**
     * Replaces the hint. Any pending job 4 is cancelled; non-null text is then wrapped to 180 px
     * and a new job clears it after 2000 ms, while null clears it at once.
     */
    public final void showHint(String text) {
        synchronized (this.hintLock) {
            if (this.hintTask != null) {
                this.hintTask.cancel();
            }

            if (text != null) {
                this.hintLines = wrapText(text, 180, smallFont);
                this.hintTask = new Task() {
                    private boolean cancelled;
                    private final TicTacToeCanvas canvas;
                    private final int task;

                    {
                        this.canvas = TicTacToeCanvas.this;
                        // Job 4, so only the hint timeout case runs in this instance.
                        this.task = 4;
                    }

                    public final void run() {
                        boolean proceed = true;

                        while (proceed) {
                            proceed = false;

                            try {
                                switch (this.task) {
                                    case 0:
                                        synchronized (this.canvas.paintLock) {
                                            this.canvas.controller.placeAtCursor();
                                            this.canvas.selectTask = null;
                                        }

                                        this.canvas.repaint();
                                        break;

                                    case 1:
                                        try {
                                            synchronized (this.canvas.scrollLock) {
                                                int multiplier = 0;

                                                while (this.canvas.panelY >= 260 && !cancelled) {
                                                    multiplier += 3;
                                                    int delay;
                                                    if ((delay = 40 - multiplier) < 4) {
                                                        delay = 4;
                                                    }

                                                    this.canvas.scrollLock.wait(delay);
                                                    this.canvas.repaint();
                                                    this.canvas.panelY -= 3;
                                                }

                                                if (!cancelled) {
                                                    this.canvas.panelY = 260;
                                                }
                                            }
                                        } catch (Exception e) {
                                            this.canvas.panelY = 260;
                                        }
                                        break;

                                    case 2:
                                        try {
                                            synchronized (this.canvas.scrollLock) {
                                                int multiplier = 0;

                                                while (this.canvas.panelY < 320 && !cancelled) {
                                                    multiplier += 3;
                                                    int delay;
                                                    if ((delay = 40 - multiplier) < 4) {
                                                        delay = 4;
                                                    }

                                                    this.canvas.scrollLock.wait(delay);
                                                    this.canvas.repaint();
                                                    this.canvas.panelY += 3;
                                                }

                                                if (!cancelled) {
                                                    this.canvas.panelY = 320;
                                                }
                                            }
                                        } catch (Exception e) {
                                            this.canvas.panelY = 320;
                                        }
                                        break;

                                    case 3:
                                        try {
                                            while (!cancelled) {
                                                this.canvas.repaint();
                                                Thread.sleep(150L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                        break;

                                    // The wait releases hintLock, which lets showHint enter,
                                    // cancel this job and install a new one.
                                    case 4:
                                        synchronized (this.canvas.hintLock) {
                                            if (!cancelled) {
                                                try {
                                                    this.canvas.hintLock.wait(2000L);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }

                                        // This second cancelled check keeps an older job from
                                        // clearing a hint that has replaced it. showHint(null)
                                        // takes hintLock itself and clears hintLines and hintTask.
                                        if (!cancelled) {
                                            this.canvas.showHint((String) null);
                                        }
                                        break;

                                    case 5:
                                        while (!cancelled) {
                                            this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                            this.canvas.repaint();
                                            synchronized (this.canvas.dotsLock) {
                                                try {
                                                    this.canvas.dotsLock.wait(60L);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                        break;

                                    case 6:
                                        synchronized (this.canvas.inputLock) {
                                            try {
                                                this.canvas.inputLock.wait(1500L);
                                            } catch (Exception e) {
                                            }

                                            if (!cancelled) {
                                                this.canvas.charCycleTask = null;
                                                this.canvas.cycleIndex = 0;
                                                this.canvas.lastKey = -1;
                                            }
                                        }
                                        break;

                                    case 7:
                                        synchronized (this.canvas.cursorLock) {
                                            try {
                                                while (!cancelled) {
                                                    this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                                    this.canvas.cursorLock.wait(500L);
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 8:
                                        synchronized (this.canvas.blinkLock) {
                                            try {
                                                while (!cancelled) {
                                                    this.canvas.hintVisible = !this.canvas.hintVisible;
                                                    this.canvas.blinkLock.wait(400L);
                                                }

                                                this.canvas.hintVisible = false;
                                            } catch (Exception e) {
                                                this.canvas.hintVisible = false;
                                            }
                                        }
                                        break;

                                    // Job 9 reads the interval again on every pass, so a changed
                                    // TicTacToe.getPollInterval value applies from the next wait.
                                    case 9:
                                        synchronized (this.canvas.pollLock) {
                                            try {
                                                while (!cancelled) {
                                                    TicTacToe.poll();
                                                    this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 10:
                                        synchronized (this.canvas.repeatLock) {
                                            try {
                                                this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                this.canvas.repeatLock.wait(500L);

                                                while (!cancelled) {
                                                    this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                    this.canvas.repeatLock.wait(125L);
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 11:
                                        synchronized (this.canvas.winLock) {
                                            int count = 0;

                                            try {
                                                while (count < 5 && !cancelled) {
                                                    this.canvas.repaint();
                                                    this.canvas.winLock.wait(200L);
                                                    if (this.canvas.flipState == 0) {
                                                        this.canvas.flipState = 1;
                                                    } else {
                                                        this.canvas.flipState = 0;
                                                    }

                                                    this.canvas.controller.showWin = this.canvas.flipState;
                                                    count++;
                                                }

                                                this.canvas.controller.showWin = 1;
                                                if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                                    this.canvas.setScreen(11);
                                                } else {
                                                    this.canvas.setScreen(12);
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 12:
                                        synchronized (this.canvas.timerFlashLock) {
                                            try {
                                                while (!cancelled) {
                                                    this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                                    this.canvas.timerFlashLock.wait(400L);
                                                }

                                                this.canvas.timerHighlighted = false;
                                            } catch (Exception e) {
                                                this.canvas.timerHighlighted = false;
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                proceed = true;
                            }
                        }

                    }

                    // showHint calls this while holding hintLock, the lock that the notify for job
                    // 4 targets.
                    public final void cancel() {
                        this.cancelled = true;
                        switch (this.task) {
                            case 1:
                            case 2:
                                this.canvas.scrollLock.notifyAll();
                                return;
                            case 4:
                                this.canvas.hintLock.notifyAll();
                                return;
                            case 5:
                                this.canvas.dotsLock.notifyAll();
                                return;
                            case 6:
                                this.canvas.inputLock.notifyAll();
                                return;
                            case 7:
                                this.canvas.cursorLock.notifyAll();
                                return;
                            case 8:
                                this.canvas.blinkLock.notifyAll();
                                return;
                            case 9:
                                this.canvas.pollLock.notifyAll();
                                return;
                            case 10:
                                this.canvas.repeatLock.notifyAll();
                                return;
                            case 11:
                                this.canvas.winLock.notifyAll();
                                break;
                            default:
                                break;
                        }

                    }
                };
                TicTacToe.runInBackground(this.hintTask);
            } else {
                this.hintLines = null;
                this.hintTask = null;
            }

        }
    }

    /**
     * Starts the hint-icon blink unless one is already running, so each further chat line that
     * arrives outside the chat view adds no extra job.
     */
    private void startBlinkTask() {
        synchronized (this.blinkLock) {
            if (this.blinkTask != null) {
                return;
            }

            this.blinkTask = new Task() {
                private boolean cancelled;
                private final TicTacToeCanvas canvas;
                private final int task;

                {
                    this.canvas = TicTacToeCanvas.this;
                    // Job 8, so only the hint-icon blink case runs in this instance.
                    this.task = 8;
                }

                public final void run() {
                    boolean proceed = true;

                    while (proceed) {
                        proceed = false;

                        try {
                            switch (this.task) {
                                case 0:
                                    synchronized (this.canvas.paintLock) {
                                        this.canvas.controller.placeAtCursor();
                                        this.canvas.selectTask = null;
                                    }

                                    this.canvas.repaint();
                                    break;

                                case 1:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY >= 260 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY -= 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 260;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 260;
                                    }
                                    break;

                                case 2:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY < 320 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY += 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 320;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 320;
                                    }
                                    break;

                                case 3:
                                    try {
                                        while (!cancelled) {
                                            this.canvas.repaint();
                                            Thread.sleep(150L);
                                        }
                                    } catch (Exception e) {
                                        proceed = true;
                                    }
                                    break;

                                case 4:
                                    synchronized (this.canvas.hintLock) {
                                        if (!cancelled) {
                                            try {
                                                this.canvas.hintLock.wait(2000L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }

                                    if (!cancelled) {
                                        this.canvas.showHint((String) null);
                                    }
                                    break;

                                case 5:
                                    while (!cancelled) {
                                        this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                        this.canvas.repaint();
                                        synchronized (this.canvas.dotsLock) {
                                            try {
                                                this.canvas.dotsLock.wait(60L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    break;

                                case 6:
                                    synchronized (this.canvas.inputLock) {
                                        try {
                                            this.canvas.inputLock.wait(1500L);
                                        } catch (Exception e) {
                                        }

                                        if (!cancelled) {
                                            this.canvas.charCycleTask = null;
                                            this.canvas.cycleIndex = 0;
                                            this.canvas.lastKey = -1;
                                        }
                                    }
                                    break;

                                case 7:
                                    synchronized (this.canvas.cursorLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                                this.canvas.cursorLock.wait(500L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                // Toggles hint-icon visibility every 400 ms; wait releases
                                // blinkLock so stopBlinkTask can enter and cancel.
                                case 8:
                                    synchronized (this.canvas.blinkLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.hintVisible = !this.canvas.hintVisible;
                                                this.canvas.blinkLock.wait(400L);
                                            }

                                            // Leaving the loop forces the icon hidden, so a cancel
                                            // during a visible phase does not leave it on screen.
                                            this.canvas.hintVisible = false;
                                        } catch (Exception e) {
                                            this.canvas.hintVisible = false;
                                        }
                                    }
                                    break;

                                case 9:
                                    synchronized (this.canvas.pollLock) {
                                        try {
                                            while (!cancelled) {
                                                TicTacToe.poll();
                                                this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 10:
                                    synchronized (this.canvas.repeatLock) {
                                        try {
                                            this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                            this.canvas.repeatLock.wait(500L);

                                            while (!cancelled) {
                                                this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                this.canvas.repeatLock.wait(125L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 11:
                                    synchronized (this.canvas.winLock) {
                                        int count = 0;

                                        try {
                                            while (count < 5 && !cancelled) {
                                                this.canvas.repaint();
                                                this.canvas.winLock.wait(200L);
                                                if (this.canvas.flipState == 0) {
                                                    this.canvas.flipState = 1;
                                                } else {
                                                    this.canvas.flipState = 0;
                                                }

                                                this.canvas.controller.showWin = this.canvas.flipState;
                                                count++;
                                            }

                                            this.canvas.controller.showWin = 1;
                                            if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                                this.canvas.setScreen(11);
                                            } else {
                                                this.canvas.setScreen(12);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 12:
                                    synchronized (this.canvas.timerFlashLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                                this.canvas.timerFlashLock.wait(400L);
                                            }

                                            this.canvas.timerHighlighted = false;
                                        } catch (Exception e) {
                                            this.canvas.timerHighlighted = false;
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            proceed = true;
                        }
                    }

                }

                // stopBlinkTask calls this under blinkLock, which the job gives up while it waits.
                public final void cancel() {
                    this.cancelled = true;
                    switch (this.task) {
                        case 1:
                        case 2:
                            this.canvas.scrollLock.notifyAll();
                            return;
                        case 4:
                            this.canvas.hintLock.notifyAll();
                            return;
                        case 5:
                            this.canvas.dotsLock.notifyAll();
                            return;
                        case 6:
                            this.canvas.inputLock.notifyAll();
                            return;
                        case 7:
                            this.canvas.cursorLock.notifyAll();
                            return;
                        case 8:
                            this.canvas.blinkLock.notifyAll();
                            return;
                        case 9:
                            this.canvas.pollLock.notifyAll();
                            return;
                        case 10:
                            this.canvas.repeatLock.notifyAll();
                            return;
                        case 11:
                            this.canvas.winLock.notifyAll();
                            break;
                        default:
                            break;
                    }

                }
            };
            // The job is started while blinkLock is held, so its first step waits for that lock
            // until this method returns.
            TicTacToe.runInBackground(this.blinkTask);
        }
    }

    /**
     * Cancels and drops the blink job; job 8 hides the icon on its way out.
     */
    private void stopBlinkTask() {
        synchronized (this.blinkLock) {
            if (this.blinkTask != null) {
                this.blinkTask.cancel();
                this.blinkTask = null;
            }

        }
    }

    /**
     * Starts the timer flash unless one is already running. It is stopped when chat closes with
     * star or with right soft on an empty buffer, and by stopAllTasks.
     */
    private void startTimerFlashTask() {
        synchronized (this.timerFlashLock) {
            // A running flash is kept rather than restarted, so several updates during one chat
            // session share one flash.
            if (this.timerFlashTask != null) {
                return;
            }

            this.timerFlashTask = new Task() {
                private boolean cancelled;
                private final TicTacToeCanvas canvas;
                private final int task;

                {
                    this.canvas = TicTacToeCanvas.this;
                    // Job 12, so only the timer-highlight case runs in this instance.
                    this.task = 12;
                }

                public final void run() {
                    boolean proceed = true;

                    while (proceed) {
                        proceed = false;

                        try {
                            switch (this.task) {
                                case 0:
                                    synchronized (this.canvas.paintLock) {
                                        this.canvas.controller.placeAtCursor();
                                        this.canvas.selectTask = null;
                                    }

                                    this.canvas.repaint();
                                    break;

                                case 1:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY >= 260 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY -= 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 260;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 260;
                                    }
                                    break;

                                case 2:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY < 320 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY += 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 320;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 320;
                                    }
                                    break;

                                case 3:
                                    try {
                                        while (!cancelled) {
                                            this.canvas.repaint();
                                            Thread.sleep(150L);
                                        }
                                    } catch (Exception e) {
                                        proceed = true;
                                    }
                                    break;

                                case 4:
                                    synchronized (this.canvas.hintLock) {
                                        if (!cancelled) {
                                            try {
                                                this.canvas.hintLock.wait(2000L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }

                                    if (!cancelled) {
                                        this.canvas.showHint((String) null);
                                    }
                                    break;

                                case 5:
                                    while (!cancelled) {
                                        this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                        this.canvas.repaint();
                                        synchronized (this.canvas.dotsLock) {
                                            try {
                                                this.canvas.dotsLock.wait(60L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    break;

                                case 6:
                                    synchronized (this.canvas.inputLock) {
                                        try {
                                            this.canvas.inputLock.wait(1500L);
                                        } catch (Exception e) {
                                        }

                                        if (!cancelled) {
                                            this.canvas.charCycleTask = null;
                                            this.canvas.cycleIndex = 0;
                                            this.canvas.lastKey = -1;
                                        }
                                    }
                                    break;

                                case 7:
                                    synchronized (this.canvas.cursorLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                                this.canvas.cursorLock.wait(500L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 8:
                                    synchronized (this.canvas.blinkLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.hintVisible = !this.canvas.hintVisible;
                                                this.canvas.blinkLock.wait(400L);
                                            }

                                            this.canvas.hintVisible = false;
                                        } catch (Exception e) {
                                            this.canvas.hintVisible = false;
                                        }
                                    }
                                    break;

                                case 9:
                                    synchronized (this.canvas.pollLock) {
                                        try {
                                            while (!cancelled) {
                                                TicTacToe.poll();
                                                this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 10:
                                    synchronized (this.canvas.repeatLock) {
                                        try {
                                            this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                            this.canvas.repeatLock.wait(500L);

                                            while (!cancelled) {
                                                this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                this.canvas.repeatLock.wait(125L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 11:
                                    synchronized (this.canvas.winLock) {
                                        int count = 0;

                                        try {
                                            while (count < 5 && !cancelled) {
                                                this.canvas.repaint();
                                                this.canvas.winLock.wait(200L);
                                                if (this.canvas.flipState == 0) {
                                                    this.canvas.flipState = 1;
                                                } else {
                                                    this.canvas.flipState = 0;
                                                }

                                                this.canvas.controller.showWin = this.canvas.flipState;
                                                count++;
                                            }

                                            this.canvas.controller.showWin = 1;
                                            if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                                this.canvas.setScreen(11);
                                            } else {
                                                this.canvas.setScreen(12);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                // Toggles the highlight every 400 ms. cancel does not notify
                                // timerFlashLock, so this stops only after the current wait.
                                case 12:
                                    synchronized (this.canvas.timerFlashLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                                this.canvas.timerFlashLock.wait(400L);
                                            }

                                            // The highlight is cleared on exit so the timer goes
                                            // back to its normal colour.
                                            this.canvas.timerHighlighted = false;
                                        } catch (Exception e) {
                                            this.canvas.timerHighlighted = false;
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            proceed = true;
                        }
                    }

                }

                public final void cancel() {
                    this.cancelled = true;
                    switch (this.task) {
                        case 1:
                        case 2:
                            this.canvas.scrollLock.notifyAll();
                            return;
                        case 4:
                            this.canvas.hintLock.notifyAll();
                            return;
                        case 5:
                            this.canvas.dotsLock.notifyAll();
                            return;
                        case 6:
                            this.canvas.inputLock.notifyAll();
                            return;
                        case 7:
                            this.canvas.cursorLock.notifyAll();
                            return;
                        case 8:
                            this.canvas.blinkLock.notifyAll();
                            return;
                        case 9:
                            this.canvas.pollLock.notifyAll();
                            return;
                        case 10:
                            this.canvas.repeatLock.notifyAll();
                            return;
                        case 11:
                            this.canvas.winLock.notifyAll();
                            break;
                        default:
                            break;
                    }

                }
            };
            TicTacToe.runInBackground(this.timerFlashTask);
        }
    }

    private void stopTimerFlashTask() {
        synchronized (this.timerFlashLock) {
            if (this.timerFlashTask != null) {
                this.timerFlashTask.cancel();
                this.timerFlashTask = null;
            }

        }
    }

    /**
     * Restarts polling. A running poll task is stopped first; the nested stopPollTask takes
     * pollLock again, which this thread already holds.
     */
    private void startPollTask() {
        synchronized (this.pollLock) {
            if (this.pollTask != null) {
                this.stopPollTask();
            }

            // Polling runs only online: playTurns starts this job after the replay, and setScreen
            // stops it on every end screen.
            this.pollTask = new Task() {
                private boolean cancelled;
                private final TicTacToeCanvas canvas;
                private final int task;

                {
                    this.canvas = TicTacToeCanvas.this;
                    // Job 9, so only the polling case runs in this instance.
                    this.task = 9;
                }

                public final void run() {
                    boolean proceed = true;

                    while (proceed) {
                        proceed = false;

                        try {
                            switch (this.task) {
                                case 0:
                                    synchronized (this.canvas.paintLock) {
                                        this.canvas.controller.placeAtCursor();
                                        this.canvas.selectTask = null;
                                    }

                                    this.canvas.repaint();
                                    break;

                                case 1:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY >= 260 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY -= 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 260;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 260;
                                    }
                                    break;

                                case 2:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY < 320 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY += 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 320;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 320;
                                    }
                                    break;

                                case 3:
                                    try {
                                        while (!cancelled) {
                                            this.canvas.repaint();
                                            Thread.sleep(150L);
                                        }
                                    } catch (Exception e) {
                                        proceed = true;
                                    }
                                    break;

                                case 4:
                                    synchronized (this.canvas.hintLock) {
                                        if (!cancelled) {
                                            try {
                                                this.canvas.hintLock.wait(2000L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }

                                    if (!cancelled) {
                                        this.canvas.showHint((String) null);
                                    }
                                    break;

                                case 5:
                                    while (!cancelled) {
                                        this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                        this.canvas.repaint();
                                        synchronized (this.canvas.dotsLock) {
                                            try {
                                                this.canvas.dotsLock.wait(60L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    break;

                                case 6:
                                    synchronized (this.canvas.inputLock) {
                                        try {
                                            this.canvas.inputLock.wait(1500L);
                                        } catch (Exception e) {
                                        }

                                        if (!cancelled) {
                                            this.canvas.charCycleTask = null;
                                            this.canvas.cycleIndex = 0;
                                            this.canvas.lastKey = -1;
                                        }
                                    }
                                    break;

                                case 7:
                                    synchronized (this.canvas.cursorLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                                this.canvas.cursorLock.wait(500L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 8:
                                    synchronized (this.canvas.blinkLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.hintVisible = !this.canvas.hintVisible;
                                                this.canvas.blinkLock.wait(400L);
                                            }

                                            this.canvas.hintVisible = false;
                                        } catch (Exception e) {
                                            this.canvas.hintVisible = false;
                                        }
                                    }
                                    break;

                                // Calls TicTacToe.poll, then waits TicTacToe.getPollInterval()
                                // milliseconds before the next call.
                                case 9:
                                    synchronized (this.canvas.pollLock) {
                                        try {
                                            while (!cancelled) {
                                                TicTacToe.poll();
                                                // A value of 0 blocks until cancel notifies
                                                // pollLock, since Object.wait(0) has no timeout.
                                                this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                            }
                                        } catch (Exception e) {
                                            // An exception from poll or from the wait sets
                                            // proceed, so polling starts over instead of ending.
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 10:
                                    synchronized (this.canvas.repeatLock) {
                                        try {
                                            this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                            this.canvas.repeatLock.wait(500L);

                                            while (!cancelled) {
                                                this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                this.canvas.repeatLock.wait(125L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 11:
                                    synchronized (this.canvas.winLock) {
                                        int count = 0;

                                        try {
                                            while (count < 5 && !cancelled) {
                                                this.canvas.repaint();
                                                this.canvas.winLock.wait(200L);
                                                if (this.canvas.flipState == 0) {
                                                    this.canvas.flipState = 1;
                                                } else {
                                                    this.canvas.flipState = 0;
                                                }

                                                this.canvas.controller.showWin = this.canvas.flipState;
                                                count++;
                                            }

                                            this.canvas.controller.showWin = 1;
                                            if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                                this.canvas.setScreen(11);
                                            } else {
                                                this.canvas.setScreen(12);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 12:
                                    synchronized (this.canvas.timerFlashLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                                this.canvas.timerFlashLock.wait(400L);
                                            }

                                            this.canvas.timerHighlighted = false;
                                        } catch (Exception e) {
                                            this.canvas.timerHighlighted = false;
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            proceed = true;
                        }
                    }

                }

                // stopPollTask calls this under pollLock; the notify ends the current wait
                // whatever its length.
                public final void cancel() {
                    this.cancelled = true;
                    switch (this.task) {
                        case 1:
                        case 2:
                            this.canvas.scrollLock.notifyAll();
                            return;
                        case 4:
                            this.canvas.hintLock.notifyAll();
                            return;
                        case 5:
                            this.canvas.dotsLock.notifyAll();
                            return;
                        case 6:
                            this.canvas.inputLock.notifyAll();
                            return;
                        case 7:
                            this.canvas.cursorLock.notifyAll();
                            return;
                        case 8:
                            this.canvas.blinkLock.notifyAll();
                            return;
                        case 9:
                            this.canvas.pollLock.notifyAll();
                            return;
                        case 10:
                            this.canvas.repeatLock.notifyAll();
                            return;
                        case 11:
                            this.canvas.winLock.notifyAll();
                            break;
                        default:
                            break;
                    }

                }
            };
            TicTacToe.runInBackground(this.pollTask);
        }
    }

    /**
     * Cancels and drops the poll job; called for every end screen from 7 to 15 and by
     * stopAllTasks.
     */
    private void stopPollTask() {
        synchronized (this.pollLock) {
            if (this.pollTask != null) {
                this.pollTask.cancel();
                this.pollTask = null;
            }

        }
    }

    /**
     * Starts the chat cursor blink, toggling every 500 ms. A running blink is cancelled first.
     */
    private void startCursorTask() {
        synchronized (this.cursorLock) {
            if (this.cursorTask != null) {
                this.cursorTask.cancel();
            }

            // Job 7 starts each time the chat view opens: from handleKeyCode, from screen 2 and
            // from the menu.
            this.cursorTask = new Task() {
                private boolean cancelled;
                private final TicTacToeCanvas canvas;
                private final int task;

                {
                    this.canvas = TicTacToeCanvas.this;
                    // Job 7, so only the cursor blink case runs in this instance.
                    this.task = 7;
                }

                public final void run() {
                    boolean proceed = true;

                    while (proceed) {
                        proceed = false;

                        try {
                            switch (this.task) {
                                case 0:
                                    synchronized (this.canvas.paintLock) {
                                        this.canvas.controller.placeAtCursor();
                                        this.canvas.selectTask = null;
                                    }

                                    this.canvas.repaint();
                                    break;

                                case 1:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY >= 260 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY -= 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 260;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 260;
                                    }
                                    break;

                                case 2:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY < 320 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY += 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 320;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 320;
                                    }
                                    break;

                                case 3:
                                    try {
                                        while (!cancelled) {
                                            this.canvas.repaint();
                                            Thread.sleep(150L);
                                        }
                                    } catch (Exception e) {
                                        proceed = true;
                                    }
                                    break;

                                case 4:
                                    synchronized (this.canvas.hintLock) {
                                        if (!cancelled) {
                                            try {
                                                this.canvas.hintLock.wait(2000L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }

                                    if (!cancelled) {
                                        this.canvas.showHint((String) null);
                                    }
                                    break;

                                case 5:
                                    while (!cancelled) {
                                        this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                        this.canvas.repaint();
                                        synchronized (this.canvas.dotsLock) {
                                            try {
                                                this.canvas.dotsLock.wait(60L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    break;

                                case 6:
                                    synchronized (this.canvas.inputLock) {
                                        try {
                                            this.canvas.inputLock.wait(1500L);
                                        } catch (Exception e) {
                                        }

                                        if (!cancelled) {
                                            this.canvas.charCycleTask = null;
                                            this.canvas.cycleIndex = 0;
                                            this.canvas.lastKey = -1;
                                        }
                                    }
                                    break;

                                // Toggles cursor visibility every 500 ms; wait releases cursorLock
                                // so stopCursorTask can enter and cancel.
                                case 7:
                                    synchronized (this.canvas.cursorLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                                this.canvas.cursorLock.wait(500L);
                                            }
                                        } catch (Exception e) {
                                            // cursorVisible keeps its last value on exit; the next
                                            // job 7 carries on by flipping it.
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 8:
                                    synchronized (this.canvas.blinkLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.hintVisible = !this.canvas.hintVisible;
                                                this.canvas.blinkLock.wait(400L);
                                            }

                                            this.canvas.hintVisible = false;
                                        } catch (Exception e) {
                                            this.canvas.hintVisible = false;
                                        }
                                    }
                                    break;

                                case 9:
                                    synchronized (this.canvas.pollLock) {
                                        try {
                                            while (!cancelled) {
                                                TicTacToe.poll();
                                                this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                // This instance never runs job 10. The copy of this case that does
                                // run, in the job built by startRepeatTask, also stops once the
                                // screen leaves 1.
                                case 10:
                                    synchronized (this.canvas.repeatLock) {
                                        try {
                                            this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                            this.canvas.repeatLock.wait(500L);

                                            while (!cancelled) {
                                                this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                this.canvas.repeatLock.wait(125L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 11:
                                    synchronized (this.canvas.winLock) {
                                        int count = 0;

                                        try {
                                            while (count < 5 && !cancelled) {
                                                this.canvas.repaint();
                                                this.canvas.winLock.wait(200L);
                                                if (this.canvas.flipState == 0) {
                                                    this.canvas.flipState = 1;
                                                } else {
                                                    this.canvas.flipState = 0;
                                                }

                                                this.canvas.controller.showWin = this.canvas.flipState;
                                                count++;
                                            }

                                            this.canvas.controller.showWin = 1;
                                            if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                                this.canvas.setScreen(11);
                                            } else {
                                                this.canvas.setScreen(12);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 12:
                                    synchronized (this.canvas.timerFlashLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                                this.canvas.timerFlashLock.wait(400L);
                                            }

                                            this.canvas.timerHighlighted = false;
                                        } catch (Exception e) {
                                            this.canvas.timerHighlighted = false;
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            proceed = true;
                        }
                    }

                }

                // stopCursorTask and startCursorTask call this under cursorLock.
                public final void cancel() {
                    this.cancelled = true;
                    switch (this.task) {
                        case 1:
                        case 2:
                            this.canvas.scrollLock.notifyAll();
                            return;
                        case 4:
                            this.canvas.hintLock.notifyAll();
                            return;
                        case 5:
                            this.canvas.dotsLock.notifyAll();
                            return;
                        case 6:
                            this.canvas.inputLock.notifyAll();
                            return;
                        case 7:
                            this.canvas.cursorLock.notifyAll();
                            return;
                        case 8:
                            this.canvas.blinkLock.notifyAll();
                            return;
                        case 9:
                            this.canvas.pollLock.notifyAll();
                            return;
                        case 10:
                            this.canvas.repeatLock.notifyAll();
                            return;
                        case 11:
                            this.canvas.winLock.notifyAll();
                            break;
                        default:
                            break;
                    }

                }
            };
            TicTacToe.runInBackground(this.cursorTask);
        }
    }

    /**
     * Called when chat closes and by stopAllTasks.
     */
    private void stopCursorTask() {
        synchronized (this.cursorLock) {
            if (this.cursorTask != null) {
                this.cursorTask.cancel();
                this.cursorTask = null;
            }

        }
    }

    /**
     * Starts the rotating dots only when TicTacToe.soundOn is true; a running dots job is
     * cancelled before it is replaced.
     */
    private void startDotsTask() {
        synchronized (this.dotsLock) {
            // With soundOn false, neither dotsVisible nor the job changes.
            if (TicTacToe.soundOn) {
                this.dotsVisible = true;
                if (this.dotsTask != null) {
                    this.dotsTask.cancel();
                }

                // Job 5 runs from handleChoice(3) until handleChoice 0, 1 or 2, an online
                // onRemoteMove, or stopAllTasks.
                this.dotsTask = new Task() {
                    private boolean cancelled;
                    private final TicTacToeCanvas canvas;
                    private final int task;

                    {
                        this.canvas = TicTacToeCanvas.this;
                        // Job 5, so only the colour rotation case runs in this instance.
                        this.task = 5;
                    }

                    public final void run() {
                        boolean proceed = true;

                        while (proceed) {
                            proceed = false;

                            try {
                                switch (this.task) {
                                    case 0:
                                        synchronized (this.canvas.paintLock) {
                                            this.canvas.controller.placeAtCursor();
                                            this.canvas.selectTask = null;
                                        }

                                        this.canvas.repaint();
                                        break;

                                    case 1:
                                        try {
                                            synchronized (this.canvas.scrollLock) {
                                                int multiplier = 0;

                                                while (this.canvas.panelY >= 260 && !cancelled) {
                                                    multiplier += 3;
                                                    int delay;
                                                    if ((delay = 40 - multiplier) < 4) {
                                                        delay = 4;
                                                    }

                                                    this.canvas.scrollLock.wait(delay);
                                                    this.canvas.repaint();
                                                    this.canvas.panelY -= 3;
                                                }

                                                if (!cancelled) {
                                                    this.canvas.panelY = 260;
                                                }
                                            }
                                        } catch (Exception e) {
                                            this.canvas.panelY = 260;
                                        }
                                        break;

                                    case 2:
                                        try {
                                            synchronized (this.canvas.scrollLock) {
                                                int multiplier = 0;

                                                while (this.canvas.panelY < 320 && !cancelled) {
                                                    multiplier += 3;
                                                    int delay;
                                                    if ((delay = 40 - multiplier) < 4) {
                                                        delay = 4;
                                                    }

                                                    this.canvas.scrollLock.wait(delay);
                                                    this.canvas.repaint();
                                                    this.canvas.panelY += 3;
                                                }

                                                if (!cancelled) {
                                                    this.canvas.panelY = 320;
                                                }
                                            }
                                        } catch (Exception e) {
                                            this.canvas.panelY = 320;
                                        }
                                        break;

                                    case 3:
                                        try {
                                            while (!cancelled) {
                                                this.canvas.repaint();
                                                Thread.sleep(150L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                        break;

                                    case 4:
                                        synchronized (this.canvas.hintLock) {
                                            if (!cancelled) {
                                                try {
                                                    this.canvas.hintLock.wait(2000L);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }

                                        if (!cancelled) {
                                            this.canvas.showHint((String) null);
                                        }
                                        break;

                                    case 5:
                                        while (!cancelled) {
                                            // Each step moves dotPhase back one slot with (8 +
                                            // phase - 1) mod 8, so 0 becomes 7. Together with
                                            // drawDots' (i + phase) mod 8, this shifts the colours
                                            // one dot forward every 60 ms.
                                            this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                            this.canvas.repaint();
                                            // Only the 60 ms wait is inside dotsLock; the phase
                                            // change and the repaint request happen outside it.
                                            synchronized (this.canvas.dotsLock) {
                                                try {
                                                    this.canvas.dotsLock.wait(60L);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                        break;

                                    case 6:
                                        synchronized (this.canvas.inputLock) {
                                            try {
                                                this.canvas.inputLock.wait(1500L);
                                            } catch (Exception e) {
                                            }

                                            if (!cancelled) {
                                                this.canvas.charCycleTask = null;
                                                this.canvas.cycleIndex = 0;
                                                this.canvas.lastKey = -1;
                                            }
                                        }
                                        break;

                                    case 7:
                                        synchronized (this.canvas.cursorLock) {
                                            try {
                                                while (!cancelled) {
                                                    this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                                    this.canvas.cursorLock.wait(500L);
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 8:
                                        synchronized (this.canvas.blinkLock) {
                                            try {
                                                while (!cancelled) {
                                                    this.canvas.hintVisible = !this.canvas.hintVisible;
                                                    this.canvas.blinkLock.wait(400L);
                                                }

                                                this.canvas.hintVisible = false;
                                            } catch (Exception e) {
                                                this.canvas.hintVisible = false;
                                            }
                                        }
                                        break;

                                    case 9:
                                        synchronized (this.canvas.pollLock) {
                                            try {
                                                while (!cancelled) {
                                                    TicTacToe.poll();
                                                    this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 10:
                                        synchronized (this.canvas.repeatLock) {
                                            try {
                                                this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                this.canvas.repeatLock.wait(500L);

                                                while (!cancelled) {
                                                    this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                    this.canvas.repeatLock.wait(125L);
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 11:
                                        synchronized (this.canvas.winLock) {
                                            int count = 0;

                                            try {
                                                while (count < 5 && !cancelled) {
                                                    this.canvas.repaint();
                                                    this.canvas.winLock.wait(200L);
                                                    if (this.canvas.flipState == 0) {
                                                        this.canvas.flipState = 1;
                                                    } else {
                                                        this.canvas.flipState = 0;
                                                    }

                                                    this.canvas.controller.showWin = this.canvas.flipState;
                                                    count++;
                                                }

                                                this.canvas.controller.showWin = 1;
                                                if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                                    this.canvas.setScreen(11);
                                                } else {
                                                    this.canvas.setScreen(12);
                                                }
                                            } catch (Exception e) {
                                                proceed = true;
                                            }
                                        }
                                        break;

                                    case 12:
                                        synchronized (this.canvas.timerFlashLock) {
                                            try {
                                                while (!cancelled) {
                                                    this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                                    this.canvas.timerFlashLock.wait(400L);
                                                }

                                                this.canvas.timerHighlighted = false;
                                            } catch (Exception e) {
                                                this.canvas.timerHighlighted = false;
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                proceed = true;
                            }
                        }

                    }

                    // startDotsTask and stopDotsTask call this under dotsLock.
                    public final void cancel() {
                        this.cancelled = true;
                        switch (this.task) {
                            case 1:
                            case 2:
                                this.canvas.scrollLock.notifyAll();
                                return;
                            case 4:
                                this.canvas.hintLock.notifyAll();
                                return;
                            case 5:
                                this.canvas.dotsLock.notifyAll();
                                return;
                            case 6:
                                this.canvas.inputLock.notifyAll();
                                return;
                            case 7:
                                this.canvas.cursorLock.notifyAll();
                                return;
                            case 8:
                                this.canvas.blinkLock.notifyAll();
                                return;
                            case 9:
                                this.canvas.pollLock.notifyAll();
                                return;
                            case 10:
                                this.canvas.repeatLock.notifyAll();
                                return;
                            case 11:
                                this.canvas.winLock.notifyAll();
                                break;
                            default:
                                break;
                        }

                    }
                };
                TicTacToe.runInBackground(this.dotsTask);
            }

        }
    }

    /**
     * Hides the dots at once, even when no job is running, then cancels and drops any job.
     */
    private void stopDotsTask() {
        synchronized (this.dotsLock) {
            this.dotsVisible = false;
            if (this.dotsTask != null) {
                this.dotsTask.cancel();
                this.dotsTask = null;
            }

        }
    }

    /**
     * Restarts the key repeat for each press on screen 1, cancelling any earlier repeat first;
     * keyReleased stops it.
     */
    private void startRepeatTask() {
        synchronized (this.repeatLock) {
            if (this.repeatTask != null) {
                this.repeatTask.cancel();
            }

            this.repeatTask = new Task() {
                private boolean cancelled;
                private final TicTacToeCanvas canvas;
                private final int task;

                {
                    this.canvas = TicTacToeCanvas.this;
                    // Job 10, so only the key-repeat case runs in this instance.
                    this.task = 10;
                }

                public final void run() {
                    boolean proceed = true;

                    while (proceed) {
                        proceed = false;

                        try {
                            switch (this.task) {
                                case 0:
                                    synchronized (this.canvas.paintLock) {
                                        this.canvas.controller.placeAtCursor();
                                        this.canvas.selectTask = null;
                                    }

                                    this.canvas.repaint();
                                    break;

                                case 1:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY >= 260 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY -= 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 260;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 260;
                                    }
                                    break;

                                case 2:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY < 320 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY += 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 320;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 320;
                                    }
                                    break;

                                case 3:
                                    try {
                                        while (!cancelled) {
                                            this.canvas.repaint();
                                            Thread.sleep(150L);
                                        }
                                    } catch (Exception e) {
                                        proceed = true;
                                    }
                                    break;

                                case 4:
                                    synchronized (this.canvas.hintLock) {
                                        if (!cancelled) {
                                            try {
                                                this.canvas.hintLock.wait(2000L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }

                                    if (!cancelled) {
                                        this.canvas.showHint((String) null);
                                    }
                                    break;

                                case 5:
                                    while (!cancelled) {
                                        this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                        this.canvas.repaint();
                                        synchronized (this.canvas.dotsLock) {
                                            try {
                                                this.canvas.dotsLock.wait(60L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    break;

                                case 6:
                                    synchronized (this.canvas.inputLock) {
                                        try {
                                            this.canvas.inputLock.wait(1500L);
                                        } catch (Exception e) {
                                        }

                                        if (!cancelled) {
                                            this.canvas.charCycleTask = null;
                                            this.canvas.cycleIndex = 0;
                                            this.canvas.lastKey = -1;
                                        }
                                    }
                                    break;

                                case 7:
                                    synchronized (this.canvas.cursorLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                                this.canvas.cursorLock.wait(500L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 8:
                                    synchronized (this.canvas.blinkLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.hintVisible = !this.canvas.hintVisible;
                                                this.canvas.blinkLock.wait(400L);
                                            }

                                            this.canvas.hintVisible = false;
                                        } catch (Exception e) {
                                            this.canvas.hintVisible = false;
                                        }
                                    }
                                    break;

                                case 9:
                                    synchronized (this.canvas.pollLock) {
                                        try {
                                            while (!cancelled) {
                                                TicTacToe.poll();
                                                this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 10:
                                    synchronized (this.canvas.repeatLock) {
                                        try {
                                            // The first action fires at once, the second after 500
                                            // ms, and then one every 125 ms until keyReleased
                                            // cancels or the action leaves screen 1.
                                            this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                            this.canvas.repeatLock.wait(500L);

                                            while (!cancelled && this.canvas.screenState == 1) {
                                                this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                this.canvas.repeatLock.wait(125L);
                                            }
                                        } catch (Exception e) {
                                            // If handleKeyCode throws, proceed restarts the job:
                                            // the key fires again at once and the 500 ms delay
                                            // starts over.
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 11:
                                    synchronized (this.canvas.winLock) {
                                        int count = 0;

                                        try {
                                            while (count < 5 && !cancelled) {
                                                this.canvas.repaint();
                                                this.canvas.winLock.wait(200L);
                                                if (this.canvas.flipState == 0) {
                                                    this.canvas.flipState = 1;
                                                } else {
                                                    this.canvas.flipState = 0;
                                                }

                                                this.canvas.controller.showWin = this.canvas.flipState;
                                                count++;
                                            }

                                            this.canvas.controller.showWin = 1;
                                            if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                                this.canvas.setScreen(11);
                                            } else {
                                                this.canvas.setScreen(12);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 12:
                                    synchronized (this.canvas.timerFlashLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                                this.canvas.timerFlashLock.wait(400L);
                                            }

                                            this.canvas.timerHighlighted = false;
                                        } catch (Exception e) {
                                            this.canvas.timerHighlighted = false;
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            proceed = true;
                        }
                    }

                }

                // keyReleased reaches this through stopRepeatTask under repeatLock, which wakes
                // the job from its 500 or 125 ms wait.
                public final void cancel() {
                    this.cancelled = true;
                    switch (this.task) {
                        case 1:
                        case 2:
                            this.canvas.scrollLock.notifyAll();
                            return;
                        case 4:
                            this.canvas.hintLock.notifyAll();
                            return;
                        case 5:
                            this.canvas.dotsLock.notifyAll();
                            return;
                        case 6:
                            this.canvas.inputLock.notifyAll();
                            return;
                        case 7:
                            this.canvas.cursorLock.notifyAll();
                            return;
                        case 8:
                            this.canvas.blinkLock.notifyAll();
                            return;
                        case 9:
                            this.canvas.pollLock.notifyAll();
                            return;
                        case 10:
                            this.canvas.repeatLock.notifyAll();
                            return;
                        case 11:
                            this.canvas.winLock.notifyAll();
                            break;
                        default:
                            break;
                    }

                }
            };
            TicTacToe.runInBackground(this.repeatTask);
        }
    }

    private void stopRepeatTask() {
        synchronized (this.repeatLock) {
            if (this.repeatTask != null) {
                this.repeatTask.cancel();
                this.repeatTask = null;
            }

        }
    }

    /**
     * Called from setScreen(17); an earlier win animation is cancelled before the new one starts.
     */
    private void startWinTask() {
        synchronized (this.winLock) {
            if (this.winTask != null) {
                this.winTask.cancel();
            }

            // Job 11 flashes the board's win display and then switches to the result screen.
            this.winTask = new Task() {
                private boolean cancelled;
                private final TicTacToeCanvas canvas;
                private final int task;

                {
                    this.canvas = TicTacToeCanvas.this;
                    // Job 11, so only the win animation case runs in this instance.
                    this.task = 11;
                }

                public final void run() {
                    boolean proceed = true;

                    while (proceed) {
                        proceed = false;

                        try {
                            switch (this.task) {
                                case 0:
                                    synchronized (this.canvas.paintLock) {
                                        this.canvas.controller.placeAtCursor();
                                        this.canvas.selectTask = null;
                                    }

                                    this.canvas.repaint();
                                    break;

                                case 1:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY >= 260 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY -= 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 260;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 260;
                                    }
                                    break;

                                case 2:
                                    try {
                                        synchronized (this.canvas.scrollLock) {
                                            int multiplier = 0;

                                            while (this.canvas.panelY < 320 && !cancelled) {
                                                multiplier += 3;
                                                int delay;
                                                if ((delay = 40 - multiplier) < 4) {
                                                    delay = 4;
                                                }

                                                this.canvas.scrollLock.wait(delay);
                                                this.canvas.repaint();
                                                this.canvas.panelY += 3;
                                            }

                                            if (!cancelled) {
                                                this.canvas.panelY = 320;
                                            }
                                        }
                                    } catch (Exception e) {
                                        this.canvas.panelY = 320;
                                    }
                                    break;

                                case 3:
                                    try {
                                        while (!cancelled) {
                                            this.canvas.repaint();
                                            Thread.sleep(150L);
                                        }
                                    } catch (Exception e) {
                                        proceed = true;
                                    }
                                    break;

                                case 4:
                                    synchronized (this.canvas.hintLock) {
                                        if (!cancelled) {
                                            try {
                                                this.canvas.hintLock.wait(2000L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }

                                    if (!cancelled) {
                                        this.canvas.showHint((String) null);
                                    }
                                    break;

                                case 5:
                                    while (!cancelled) {
                                        this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                        this.canvas.repaint();
                                        synchronized (this.canvas.dotsLock) {
                                            try {
                                                this.canvas.dotsLock.wait(60L);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    break;

                                case 6:
                                    synchronized (this.canvas.inputLock) {
                                        try {
                                            this.canvas.inputLock.wait(1500L);
                                        } catch (Exception e) {
                                        }

                                        if (!cancelled) {
                                            this.canvas.charCycleTask = null;
                                            this.canvas.cycleIndex = 0;
                                            this.canvas.lastKey = -1;
                                        }
                                    }
                                    break;

                                case 7:
                                    synchronized (this.canvas.cursorLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                                this.canvas.cursorLock.wait(500L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 8:
                                    synchronized (this.canvas.blinkLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.hintVisible = !this.canvas.hintVisible;
                                                this.canvas.blinkLock.wait(400L);
                                            }

                                            this.canvas.hintVisible = false;
                                        } catch (Exception e) {
                                            this.canvas.hintVisible = false;
                                        }
                                    }
                                    break;

                                case 9:
                                    synchronized (this.canvas.pollLock) {
                                        try {
                                            while (!cancelled) {
                                                TicTacToe.poll();
                                                this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 10:
                                    synchronized (this.canvas.repeatLock) {
                                        try {
                                            this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                            this.canvas.repeatLock.wait(500L);

                                            while (!cancelled) {
                                                this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                                this.canvas.repeatLock.wait(125L);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                // flipState carries over from earlier runs. Starting from 0, the
                                // five 200 ms steps set showWin to 1, 0, 1, 0, 1, each after a
                                // repaint and a wait. showWin then ends at 1, and screen 11
                                // follows when localSide equals playerOne.playerIndex, otherwise
                                // screen 12.
                                case 11:
                                    synchronized (this.canvas.winLock) {
                                        int count = 0;

                                        try {
                                            while (count < 5 && !cancelled) {
                                                this.canvas.repaint();
                                                this.canvas.winLock.wait(200L);
                                                if (this.canvas.flipState == 0) {
                                                    this.canvas.flipState = 1;
                                                } else {
                                                    this.canvas.flipState = 0;
                                                }

                                                this.canvas.controller.showWin = this.canvas.flipState;
                                                count++;
                                            }

                                            // A cancel ends the flashing early but still falls
                                            // through to setting showWin and the result screen.
                                            this.canvas.controller.showWin = 1;
                                            if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                                this.canvas.setScreen(11);
                                            } else {
                                                this.canvas.setScreen(12);
                                            }
                                        } catch (Exception e) {
                                            proceed = true;
                                        }
                                    }
                                    break;

                                case 12:
                                    synchronized (this.canvas.timerFlashLock) {
                                        try {
                                            while (!cancelled) {
                                                this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                                this.canvas.timerFlashLock.wait(400L);
                                            }

                                            this.canvas.timerHighlighted = false;
                                        } catch (Exception e) {
                                            this.canvas.timerHighlighted = false;
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            proceed = true;
                        }
                    }

                }

                // startWinTask calls this under winLock before it replaces the job.
                public final void cancel() {
                    this.cancelled = true;
                    switch (this.task) {
                        case 1:
                        case 2:
                            this.canvas.scrollLock.notifyAll();
                            return;
                        case 4:
                            this.canvas.hintLock.notifyAll();
                            return;
                        case 5:
                            this.canvas.dotsLock.notifyAll();
                            return;
                        case 6:
                            this.canvas.inputLock.notifyAll();
                            return;
                        case 7:
                            this.canvas.cursorLock.notifyAll();
                            return;
                        case 8:
                            this.canvas.blinkLock.notifyAll();
                            return;
                        case 9:
                            this.canvas.pollLock.notifyAll();
                            return;
                        case 10:
                            this.canvas.repeatLock.notifyAll();
                            return;
                        case 11:
                            this.canvas.winLock.notifyAll();
                            break;
                        default:
                            break;
                    }

                }
            };
            TicTacToe.runInBackground(this.winTask);
        }
    }

    /**
     * menuItems must be set before setScreen(18), which sets only the labels for that screen.
     * stopAllTasks puts screen 19 in between and ends the repaint loop, so the message is painted
     * here. On screen 18, left soft or fire quits.
     */
    public final void showMessage(String text) {
        this.menuItems = wrapText(text, 180, smallFont);
        this.stopAllTasks();
        this.setScreen(18);
        this.repaint();
    }

    /**
     * Adds a type 0 line to the chat log; outside the chat view it also starts the hint-icon
     * blink.
     */
    public final void showLocalMessage(String text) {
        this.addMessage(text, 0);
        if (this.screenState != 16) {
            this.startBlinkTask();
        }

    }

    /**
     * Reacts to a numeric choice: 3 starts the dots, 0 stops them, and 1 and 2 stop them and show
     * screens 14 and 15. Other values do nothing.
     */
    public final void handleChoice(int choice) {
        switch (choice) {
            case 0:
                this.stopDotsTask();
                return;
            case 1:
                this.stopDotsTask();
                this.setScreen(14);
                return;
            case 2:
                this.setScreen(15);
                this.stopDotsTask();
                return;
            case 3:
                this.startDotsTask();
                break;
            default:
                break;
        }
    }

    /**
     * Runs when the canvas is shown: it starts the 150 ms repaint loop and, on the first showing,
     * replays the logs.
     */
    public final void showNotify() {
        // Job 3 repaints every 150 ms while the canvas is shown. The cursor, hint-blink and
        // timer-flash jobs only change fields, so this loop is what puts their changes on screen.
        this.notifyTask = new Task() {
            private boolean cancelled;
            private final TicTacToeCanvas canvas;
            private final int task;

            {
                this.canvas = TicTacToeCanvas.this;
                // Job 3, so only the repaint loop runs in this instance.
                this.task = 3;
            }

            public final void run() {
                boolean proceed = true;

                while (proceed) {
                    proceed = false;

                    try {
                        switch (this.task) {
                            case 0:
                                synchronized (this.canvas.paintLock) {
                                    this.canvas.controller.placeAtCursor();
                                    this.canvas.selectTask = null;
                                }

                                this.canvas.repaint();
                                break;

                            case 1:
                                try {
                                    synchronized (this.canvas.scrollLock) {
                                        int multiplier = 0;

                                        while (this.canvas.panelY >= 260 && !cancelled) {
                                            multiplier += 3;
                                            int delay;
                                            if ((delay = 40 - multiplier) < 4) {
                                                delay = 4;
                                            }

                                            this.canvas.scrollLock.wait(delay);
                                            this.canvas.repaint();
                                            this.canvas.panelY -= 3;
                                        }

                                        if (!cancelled) {
                                            this.canvas.panelY = 260;
                                        }
                                    }
                                } catch (Exception e) {
                                    this.canvas.panelY = 260;
                                }
                                break;

                            case 2:
                                try {
                                    synchronized (this.canvas.scrollLock) {
                                        int multiplier = 0;

                                        while (this.canvas.panelY < 320 && !cancelled) {
                                            multiplier += 3;
                                            int delay;
                                            if ((delay = 40 - multiplier) < 4) {
                                                delay = 4;
                                            }

                                            this.canvas.scrollLock.wait(delay);
                                            this.canvas.repaint();
                                            this.canvas.panelY += 3;
                                        }

                                        if (!cancelled) {
                                            this.canvas.panelY = 320;
                                        }
                                    }
                                } catch (Exception e) {
                                    this.canvas.panelY = 320;
                                }
                                break;

                            case 3:
                                try {
                                    while (!cancelled) {
                                        this.canvas.repaint();
                                        Thread.sleep(150L);
                                    }
                                } catch (Exception e) {
                                    // An exception from repaint or from the sleep restarts the
                                    // loop through proceed.
                                    proceed = true;
                                }
                                break;

                            case 4:
                                synchronized (this.canvas.hintLock) {
                                    if (!cancelled) {
                                        try {
                                            this.canvas.hintLock.wait(2000L);
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                                if (!cancelled) {
                                    this.canvas.showHint((String) null);
                                }
                                break;

                            case 5:
                                while (!cancelled) {
                                    this.canvas.dotPhase = (TicTacToeCanvas.dotColors.length + this.canvas.dotPhase - 1) % TicTacToeCanvas.dotColors.length;
                                    this.canvas.repaint();
                                    synchronized (this.canvas.dotsLock) {
                                        try {
                                            this.canvas.dotsLock.wait(60L);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                break;

                            case 6:
                                synchronized (this.canvas.inputLock) {
                                    try {
                                        this.canvas.inputLock.wait(1500L);
                                    } catch (Exception e) {
                                    }

                                    if (!cancelled) {
                                        this.canvas.charCycleTask = null;
                                        this.canvas.cycleIndex = 0;
                                        this.canvas.lastKey = -1;
                                    }
                                }
                                break;

                            case 7:
                                synchronized (this.canvas.cursorLock) {
                                    try {
                                        while (!cancelled) {
                                            this.canvas.cursorVisible = !this.canvas.cursorVisible;
                                            this.canvas.cursorLock.wait(500L);
                                        }
                                    } catch (Exception e) {
                                        proceed = true;
                                    }
                                }
                                break;

                            case 8:
                                synchronized (this.canvas.blinkLock) {
                                    try {
                                        while (!cancelled) {
                                            this.canvas.hintVisible = !this.canvas.hintVisible;
                                            this.canvas.blinkLock.wait(400L);
                                        }

                                        this.canvas.hintVisible = false;
                                    } catch (Exception e) {
                                        this.canvas.hintVisible = false;
                                    }
                                }
                                break;

                            case 9:
                                synchronized (this.canvas.pollLock) {
                                    try {
                                        while (!cancelled) {
                                            TicTacToe.poll();
                                            this.canvas.pollLock.wait(TicTacToe.getPollInterval());
                                        }
                                    } catch (Exception e) {
                                        proceed = true;
                                    }
                                }
                                break;

                            case 10:
                                synchronized (this.canvas.repeatLock) {
                                    try {
                                        this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                        this.canvas.repeatLock.wait(500L);

                                        while (!cancelled) {
                                            this.canvas.handleKeyCode(this.canvas.lastKeyCode);
                                            this.canvas.repeatLock.wait(125L);
                                        }
                                    } catch (Exception e) {
                                        proceed = true;
                                    }
                                }
                                break;

                            case 11:
                                synchronized (this.canvas.winLock) {
                                    int count = 0;

                                    try {
                                        while (count < 5 && !cancelled) {
                                            this.canvas.repaint();
                                            this.canvas.winLock.wait(200L);
                                            if (this.canvas.flipState == 0) {
                                                this.canvas.flipState = 1;
                                            } else {
                                                this.canvas.flipState = 0;
                                            }

                                            this.canvas.controller.showWin = this.canvas.flipState;
                                            count++;
                                        }

                                        this.canvas.controller.showWin = 1;
                                        if (this.canvas.localSide == this.canvas.playerOne.playerIndex) {
                                            this.canvas.setScreen(11);
                                        } else {
                                            this.canvas.setScreen(12);
                                        }
                                    } catch (Exception e) {
                                        proceed = true;
                                    }
                                }
                                break;

                            case 12:
                                synchronized (this.canvas.timerFlashLock) {
                                    try {
                                        while (!cancelled) {
                                            this.canvas.timerHighlighted = !this.canvas.timerHighlighted;
                                            this.canvas.timerFlashLock.wait(400L);
                                        }

                                        this.canvas.timerHighlighted = false;
                                    } catch (Exception e) {
                                        this.canvas.timerHighlighted = false;
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    } catch (Exception e) {
                        proceed = true;
                    }
                }

            }

            // hideNotify and stopAllTasks call this. Job 3 has no lock to notify, so it stops
            // after at most one 150 ms sleep.
            public final void cancel() {
                this.cancelled = true;
                switch (this.task) {
                    case 1:
                    case 2:
                        this.canvas.scrollLock.notifyAll();
                        return;
                    case 4:
                        this.canvas.hintLock.notifyAll();
                        return;
                    case 5:
                        this.canvas.dotsLock.notifyAll();
                        return;
                    case 6:
                        this.canvas.inputLock.notifyAll();
                        return;
                    case 7:
                        this.canvas.cursorLock.notifyAll();
                        return;
                    case 8:
                        this.canvas.blinkLock.notifyAll();
                        return;
                    case 9:
                        this.canvas.pollLock.notifyAll();
                        return;
                    case 10:
                        this.canvas.repeatLock.notifyAll();
                        return;
                    case 11:
                        this.canvas.winLock.notifyAll();
                        break;
                    default:
                        break;
                }

            }
        };
        TicTacToe.runInBackground(this.notifyTask);
        // computeTurnState never returns 0, so the replay runs only once unless it throws before a
        // screen is set.
        if (this.screenState == 0) {
            this.startTurns();
        }

    }

    /**
     * Ends the repaint loop. showNotify must have run first, because notifyTask is set only there.
     */
    public final void hideNotify() {
        this.notifyTask.cancel();
    }

    /**
     * Returns the first wrapped line only; updateInputWindow uses its length as the number of
     * characters that fit.
     */
    private static String wrapFirstLine(String text, int maxWidth, Font font) {
        return wrapText(text, maxWidth, font)[0];
    }

    /**
     * Splits text into lines no wider than maxWidth. It breaks after the last space seen on the
     * line or, with no space, before the character that overflows, and a line feed always ends a
     * line. Example with 6 px characters and maxWidth 20: in ab cd the c overflows at 24 px, so ab
     * is emitted and cd becomes the second line, with the space dropped.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        // Empty text gives one empty line, so callers can always index [0].
        if (text.length() == 0) {
            return new String[]{text};
        } else {
            Vector lines = new Vector(8);
            char[] chars = text.toCharArray();
            int lineWidth = 0;
            int maxIndex = text.length() - 1;
            int ch = 0;
            int lineStart = 0;
            int lastWordBreak = -1;

            while (true) {
                char currentChar;
                // Code 32 is a space and marks a possible break; code 10 is a line feed, which
                // closes the current line at once.
                if ((currentChar = chars[ch]) == 32) {
                    lastWordBreak = ch;
                } else if (currentChar == 10) {
                    lines.addElement(text.substring(lineStart, ch));
                    lineStart = ch + 1;
                    lineWidth = 0;
                    lastWordBreak = -1;
                }

                lineWidth += font.charWidth(chars[ch]);
                // The last character is handled before the width test, so the rest of the text is
                // emitted here as the final line.
                if (ch == maxIndex) {
                    lines.addElement(text.substring(lineStart));
                    String[] result = new String[lines.size()];
                    lines.copyInto(result);
                    return result;
                }

                // On overflow the index does not advance: the overflowing character is measured
                // again on the new line, whose width starts as the width of the text from the
                // break up to it.
                if (lineWidth > maxWidth) {
                    int breakPoint = lastWordBreak != -1 ? lastWordBreak : ch;
                    lines.addElement(text.substring(lineStart, breakPoint));
                    lineWidth = font.stringWidth(text.substring(breakPoint, ch));
                    lineStart = breakPoint;
                    if (lastWordBreak != -1) {
                        ++lineStart;
                    }

                    lastWordBreak = -1;
                } else {
                    ++ch;
                }
            }
        }
    }

    /**
     * True when playerOne has index 0; offline the answer alternates as onRemoteMove swaps the
     * logs.
     */
    public final boolean isFirstSide() {
        if (this.playerOne.playerIndex == 0) {
            return true;
        } else {
            return false;
        }
    }

    // Background job run on its own thread; the job number chosen at creation decides what it does.
    private interface Task extends Runnable {
        /**
         * Implementations set their cancelled flag and, for jobs 1, 2 and 4 to 11, call notifyAll
         * on the matching lock to cut a wait short. Jobs 0, 3 and 12 stop on their own timing.
         */
        void cancel();
    }
}
