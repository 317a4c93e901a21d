/*
 * Drives four menu screens with the phone's keys and checks each against GameController's fields
 * and the "gamedate" records: options, difficulty, the score reset and the rules text. menuTo
 * needs the menu showing, presses DOWN until menuIndex equals the entry, then opens it with OK.
 * The tests of one class share one host and its in-memory records, so the record values they
 * expect depend on those earlier writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends HostTest {
  /**
   * Only DOWN is pressed, so the loop ends only when the highlight reaches entry going down.
   */
  static void menuTo(final int entry) {
    assertEquals(0, GameCanvas.screenState);
    while (GameCanvas.menuIndex != entry) {
      press(DOWN);
    }
    press(OK);
  }

  @Test
  public void optionsAreSavedOnConfirmRestoredOnCancelAndReadBackAtStart() {
    // From the defaults that StartTest reads (records 5 and 6 as 1 and 4), LEFT lowers the first
    // row to 0, DOWN moves to the second row and RIGHT raises it to 5. SOFT_LEFT then confirms and
    // writes both records.
    menuTo(1);
    assertEquals(15, GameCanvas.screenState);
    press(LEFT);
    press(DOWN);
    press(RIGHT);
    press(SOFT_LEFT);
    assertEquals(0, GameCanvas.screenState);
    assertEquals(0, record(5));
    assertEquals(5, record(6));

    // On the second visit the speed shows as 4. SOFT_RIGHT cancels, so the field goes back to 5
    // and record 6 keeps 5.
    menuTo(1);
    press(DOWN);
    press(LEFT);
    assertEquals(4, GameController.speedLevel);
    press(SOFT_RIGHT);
    assertEquals(5, GameController.speedLevel);
    assertEquals(5, record(6));

    // The fields are set to other values first, so the 0 and 5 must come from records 5 and 6
    // through loadSettings.
    GameController.soundEnabled = 1;
    GameController.speedLevel = 2;
    Main.game.loadSettings();
    assertEquals(0, GameController.soundEnabled);
    assertEquals(5, GameController.speedLevel);
  }

  @Test
  public void difficultyIsSavedAndReadBackAtStart() {
    menuTo(2);
    assertEquals(21, GameCanvas.screenState);
    press(LEFT);
    assertEquals(2, GameCanvas.difficultyChoice);
    press(OK);
    assertEquals(2, record(7));
    // Zeroing the field first means the 2 that loadSettings gives must come from record 7.
    GameController.difficulty = 0;
    Main.game.loadSettings();
    assertEquals(2, GameController.difficulty);
  }

  @Test
  public void resettingTheScoresNeedsYes() {
    // A total of 1500 is saved for seat 1 to be watched. OK on the screen reached by SOFT_LEFT
    // leaves it, and only moving RIGHT before OK resets record 2 and the total to 2000.
    GameController.players[1].total = 1500;
    GameController.saveScores();
    menuTo(5);
    assertEquals(18, GameCanvas.screenState);
    press(SOFT_LEFT);
    assertEquals(20, GameCanvas.screenState);
    press(OK);
    assertEquals(1500, record(2));
    press(SOFT_LEFT);
    press(RIGHT);
    press(OK);
    assertEquals(18, GameCanvas.screenState);
    assertEquals(2000, record(2));
    assertEquals(2000, GameController.players[1].total);
    press(SOFT_RIGHT);
  }

  @Test
  public void theRulesTextScrollsWithinItsLines() {
    // UP at the top keeps listOffset at 0, and after enough DOWN presses it stops at its last
    // value, so both ends hold. SOFT_RIGHT returns to the menu with entry 4 still highlighted.
    menuTo(4);
    assertEquals(17, GameCanvas.screenState);
    final GameCanvas canvas = Main.game.canvas;
    press(UP);
    assertEquals(0, canvas.listOffset);
    for (int i = 0; i < 60; ++i) {
      press(DOWN);
    }
    final int last = canvas.listOffset;
    assertTrue(last > 0);
    press(DOWN);
    assertEquals(last, canvas.listOffset);
    press(UP);
    assertEquals(last - 1, canvas.listOffset);
    press(SOFT_RIGHT);
    assertEquals(0, GameCanvas.screenState);
    assertEquals(4, GameCanvas.menuIndex);
  }
}
