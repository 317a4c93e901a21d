import java.util.Vector;

/**
 * A Vector of Tile. Hands, walls, melds and discard piles are all kept in one.
 */
public class TileList extends Vector {

  /**
   * A new list holding the same tiles; the tiles themselves are shared.
   */
  public TileList copy() {
    final TileList list = new TileList();
    for (int i = 0; i < size(); ++i) {
      list.addElement(elementAt(i));
    }
    return list;
  }

  /**
   * A new list of this one's tiles less those in tiles; this list is left as it is.
   */
  public TileList without(final TileList tiles) {
    final TileList rest = copy();
    for (int i = 0; i < tiles.size(); ++i) {
      rest.removeElement(tiles.elementAt(i));
    }
    return rest;
  }
}
