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
  public static int keySoftLeft = 0;
  public static int keySoftRight = 0;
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
  public static boolean showHands = false;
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

  // Colours: the table, text, marks, tile faces and their borders.
  private static final int TABLE = 0x0A5A32, TEXT = 0xFFFFFF, MARK = 0xFFD200, GREY = 0x7F9F8F,
      FACE = 0xFFF8E0, EDGE = 0x403020;
  // Seat 0's tiles are BIG_W x BIG_H; the others' and the lists' are SMALL_W x SMALL_H.
  private static final int BIG_W = 18, BIG_H = 26, SMALL_W = 10, SMALL_H = 21;
  private static final String[] SEAT_NAMES = {"自己", "上家", "对家", "下家"};
  private static final String[] MENU = {"开始游戏", "游戏设置", "难度选择", "游戏帮助", "游戏规则",
      "积分榜", "关于", "更多游戏", "注册", "更多游戏", "退出", "继续游戏"};
  private static final String[] CHOICES = {"胡", "杠", "碰", "吃", "过"};
  private static final String[] LEVELS = {"简单", "普通", "困难"};
  private static final String RANKS = "一二三四五六七八九";
  private static final String SUITS = "万条筒";
  private static final String HONOURS = "东南西北中發白";
  private static final String FLOWERS = "春夏秋冬梅兰竹菊";
  // A die's pips on a 3 x 3 grid, one bit a place, for faces 1 to 6.
  private static final int[] PIPS = {16, 68, 84, 325, 341, 365};

  protected void paint(final Graphics g) {
    g.setFont(font);
    g.setColor(TABLE);
    g.fillRect(0, 0, getWidth(), getHeight());
    switch (screenState) {
      case 9:
        drawCentred(g, new String[] {"示例发行代理", "", "出品"});
        break;
      case 10:
      case 12:
        drawCentred(g, new String[] {"十六张麻将", "", "示例工作室开发"});
        break;
      case 0:
        drawMenu(g);
        break;
      case 44:
        drawDice(g);
        break;
      case 1:
        drawTable(g);
        break;
      case 37:
        drawCentred(g, new String[] {GameController.activeSeat == -1 ? "流局"
            : SEAT_NAMES[GameController.activeSeat] + " 胡了", "", "确定: 看台数", "9: 看牌"});
        break;
      case 3:
        drawFans(g);
        break;
      case 2:
        drawScores(g, "本局得分", true);
        drawHint(g, "确定: 下一局", "返回");
        break;
      case 4:
        drawAllTiles(g);
        break;
      case 15:
        drawTitle(g, "游戏设置");
        drawOption(g, 0, "音效", soundChoice == 1 ? "开" : "关");
        drawOption(g, 1, "速度", "" + GameController.speedLevel);
        drawHint(g, "确定", "取消");
        break;
      case 16:
      case 17:
      case 19:
        drawList(g);
        break;
      case 18:
        drawScores(g, "积分榜", false);
        drawHint(g, "重置", "返回");
        break;
      case 20:
        drawCentred(g, new String[] {"重置所有积分?", "", (yesNoChoice == 1 ? "[是]  否 " : " 是  [否]")});
        drawHint(g, "确定", "返回");
        break;
      case 21:
        drawTitle(g, "难度选择");
        for (int i = 0; i < LEVELS.length; ++i) {
          drawLine(g, LEVELS[i], 40 + i * 20, i == difficultyChoice);
        }
        drawArrows(g, 46 + difficultyChoice * 20, true);
        drawHint(g, "确定", "返回");
        break;
      case 22:
        drawRegistration(g);
        break;
      case 100:
        drawEditor(g);
        break;
    }
  }

  private void drawCentred(final Graphics g, final String[] lines) {
    final int top = (viewHeight - lines.length * font.getHeight()) / 2;
    g.setColor(TEXT);
    for (int i = 0; i < lines.length; ++i) {
      g.drawString(lines[i], viewWidth / 2, top + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }
  }

  private void drawTitle(final Graphics g, final String title) {
    g.setColor(MARK);
    g.drawString(title, viewWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * A centred line; a marked one is framed.
   */
  private void drawLine(final Graphics g, final String text, final int y, final boolean marked) {
    if (marked) {
      g.setColor(MARK);
      g.drawRect(20, y - 2, viewWidth - 41, font.getHeight() + 3);
    }
    g.setColor(marked ? MARK : TEXT);
    g.drawString(text, viewWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * The soft keys' labels on the bottom line.
   */
  private void drawHint(final Graphics g, final String left, final String right) {
    g.setColor(TEXT);
    g.drawString(left, 2, viewHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(right, viewWidth - 2, viewHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Up and down (or left and right) arrows at y; the one just pressed is lit for a frame.
   */
  private void drawArrows(final Graphics g, final int y, final boolean sideways) {
    final int x = viewWidth / 2;
    g.setColor(scrollUpFlag > 0 ? MARK : GREY);
    if (sideways) {
      g.fillTriangle(10, y, 16, y - 6, 16, y + 6);
    } else {
      g.fillTriangle(x, y, x - 6, y + 6, x + 6, y + 6);
    }
    g.setColor(scrollDownFlag > 0 ? MARK : GREY);
    if (sideways) {
      g.fillTriangle(viewWidth - 10, y, viewWidth - 16, y - 6, viewWidth - 16, y + 6);
    } else {
      g.fillTriangle(x, viewHeight - 14, x - 6, viewHeight - 20, x + 6, viewHeight - 20);
    }
    scrollUpFlag = 0;
    scrollDownFlag = 0;
  }

  /**
   * Twelve entries; those the keys cannot reach now are grey.
   */
  private void drawMenu(final Graphics g) {
    drawTitle(g, "十六张麻将");
    final boolean started = GameController.gameStarted;
    for (int i = 0; i < MENU.length; ++i) {
      final int y = 22 + i * 15;
      final boolean reachable = (i < 6 || i > 8) && (started ? i > 0 : i < 11);
      if (i == menuIndex) {
        g.setColor(nextHighlight + prevHighlight > 0 ? TEXT : MARK);
        g.fillRect(30, y - 1, viewWidth - 60, font.getHeight() + 2);
        g.setColor(TABLE);
      } else {
        g.setColor(reachable ? TEXT : GREY);
      }
      g.drawString(MENU[i], viewWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    }
    nextHighlight = Math.max(0, nextHighlight - 1);
    prevHighlight = Math.max(0, prevHighlight - 1);
  }

  private void drawDice(final Graphics g) {
    final int dealer = GameController.dealerSeat;
    drawCentred(g, new String[] {GameController.windNames[GameController.roundWind] + "风圈", "",
        "庄家: " + SEAT_NAMES[dealer] + " (" + GameController.windNames[GameController.seatWinds[dealer]] + ")",
        "", "", "", ""});
    for (int die = 0; die < 2; ++die) {
      final int x = viewWidth / 2 - 34 + die * 40;
      final int y = viewHeight / 2 + 8;
      g.setColor(FACE);
      g.fillRoundRect(x, y, 28, 28, 6, 6);
      final int face = (GameController.stepCounter / 2 + die * 3) % 6 + 1;
      g.setColor(face == 1 || face == 4 ? 0xD02020 : EDGE);
      for (int pip = 0; pip < 9; ++pip) {
        if ((PIPS[face - 1] >> pip & 1) == 1) {
          g.fillArc(x + 3 + pip % 3 * 8, y + 3 + pip / 3 * 8, 6, 6, 0, 360);
        }
      }
    }
  }

  /**
   * Seat 1 to 3 in rows at the top, the discard and prompts in the middle, seat 0 at the bottom.
   */
  private void drawTable(final Graphics g) {
    final AiPlayer[] players = GameController.players;
    g.setColor(TEXT);
    g.drawString(GameController.windNames[GameController.roundWind] + "风圈 余" + GameController.getDrawableCount()
        + " 自己:" + GameController.windNames[GameController.seatWinds[0]] + " 花" + players[0].bonusTiles.size(),
        2, 0, Graphics.TOP | Graphics.LEFT);
    for (int seat = 1; seat < 4; ++seat) {
      final AiPlayer player = players[seat];
      final int y = 13 + (seat - 1) * 35;
      g.setColor(seat == GameController.currentPlayer ? MARK : TEXT);
      g.drawString(SEAT_NAMES[seat] + " " + GameController.windNames[GameController.seatWinds[seat]] + " "
          + player.hand.size() + "张 花" + player.bonusTiles.size(), 2, y, Graphics.TOP | Graphics.LEFT);
      final TileList shown = flowersAndMelds(player);
      if (showHands) {
        shown.addAll(player.hand);
      }
      drawSmallTiles(g, shown, 2, y + 12, viewWidth - 4, 1);
      drawBanner(g, seat, viewWidth - 24, y);
    }
    // The game thread changes these while a paint runs, so each is read once.
    final Tile discard = GameController.selectedTile;
    final int discarder = GameController.discarder;
    final Tile preview = GameController.previewTile;
    if (discard != null && discarder != -1) {
      g.setColor(TEXT);
      g.drawString(SEAT_NAMES[discarder] + "打出", 4, 126, Graphics.TOP | Graphics.LEFT);
      drawTile(g, discard, 44, 120, true, false);
    }
    if (preview != null) {
      g.setColor(MARK);
      g.drawString("补花", 96, 126, Graphics.TOP | Graphics.LEFT);
      drawTile(g, preview, 124, 120, true, false);
    }
    drawBanner(g, 0, viewWidth - 24, 120);
    drawHand(g, players[0]);
    if (GameController.menuState == 1) {
      int x = 4;
      for (int i = 0; i < CHOICES.length; ++i) {
        if (GameController.enabledChoices[i]) {
          g.setColor(i == choiceIndex ? MARK : FACE);
          g.fillRect(x, 148, 18, 15);
          g.setColor(EDGE);
          g.drawString(CHOICES[i], x + 9, 150, Graphics.TOP | Graphics.HCENTER);
          x += 22;
        }
      }
    } else if (GameController.menuState == 3) {
      final Tile option = players[0].getOptionCard(choiceIndex);
      g.setColor(MARK);
      g.drawString("杠 < " + (choiceIndex + 1) + "/" + players[0].options.size() + " >", 4, 150, Graphics.TOP | Graphics.LEFT);
      if (option != null) {
        drawTile(g, option, 80, 138, true, true);
      }
    }
    if (exitPending) {
      g.setColor(EDGE);
      g.fillRect(24, 70, viewWidth - 48, 50);
      g.setColor(MARK);
      g.drawRect(24, 70, viewWidth - 49, 49);
      g.drawString("退出游戏?", viewWidth / 2, 78, Graphics.TOP | Graphics.HCENTER);
      g.drawString("左软键: 是  右软键: 否", viewWidth / 2, 96, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * A seat's flowers, then its melds' tiles.
   */
  private static TileList flowersAndMelds(final AiPlayer player) {
    final TileList shown = (TileList) player.bonusTiles.clone();
    final TileList melds = (TileList) player.melds.clone();
    for (int m = 0; m < melds.size(); ++m) {
      shown.addAll((TileList) melds.elementAt(m));
    }
    return shown;
  }

  /**
   * 胡/杠/碰/吃 beside the seat that just called, while GameController shows it.
   */
  private void drawBanner(final Graphics g, final int seat, final int x, final int y) {
    if (GameController.bannerSeat == seat && GameController.bannerAction >= 0 && GameController.bannerAction < 4) {
      g.setColor(0xD02020);
      g.fillRect(x, y, 20, 20);
      g.setColor(TEXT);
      g.drawString(CHOICES[GameController.bannerAction], x + 10, y + 4, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Seat 0's melds and hand in rows of rowWidth, as GameController.moveCursor walks them: the
   * first row holds the melds (3 tiles each) and then the hand's first tiles, the second row the
   * rest; a 3n+2 hand's last tile stands one slot apart. With melds filling the first row they are
   * drawn small there and the whole hand goes to the second row. Tiles with drawn set are raised.
   */
  private void drawHand(final Graphics g, final AiPlayer player) {
    final int rowWidth = GameController.rowWidth;
    final TileList melds = (TileList) player.melds.clone();
    final TileList hand = (TileList) player.hand.clone();
    final int meldTiles = melds.size() * 3;
    final int top = viewHeight - 2 * BIG_H - 2;
    final TileList meldRow = new TileList();
    for (int m = 0; m < melds.size(); ++m) {
      final TileList meld = (TileList) melds.elementAt(m);
      for (int i = 0; i < 3; ++i) {
        meldRow.addElement(meld.elementAt(i));
      }
    }
    final int firstRow = meldTiles < rowWidth ? rowWidth - meldTiles : 0;
    if (meldTiles < rowWidth) {
      for (int i = 0; i < meldTiles; ++i) {
        drawTile(g, (Tile) meldRow.elementAt(i), 2 + i * BIG_W, top, true, false);
      }
    } else {
      drawSmallTiles(g, meldRow, 2, top + 2, viewWidth - 4, 1);
    }
    final int size = hand.size();
    for (int i = 0; i < size; ++i) {
      final Tile tile = (Tile) hand.elementAt(i);
      final boolean apart = i == size - 1 && size % 3 == 2;
      final int x = 2 + (i < firstRow ? meldTiles + i : i - firstRow) * BIG_W + (apart ? 6 : 0);
      final int y = (i < firstRow ? top : top + BIG_H + 2) - (tile.drawn ? 4 : 0);
      drawTile(g, tile, x, y, true, tile == GameController.cursorTile);
    }
  }

  /**
   * Small tiles from x in rows no wider than width, from y down; returns the y below them.
   */
  private int drawSmallTiles(final Graphics g, final TileList tiles, final int x, int y, final int width, final int gap) {
    final int perRow = Math.max(1, width / (SMALL_W + gap));
    for (int i = 0; i < tiles.size(); ++i) {
      drawTile(g, (Tile) tiles.elementAt(i), x + i % perRow * (SMALL_W + gap), y + i / perRow * (SMALL_H + 1), false, false);
    }
    return y + (tiles.size() + perRow - 1) / perRow * (SMALL_H + 1);
  }

  /**
   * A box with the rank above the suit (万/条/筒), an honour's name or a flower's by code.
   */
  private void drawTile(final Graphics g, final Tile tile, final int x, final int y, final boolean big, final boolean marked) {
    final int w = big ? BIG_W - 1 : SMALL_W;
    final int h = big ? BIG_H - 1 : SMALL_H;
    g.setColor(FACE);
    g.fillRect(x, y, w, h);
    g.setColor(marked ? 0xD02020 : EDGE);
    g.drawRect(x, y, w - 1, h - 1);
    if (marked) {
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
    String top = "";
    String bottom = "";
    if (tile.suit >= 1 && tile.suit <= 3) {
      top = RANKS.substring(tile.rank - 1, tile.rank);
      bottom = SUITS.substring(tile.suit - 1, tile.suit);
      g.setColor(new int[] {0xB01010, 0x107020, 0x1030A0}[tile.suit - 1]);
    } else if (tile.suit == 4) {
      top = HONOURS.substring(tile.rank - 1, tile.rank);
      g.setColor(tile.rank == 5 ? 0xB01010 : tile.rank == 6 ? 0x107020 : EDGE);
    } else if (tile.isFlower()) {
      top = FLOWERS.substring(tile.code - 137, tile.code - 136);
      bottom = "花";
      g.setColor(0x8020A0);
    }
    final int step = big ? 12 : 10;
    g.drawString(top, x + w / 2, y + (big ? 1 : 0), Graphics.TOP | Graphics.HCENTER);
    g.drawString(bottom, x + w / 2, y + (big ? 1 : 0) + step, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * The fans FanScorer counted, four lines from scrollOffset * 4, and their total; none for a
   * draw.
   */
  private void drawFans(final Graphics g) {
    drawTitle(g, "台数");
    g.setColor(TEXT);
    if (GameController.activeSeat == -1) {
      g.drawString("流局", viewWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);
    } else {
      final Vector fans = wrap(FanScorer.describeFans(), viewWidth);
      for (int i = 0; i < 4 && scrollOffset * 4 + i < fans.size(); ++i) {
        g.drawString((String) fans.elementAt(scrollOffset * 4 + i), 20, 30 + i * 20, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(MARK);
      g.drawString("共 " + FanScorer.totalFan + " 台", viewWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
      drawArrows(g, 20, false);
    }
    drawHint(g, "确定", "返回");
  }

  /**
   * Each seat's running total, and with round set this deal's score too.
   */
  private void drawScores(final Graphics g, final String title, final boolean round) {
    drawTitle(g, title);
    for (int seat = 0; seat < 4; ++seat) {
      final AiPlayer player = GameController.players[seat];
      final int y = 40 + seat * 24;
      g.setColor(TEXT);
      g.drawString(SEAT_NAMES[seat], 16, y, Graphics.TOP | Graphics.LEFT);
      if (round) {
        g.setColor(player.score > 0 ? MARK : TEXT);
        g.drawString((player.score > 0 ? "+" : "") + player.score, 100, y, Graphics.TOP | Graphics.RIGHT);
      }
      g.setColor(TEXT);
      g.drawString("" + player.total, viewWidth - 16, y, Graphics.TOP | Graphics.RIGHT);
    }
  }

  /**
   * Every seat's flowers and melds, then the discard pile.
   */
  private void drawAllTiles(final Graphics g) {
    int y = 2;
    for (int seat = 0; seat < 4; ++seat) {
      final AiPlayer player = GameController.players[seat];
      final TileList shown = flowersAndMelds(player);
      g.setColor(TEXT);
      g.drawString(SEAT_NAMES[seat].substring(0, 1), 2, y + 4, Graphics.TOP | Graphics.LEFT);
      y = Math.max(y + SMALL_H + 1, drawSmallTiles(g, shown, 14, y, viewWidth - 16, 0));
    }
    g.setColor(MARK);
    g.drawLine(0, y + 1, viewWidth, y + 1);
    drawSmallTiles(g, (TileList) GameController.discardPile.clone(), 2, y + 4, viewWidth - 4, 0);
  }

  private void drawOption(final Graphics g, final int index, final String name, final String value) {
    drawLine(g, name + "   < " + value + " >", 50 + index * 30, index == optionIndex);
  }

  /**
   * The text list: the lines from listOffset that fit the viewport.
   */
  private void drawList(final Graphics g) {
    g.setColor(TEXT);
    for (int i = 0; i < listHeight / font.getHeight() && listOffset + i < lines.size(); ++i) {
      g.drawString((String) lines.elementAt(listOffset + i), 0, i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(scrollUpFlag > 0 ? MARK : GREY);
    if (listOffset > 0) {
      g.fillTriangle(viewWidth - 6, 0, viewWidth - 11, 6, viewWidth - 1, 6);
    }
    g.setColor(scrollDownFlag > 0 ? MARK : GREY);
    if (listOffset + listHeight / font.getHeight() < lines.size()) {
      g.fillTriangle(viewWidth - 6, viewHeight - 1, viewWidth - 11, viewHeight - 7, viewWidth - 1, viewHeight - 7);
    }
    scrollUpFlag = 0;
    scrollDownFlag = 0;
  }

  private void drawRegistration(final Graphics g) {
    drawTitle(g, "注册");
    final int[] texts = {0, 7, 4, 5, 8};
    final Vector text = wrap(GameController.getHelpText(texts[dialogState]), viewWidth - 8);
    g.setColor(TEXT);
    for (int i = 0; i < text.size(); ++i) {
      g.drawString((String) text.elementAt(i), 4, 22 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    if (dialogState == 1) {
      drawLine(g, "▲ " + dialogValue + " ▼", viewHeight - 40, true);
      drawHint(g, "确定", "返回");
    } else if (dialogState != 4) {
      drawHint(g, "", "返回");
    }
  }

  /**
   * The wall and the active hand as one list in rows of 10 (up and down move by 10), scrolled to
   * the cursor; hand tiles are framed, the cursor and the chosen source marked.
   */
  private void drawEditor(final Graphics g) {
    final TileList wall = (TileList) GameController.wall.clone();
    final TileList hand = (TileList) GameController.players[activeHand].hand.clone();
    g.setColor(TEXT);
    g.drawString("编辑 " + SEAT_NAMES[activeHand] + " 墙" + wall.size() + " 手" + hand.size(), 2, 0, Graphics.TOP | Graphics.LEFT);
    final int rows = (viewHeight - 14) / (SMALL_H + 2);
    final int first = Math.max(0, cursorIndexGlobal / 10 - rows / 2) * 10;
    for (int i = first; i < wall.size() + hand.size() && i < first + rows * 10; ++i) {
      final int x = 4 + i % 10 * 17;
      final int y = 14 + (i - first) / 10 * (SMALL_H + 2);
      final boolean inHand = i >= wall.size();
      if (inHand || i == cursorIndexGlobal || i == swapSource) {
        g.setColor(i == cursorIndexGlobal ? 0xD02020 : i == swapSource ? MARK : 0x4080FF);
        g.fillRect(x - 2, y - 1, SMALL_W + 4, SMALL_H + 2);
      }
      drawTile(g, (Tile) (inHand ? hand.elementAt(i - wall.size()) : wall.elementAt(i)), x, y, false, false);
    }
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
        keySoftLeft = 1;
        if (exitPending) {
          GameController.midlet.quit();
        }
        break;
      case -7:
        keySoftRight = 1;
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
        // On the table with no prompt showing (exit, or the choices of GameController.menuState) it
        // opens the tile editor; the flag is not set, or the editor's first frame would switch to
        // the next hand.
        if (screenState == 1 && !exitPending && GameController.menuState == 0) {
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
    lines = wrap(message, listWidth);
  }

  public void setViewport(final int width, final int height) {
    listWidth = width;
    listHeight = height;
    lines = wrap(message, listWidth);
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
   * Splits the text at '\n' and breaks each part into lines no wider than width.
   */
  private Vector wrap(final String text, final int width) {
    final Vector lines = new Vector();
    int start = 0;
    while (start <= text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      String part = text.substring(start, end);
      do {
        int count = 1;
        while (count < part.length() && font.substringWidth(part, 0, count + 1) <= width) {
          ++count;
        }
        count = Math.min(count, part.length());
        lines.addElement(part.substring(0, count));
        part = part.substring(count);
      } while (part.length() > 0);
      start = end + 1;
    }
    return lines;
  }
}
