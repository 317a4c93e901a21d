/*
 * Drives the tile editor through key presses from seat 0's turn on the table. Pound opens it on
 * seat 0. OK on a non-flower wall tile sets it as the swap source and moves the cursor to the
 * hand's first tile. A second OK swaps the two tiles. Pound then steps to the next hand, and 0
 * returns to the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EditorTest extends HostTest {
  @Test(timeout = 300000)
  public void poundOnTheTableOpensTheEditorThatSwapsAWallTileIntoTheHand() {
    startGameToSeatZerosTurn();
    press(Canvas.KEY_POUND);
    assertEquals(100, GameCanvas.screenState);
    assertEquals(0, GameCanvas.activeHand);
    assertEquals(0, GameCanvas.cursorIndexGlobal);
    final TileList wall = GameController.wall;
    final TileList hand = GameController.players[0].hand;
    while (((Tile) wall.elementAt(GameCanvas.cursorIndexGlobal)).isFlower()) {
      press(RIGHT);
    }
    final int wallIndex = GameCanvas.cursorIndexGlobal;
    final Tile fromWall = (Tile) wall.elementAt(wallIndex);
    press(OK);
    assertEquals(wallIndex, GameCanvas.swapSource);
    assertEquals(wall.size(), GameCanvas.cursorIndexGlobal);
    press(RIGHT);
    // Hand index 1: the first OK left the cursor at wall.size(), the hand's first tile, and RIGHT
    // moved it one on.
    final Tile fromHand = (Tile) hand.elementAt(1);
    press(OK);
    assertSame(fromHand, wall.elementAt(wallIndex));
    assertTrue(hand.contains(fromWall));
    assertEquals(-1, GameCanvas.swapSource);
    press(Canvas.KEY_POUND);
    assertEquals(1, GameCanvas.activeHand);
    press(Canvas.KEY_NUM0);
    assertEquals(1, GameCanvas.screenState);
  }
}
