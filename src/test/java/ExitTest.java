/*
 * Plays the exit prompt of a started game: the right soft key switches GameCanvas.exitPending on
 * and off, and the left soft key while it is on stops GameController.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends HostTest {
  @Test(timeout = 300000)
  public void theExitPromptCancelsWithTheRightSoftKeyAndQuitsWithTheLeft() {
    startGameToSeatZerosTurn();
    press(SOFT_RIGHT);
    assertTrue(GameCanvas.exitPending);
    press(SOFT_RIGHT);
    assertFalse(GameCanvas.exitPending);
    press(SOFT_RIGHT);
    assertTrue(GameCanvas.exitPending);
    // This calls keyPressed rather than press, because once the game has stopped nothing would
    // take the key and clear it.
    Main.game.canvas.keyPressed(SOFT_LEFT);
    assertFalse(GameController.running);
  }
}
