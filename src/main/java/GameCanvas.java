import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screen. It turns key presses into the static key flags, which GameController.handleKeys
 * reads once per frame, and draws the state that GameController holds. It does not play.
 */
public class GameCanvas extends Canvas {
  // Key flags: 1 while a press is pending; GameController.clearKeys resets them.
  public static int keyUp = 0;
  public static int keyDown = 0;
  public static int keyLeft = 0;
  public static int keyRight = 0;
  public static int keyOk = 0;
  public static int keyFire = 0;
  public static int keyMenu = 0;
  public static int keyExtra = 0;
  public static int keyReset = 0;
  public static int keyBack = 0;
  public static int keyToggle = 0;
  public static int keyNextPlayer = 0;
  // Only cleared; no key sets them.
  public static int keyAux1 = 0;
  public static int keyAux2 = 0;
  public static int keyAux3 = 0;
  public static int keyAux4 = 0;
  public static int keyAux5 = 0;

  /**
   * The program starts on the first title screen; the run loop moves it on to 12 and then to 0.
   */
  public static int screenState = 9;
  public static int menuIndex = 0;
  public static int choiceIndex = 0;
  public static int optionIndex = 0;
  public static int soundChoice = 1;
  public static int savedSpeed = 2;
  public static int difficultyChoice = 0;
  public static int yesNoChoice = 0;
  public static int scrollOffset = 0;
  public static int resultScroll = 0;
  public static int nextHighlight = 0;
  public static int prevHighlight = 0;
  public static int scrollUpFlag = 0;
  public static int scrollDownFlag = 0;
  public static boolean exitPending = false;
  /**
   * Shows the other seats' hands face up.
   */
  public static boolean toggleFlag = false;
  /**
   * The computer players declare a win when their hand allows.
   */
  public static boolean aiWinEnabled = true;
  // The tile editor (screen 100).
  public static int activeHand = 0;
  public static int cursorIndexGlobal = 0;
  public static int swapSource = -1;

  /**
   * Deals left on trial, kept in record 8 of "gamedate".
   */
  public int countdown = 30;
  public boolean paintPending = false;
  // The registration screen (22): dialogState 1 offer, 2 sent, 3 failed, 4 sending.
  public int dialogValue = 4;
  public int dialogState = 1;
  public int viewWidth;
  public int viewHeight;

  // The text list of screens 16, 17 and 19.
  public int listOffset = 0;
  public int cursorPos = 0;
  public int pageIndex = 0;
  private String message = "";
  private Vector lines = new Vector();
  private int listWidth;
  private int listHeight;
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public GameCanvas() {
    setFullScreenMode(true);
    viewWidth = getWidth();
    viewHeight = getHeight();
    listWidth = viewWidth;
    listHeight = viewHeight;
  }

  protected void paint(final Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  protected void keyPressed(final int keyCode) {
    switch (keyCode) {
      case -1:
      case KEY_NUM2:
        keyUp = 1;
        break;
      case -2:
      case KEY_NUM8:
        keyDown = 1;
        break;
      case -3:
      case KEY_NUM4:
        keyLeft = 1;
        break;
      case -4:
      case KEY_NUM6:
        keyRight = 1;
        break;
      case -5:
      case KEY_NUM5:
        keyOk = 1;
        break;
      case -6:
        keyFire = 1;
        if (exitPending) {
          GameController.midlet.quit();
        }
        break;
      case -7:
        keyMenu = 1;
        break;
      case KEY_NUM9:
        keyExtra = 1;
        break;
      case KEY_NUM0:
        keyReset = 1;
        keyBack = 1;
        break;
      case KEY_STAR:
        keyToggle = 1;
        break;
      case KEY_POUND:
        // On the table it opens the tile editor; the flag is not set, or the editor's first frame
        // would switch to the next hand.
        if (screenState == 1 && !exitPending) {
          screenState = 100;
          swapSource = -1;
          activeHand = 0;
          cursorIndexGlobal = 0;
        } else {
          keyNextPlayer = 1;
        }
        break;
    }
  }

  public void flushPaint() {
    repaint();
    serviceRepaints();
    paintPending = false;
  }

  /**
   * The trial is used up: the registration offer, as menu entry 8 opens it.
   */
  public void onTimeout() {
    screenState = 22;
    dialogValue = 4;
    dialogState = 1;
  }

  /**
   * Sends the payment order; paid gives 30 more deals, saved at once.
   */
  public void showDialog(final int... order) {
    if (SmsPayment.send(order)) {
      dialogState = 2;
      countdown += 30;
      Main.game.saveCountdown();
    } else {
      dialogState = 3;
    }
  }

  public void clearList() {
    message = "";
    lines.removeAllElements();
  }

  public void setMessage(final String text) {
    message = text;
    wrapMessage();
  }

  public void setViewport(final int width, final int height) {
    listWidth = width;
    listHeight = height;
    wrapMessage();
  }

  public void scrollUp() {
    if (listOffset > 0) {
      --listOffset;
    }
  }

  public void scrollDown() {
    if (listOffset + listHeight / font.getHeight() < lines.size()) {
      ++listOffset;
    }
  }

  /**
   * Splits the message at '\n' and breaks each part into lines no wider than the viewport.
   */
  private void wrapMessage() {
    lines.removeAllElements();
    int start = 0;
    while (start <= message.length()) {
      int end = message.indexOf('\n', start);
      if (end < 0) {
        end = message.length();
      }
      String part = message.substring(start, end);
      do {
        int count = 1;
        while (count < part.length() && font.substringWidth(part, 0, count + 1) <= listWidth) {
          ++count;
        }
        count = Math.min(count, part.length());
        lines.addElement(part.substring(0, count));
        part = part.substring(count);
      } while (part.length() > 0);
      start = end + 1;
    }
  }
}
