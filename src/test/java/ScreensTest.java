/*
 * Paints the current screen into an off-screen 176 by 220 Image at many points and counts pixels
 * that differ from the table colour. It walks each menu entry, plays a game to its round's end and
 * opens the registration screen, and finally checks that every listed screen state was painted at
 * least once. painted collects the state of every paint call, including those made inside waitFor
 * loops. It also finds the raised cursor tile by its pixels and checks that OK discards that tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest extends HostTest {
  /**
   * drawn counts every pixel whose low 24 bits differ from this value, ignoring alpha.
   */
  static final int TABLE = 0x0A5A32;
  static final Set<Integer> painted = new HashSet<Integer>();

  /**
   * Paints the current screen into an off-screen Image, checks that it drew more than the table,
   * and returns its pixels.
   */
  static int[] paint() {
    final Image image = Image.createImage(176, 220);
    final int state = GameCanvas.screenState;
    Main.game.canvas.paint(image.getGraphics());
    final int[] rgb = new int[176 * 220];
    image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
    assertTrue("screen " + state + " shows something", drawn(rgb, 0, 220) > 100);
    painted.add(state);
    return rgb;
  }

  /**
   * Counts rows top to bottom - 1, so rows 12 to 118 cover 106 * 176 pixels.
   */
  static int drawn(final int[] rgb, final int top, final int bottom) {
    int n = 0;
    for (int i = top * 176; i < bottom * 176; ++i) {
      n += (rgb[i] & 0xFFFFFF) == TABLE ? 0 : 1;
    }
    return n;
  }

  /**
   * This hides HostTest's startHost, so the host starts only once. Painting inside the wait also
   * records the screens shown before the menu.
   */
  @BeforeClass
  public static void startHost() {
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"});
    waitFor("the menu", () -> paint() != null && GameCanvas.screenState == 0);
  }

  static void open(final int entry, final int screen) {
    paint();
    while (GameCanvas.menuIndex != entry) {
      press(DOWN);
    }
    press(OK);
    assertEquals(screen, GameCanvas.screenState);
    paint();
  }

  @Test(timeout = 300000)
  public void everyScreenDrawsWhatTheGameHolds() {
    open(1, 15);
    press(SOFT_RIGHT);
    open(2, 21);
    press(SOFT_RIGHT);
    open(3, 16);
    press(SOFT_RIGHT);
    open(4, 17);
    press(SOFT_RIGHT);
    open(5, 18);
    press(SOFT_LEFT);
    paint();
    press(SOFT_RIGHT);
    press(SOFT_RIGHT);
    open(0, 44);
    waitFor("seat 0 to discard", () -> paint() != null && passOffer() && seatZeroToDiscard());

    // The others' hands show face up only while the editor's toggle is set; it is opened while
    // the game waits for seat 0, as the player sees it.
    final int hidden = drawn(paint(), 12, 118);
    press(Canvas.KEY_POUND);
    paint();
    press(Canvas.KEY_STAR);
    press(Canvas.KEY_NUM0);
    // Rows 12 to 118 must show over 1000 more drawn pixels than when the toggle was off.
    assertTrue(drawn(paint(), 12, 118) > hidden + 1000);
    passOffer();
    press(Canvas.KEY_POUND);
    press(Canvas.KEY_STAR);
    press(Canvas.KEY_NUM0);
    press(SOFT_RIGHT);
    paint();
    press(SOFT_RIGHT);
    passOffer();

    // The raised tile on the second row is the cursor's, and ok discards it.
    press(LEFT);
    final int[] table = paint();
    int x = 0;
    // Scans row 192 from the left for the first pixel that is not table colour, which is taken as
    // the raised tile's left edge.
    while ((table[192 * 176 + x] & 0xFFFFFF) == TABLE) {
      ++x;
    }
    final int meldTiles = GameController.players[0].melds.size() * 3;
    // The first row holds 8 tiles with meld tiles first, so the second row starts at hand index 8
    // - meldTiles. Tiles sit 18 pixels apart from x = 2, so with no melds and x = 38 the index is
    // 8 + 2 = 10.
    final int index = (meldTiles < 8 ? 8 - meldTiles : 0) + (x - 2) / 18;
    final Tile raised = (Tile) GameController.players[0].hand.elementAt(index);
    assertSame(GameController.cursorTile, raised);
    press(OK);
    assertTrue(!GameController.players[0].hand.contains(raised));
    waitFor("the round's end", () -> {
      if (passOffer() && seatZeroToDiscard()) {
        press(OK);
      }
      return paint() != null && GameCanvas.screenState == 37;
    });
    paint();
    press(Canvas.KEY_NUM9);
    paint();
    press(Canvas.KEY_NUM9);
    press(OK);
    paint();
    press(OK);
    paint();

    // Setting record 8 to 0 and reloading makes the next OK open registration screen 22 instead of
    // dealing, as TrialTest also checks.
    GameController.writeRecord("gamedate", "0", 8);
    Main.game.loadSettings();
    press(OK);
    waitFor("the registration screen", () -> GameCanvas.screenState == 22);
    paint();
    press(SOFT_LEFT);
    paint();
    assertTrue(painted.toString(), painted.containsAll(Arrays.asList(9, 12, 0, 15, 21, 16, 17, 18, 20, 44, 1, 100, 37, 4,
        3, 2, 22)));
  }
}
