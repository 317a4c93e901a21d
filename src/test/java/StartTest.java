/*
 * Checks right after start that the canvas is current at 176 by 220, that records 1 to 4 hold
 * 2000, and that records 5 to 8 hold 1, 4, 0 and 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends HostTest {
  @Test
  public void theHostStartsMainWhichShowsTheCanvasAndWritesTheDefaultSettings() {
    assertSame(Main.game.canvas, Display.getDisplay(GameController.midlet).getCurrent());
    assertEquals(176, Main.game.canvas.viewWidth);
    assertEquals(220, Main.game.canvas.viewHeight);
    for (int seat = 1; seat <= 4; ++seat) {
      assertEquals(2000, record(seat));
    }
    assertEquals(1, record(5));
    assertEquals(4, record(6));
    assertEquals(0, record(7));
    assertEquals(30, record(8));
  }
}
