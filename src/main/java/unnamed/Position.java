package unnamed;

/**
 * Mutable row/column pair, written as one decimal index by toString and read back by decode.
 */
public final class Position
{
  public int row;
  public int column;

  public Position(int row, int column)
  {
    this.row = row;
    this.column = column;
  }

  // encoded as a single index on a board 19 columns wide
  public final String toString()
  {
    return Integer.toString(column + row * 19);
  }

  /**
   * Inverse of toString, for example "40" gives row 2, column 2.
   */
  public static Position decode(String s)
  {
    int index = Integer.parseInt(s);
    return new Position(index / 19, index % 19);
  }
}
