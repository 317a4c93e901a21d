/*
 * With record 8 set to 0, OK opens registration screen 22 instead of a deal and sets the record to
 * -1. SOFT_LEFT fails while SmsPayment answers unpaid, and it restores 29 only after setPaid.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrialTest extends HostTest {
  @Test(timeout = 300000)
  public void aUsedUpTrialOpensRegistrationInsteadOfADealAndOnlyAPaymentAddsDeals() throws Exception {
    final GameCanvas canvas = Main.game.canvas;
    GameController.writeRecord("gamedate", "0", 8);
    Main.game.loadSettings();
    assertEquals(0, canvas.countdown);
    press(OK);
    waitFor("the registration screen", () -> GameCanvas.screenState == 22);
    assertEquals(-1, record(8));
    assertEquals(1, canvas.dialogState);
    assertEquals(4, canvas.dialogValue);
    // The one-second wait shows that no deal follows, since the wall and seat 0's hand both stay
    // empty.
    Thread.sleep(1000);
    assertEquals(22, GameCanvas.screenState);
    assertEquals(0, GameController.wall.size());
    assertEquals(0, GameController.players[0].hand.size());

    press(SOFT_LEFT);
    assertEquals(3, canvas.dialogState);
    assertEquals(-1, record(8));
    press(SOFT_RIGHT);
    assertEquals(1, canvas.dialogState);

    SmsPayment.setPaid(true);
    press(SOFT_LEFT);
    assertEquals(2, canvas.dialogState);
    assertEquals(29, record(8));
    press(SOFT_RIGHT);
    assertEquals(0, GameCanvas.screenState);
  }
}
