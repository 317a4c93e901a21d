import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.util.function.Predicate;

import org.junit.Test;

public class ClaimTest extends HostTest {
  static int count(final TileList list, final Predicate<Tile> of) {
    int n = 0;
    for (int i = 0; i < list.size(); ++i) {
      final Tile tile = (Tile) list.elementAt(i);
      n += of.test(tile) && !tile.isFlower() ? 1 : 0;
    }
    return n;
  }

  /**
   * Moves tiles so that lists[i] holds want[i] of those matching of, each swapped with a tile
   * matching other; seat 0's cursor tile stays where it is.
   */
  static void arrange(final Predicate<Tile> of, final Predicate<Tile> other,
      final TileList[] lists, final int[] want) {
    for (int from = 0; from < lists.length; ++from) {
      for (int to = 0; to < lists.length; ++to) {
        while (count(lists[from], of) > want[from] && count(lists[to], of) < want[to]) {
          final Tile tile = pick(lists[from], of);
          final Tile swap = pick(lists[to], other);
          lists[from].setElementAt(swap, lists[from].indexOf(tile));
          lists[to].setElementAt(tile, lists[to].indexOf(swap));
        }
      }
    }
  }

  static Tile pick(final TileList list, final Predicate<Tile> of) {
    for (int i = 0; ; ++i) {
      final Tile tile = (Tile) list.elementAt(i);
      if (of.test(tile) && tile != GameController.cursorTile && !tile.isFlower()) {
        return tile;
      }
    }
  }

  @Test(timeout = 300000)
  public void seatZeroPongsASuitedDiscardWithThreeTilesOfItsFace() {
    startGameToSeatZerosTurn();
    // No 条 is left to draw. Seat 3 holds one, a 5条, and no honour, so a computer player gives
    // it up unless it draws a lone honour; seat 0 holds two 5条 among many other 条.
    final AiPlayer[] players = GameController.players;
    final TileList[] lists = {players[0].hand, players[1].hand, players[2].hand,
        players[3].hand, GameController.wall, GameController.discardPile};
    final Predicate<Tile> suit = tile -> tile.suit == 2;
    final Predicate<Tile> face = tile -> tile.suit == 2 && tile.rank == 5;
    final Predicate<Tile> honour = tile -> tile.suit == 4;
    int left = 0;
    for (int i = 0; i < lists.length; ++i) {
      left += count(lists[i], suit);
    }
    assumeTrue(left == 36);
    arrange(suit, suit.negate(), lists, new int[] {15, 10, 10, 1, 0, 0});
    arrange(face, suit.and(face.negate()), lists, new int[] {2, 1, 0, 1, 0, 0});
    // Seat 3's honours go to the wall.
    final int[] honours = new int[lists.length];
    for (int i = 0; i < lists.length; ++i) {
      honours[i] = count(lists[i], honour);
    }
    honours[4] += honours[3];
    honours[3] = 0;
    arrange(honour, suit.or(honour).negate(), lists, honours);
    for (int seat = 0; seat < 4; ++seat) {
      GameController.sortCards(players[seat].hand);
    }
    final int melds = players[0].melds.size();
    waitFor("a 5条 to be offered", () -> {
      if (GameController.menuState == 1 && GameController.selectedTile != null
          && face.test(GameController.selectedTile)) {
        return true;
      }
      if (passOffer() && seatZeroToDiscard()) {
        while (face.test(GameController.cursorTile)) {
          press(RIGHT);
        }
        press(OK);
      }
      return false;
    });
    final int others = count(players[0].hand, suit) - 2;
    while (GameCanvas.choiceIndex != 2) {
      press(RIGHT);
    }
    press(OK);
    waitFor("seat 0 to discard", HostTest::seatZeroToDiscard);
    final TileList meld = (TileList) players[0].melds.elementAt(melds);
    assertEquals(3, meld.size());
    assertEquals(3, count(meld, face));
    assertEquals(0, count(players[0].hand, face));
    assertEquals(others, count(players[0].hand, suit));
  }
}
