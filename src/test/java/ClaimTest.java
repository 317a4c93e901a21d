import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

public class ClaimTest extends HostTest {
  static int count(final TileList list, final int kind) {
    int n = 0;
    for (int i = 0; i < list.size(); ++i) {
      final Tile tile = (Tile) list.elementAt(i);
      n += tile.kind == kind && !tile.isFlower() ? 1 : 0;
    }
    return n;
  }

  /**
   * Moves tiles of one kind so that lists[i] holds want[i] of them, each swapped with a tile of
   * another kind; seat 0's cursor tile stays where it is.
   */
  static void arrange(final int kind, final TileList[] lists, final int[] want) {
    for (int from = 0; from < lists.length; ++from) {
      for (int to = 0; to < lists.length; ++to) {
        while (count(lists[from], kind) > want[from] && count(lists[to], kind) < want[to]) {
          final Tile tile = pick(lists[from], kind, true);
          final Tile other = pick(lists[to], kind, false);
          lists[from].setElementAt(other, lists[from].indexOf(tile));
          lists[to].setElementAt(tile, lists[to].indexOf(other));
        }
      }
    }
  }

  static Tile pick(final TileList list, final int kind, final boolean ofKind) {
    for (int i = 0; ; ++i) {
      final Tile tile = (Tile) list.elementAt(i);
      if ((tile.kind == kind) == ofKind && tile != GameController.cursorTile && !tile.isFlower()) {
        return tile;
      }
    }
  }

  @Test(timeout = 300000)
  public void seatZeroAnswersAnOfferByPongingTheDiscard() {
    startGameToSeatZerosTurn();
    // Seat 0 gets two tiles of an honour and seats 2 and 3 one each, with none left to draw: a
    // computer player discards a lone honour before its other tiles.
    final AiPlayer[] players = GameController.players;
    final TileList[] lists = {players[0].hand, players[1].hand, players[2].hand,
        players[3].hand, GameController.wall, GameController.discardPile};
    int kind = 11;
    int left = 0;
    while (left < 3 && --kind > 3) {
      left = 0;
      for (int i = 0; i < lists.length; ++i) {
        left += count(lists[i], kind);
      }
    }
    assumeTrue(left >= 3);
    final int honour = kind;
    arrange(honour, lists, new int[] {2, 0, left - 3, 1, 0, 0});
    for (int seat = 0; seat < 4; ++seat) {
      GameController.sortCards(players[seat].hand);
    }
    final int melds = players[0].melds.size();
    waitFor("the honour to be offered", () -> {
      if (GameController.menuState == 1 && GameController.selectedTile != null
          && GameController.selectedTile.kind == honour) {
        return true;
      }
      if (passOffer() && seatZeroToDiscard()) {
        while (GameController.cursorTile.kind == honour) {
          press(RIGHT);
        }
        press(OK);
      }
      return false;
    });
    while (GameCanvas.choiceIndex != 2) {
      press(RIGHT);
    }
    press(OK);
    waitFor("seat 0 to discard", HostTest::seatZeroToDiscard);
    final TileList meld = (TileList) players[0].melds.elementAt(melds);
    assertEquals(3, count(meld, honour));
    assertEquals(0, count(players[0].hand, honour));
  }
}
