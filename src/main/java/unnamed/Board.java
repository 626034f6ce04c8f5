/*
 * Holds a 19 by 19 grid for a five-in-a-row game and shows a 16 by 16 window of it. A cell holds
 * -1 when empty, 0 for circle and any other index for cross, and each placement is also appended
 * to circleMoves or crossMoves, which draw walks. Cursor keys move the cursor inside the window
 * and scroll the offsets at its edges. After a local move, checkResult looks for a line through
 * the player's last logged move and then either marks the win for the session or hands the turn
 * on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {

    /**
     * Static, so each new Board replaces the shared image.
     */
    private static Image background;
    private Image cursorImage;
    private Image circleImage;
    private Image crossImage;
    private Image highlightImage;
    private TicTacToeCanvas session;
    /**
     * Indexed [row][column].
     */
    private int[][] cells;
    public int currentPlayer;
    /**
     * The move methods keep cursorCol and cursorRow in 0..15 and the offsets in 0..3, so cursor
     * plus offset stays within 0..18.
     */
    private int cursorCol;
    private int cursorRow;
    private int offsetCol;
    private int offsetRow;
    private Position winningLine[];
    /**
     * Capacity 180 per side. checkResult reports a draw only when both lists are full.
     */
    private Position[] circleMoves = new Position[180];
    private int circleCount;
    private Position[] crossMoves = new Position[180];
    private int crossCount;
    /**
     * draw shows the winning line only while this is 0.
     */
    public int showWin;
    /**
     * Set by moveCursorTo and outlined by draw.
     */
    private Position highlight;

    public Board(TicTacToeCanvas session) {
        this.session = session;

        cells = new int[19][19];
        for (int i = 0; i < 19; ++i) {
            for (int j = 0; j < 19; ++j) {
                cells[i][j] = -1;
            }
        }

        cursorImage = Resources.getImage(Resources.IMG_CURSOR);
        circleImage = Resources.getImage(Resources.IMG_CIRCLE);
        crossImage = Resources.getImage(Resources.IMG_CROSS);
        background = Resources.getImage(Resources.IMG_BACKGROUND);
        highlightImage = Resources.getImage(Resources.IMG_WINNING_LINE);
    }

    public final void moveUp() {
        // Moves within the window first. At the top edge it scrolls the window instead, and with
        // offsetRow 0 nothing changes.
        if (cursorRow - 1 >= 0) {
            --cursorRow;
        } else if (offsetRow != 0) {
            --offsetRow;
        }
    }

    public final void moveDown() {
        // Example: cursorRow 15 with offsetRow 2 scrolls to offsetRow 3, and one more press
        // changes nothing.
        if (cursorRow + 1 <= 16 - 1) {
            ++cursorRow;
        } else if (offsetRow != 19 - 16) {
            ++offsetRow;
        }
    }

    public final void moveLeft() {
        if (cursorCol - 1 >= 0) {
            --cursorCol;
        } else if (offsetCol != 0) {
            --offsetCol;
        }
    }

    public final void moveRight() {
        if (cursorCol + 1 <= 16 - 1) {
            ++cursorCol;
        } else if (offsetCol != 19 - 16) {
            ++offsetCol;
        }
    }

    public final void setCell(int playerIndex, Position move) {
        // Unlike placeMove, an occupied cell throws here, and neither the session's log nor the
        // result check is touched.
        if (cells[move.row][move.column] != -1) {
            throw new IllegalArgumentException();
        }
        cells[move.row][move.column] = playerIndex;

        if (playerIndex == 0) {
            circleMoves[circleCount++] = move;
        } else {
            crossMoves[crossCount++] = move;
        }
    }

    private void placeMove(int playerIndex, int row, int column) {
        cells[row][column] = playerIndex;
        Position newPosition = new Position(row, column);
        if (playerIndex == 0) {
            circleMoves[circleCount++] = newPosition;
        } else {
            crossMoves[crossCount++] = newPosition;
        }
        // The move is appended to playerOne's log whatever playerIndex is.
        session.playerOne.addMove(newPosition);
    }

    public final void placeAtCursor() {
        // Example: cursorCol 2 with offsetCol 3 gives grid column 5.
        int col = cursorCol + offsetCol;
        int row = cursorRow + offsetRow;

        // An occupied cell is ignored with no feedback.
        if (cells[row][col] == -1) {
            placeMove(currentPlayer, row, col);
            int status = checkResult(currentPlayer);
            // A draw (status 2) also takes the else branch, so only a win stores winningLine and
            // switches the session to screen 17.
            if (status == 1) {
                winningLine = findWinningLine(currentPlayer);
                session.setScreen(17);
            } else {
                session.onLocalMove();
            }
        }
    }

    /**
     * Both coordinates must lie in 0..18.
     */
    private static boolean isInside(int row, int col) {
        if (row >= 0 && row < 19) {
            if (col < 0 || col >= 19) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Collects five connected cells of the same owner through the given position, or returns null.
    private Position[] findLine(Position initialPosition, int rowDelta, int colDelta) {
        // owner comes from the start cell, so the position must already be occupied; rowDelta
        // moves the row and colDelta the column. Up to four cells are taken in the delta
        // direction, then the rest from the opposite side. Collection stops at five, so a longer
        // run still yields exactly five cells. Example: stones in columns 7 to 11 of one row,
        // starting at 9 with direction (0, 1), give 9, 10, 11, 8, 7. Four in a row gives null.
        int count = 0;
        Position[] line = new Position[5];
        line[count++] = initialPosition;

        int startRow = initialPosition.row;
        int startCol = initialPosition.column;
        int owner = cells[startRow][startCol];

        int i = 1;
        do {
            if (i >= 5) {
                break;
            }
            if (!isInside(startRow + (i * rowDelta), startCol + (i * colDelta)) || cells[startRow + (i * rowDelta)][startCol + (i * colDelta)] != owner) {
                break;
            }
            line[count++] = new Position(startRow + i * rowDelta, startCol + i * colDelta);
            i++;
        } while (true);

        i = -1;
        do {
            if (i <= -5) {
                break;
            }
            if (count >= 5) {
                break;
            }
            if (!isInside(startRow + i * rowDelta, startCol + i * colDelta) || cells[startRow + i * rowDelta][startCol + i * colDelta] != owner) {
                break;
            }
            line[count++] = new Position(startRow + i * rowDelta, startCol + i * colDelta);
            i--;
        } while (true);

        if (count == 5) {
            return line;
        }
        return null;
    }

    private boolean isWinner(int playerIndex) {
        return findWinningLine(playerIndex) != null;
    }

    /**
     * Only lines through the player's last logged move are checked, in the order vertical,
     * horizontal, main diagonal and anti-diagonal. The first line found is returned.
     */
    private Position[] findWinningLine(int playerIndex) {
        Position lastMove;
        Position[] winningLine = null;
        // Any index other than playerOne's reads playerTwo's log.
        if (playerIndex == session.playerOne.playerIndex) {
            lastMove = session.playerOne.lastMove();
        } else {
            lastMove = session.playerTwo.lastMove();
        }

        if (lastMove == null) {
            return null;
        }

        if ((winningLine = findLine(lastMove, 1, 0)) != null) {
            return winningLine;
        }
        if ((winningLine = findLine(lastMove, 0, 1)) != null) {
            return winningLine;
        }
        if ((winningLine = findLine(lastMove, 1, 1)) != null) {
            return winningLine;
        }
        if ((winningLine = findLine(lastMove, -1, 1)) != null) {
            return winningLine;
        }

        return null;
    }

    /**
     * Returns 0 to go on, 1 for a win and 2 for a draw. With no logged move it returns 0.
     */
    public final int checkResult(int playerIndex) {
        Position lastMove;
        if (playerIndex == session.playerOne.playerIndex) {
            lastMove = session.playerOne.lastMove();
        } else {
            lastMove = session.playerTwo.lastMove();
        }

        if (lastMove == null) {
            return 0;
        }

        if (isWinner(playerIndex)) {
            return 1;
        }
        if (circleCount == 180 && crossCount == 180) {
            return 2;
        }

        return 0;
    }

    public final void draw(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        int i;
        int j;

        // Grid to window: subtract the offsets, skip anything outside 0..15, and draw at x 4 +
        // col*14, y 14 + row*14. Example: row 5, column 7 with offsetRow 3 and offsetCol 2 gives
        // window (2, 5) at pixel (74, 42).
        for (i = 0; i < circleCount; ++i) {
            Position setPosition = circleMoves[i];
            j = setPosition.row - offsetRow;
            int col = setPosition.column - offsetCol;
            if (j >= 0 && j < 16 && col >= 0 && col < 16) {
                g.drawImage(circleImage, 4 + col * 14, 14 + j * 14, Graphics.TOP | Graphics.LEFT);
            }
        }

        for (i = 0; i < crossCount; ++i) {
            Position pos = crossMoves[i];
            j = pos.row - offsetRow;
            int col = pos.column - offsetCol;
            if (j >= 0 && j < 16 && col >= 0 && col < 16) {
                g.drawImage(crossImage, 4 + col * 14, 14 + j * 14, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setColor(16763955);
        // Two bars whose position follows the offsets. In integer math x = 4 + offsetCol*225/19,
        // so offsetCol 3 gives 4 + 35 = 39. The side bar does the same for rows, starting from y
        // 14.
        g.fillRect(3 + offsetCol * 225 / 19 + 1, 242, 188, 5);
        g.fillRect(232, 13 + offsetRow * 225 / 19 + 1, 5, 188);

        if (showWin == 0 && winningLine != null) {
            for (i = 0; i < 5; ++i) {
                Position winPos = winningLine[i];
                j = winPos.row - offsetRow;
                int col = winPos.column - offsetCol;
                if (j >= 0 && j < 16 && col >= 0 && col < 16) {
                    g.drawImage(highlightImage, 4 + col * 14, 14 + j * 14, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // The cursor image is anchored at its bottom-left corner, 7 pixels right of and below the
        // cell's top-left corner.
        g.drawImage(cursorImage, 11 + cursorCol * 14, 21 + cursorRow * 14, Graphics.BOTTOM | Graphics.LEFT);
        if (highlight != null) {
            j = highlight.row - offsetRow;
            int col = highlight.column - offsetCol;
            g.setColor(16711680);
            // The marker frame is drawn only when both viewport coordinates are at least 0.
            if (col >= 0 && j >= 0) {
                g.drawRect(3 + col * 14, 13 + j * 14, 14, 14);
            }
        }
    }

    // Scrolls the viewport so the position is visible and marks it.
    public final void moveCursorTo(Position position) {
        if (position != null) {
            int row = position.row - offsetRow;
            int col = position.column - offsetCol;

            // Example: column 18 with offsetCol 0 gives col 18, so offsetCol becomes 3 and
            // cursorCol 15. A position already in view leaves the offsets and cursor alone.
            if (col < 0) {
                offsetCol += col;
                cursorCol = 0;
            }
            if (col >= 16) {
                offsetCol += col - 16 + 1;
                cursorCol = 16 - 1;
            }
            if (row < 0) {
                offsetRow += row;
                cursorRow = 0;
            }
            if (row >= 16) {
                offsetRow += row - 16 + 1;
                cursorRow = 16 - 1;
            }
        }
        // A null position clears the marker.
        highlight = position;
    }
}
