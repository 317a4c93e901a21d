/*
 * Plays a whole round through the host from a new game, with seat 0 passing each offer and
 * discarding its cursor tile with OK, then follows the end screens into the next deal. It checks
 * the dealt tile counts, that a discard leaves the hand, that the round's scores sum to zero on
 * top of totals of 2000, and that record 8 goes from 30 to 29 to 28, one step per deal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest extends HostTest {
  /**
   * Each meld counts as three tiles, so a kong's fourth tile is left out of the count.
   */
  static int tilesHeld(final int seat) {
    final AiPlayer player = GameController.players[seat];
    return player.hand.size() + 3 * player.melds.size();
  }

  @Test(timeout = 300000)
  public void aNewGameDealsAndPlaysARoundToItsEndThenDealsTheNext() {
    startGameToSeatZerosTurn();
    assertEquals(29, record(8));
    // Seat 0 holds 17 tiles because it is waiting to discard, while the other seats hold 16.
    assertEquals(17, tilesHeld(0));
    for (int seat = 1; seat < 4; ++seat) {
      assertEquals(16, tilesHeld(seat));
    }
    press(RIGHT);
    final Tile chosen = GameController.cursorTile;
    press(OK);
    assertFalse(GameController.players[0].hand.contains(chosen));
    assertEquals(16, tilesHeld(0));

    waitFor("the round's end", () -> {
      if (passOffer() && seatZeroToDiscard()) {
        press(OK);
      }
      return GameCanvas.screenState == 37;
    });
    int sum = 0;
    for (int seat = 0; seat < 4; ++seat) {
      final AiPlayer player = GameController.players[seat];
      sum += player.score;
      assertEquals(2000 + player.score, player.total);
    }
    assertEquals(0, sum);
    // When activeSeat is -1, the round must have ended with nothing left to draw. Otherwise the
    // seat in activeSeat must have gained.
    if (GameController.activeSeat == -1) {
      assertEquals(0, GameController.getDrawableCount());
    } else {
      assertTrue(GameController.players[GameController.activeSeat].score > 0);
    }
    // Three OKs lead from the result screen through screens 3 and 2 to the next deal.
    press(OK);
    assertEquals(3, GameCanvas.screenState);
    press(OK);
    assertEquals(2, GameCanvas.screenState);
    press(OK);
    waitFor("the next deal", () -> GameCanvas.screenState == 1);
    for (int seat = 0; seat < 4; ++seat) {
      assertEquals(GameController.players[seat].total, record(seat + 1));
    }
    assertEquals(28, record(8));
  }
}
