import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet Main as the host does, in MicroEmulator's Headless (no window, in-memory
 * record store), once per test class: each class runs in a JVM of its own. The tests play it with
 * the phone's keys through the canvas.
 */
public abstract class HostTest {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7;

  @BeforeClass
  public static void startHost() {
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"});
    waitFor("the menu", () -> GameCanvas.screenState == 0);
  }

  static void waitFor(final String what, final BooleanSupplier condition) {
    final long end = System.currentTimeMillis() + 120000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } catch (InterruptedException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Presses a key and waits until the game thread has taken it.
   */
  static void press(final int keyCode) {
    Main.game.canvas.keyPressed(keyCode);
    waitFor("key " + keyCode + " to be taken", () -> GameCanvas.keyUp + GameCanvas.keyDown
        + GameCanvas.keyLeft + GameCanvas.keyRight + GameCanvas.keyOk + GameCanvas.keySoftLeft
        + GameCanvas.keySoftRight + GameCanvas.keyExtra + GameCanvas.keyReset + GameCanvas.keyToggle
        + GameCanvas.keyNextPlayer == 0);
  }

  static int record(final int recordId) {
    return Integer.parseInt(GameController.readRecord("gamedate", null, recordId));
  }

  /**
   * From the menu: a new game, through the dice, to the table with seat 0 to discard.
   */
  static void startGameToSeatZerosTurn() {
    GameController.speedLevel = 5;
    press(OK);
    assertTrue(GameCanvas.screenState == 44 || GameCanvas.screenState == 1);
    waitFor("seat 0 to discard", () -> passOffer() && seatZeroToDiscard());
  }

  /**
   * Answers an offer showing (胡 杠 碰 吃 过) with 过; true when none is showing.
   */
  static boolean passOffer() {
    if (GameCanvas.screenState != 1 || GameController.menuState != 1) {
      return true;
    }
    while (GameCanvas.screenState == 1 && GameController.menuState == 1 && GameCanvas.choiceIndex != 4) {
      press(RIGHT);
    }
    if (GameCanvas.screenState == 1 && GameController.menuState == 1) {
      press(OK);
    }
    return false;
  }

  static boolean seatZeroToDiscard() {
    return GameCanvas.screenState == 1 && GameController.currentPlayer == 0
        && GameController.menuState == 0 && GameController.cursorTile != null
        && GameController.players[0].hand.size() % 3 == 2;
  }
}
