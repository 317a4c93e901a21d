import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It creates the canvas and the game controller once, loads the
 * saved settings and shows the canvas.
 */
public class Main extends MIDlet {
  public static GameController game;
  /**
   * The starting score of each seat (玩家初始分数为2000).
   */
  public static int startingScore = 2000;
  public GameCanvas screen;

  protected void startApp() {
    if (screen == null) {
      screen = new GameCanvas();
      game = new GameController(this, screen);
      game.loadSettings();
    }
    Display.getDisplay(this).setCurrent(screen);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(final boolean unconditional) {
    GameController.running = false;
  }

  public void quit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
