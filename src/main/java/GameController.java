/*
 * Runs a four-seat tile game from a frame loop that the constructor starts on its own thread: each
 * frame it applies queued GameState moves, steps the timed screens, acts on the keys GameCanvas
 * recorded, then sleeps and repaints. Moves arrive through enqueueMessage; processMessages offers
 * each discard to the other seats, settles competing claims by the seat-distance priorities in
 * actionValues, and hands the turn on by submitting a 601 or 602 message, with freshly drawn
 * tiles, to the chosen AiPlayer. Most state is static: this class keeps its own game fields and
 * also reads and writes GameCanvas's screen and key fields. A game starts with startRound, and
 * each deal starts with startDealing after the dice screen; between deals rotateSeat has to run
 * before resetGame. Scores and settings persist as UTF strings in records 1 to 8 of one record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;

/**
 * Queued messages and key presses are both handled in run, on the thread the constructor starts,
 * so game state changes between frames rather than during a paint of this loop.
 */
public class GameController implements Runnable, GameConstants {
  /**
   * Static, yet assigned from the constructor; used here for platform requests, the size of text
   * pages and quitting.
   */
  public static Main midlet;
  public static SoundPlayer soundPlayer;
  private Thread thread;
  public GameCanvas canvas;
  public static boolean running = true;
  public static int frameCount = 0;
  /**
   * Frame count for the timed screens 44, 9, 10 and 12; it is zeroed before screen 44 starts and
   * on each move from one timed screen to the next.
   */
  public static int stepCounter = 0;
  /**
   * Milliseconds slept per frame; timed screens count frames, so at 20 ms the 51 frames of screen
   * 12 last a little over a second, plus paint time.
   */
  public static int frameDelay = 20;
  public static AiPlayer[] players;
  /**
   * Tiles built into each wall; the Tile constructor receives 1 to tileCount, and rearrangeWall
   * reads its indicator at index tileCount - 18.
   */
  public static int tileCount = 144;
  public FanScorer fanScorer;
  /**
   * Undrawn tiles in draw order: drawTile takes from the front, drawLastTile from the back.
   * buildShuffledWall swaps in a new list object, so code that needs the current wall must read
   * this field again rather than keep an old reference.
   */
  public static TileList wall = new TileList();
  public static TileList discardPile = new TileList();
  public static int dealerSeat = -1;
  public static int currentPlayer = -1;
  /**
   * Set by rearrangeWall to tileCount - 20, which is 124 for a 144-tile wall.
   */
  public static int reserveIndex;
  /**
   * drawTile refuses to take a tile once the wall is down to this many, 16 by default;
   * drawLastTile ignores it, so kong replacement draws can still come from these tiles.
   */
  public static int reserveSize = 16;
  /**
   * Order value of the indicator tile picked by rearrangeWall.
   */
  public static int flowerValue;
  /**
   * Read by the result screens and rotateSeat; advanceTurn sets it to -1 for a drawn round and
   * resetGame clears it.
   */
  public static int activeSeat = -1;
  /**
   * Ordinary tiles dealt to each seat; flowers drawn during the deal do not count toward it.
   */
  public static int initialHandSize = 16;
  /**
   * When true, startDealing passes the fresh wall through rearrangeWall before any tile is dealt.
   */
  public static boolean bonusEnabled = false;
  public static int specialWinSeat = -1;
  public static int specialWinLoser = -1;
  public static int specialWinType = -1;
  /**
   * While true the frame loop skips processMessages, so queued moves wait; leaving the table with
   * the left soft key sets it and resuming from the menu clears it.
   */
  public static boolean waiting = false;
  /**
   * Also stops message processing while true.
   */
  public static boolean paused = false;
  /**
   * Seat that announced a mode-3 kong in message 505; passed as the loser when another seat wins
   * on that tile with a mode-3 message 507.
   */
  public static int claimingPlayer = -1;
  public static int actionSeat = -1;
  /**
   * Seat whose tile is on offer for claims, or -1 when none; getActionValue measures each
   * claimant's distance from it.
   */
  public static int discarder = -1;
  /**
   * While either lock is not -1, markClaims flags no action for any seat.
   */
  public static int lockA = -1;
  public static int lockB = -1;
  /**
   * Input mode at the table: 0 moves the cursor over seat 0's hand, 1 steps through the action
   * bar, 2 picks a chow combination, 3 picks one of several kong options.
   */
  public static int menuState = 0;
  public static int bannerAction = -1;
  public static int bannerSeat = -1;
  /**
   * Tile slots per row of seat 0's hand; each exposed meld takes three slots of the first row, as
   * moveCursor assumes.
   */
  public static int rowWidth = 8;
  /**
   * Tile currently offered to the other seats, either the latest discard or a tile added to a
   * pong; claims in processMessages must name a tile with the same code.
   */
  public static Tile selectedTile;
  /**
   * Non-null only during the half second that showPreview holds it.
   */
  public static Tile previewTile;
  /**
   * Highlighted tile of seat 0's hand; its drawn flag marks the highlight, so moveCursor clears
   * the old tile's flag before setting the new one.
   */
  public static Tile cursorTile;
  public static int[] seatFlags = new int[4];
  /**
   * 1 where a seat may act on the offered tile; the second index is 0 win, 1 kong, 2 pong, 3 chow,
   * as markClaims sets them.
   */
  public static int[][] actionMask = new int[4][4];
  /**
   * Priority of each flagged action from getActionValue, 0 where the flag is not set; canClaim
   * compares these across seats.
   */
  public static int[][] actionValues = new int[4][4];
  public static boolean roundOver = false;
  public static boolean gameStarted = false;
  /**
   * Empty array used only as the lock object around messageQueue.
   */
  private static byte[] queueLock = new byte[0];
  /**
   * First-in first-out queue of seat moves. processMessages reads the head and removes it only
   * after handling it, so a message added meanwhile goes behind the one in progress.
   */
  private static Vector messageQueue = new Vector();
  /**
   * Index 0 to 3 into windNames; rotateSeat steps it after every fourth change of dealer.
   */
  public static int roundWind = 0;
  /**
   * Wind index per seat, 0 for the dealer, filled by updateSeatWinds.
   */
  public static int[] seatWinds = new int[4];
  /**
   * Dealer changes counted by rotateSeat; it wraps to 0 at 16, which is four full turns of the
   * round wind.
   */
  public static int dealCount = 0;
  public static int dealerRepeats = 0;
  /**
   * Set when advanceTurn finds the wall exhausted; while set, seat 0 cannot discard and screen 4
   * returns to screen 37 instead of the table.
   */
  public static boolean waitingForRound = false;
  /**
   * Ranges from 1 to 5; advanceTurn pauses 1100 - 200 * speedLevel ms before the next draw, 700 ms
   * at level 2 and 100 ms at level 5.
   */
  public static int speedLevel = 2;
  /**
   * Either 0 or 1; playSound does nothing at 0. Saved in record 5.
   */
  public static int soundEnabled = 1;
  /**
   * Ranges from 0 to 2; saved in record 7.
   */
  public static int difficulty = 0;
  /**
   * Which of the five action-bar entries can be chosen: entries 0 to 3 follow seat 0's actionMask
   * row, entry 4 is pass. This class writes only entries 0 to 3, so pass stays selectable.
   */
  public static boolean[] enabledChoices = {false, false, false, false, true};
  public static String[] windNames = {"东", "南", "西", "北"};
  /**
   * Per-seat second argument to playSound for claim sounds, so seats 0 and 2 share one value and
   * seats 1 and 3 the other.
   */
  public static int[] actionCodes = {0, 1, 0, 1};

  /**
   * Builds seats 0 to 3 and the sound player, then starts the frame loop thread before returning,
   * so run may already be repainting through canvas when the caller continues.
   */
  public GameController(final Main midlet, final GameCanvas canvas) {
    this.midlet = midlet;
    players = new AiPlayer[4];
    for (int seat = 0; seat < 4; ++seat) {
      players[seat] = new AiPlayer(seat);
    }
    soundPlayer = new SoundPlayer();
    this.canvas = canvas;
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Each pass handles messages, timed screens and keys, then sleeps frameDelay and repaints
   * synchronously. Any exception ends the loop after printing its trace, which stops the game
   * thread.
   */
  public void run() {
    try {
      while (running) {
        // While exit confirmation is pending, only the right soft key acts, and it cancels the
        // prompt.
        if (GameCanvas.exitPending) {
          if (GameCanvas.keySoftRight == 1) {
            GameCanvas.exitPending = false;
            clearKeys();
          }
        } else {
          // Moves from the seats queue up while the menu or pause is showing and are applied once
          // play resumes.
          if (!waiting && !paused) {
            processMessages();
          }
          // Screens 0 and 1 have no timed steps; the others below advance on stepCounter.
          if (GameCanvas.screenState != 0 && GameCanvas.screenState != 1) {
            if (GameCanvas.screenState == 44) {
              // A pending paint is flushed first, and that frame does not advance the counter, so
              // the dice sequence waits for painting.
              if (canvas.paintPending) {
                canvas.flushPaint();
              } else {
                // Dice sequence: frame 0 plays one sound, frame 1 lowers and saves the countdown
                // and may trigger onTimeout, and frame 5 plays a second sound. Because the check
                // comes before the increment, dealing happens on the frame where the counter reads
                // 26, the 27th counted frame.
                if (stepCounter == 0) {
                  playSound(2024, 0, 0);
                } else if (stepCounter == 1) {
                  --canvas.countdown;
                  saveCountdown();
                  if (canvas.countdown < 0) {
                    canvas.onTimeout();
                  }
                } else if (stepCounter != 2 && stepCounter != 3) {
                  if (stepCounter == 5) {
                    playSound(2025, 0, 0);
                  }
                }
                // startDealing needs dealerSeat from startRound or rotateSeat, and an empty wall.
                if (stepCounter > 25) {
                  startDealing();
                  GameCanvas.screenState = 1;
                }
                ++stepCounter;
              }
            } else if (GameCanvas.screenState == 12) {
              // Screen 12 holds for 51 frames and then returns to the menu.
              ++stepCounter;
              if (stepCounter > 50) {
                stepCounter = 0;
                GameCanvas.screenState = 0;
              }
            } else if (GameCanvas.screenState == 9) {
              // Screens 9 and 10 hold for 21 and 51 frames before moving to screen 12.
              ++stepCounter;
              if (stepCounter > 20) {
                stepCounter = 0;
                GameCanvas.screenState = 12;
              }
            } else if (GameCanvas.screenState == 10) {
              ++stepCounter;
              if (stepCounter > 50) {
                stepCounter = 0;
                GameCanvas.screenState = 12;
              }
            }
          }
          // Keys are read after the timed step, so a screen change made above is already in force
          // for this frame's keys.
          handleKeys();
        }
        ++frameCount;
        sleep(frameDelay);
        canvas.repaint();
        canvas.serviceRepaints();
        // Keeps the counter small; it wraps to 0 once it reaches 100000.
        if (frameCount > 99999) {
          frameCount = 0;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Acts on the key flags GameCanvas has set since the last frame, branching on screenState and,
   * at the table, on menuState. Falling through to clearKeys at the end makes each press act once;
   * table branches that return early zero the flag they consumed first.
   */
  private void handleKeys() {
    if (GameCanvas.screenState == 0) {
      // Main menu: up or left steps back, down or right steps forward, OK or left soft opens the
      // item, right soft resumes a started game.
      if (GameCanvas.keyUp != 1 && GameCanvas.keyLeft != 1) {
        if (GameCanvas.keyDown != 1 && GameCanvas.keyRight != 1) {
          if (GameCanvas.keyOk != 1 && GameCanvas.keySoftLeft != 1) {
            if (GameCanvas.keySoftRight == 1 && gameStarted) {
              waiting = false;
              GameCanvas.screenState = 1;
              GameCanvas.menuIndex = 11;
            }
          } else if (GameCanvas.menuIndex == 0) {
            // startRound picks the dealer; the deal itself waits for screen 44 to count through
            // the dice sequence.
            startRound();
            GameCanvas.screenState = 44;
            stepCounter = 0;
            gameStarted = true;
            GameCanvas.menuIndex = 11;
          } else if (GameCanvas.menuIndex == 1) {
            // Current values are copied into the editing fields so that cancelling on screen 15
            // can restore them.
            GameCanvas.savedSpeed = speedLevel;
            GameCanvas.soundChoice = soundEnabled;
            GameCanvas.screenState = 15;
          } else if (GameCanvas.menuIndex == 2) {
            GameCanvas.difficultyChoice = difficulty;
            GameCanvas.screenState = 21;
          } else if (GameCanvas.menuIndex == 3) {
            // Text pages 16, 17 and 19 all fill the canvas list the same way and start scrolled to
            // the top.
            canvas.clearList();
            canvas.setMessage(getHelpText(1));
            canvas.setViewport(midlet.screen.viewWidth, midlet.screen.viewHeight);
            canvas.listOffset = 0;
            canvas.cursorPos = 0;
            canvas.pageIndex = 0;
            GameCanvas.screenState = 16;
          } else if (GameCanvas.menuIndex == 4) {
            canvas.clearList();
            canvas.setMessage(getHelpText(3));
            canvas.setViewport(midlet.screen.viewWidth, midlet.screen.viewHeight);
            canvas.listOffset = 0;
            canvas.cursorPos = 0;
            canvas.pageIndex = 0;
            GameCanvas.screenState = 17;
          } else if (GameCanvas.menuIndex == 5) {
            GameCanvas.screenState = 18;
          } else if (GameCanvas.menuIndex == 6) {
            canvas.clearList();
            canvas.setMessage(getHelpText(2));
            canvas.setViewport(midlet.screen.viewWidth, midlet.screen.viewHeight);
            canvas.listOffset = 0;
            canvas.cursorPos = 0;
            canvas.pageIndex = 0;
            GameCanvas.screenState = 19;
          } else {
            if (GameCanvas.menuIndex == 7) {
              try {
                midlet.platformRequest("http://games.example");
              } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
              }
              return;
            }
            if (GameCanvas.menuIndex == 8) {
              // Opens the dialog screen 22 in state 1 with value 4.
              GameCanvas.screenState = 22;
              canvas.dialogValue = 4;
              canvas.dialogState = 1;
            } else if (GameCanvas.menuIndex == 9) {
              try {
                midlet.platformRequest("http://games.example");
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            } else if (GameCanvas.menuIndex == 10) {
              midlet.quit();
            } else if (GameCanvas.menuIndex == 11) {
              waiting = false;
              GameCanvas.screenState = 1;
              GameCanvas.menuIndex = 11;
            }
          }
        } else {
          // Items 6, 7 and 8 are skipped, so stepping forward from 5 lands on 9. Before a game
          // starts the cycle is 0 to 10; afterward it is 1 to 11, which drops item 0 and adds item
          // 11, the resume entry.
          GameCanvas.nextHighlight = 2;
          ++GameCanvas.menuIndex;
          if (GameCanvas.menuIndex == 6 || GameCanvas.menuIndex == 7 || GameCanvas.menuIndex == 8) {
            GameCanvas.menuIndex = 9;
          }
          if (!gameStarted) {
            if (GameCanvas.menuIndex > 10) {
              GameCanvas.menuIndex = 0;
            }
          } else if (GameCanvas.menuIndex > 11) {
            GameCanvas.menuIndex = 1;
          }
        }
      } else {
        GameCanvas.prevHighlight = 2;
        --GameCanvas.menuIndex;
        // Stepping back skips the same items, so from 9 the index goes to 5; it wraps to 10, or to
        // 11 once a game has started.
        if (GameCanvas.menuIndex == 6 || GameCanvas.menuIndex == 7 || GameCanvas.menuIndex == 8) {
          GameCanvas.menuIndex = 5;
        }
        if (!gameStarted) {
          if (GameCanvas.menuIndex < 0) {
            GameCanvas.menuIndex = 10;
          }
        } else if (GameCanvas.menuIndex < 1) {
          GameCanvas.menuIndex = 11;
        }
      }
    } else if (GameCanvas.screenState == 12) {
      if (GameCanvas.keyReset == 1) {
        clearKeys();
      }
    } else if (GameCanvas.screenState == 15) {
      if (GameCanvas.keyLeft == 1) {
        // Row 0 toggles sound; row 1 changes speedLevel directly within 1 to 5, which is why the
        // right soft key restores it from savedSpeed.
        if (GameCanvas.optionIndex == 0) {
          GameCanvas.soundChoice = (GameCanvas.soundChoice + 1) % 2;
        } else if (speedLevel > 1) {
          --speedLevel;
        }
      } else if (GameCanvas.keyRight == 1) {
        if (GameCanvas.optionIndex == 0) {
          GameCanvas.soundChoice = (GameCanvas.soundChoice + 1) % 2;
        } else if (speedLevel < 5) {
          ++speedLevel;
        }
      } else if (GameCanvas.keyDown == 1) {
        // With two rows, up and down both just toggle the row.
        GameCanvas.optionIndex = (GameCanvas.optionIndex + 1) % 2;
      } else if (GameCanvas.keyUp == 1) {
        GameCanvas.optionIndex = (GameCanvas.optionIndex + 1) % 2;
      } else if (GameCanvas.keySoftLeft != 1 && GameCanvas.keyOk != 1) {
        if (GameCanvas.keySoftRight == 1) {
          GameCanvas.optionIndex = 0;
          GameCanvas.screenState = 0;
          GameCanvas.soundChoice = soundEnabled;
          speedLevel = GameCanvas.savedSpeed;
          GameCanvas.menuIndex = 1;
        }
      } else {
        // Confirming keeps the new speed, copies the sound choice and writes both to the record
        // store.
        GameCanvas.optionIndex = 0;
        soundEnabled = GameCanvas.soundChoice;
        GameCanvas.screenState = 0;
        GameCanvas.menuIndex = 1;
        saveSoundSetting();
        saveSpeedSetting();
      }
    } else if (GameCanvas.screenState == 16) {
      // Right soft returns to the menu on the item that opened this page.
      if (GameCanvas.keySoftRight == 1) {
        GameCanvas.screenState = 0;
        GameCanvas.menuIndex = 3;
      } else if (GameCanvas.keyUp == 1) {
        canvas.scrollUp();
        GameCanvas.scrollUpFlag = 1;
      } else if (GameCanvas.keyDown == 1) {
        canvas.scrollDown();
        GameCanvas.scrollDownFlag = 1;
      }
    } else if (GameCanvas.screenState == 17) {
      if (GameCanvas.keySoftRight == 1) {
        GameCanvas.screenState = 0;
        GameCanvas.menuIndex = 4;
      } else if (GameCanvas.keyUp == 1) {
        canvas.scrollUp();
        GameCanvas.scrollUpFlag = 1;
      } else if (GameCanvas.keyDown == 1) {
        canvas.scrollDown();
        GameCanvas.scrollDownFlag = 1;
      }
    } else if (GameCanvas.screenState == 18) {
      if (GameCanvas.keySoftRight == 1) {
        GameCanvas.screenState = 0;
        GameCanvas.menuIndex = 5;
      } else if (GameCanvas.keySoftLeft == 1) {
        // Left soft asks for confirmation on screen 20 before the scores are reset.
        GameCanvas.screenState = 20;
      }
    } else if (GameCanvas.screenState == 22) {
      // In state 1, up and down cycle dialogValue through 1 to 5, wrapping from 1 to 5 and from 5
      // to 1; left soft moves to state 4, which ignores keys.
      if (canvas.dialogState == 1) {
        if (GameCanvas.keySoftRight == 1) {
          GameCanvas.screenState = 0;
          GameCanvas.menuIndex = 8;
        } else if (GameCanvas.keySoftLeft == 1) {
          canvas.dialogState = 4;
          canvas.showDialog(1, 105, 102983, 378, 0, 0, canvas.dialogValue, 95);
        } else if (GameCanvas.keyUp == 1) {
          --canvas.dialogValue;
          if (canvas.dialogValue == 0) {
            canvas.dialogValue = 5;
          }
        } else if (GameCanvas.keyDown == 1) {
          ++canvas.dialogValue;
          if (canvas.dialogValue == 6) {
            canvas.dialogValue = 1;
          }
        }
      } else if (canvas.dialogState == 2) {
        if (GameCanvas.keySoftRight == 1) {
          GameCanvas.screenState = 0;
          GameCanvas.menuIndex = 8;
        }
      } else if (canvas.dialogState == 3) {
        if (GameCanvas.keySoftRight == 1) {
          canvas.dialogState = 1;
        }
      } else if (canvas.dialogState == 4) {
      }
    } else if (GameCanvas.screenState == 19) {
      if (GameCanvas.keySoftRight == 1) {
        GameCanvas.screenState = 0;
        GameCanvas.menuIndex = 6;
      } else if (GameCanvas.keyUp == 1) {
        canvas.scrollUp();
        GameCanvas.scrollUpFlag = 1;
      } else if (GameCanvas.keyDown == 1) {
        canvas.scrollDown();
        GameCanvas.scrollDownFlag = 1;
      }
    } else if (GameCanvas.screenState == 20) {
      if (GameCanvas.keyOk == 1 || GameCanvas.keySoftLeft == 1) {
        System.out.println("是");
        // Confirming with choice 1 resets the four scores to Main.startingScore and saves them;
        // otherwise nothing changes. Left and right toggle the choice between 0 and 1.
        if (GameCanvas.yesNoChoice == 1) {
          resetScores();
          GameCanvas.screenState = 18;
          GameCanvas.yesNoChoice = 0;
        } else {
          GameCanvas.screenState = 18;
        }
      } else if (GameCanvas.keySoftRight == 1) {
        System.out.println("否");
        GameCanvas.screenState = 18;
        GameCanvas.yesNoChoice = 0;
      } else if (GameCanvas.keyLeft == 1 || GameCanvas.keyRight == 1) {
        GameCanvas.yesNoChoice = (GameCanvas.yesNoChoice + 1) % 2;
      }
    } else if (GameCanvas.screenState == 21) {
      if (GameCanvas.keyLeft == 1) {
        // The difficulty choice wraps in both directions, so left from 0 gives 2 and right from 2
        // gives 0; only OK or left soft stores and saves it.
        GameCanvas.scrollUpFlag = 1;
        --GameCanvas.difficultyChoice;
        if (GameCanvas.difficultyChoice < 0) {
          GameCanvas.difficultyChoice = 2;
        }
      } else if (GameCanvas.keyRight == 1) {
        GameCanvas.scrollDownFlag = 1;
        ++GameCanvas.difficultyChoice;
        if (GameCanvas.difficultyChoice >= 3) {
          GameCanvas.difficultyChoice = 0;
        }
      } else if (GameCanvas.keySoftRight == 1) {
        GameCanvas.screenState = 0;
        GameCanvas.menuIndex = 2;
        GameCanvas.difficultyChoice = difficulty;
      } else if (GameCanvas.keyOk == 1 || GameCanvas.keySoftLeft == 1) {
        difficulty = GameCanvas.difficultyChoice;
        GameCanvas.screenState = 0;
        GameCanvas.menuIndex = 2;
        saveDifficulty();
      }
    } else if (GameCanvas.screenState == 4) {
      if (GameCanvas.keyExtra == 1 || GameCanvas.keySoftLeft == 1) {
        // Closing goes back to the end-of-round screen 37 when the round has ended, otherwise to
        // the table.
        GameCanvas.screenState = waitingForRound ? 37 : 1;
      }
    } else if (GameCanvas.screenState == 3) {
      System.out.println("3333");
      // Screen 3 lists scored fans: OK goes on to screen 2, right soft back to 37, and up and down
      // scroll when a seat has won.
      if (GameCanvas.keyOk == 1 || GameCanvas.keySoftLeft == 1) {
        GameCanvas.screenState = 2;
      } else if (GameCanvas.keySoftRight == 1) {
        GameCanvas.screenState = 37;
      } else if (GameCanvas.keyDown == 1) {
        if (activeSeat != -1) {
          if (FanScorer.fanTypeCount > 0) {
            // The highest offset is ceil(fanTypeCount / 4) - 1: 9 fans give 9 / 4 = 2 with no
            // correction, so offsets 0 to 2; 8 fans give 2 - 1 = 1.
            final int visibleRows = FanScorer.fanTypeCount / 4;
            final int extra = (FanScorer.fanTypeCount % 4 == 0) ? 1 : 0;
            GameCanvas.scrollOffset = ((GameCanvas.scrollOffset < visibleRows - extra) ? GameCanvas.scrollOffset + 1 : GameCanvas.scrollOffset);
          }
        }
      } else if (GameCanvas.keyUp == 1 && activeSeat != -1) {
        if (FanScorer.fanTypeCount > 0) {
          GameCanvas.scrollOffset = ((GameCanvas.scrollOffset > 0) ? GameCanvas.scrollOffset - 1 : GameCanvas.scrollOffset);
        }
      }
    } else if (GameCanvas.screenState == 2) {
      if (GameCanvas.keyOk == 1 || GameCanvas.keySoftLeft == 1) {
        // Scores are saved, the dice screen is painted at once, then the dealer is moved and all
        // round state cleared before screen 44 deals again.
        saveScores();
        stepCounter = 0;
        GameCanvas.screenState = 44;
        canvas.repaint();
        canvas.serviceRepaints();
        rotateSeat();
        resetGame();
      } else if (GameCanvas.keySoftRight == 1) {
        GameCanvas.screenState = 3;
      }
    } else if (GameCanvas.screenState == 37) {
      if (GameCanvas.keyOk == 1 || GameCanvas.keySoftLeft == 1) {
        // Fills the canvas list with FanScorer.describeFans at a 110 by 110 viewport, then shows
        // the fan screen 3.
        canvas.clearList();
        canvas.setMessage(FanScorer.describeFans());
        canvas.setViewport(110, 110);
        canvas.listOffset = 0;
        canvas.cursorPos = 0;
        canvas.pageIndex = 0;
        GameCanvas.screenState = 16;
        GameCanvas.screenState = 3;
      } else if (GameCanvas.keyExtra == 1) {
        GameCanvas.screenState = 4;
      }
    } else if (GameCanvas.screenState == 100) {
      // Screen 100 edits the tiles directly. Leaving it returns to the table and re-checks seat
      // 0's hand for a win or kong, since the edit may have made one possible.
      if (GameCanvas.keyBack == 1 || GameCanvas.keySoftRight == 1) {
        GameCanvas.screenState = 1;
        players[0].markLastTile();
        computeHumanActions();
      } else if (GameCanvas.keyToggle == 1) {
        GameCanvas.showHands = !GameCanvas.showHands;
      } else if (GameCanvas.keyOk == 1) {
        // cursorIndexGlobal spans the wall followed by the active seat's hand: with 50 wall tiles,
        // 53 means hand index 3. The first OK remembers the source and jumps the cursor into the
        // other list.
        if (GameCanvas.swapSource == -1) {
          GameCanvas.swapSource = GameCanvas.cursorIndexGlobal;
          if (GameCanvas.swapSource < wall.size()) {
            GameCanvas.cursorIndexGlobal = wall.size();
          } else {
            GameCanvas.cursorIndexGlobal = 0;
          }
        } else {
          // A swap needs at least one side in the wall. When exactly one of the two tiles is a
          // flower and either side is in the hand, that flower goes to the seat's bonusTiles
          // instead of being swapped; two flowers change nothing.
          if (GameCanvas.cursorIndexGlobal < wall.size() || GameCanvas.swapSource < wall.size()) {
            final int indexA = (GameCanvas.cursorIndexGlobal < wall.size()) ? GameCanvas.cursorIndexGlobal : (GameCanvas.cursorIndexGlobal - wall.size());
            final int indexB = (GameCanvas.swapSource < wall.size()) ? GameCanvas.swapSource : (GameCanvas.swapSource - wall.size());
            final Vector listA = (GameCanvas.cursorIndexGlobal < wall.size()) ? wall : players[GameCanvas.activeHand].hand;
            final Vector listB = (GameCanvas.swapSource < wall.size()) ? wall : players[GameCanvas.activeHand].hand;
            final Tile tileA = (Tile) listA.elementAt(indexA);
            final Tile tileB = (Tile) listB.elementAt(indexB);
            if ((tileA.isFlower() || tileB.isFlower()) && (GameCanvas.cursorIndexGlobal >= wall.size() || GameCanvas.swapSource >= wall.size())) {
              if (!tileA.isFlower() && tileB.isFlower()) {
                listB.removeElementAt(indexB);
                players[GameCanvas.activeHand].bonusTiles.addElement(tileB);
              } else if (tileA.isFlower() && !tileB.isFlower()) {
                listA.removeElementAt(indexA);
                players[GameCanvas.activeHand].bonusTiles.addElement(tileA);
              }
            } else {
              listA.removeElementAt(indexA);
              listA.insertElementAt(tileB, indexA);
              listB.removeElementAt(indexB);
              listB.insertElementAt(tileA, indexB);
            }
          }
          GameCanvas.swapSource = -1;
          // The hand is resorted after every second OK, whether or not anything moved.
          sortCards(players[GameCanvas.activeHand].hand);
        }
      } else if (GameCanvas.keyLeft == 1) {
        // Left and right wrap over the combined length; Java's remainder keeps the sign, so -1
        // from index 0 stays -1 and is then reset to the last index.
        GameCanvas.cursorIndexGlobal = (GameCanvas.cursorIndexGlobal - 1) % (players[GameCanvas.activeHand].hand.size() + wall.size());
        if (GameCanvas.cursorIndexGlobal < 0) {
          GameCanvas.cursorIndexGlobal = players[GameCanvas.activeHand].hand.size() + wall.size() - 1;
        }
      } else if (GameCanvas.keyRight == 1) {
        GameCanvas.cursorIndexGlobal = (GameCanvas.cursorIndexGlobal + 1) % (players[GameCanvas.activeHand].hand.size() + wall.size());
      } else if (GameCanvas.keyUp == 1) {
        // Up and down jump ten places and clamp at the ends instead of wrapping.
        GameCanvas.cursorIndexGlobal -= 10;
        if (GameCanvas.cursorIndexGlobal < 0) {
          GameCanvas.cursorIndexGlobal = 0;
        }
      } else if (GameCanvas.keyDown == 1) {
        GameCanvas.cursorIndexGlobal += 10;
        if (GameCanvas.cursorIndexGlobal >= players[GameCanvas.activeHand].hand.size() + wall.size()) {
          GameCanvas.cursorIndexGlobal = players[GameCanvas.activeHand].hand.size() + wall.size() - 1;
        }
      } else if (GameCanvas.keyNextPlayer == 1 && GameCanvas.swapSource == -1) {
        // Switching seats waits until no swap is pending, and the cursor is clamped to the new
        // seat's hand length.
        GameCanvas.activeHand = (GameCanvas.activeHand + 1) % 4;
        if (GameCanvas.cursorIndexGlobal >= players[GameCanvas.activeHand].hand.size() + wall.size()) {
          GameCanvas.cursorIndexGlobal = players[GameCanvas.activeHand].hand.size() + wall.size() - 1;
        }
        if (GameCanvas.cursorIndexGlobal >= players[GameCanvas.activeHand].hand.size() + wall.size()) {
          GameCanvas.cursorIndexGlobal = players[GameCanvas.activeHand].hand.size() + wall.size() - 1;
        }
      }
    } else if (GameCanvas.screenState == 1) {
      // The first right soft key press only arms exit confirmation.
      if (GameCanvas.keySoftRight == 1 && !GameCanvas.exitPending) {
        GameCanvas.exitPending = true;
        GameCanvas.keySoftRight = 0;
        return;
      }
      if (GameCanvas.exitPending) {
        if (GameCanvas.keySoftRight == 1) {
          GameCanvas.exitPending = false;
          GameCanvas.keySoftRight = 0;
        }
        clearKeys();
        return;
      }
      // Going to the menu sets waiting so the seats' queued moves hold until the game is resumed.
      if (GameCanvas.keySoftLeft == 1) {
        waiting = true;
        GameCanvas.screenState = 0;
        GameCanvas.keySoftLeft = 0;
        return;
      }
      if (GameCanvas.keyExtra == 1) {
        GameCanvas.screenState = 4;
        GameCanvas.keyExtra = 0;
        return;
      }
      if (menuState == 0) {
        if (GameCanvas.keyReset == 1) {
          bannerAction = -1;
        }
        if (GameCanvas.keyLeft == 1) {
          // Directions use keypad digits: 4 left, 6 right, 2 up, 8 down.
          moveCursor(4);
        } else if (GameCanvas.keyRight == 1) {
          moveCursor(6);
        } else if (GameCanvas.keyUp == 1) {
          moveCursor(2);
        } else if (GameCanvas.keyDown == 1) {
          moveCursor(8);
        } else if (GameCanvas.keyOk == 1) {
          // A discard needs an ordinary tile under the cursor, seat 0 to move, no preview showing,
          // the round still running and a hand size of 2 mod 3, for example 17 tiles after a draw
          // onto 16.
          if (cursorTile == null || cursorTile.isFlower() || currentPlayer != 0 || previewTile != null || waitingForRound || players[0].hand.size() % 3 != 2) {
            GameCanvas.keyOk = 0;
            return;
          }
          players[0].discardTile(cursorTile);
          cursorTile = null;
          GameCanvas.keyOk = 0;
        }
      } else if (menuState == 1) {
        if (GameCanvas.keyLeft == 1) {
          moveChoice(-1);
        } else if (GameCanvas.keyRight == 1) {
          moveChoice(1);
        } else if (GameCanvas.keyOk == 1) {
          GameCanvas.keyOk = 0;
          // The bar is cleared before acting, and the index is read first because it is then reset
          // to 0.
          disableChoices();
          final int choice = GameCanvas.choiceIndex;
          GameCanvas.choiceIndex = 0;
          executeChoice(choice);
        }
      } else if (menuState == 2) {
        if (GameCanvas.keyLeft == 1) {
          moveMeldSelection(-1);
        } else if (GameCanvas.keyRight == 1) {
          moveMeldSelection(1);
        } else if (GameCanvas.keyOk == 1) {
          // Requests the combination currently highlighted by moveMeldSelection.
          players[0].requestChow(selectedTile, GameCanvas.choiceIndex);
          menuState = 0;
          GameCanvas.keyOk = 0;
        }
      } else if (menuState == 3) {
        if (GameCanvas.keyLeft == 1) {
          moveSelection(-1);
        } else if (GameCanvas.keyRight == 1) {
          moveSelection(1);
        } else if (GameCanvas.keyOk == 1) {
          menuState = 0;
          // The kong option is taken from seat 0's option list at the index chosen with
          // moveSelection; a null card sends no request.
          final Tile option = players[0].getOptionCard(GameCanvas.choiceIndex);
          final int optionType = players[0].getOptionType(GameCanvas.choiceIndex);
          if (option != null) {
            players[0].requestKong(option, optionType);
          }
          GameCanvas.choiceIndex = 0;
          GameCanvas.keyOk = 0;
        }
      }
    }
    clearKeys();
  }

  private void moveCursor(final int direction) {
    // The first row holds the exposed melds, three slots each, followed by the first hand tiles;
    // later rows hold rowWidth tiles each. With rowWidth 8 and one meld, hand positions 0 to 4 sit
    // in row one: left from 0 wraps to 4, right from 4 wraps to 0, and down adds 8 or falls to the
    // last tile.
    final int meldTiles = players[0].melds.size() * 3;
    final Vector hand = players[0].hand;
    final int handSize = hand.size();
    int pos = (cursorTile == null) ? (handSize - 1) : hand.indexOf(cursorTile);
    if (meldTiles < rowWidth) {
      if (pos + meldTiles < rowWidth) {
        if (direction == 4) {
          pos = ((pos == 0) ? (rowWidth - 1 - meldTiles) : (pos - 1));
        } else if (direction == 6) {
          pos = ((pos == rowWidth - 1 - meldTiles) ? 0 : (pos + 1));
        } else if (direction == 8) {
          if (pos + rowWidth < handSize) {
            pos += rowWidth;
          } else {
            pos = handSize - 1;
          }
        }
      } else if (pos + meldTiles >= rowWidth) {
        // Past the first row, left and right wrap between the first of those positions and the
        // last tile. Up subtracts rowWidth, or 9 from the last tile of a 2-mod-3 hand when
        // rowWidth is 8, and lands on 0 when the row above is the first.
        if (direction == 4) {
          pos = ((pos == rowWidth - meldTiles) ? (handSize - 1) : (pos - 1));
        } else if (direction == 6) {
          pos = ((pos == handSize - 1) ? (rowWidth - meldTiles) : (pos + 1));
        } else if (direction == 2) {
          if (pos - rowWidth >= 0) {
            pos -= ((pos == handSize - 1 && players[0].hand.size() % 3 == 2 && rowWidth == 8) ? (rowWidth + 1) : rowWidth);
          } else if (meldTiles < rowWidth && pos - rowWidth < 0) {
            pos = 0;
          }
        }
      }
    } else if (meldTiles >= rowWidth) {
      // When melds fill the first row the hand is one ring: left and right wrap, up and down do
      // nothing.
      if (direction == 4) {
        pos = ((pos == 0) ? (handSize - 1) : (pos - 1));
      } else if (direction == 6) {
        pos = ((pos == handSize - 1) ? 0 : (pos + 1));
      }
    }
    if (cursorTile != null) {
      cursorTile.drawn = false;
    }
    // Any position outside the hand falls back to the last tile.
    if (pos < 0 || pos >= hand.size()) {
      pos = hand.size() - 1;
    }
    cursorTile = (Tile) hand.elementAt(pos);
    cursorTile.drawn = true;
  }

  /**
   * Zeroes every key flag handleKeys reads, so each press is seen for one frame only.
   */
  public static void clearKeys() {
    GameCanvas.keyReset = 0;
    GameCanvas.keySoftLeft = 0;
    GameCanvas.keySoftRight = 0;
    GameCanvas.keyNextPlayer = 0;
    GameCanvas.keyAux5 = 0;
    GameCanvas.keyToggle = 0;
    GameCanvas.keyAux2 = 0;
    GameCanvas.keyAux3 = 0;
    GameCanvas.keyAux4 = 0;
    GameCanvas.keyBack = 0;
    GameCanvas.keyAux1 = 0;
    GameCanvas.keyExtra = 0;
    GameCanvas.keyLeft = 0;
    GameCanvas.keyRight = 0;
    GameCanvas.keyUp = 0;
    GameCanvas.keyDown = 0;
    GameCanvas.keyOk = 0;
  }

  public void sleep(final long millis) {
    // Interruption is swallowed, so a sleep may end early without notice.
    try {
      Thread.sleep(millis);
    } catch (Exception ex) {
    }
  }

  private void startRound() {
    // Random dealer seat 0 to 3; round wind and deal count start over for a new game.
    dealerSeat = Math.abs(new Random().nextInt()) % 4;
    roundWind = 0;
    dealCount = 0;
    updateSeatWinds();
  }

  private void startDealing() {
    // The dealer takes the first turn. After dealing, the dealer's first draw, any flowers and
    // then one ordinary tile, goes to it as a 602 message.
    currentPlayer = dealerSeat;
    // buildShuffledWall appends tileCount fresh tiles to wall before shuffling, so wall must be
    // empty here, as resetGame and the initial state leave it.
    buildShuffledWall();
    if (bonusEnabled) {
      rearrangeWall();
    }
    dealInitialHands();
    final TileList drawn = collectTiles(false);
    final GameState msg = new GameState();
    msg.seat = currentPlayer;
    msg.type = 602;
    msg.extra = drawn;
    players[currentPlayer].submitRequest(msg);
  }

  /**
   * True when any of the seat's four action flags is set.
   */
  private boolean hasAction(final int seat) {
    for (int action = 0; action < 4; ++action) {
      if (actionMask[seat][action] == 1) {
        return true;
      }
    }
    return false;
  }

  private void dealInitialHands() {
    // Seats are dealt in order 0 to 3, each whole hand at once. Flowers go to bonusTiles and
    // another tile is drawn in their place, so a hand that completes holds exactly initialHandSize
    // ordinary tiles however many flowers turned up.
    int seat = 0;
    do {
      final int handSize = initialHandSize;
      int count = 0;
      while (count < handSize) {
        final Tile tile = drawTile();
        if (tile.isFlower()) {
          players[seat].bonusTiles.addElement(tile);
        } else {
          players[seat].hand.addElement(tile);
          ++count;
        }
      }
      sortCards(players[seat].hand);
    } while (++seat < 4);
  }

  public static void sortCards(final TileList list) {
    // Rebuilds the same list object rather than a new one, so references held elsewhere see the
    // sorted order; equal codes keep their relative order.
    final Vector sorted = list.copy();
    list.removeAllElements();
    for (int i = 0; i < sorted.size(); ++i) {
      insertSorted(list, (Tile) sorted.elementAt(i));
    }
  }

  public static void insertSorted(final TileList list, final Tile tile) {
    // Inserts before the first tile with a larger code, so a tile equal to existing ones lands
    // after them; an empty list or a largest code appends.
    for (int i = 0; i < list.size(); ++i) {
      final Tile other = (Tile) list.elementAt(i);
      if (tile.code < other.code) {
        list.insertElementAt(tile, i);
        return;
      }
    }
    list.addElement(tile);
  }

  private Tile drawTile() {
    // The last reserveSize tiles are never drawn from the front: with 16 left this returns null,
    // which collectTiles treats as the wall running out.
    if (wall.size() <= reserveSize) {
      return null;
    }
    final Tile tile = (Tile) wall.elementAt(0);
    wall.removeElementAt(0);
    return tile;
  }

  private void buildShuffledWall() {
    // The Tile constructor receives 1 to tileCount. The shuffle walks a slot from tileCount - 1
    // down to 1 and swaps it with a random slot anywhere in the array; the wall is then rebuilt in
    // that order as a new list.
    int i = 0;
    do {
      final Tile tile = new Tile(i + 1);
      wall.addElement(tile);
    } while (++i < tileCount);
    final Random random = new Random();
    final int[] order = new int[tileCount];
    int j = 0;
    do {
      order[j] = j;
    } while (++j < tileCount);
    int k = 0;
    do {
      final int swap = Math.abs(random.nextInt()) % tileCount;
      final int tmp = order[tileCount - k - 1];
      order[tileCount - k - 1] = order[swap];
      order[swap] = tmp;
    } while (++k < tileCount - 1);
    final TileList shuffled = new TileList();
    int m = 0;
    do {
      shuffled.addElement(wall.elementAt(order[m]));
    } while (++m < tileCount);
    wall = shuffled;
  }

  private void buildPartialWall() {
    // Like buildShuffledWall, but only the first tileCount - 8 tiles, 136 of 144, are shuffled;
    // new tiles built from 137 to tileCount are then appended in order after them.
    int i = 0;
    do {
      final Tile tile = new Tile(i + 1);
      wall.addElement(tile);
    } while (++i < tileCount);
    final Random random = new Random();
    final int[] order = new int[tileCount - 8];
    for (int j = 0; j < tileCount - 8; ++j) {
      order[j] = j;
    }
    int k = 0;
    do {
      final int swap = Math.abs(random.nextInt()) % (tileCount - 8);
      final int tmp = order[tileCount - k - 1 - 8];
      order[tileCount - k - 1 - 8] = order[swap];
      order[swap] = tmp;
    } while (++k < tileCount - 1 - 8);
    final TileList shuffled = new TileList();
    int m = 0;
    do {
      shuffled.addElement(wall.elementAt(order[m]));
    } while (++m < tileCount - 8);
    wall = shuffled;
    for (int n = 136; n < tileCount; ++n) {
      final Tile tile = new Tile(n + 1);
      wall.addElement(tile);
    }
  }

  // Turns the tiles matching the indicator into kind 10 and hands their identity to the suit 4 / rank 7 tiles
  private void rearrangeWall() {
    // The indicator sits at index tileCount - 18, 126 in a 144-tile wall, and reserveIndex is set
    // two places before it, at 124.
    final Tile indicator = (Tile) wall.elementAt(tileCount - 18);
    reserveIndex = tileCount - 20;
    flowerValue = indicator.order;
    // An indicator that is already kind 10 leaves suits alone; every kind 10 tile just gets code 0
    // and is marked selected.
    if (indicator.kind == 10) {
      for (int i = 0; i < tileCount; ++i) {
        final Tile tile = (Tile) wall.elementAt(i);
        if (tile.kind == 10) {
          tile.selected = true;
          tile.code = 0;
        }
      }
    } else {
      final int suit = indicator.suit;
      final int rank = indicator.rank;
      final int kind = indicator.kind;
      // Holds up to four codes taken from the matching tiles, the indicator among them; the suit 4
      // rank 7 tiles then receive them in wall order, so the first such tile gets the code of the
      // first matched tile.
      final int[] codes = new int[4];
      int i = 0;
      for (int j = 0; j < tileCount; ++j) {
        final Tile tile = (Tile) wall.elementAt(j);
        if (tile.suit == suit && tile.rank == rank) {
          codes[i] = tile.code;
          tile.selected = true;
          tile.code = 0;
          tile.kind = 10;
          ++i;
        }
      }
      int k = 0;
      for (int m = 0; m < tileCount; ++m) {
        final Tile tile = (Tile) wall.elementAt(m);
        if (tile.suit == 4 && tile.rank == 7) {
          tile.suit = suit;
          tile.rank = rank;
          tile.kind = kind;
          tile.code = codes[k];
          ++k;
        }
      }
    }
  }

  public static TileList[] groupBySuit(final TileList list) {
    // Ten lists indexed by kind - 1, so a kind 10 tile lands in groups[9]; tiles keep their input
    // order within a group.
    final TileList[] groups = new TileList[10];
    int i = 0;
    do {
      groups[i] = new TileList();
    } while (++i < 10);
    for (int j = 0; j < list.size(); ++j) {
      final Tile tile = (Tile) list.elementAt(j);
      groups[tile.kind - 1].addElement(tile);
    }
    return groups;
  }

  public static int getDrawableCount() {
    // Tiles still drawable from the front, never negative: 20 in the wall with a reserve of 16
    // gives 4.
    final int count = wall.size() - reserveSize;
    return (count < 0) ? 0 : count;
  }

  public static void computeActionValues() {
    // The discarder's row is left as it is; every other seat's values are rebuilt from its flags.
    for (int seat = 0; seat < 4; ++seat) {
      if (seat != discarder) {
        for (int action = 0; action < 4; ++action) {
          actionValues[seat][action] = 0;
          if (actionMask[seat][action] == 1) {
            actionValues[seat][action] = getActionValue(seat, action);
          }
        }
      }
    }
  }

  public static int getActionValue(final int seat, final int action) {
    int value = 0;
    // Play passes to previousSeat of the discarder, so seatA acts next, then seatB, then seatC. A
    // win scores 5, 4 or 3 in that order, kong and pong 2 from any seat and chow 1 for seatA
    // alone, so any win outranks a kong or pong, which outranks a chow. With discarder 2, a win
    // from seat 1 scores 5 and from seat 3 scores 3.
    final int seatA = previousSeat(discarder);
    final int seatB = previousSeat(seatA);
    final int seatC = previousSeat(seatB);
    if (seat == seatA) {
      switch (action) {
        case 0:
          value = 5;
          break;
        case 1:
        case 2:
          value = 2;
          break;
        case 3:
          value = 1;
          break;
      }
    } else if (seat == seatB) {
      switch (action) {
        case 0:
          value = 4;
          break;
        case 1:
        case 2:
          value = 2;
          break;
      }
    } else if (seat == seatC) {
      switch (action) {
        case 0:
          value = 3;
          break;
        case 1:
        case 2:
          value = 2;
          break;
      }
    }
    return value;
  }

  private boolean canClaim(final int seat, final int value) {
    // With no tile on offer nothing can be claimed. Otherwise the claim stands unless another
    // seat, other than the discarder, holds a strictly higher value in any slot, so equal values
    // do not block each other.
    if (selectedTile == null) {
      return false;
    }
    for (int other = 0; other < 4; ++other) {
      for (int slot = 0; slot < 4; ++slot) {
        if (other != seat && other != discarder && actionValues[other][slot] > value) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean noActionsAvailable() {
    for (int seat = 0; seat < 4; ++seat) {
      for (int action = 0; action < 4; ++action) {
        if (actionValues[seat][action] > 0) {
          return false;
        }
      }
    }
    return true;
  }

  public static void clearActions() {
    // Zeroes flags and values for every seat and returns seat 0 to cursor mode.
    for (int seat = 0; seat < 4; ++seat) {
      for (int action = 0; action < 4; ++action) {
        actionMask[seat][action] = 0;
        actionValues[seat][action] = 0;
      }
    }
    GameController.menuState = 0;
  }

  private boolean markDiscardClaims(final int seat, final Tile tile) {
    // Used when a tile is added to a pong: only win flags are set, for every seat but the one
    // adding. Each check gets a copy because isWinningHand adds the tile and sorts the list it is
    // given.
    boolean found = false;
    for (int other = 0; other < 4; ++other) {
      if (other != seat && isWinningHand(players[other].hand.copy(), tile)) {
        actionMask[other][0] = 1;
        found = true;
      }
    }
    return found;
  }

  private boolean markClaims(final int seat, final Tile tile) {
    boolean found = false;
    // Flags are rebuilt from scratch. Win, kong and pong may come from any other seat; chow only
    // from previousSeat(seat), the seat that plays next.
    clearActions();
    for (int other = 0; other < 4; ++other) {
      if (other != seat && lockA == -1 && lockB == -1) {
        if (isWinningHand(players[other].hand.copy(), tile)) {
          actionMask[other][0] = 1;
          found = true;
        }
        if (players[other].canKan(tile)) {
          actionMask[other][1] = 1;
          found = true;
        }
        if (players[other].canPong(tile)) {
          actionMask[other][2] = 1;
          found = true;
        }
        if (other == previousSeat(seat) && players[other].canChow(tile)) {
          actionMask[other][3] = 1;
          found = true;
        }
      }
    }
    return found;
  }

  // Adds the tile when the hand is one short, then needs exactly one pair and complete sets
  public static boolean isWinningHand(final TileList hand, final Tile tile) {
    // The hand passed in is changed, with the tile appended and the list resorted, so callers pass
    // a copy. With tile null the hand must already hold a full count, 2 mod 3.
    if (tile != null && hand.size() % 3 == 1) {
      hand.addElement(tile);
    }
    sortCards(hand);
    final TileList[] groups = groupBySuit(hand);
    // Every kind group must have a size of 0 or 2 mod 3, and exactly one may be 2 mod 3; that
    // group holds the pair. For example group sizes 5, 3, 3, 3, 3 pass this count.
    int pairs = 0;
    int idx = 0;
    do {
      final int rem = groups[idx].size() % 3;
      if (rem == 2) {
        if (++pairs > 1) {
          return false;
        }
      } else if (rem != 0) {
        return false;
      }
    } while (++idx < 10);
    if (pairs == 0) {
      return false;
    }
    // Only kinds 1 to 3 are checked for real sets; groups of any other kind are judged by their
    // size alone.
    int s = 0;
    do {
      if (!canFormSets(groups[s])) {
        return false;
      }
    } while (++s < 3);
    return true;
  }

  private static boolean canFormSets(final TileList list) {
    // A group holding the pair tries removing two tiles of each rank 1 to 9 in turn and keeps the
    // first split whose rest forms sets. For ranks 1,1,2,3,4, removing the two 1s leaves 2,3,4, a
    // sequence. A rank with a single tile removes only one, and the size check rejects that try.
    if (list.size() % 3 == 2) {
      int skip = 1;
      do {
        final TileList rest = removeTwoTiles(list, skip);
        if (rest.size() % 3 == 0 && canFormMelds(rest)) {
          return true;
        }
      } while (++skip < 10);
      return false;
    }
    return canFormMelds(list);
  }

  private static TileList removeTwoTiles(final TileList list, final int rank) {
    // Keeps the original order and drops only the first two tiles of the rank.
    final TileList result = new TileList();
    int removed = 0;
    for (int i = 0; i < list.size(); ++i) {
      final Tile tile = (Tile) list.elementAt(i);
      if (removed < 2 && tile.rank == rank) {
        ++removed;
      } else {
        result.addElement(tile);
      }
    }
    return result;
  }

  public static boolean canFormMelds(final TileList list) {
    // Backtracking over a group sorted by code, whose first tile must start either a triplet or a
    // sequence; an empty list succeeds. The triplet branch is tried first, and when fewer than
    // three copies are removed the size is no longer a multiple of 3, so that branch is skipped.
    // For 1,1,2,2,3,3 the triplet try removes two tiles, so the sequence try runs and leaves
    // 1,2,3, which succeeds.
    if (list.size() == 0) {
      return true;
    }
    boolean ok = false;
    final TileList afterTriple = removeFirstGroup(list);
    if (afterTriple.size() % 3 == 0) {
      ok = canFormMelds(afterTriple);
    }
    if (!ok) {
      final TileList afterSeq = removeSequence(list);
      if (afterSeq.size() % 3 == 0) {
        ok = canFormMelds(afterSeq);
      }
    }
    return ok;
  }

  public static TileList removeFirstGroup(final TileList list) {
    // Works on a copy, removing the first tile and up to two following tiles that are the same
    // tile.
    final TileList rest = list.copy();
    final Tile first = (Tile) rest.firstElement();
    rest.removeElementAt(0);
    if (rest.size() > 0 && ((Tile) rest.firstElement()).isSameTile(first)) {
      rest.removeElementAt(0);
      if (rest.size() > 0 && ((Tile) rest.firstElement()).isSameTile(first)) {
        rest.removeElementAt(0);
      }
    }
    return rest;
  }

  public static TileList removeSequence(final TileList list) {
    final TileList rest = list.copy();
    // Looks for ranks r + 1 and r + 2 after the first tile's rank r, scanning in order and
    // removing the first tile of each. A higher rank appearing before one of them ends the search
    // early, leaving a size that is not a multiple of 3, which canFormMelds rejects. For 3,4,4,5
    // it removes 3, the first 4 and 5, leaving 4.
    int rank = ((Tile) list.firstElement()).rank + 1;
    rest.removeElementAt(0);
    int removed = 0;
    for (int i = 0; i < list.size() && removed < 2; ++i) {
      final Tile tile = (Tile) list.elementAt(i);
      if (tile.rank == rank) {
        ++rank;
        ++removed;
        rest.removeElement(tile);
      } else if (tile.rank > rank) {
        return rest;
      }
    }
    return rest;
  }

  public static int previousSeat(final int seat) {
    // Gives the seat that plays after seat, so turns run 0, 3, 2, 1; advanceTurn and markClaims
    // both rely on this direction.
    if (seat == 0) {
      return 3;
    }
    return seat - 1;
  }

  private int nextSeat(final int seat) {
    // Opposite direction to previousSeat, wrapping 3 to 0.
    if (seat == 3) {
      return 0;
    }
    return seat + 1;
  }

  public static Tile findAvailableTile(final TileList list, final int kind, final int rank) {
    // First tile of that kind and rank not yet marked selected, or null.
    for (int i = 0; i < list.size(); ++i) {
      final Tile tile = (Tile) list.elementAt(i);
      if (!tile.selected && tile.kind == kind && tile.rank == rank) {
        return tile;
      }
    }
    return null;
  }

  public static TileList filterMatching(final TileList list, final Tile tile) {
    final TileList result = new TileList();
    for (int i = 0; i < list.size(); ++i) {
      final Tile other = (Tile) list.elementAt(i);
      if (other.sameKind(tile)) {
        result.addElement(other);
      }
    }
    return result;
  }

  public static TileList collectSameTiles(final TileList list, final Tile tile, final int start) {
    final TileList result = new TileList();
    // From start, skips non-matching tiles until a run of the same tile begins and returns that
    // run, stopping at the first differing tile after it; on a sorted list this is the block of
    // copies of tile.
    for (int size = list.size(), i = start; i < size; ++i) {
      if (tile.isSameTile((Tile) list.elementAt(i))) {
        result.addElement(list.elementAt(i));
      } else if (!result.isEmpty()) {
        return result;
      }
    }
    return result;
  }

  public static Hashtable buildOption(final int type, final Tile card) {
    final Hashtable hashtable = new Hashtable();
    hashtable.put("type", new Integer(type));
    hashtable.put("card", card);
    return hashtable;
  }

  public static void updateCardChoices() {
    // The bar mirrors seat 0's flags and preselects the lowest flagged action; with none flagged,
    // choiceIndex is left as it was.
    for (int i = 0; i < 4; ++i) {
      enabledChoices[i] = (actionMask[0][i] == 1);
    }
    for (int i = 0; i < 4; ++i) {
      if (actionMask[0][i] == 1) {
        GameCanvas.choiceIndex = i;
        break;
      }
    }
  }

  private void moveChoice(final int step) {
    // Steps, wrapping over 0 to 4, until an enabled entry is reached; pass at 4 stays enabled, so
    // the loop ends.
    do {
      GameCanvas.choiceIndex += step;
      if (GameCanvas.choiceIndex >= 5) {
        GameCanvas.choiceIndex = 0;
      }
      if (GameCanvas.choiceIndex < 0) {
        GameCanvas.choiceIndex = 4;
      }
    } while (!enabledChoices[GameCanvas.choiceIndex]);
  }

  private void disableChoices() {
    // Clears every entry but the last, the pass entry, and returns to cursor mode.
    for (int i = 0; i < enabledChoices.length - 1; ++i) {
      enabledChoices[i] = false;
    }
    GameController.menuState = 0;
  }

  private void executeChoice(final int choice) {
    // An action no longer flagged for seat 0 is dropped and the hand highlights cleared; pass is
    // always allowed through.
    if (choice != 4 && actionMask[0][choice] != 1) {
      clearDiscardFlags();
      GameController.menuState = 0;
      return;
    }
    switch (choice) {
      case 0: {
        // Win type 2 for a self-drawn tile, 3 for robbing a tile added to a pong, 1 for a discard,
        // matching the modes handled by message 507.
        final int winType = (selectedTile == null) ? 2 : (selectedTile.exposed ? 3 : 1);
        players[0].requestWin(selectedTile, winType);
        GameController.menuState = 0;
        break;
      }
      case 1: {
        // A single kong option is requested at once and the cursor dropped; several move to
        // menuState 3 to pick one.
        if (players[0].options.size() == 1) {
          final Tile option = players[0].getOptionCard(0);
          final int optionType = players[0].getOptionType(0);
          if (option != null) {
            players[0].requestKong(option, optionType);
          }
          if (cursorTile != null) {
            cursorTile.drawn = false;
            cursorTile = null;
          }
          GameController.menuState = 0;
          break;
        }
        GameController.menuState = 3;
        clearDiscardFlags();
        break;
      }
      case 2: {
        if (selectedTile != null) {
          players[0].requestPong(selectedTile);
        }
        GameController.menuState = 0;
        break;
      }
      case 3: {
        // One chow combination is requested at once; several switch to menuState 2 with the first
        // existing combination, index 0 or else 1, highlighted through tiles 1 and 2 of its entry.
        final int groupCount = countChowOptions();
        if (groupCount == 1) {
          for (int i = 0; i < 3; ++i) {
            if (players[0].chowOptions[i] != null) {
              players[0].requestChow(selectedTile, i);
              break;
            }
          }
          GameController.menuState = 0;
          break;
        }
        if (groupCount > 1) {
          GameController.menuState = 2;
          clearDiscardFlags();
          if (players[0].chowOptions[0] != null) {
            GameCanvas.choiceIndex = 0;
          } else {
            GameCanvas.choiceIndex = 1;
          }
          players[0].chowOptions[GameCanvas.choiceIndex][1].drawn = true;
          players[0].chowOptions[GameCanvas.choiceIndex][2].drawn = true;
          break;
        }
        break;
      }
      case 4:
        // Passing returns to cursor mode and, when a tile is on offer, tells seat 0's player it
        // declines it.
        GameController.menuState = 0;
        if (selectedTile != null) {
          players[0].requestPass(selectedTile);
          break;
        }
        break;
    }
  }

  public static synchronized void enqueueMessage(final GameState msg) {
    // Hands a move to the frame loop; the queue lock keeps this add apart from the removal in
    // processMessages.
    synchronized (GameController.queueLock) {
      GameController.messageQueue.addElement(msg);
    }
  }

  private void processMessages() {
    // Handles messages in arrival order until the queue is empty; msg.value is the acting seat and
    // msg.tile the tile involved. Claims on an offered tile, chow, pong, kong mode 1 and win modes
    // 1 and 3, must name the offered tile's code and pass canClaim; a claim that fails canClaim
    // has no effect.
    while (messageQueue.size() > 0) {
      final GameState msg = (GameState) messageQueue.firstElement();
      switch (msg.type) {
        case 501: {
          // Discard: claim state is reset and the tile offered. If any seat can act on it, those
          // seats get a 609 notice and the turn waits for their replies; otherwise play moves on
          // at once.
          claimingPlayer = -1;
          bannerAction = -1;
          bannerSeat = -1;
          actionSeat = -1;
          discarder = msg.value;
          selectedTile = msg.tile;
          playSound(501, 0, msg.tile.order);
          if (markClaims(msg.value, msg.tile)) {
            computeActionValues();
            notifyOtherPlayers(discarder, selectedTile);
            break;
          }
          advanceTurn();
          break;
        }
        case 503: {
          if (selectedTile != null && selectedTile.code == msg.tile.code) {
            // A chow winner becomes the current player and is asked with 601 to discard, since a
            // chow takes the place of a draw.
            final int value = actionValues[msg.value][3];
            if (canClaim(msg.value, value)) {
              playSound(503, actionCodes[msg.value], 34);
              currentPlayer = msg.value;
              players[msg.value].commitChow(msg.tile, msg.mode);
              final GameState next = new GameState();
              next.type = 601;
              players[msg.value].submitRequest(next);
            }
            break;
          }
          // A chow for a tile that is no longer on offer only clears seat 0's hand highlights.
          clearDiscardFlags();
          break;
        }
        case 504: {
          if (selectedTile != null && selectedTile.code == msg.tile.code) {
            final int value = actionValues[msg.value][2];
            if (canClaim(msg.value, value)) {
              playSound(504, actionCodes[msg.value], 35);
              currentPlayer = msg.value;
              // A pong likewise makes the claimant current and asks it to discard.
              players[msg.value].commitPong(msg.tile);
              final GameState next = new GameState();
              next.type = 601;
              players[msg.value].submitRequest(next);
            }
            break;
          }
          break;
        }
        case 505: {
          // Kong mode 1 claims the discard; mode 2 is made from the hand and needs no claim check.
          // Each kong committed here is followed by a replacement draw from the back of the wall,
          // sent as 602.
          if (msg.mode == 1) {
            if (selectedTile != null && selectedTile.code == msg.tile.code) {
              final int value = actionValues[msg.value][1];
              if (canClaim(msg.value, value)) {
                playSound(505, actionCodes[msg.value], 36);
                currentPlayer = msg.value;
                players[msg.value].commitKong(msg.tile, msg.mode);
                final TileList list = collectTiles(true);
                final GameState next = new GameState();
                next.seat = msg.value;
                next.type = 602;
                next.extra = list;
                players[msg.value].submitRequest(next);
              }
              break;
            }
            break;
          } else if (msg.mode == 2) {
            playSound(505, actionCodes[msg.value], 36);
            currentPlayer = msg.value;
            players[msg.value].commitKong(msg.tile, msg.mode);
            final TileList list = collectTiles(true);
            final GameState next = new GameState();
            next.seat = msg.value;
            next.type = 602;
            next.extra = list;
            players[msg.value].submitRequest(next);
            break;
          } else if (msg.mode == 3) {
            playSound(505, actionCodes[msg.value], 36);
            claimingPlayer = msg.value;
            if (markDiscardClaims(msg.value, msg.tile)) {
              discarder = msg.value;
              selectedTile = msg.tile;
              selectedTile.exposed = true;
              computeActionValues();
              notifyOtherPlayers(discarder, selectedTile);
              break;
            }
            currentPlayer = msg.value;
            players[msg.value].commitKong(msg.tile, msg.mode);
            final TileList list = collectTiles(true);
            final GameState next = new GameState();
            next.seat = msg.value;
            next.type = 602;
            next.extra = list;
            players[msg.value].submitRequest(next);
            break;
          } else {
            break;
          }
        }
        case 506: {
          // Pass: the passing seat's flags are cleared. If no seat other than the discarder still
          // has a flag, an exposed tile means the robbing chance was declined, so the adding seat
          // completes its kong and draws; a normal discard moves play on. Otherwise each seat
          // still flagged is sent another 609, once per flagged slot.
          if (selectedTile != null && selectedTile.code == msg.tile.code) {
            boolean found = false;
            for (int i = 0; i < 4; ++i) {
              actionValues[msg.value][i] = 0;
              actionMask[msg.value][i] = 0;
            }
            for (int other = 0; other < 4; ++other) {
              if (other != discarder && other != msg.value) {
                for (int slot = 0; slot < 4; ++slot) {
                  if (actionMask[other][slot] == 1) {
                    found = true;
                  }
                }
              }
            }
            if (!found) {
              if (selectedTile.exposed) {
                currentPlayer = discarder;
                players[currentPlayer].commitKong(selectedTile, 3);
                final TileList list = collectTiles(true);
                final GameState next = new GameState();
                next.seat = discarder;
                next.type = 602;
                next.extra = list;
                players[currentPlayer].submitRequest(next);
                break;
              }
              advanceTurn();
              break;
            } else {
              for (int other = 0; other < 4; ++other) {
                if (other != discarder && other != msg.value) {
                  for (int slot = 0; slot < 4; ++slot) {
                    if (actionMask[other][slot] == 1) {
                      final GameState notice = new GameState();
                      notice.seat = discarder;
                      notice.tile = msg.tile;
                      notice.type = 609;
                      players[other].submitRequest(notice);
                    }
                  }
                }
              }
            }
          }
          break;
        }
        case 507: {
          // Win mode 1 takes the discard, with the discarder as loser; mode 2 is self-drawn and
          // needs no claim check; mode 3 robs a tile added to a pong, with claimingPlayer as
          // loser.
          if (msg.mode == 1) {
            if (selectedTile != null && selectedTile.code == msg.tile.code) {
              final int value = actionValues[msg.value][0];
              if (canClaim(msg.value, value)) {
                playSound(507, actionCodes[msg.value], 37);
                currentPlayer = msg.value;
                players[msg.value].declareWin(msg.tile, 1, discarder);
              }
              break;
            }
            break;
          } else {
            if (msg.mode == 2) {
              playSound(507, actionCodes[msg.value], 37);
              currentPlayer = msg.value;
              players[msg.value].declareWin(null, 2, -1);
              break;
            }
            if (msg.mode == 3 && selectedTile != null && selectedTile.code == msg.tile.code) {
              final int value = actionValues[msg.value][0];
              if (canClaim(msg.value, value)) {
                playSound(507, actionCodes[msg.value], 37);
                currentPlayer = msg.value;
                players[msg.value].declareWin(msg.tile, 3, claimingPlayer);
                break;
              }
              break;
            } else {
              break;
            }
          }
        }
      }
      // Removal happens only after handling, under the same lock as enqueueMessage.
      synchronized (GameController.queueLock) {
        GameController.messageQueue.removeElementAt(0);
      }
    }
  }

  private void notifyOtherPlayers(final int seat, final Tile tile) {
    // Sends one 609 notice for the tile to each seat other than seat that has any action flag.
    for (int i = 0; i < 4; ++i) {
      if (i != seat) {
        boolean found = false;
        for (int action = 0; action < 4; ++action) {
          if (actionMask[i][action] == 1) {
            found = true;
          }
        }
        if (found) {
          final GameState notice = new GameState();
          notice.seat = seat;
          notice.tile = tile;
          notice.type = 609;
          players[i].submitRequest(notice);
        }
      }
    }
  }

  private void advanceTurn() {
    canvas.repaint();
    canvas.serviceRepaints();
    // The pause keeps the discard on screen before the next draw, 1100 - 200 * speedLevel ms.
    sleep(1100 - speedLevel * 200);
    // An exposed tile was added to a pong rather than thrown, so it stays out of the discard pile.
    if (selectedTile != null && !selectedTile.exposed) {
      discardPile.addElement(selectedTile);
    }
    // The turn goes to the seat after the discarder; the drawn list holds any flowers and then one
    // ordinary tile.
    currentPlayer = previousSeat(discarder);
    selectedTile = null;
    discarder = -1;
    final TileList list = collectTiles(false);
    // An empty draw means only reserve tiles remain: the round ends drawn, with activeSeat -1 so
    // rotateSeat keeps the dealer.
    if (list.size() == 0) {
      roundOver = true;
      waitingForRound = true;
      activeSeat = -1;
      GameCanvas.screenState = 37;
    } else {
      final GameState msg = new GameState();
      msg.seat = currentPlayer;
      msg.type = 602;
      msg.extra = list;
      players[currentPlayer].submitRequest(msg);
    }
  }

  private TileList collectTiles(final boolean fromEnd) {
    // Draws until an ordinary tile appears, so the list is zero or more flowers followed by one
    // ordinary tile, for example flower, flower, then a plain tile. With fromEnd the tiles come
    // from the back and the reserve can be used.
    final TileList list = new TileList();
    boolean done = false;
    while (!done) {
      Tile tile;
      if (fromEnd) {
        tile = drawLastTile();
      } else {
        tile = drawTile();
      }
      // If the wall runs out right after a flower, the first non-flower tile still in the wall is
      // taken from the wall and appended; with none left, the list ends on the flower.
      if (tile == null) {
        if (list.size() > 0 && ((Tile) list.lastElement()).isFlower()) {
          Tile fill = null;
          for (int size = wall.size(), i = 0; i < size; ++i) {
            fill = (Tile) wall.elementAt(i);
            if (!fill.isFlower()) {
              break;
            }
          }
          if (fill != null && !fill.isFlower()) {
            wall.removeElement(fill);
            list.addElement(fill);
          }
        }
        done = true;
      } else {
        list.addElement(tile);
        if (!tile.isFlower()) {
          done = true;
        }
      }
    }
    return list;
  }

  private Tile drawLastTile() {
    // Returns null only when the wall is completely empty; reserveSize does not apply here.
    if (wall.size() <= 0) {
      return null;
    }
    final Tile tile = (Tile) wall.lastElement();
    wall.removeElement(tile);
    return tile;
  }

  public static int countChowOptions() {
    // Counts the non-null chow combinations of seat 0, 0 to 3; a missing option array counts as 0.
    int count = 0;
    if (players[0].chowOptions == null) {
      return 0;
    }
    for (int i = 0; i < 3; ++i) {
      if (players[0].chowOptions[i] != null) {
        ++count;
      }
    }
    return count;
  }

  public static String actionName(final int action) {
    // Readable name of a message type for logging; an unknown type gives a text with its number.
    String name;
    switch (action) {
      case 501: {
        name = " DO_PLAY_CARD";
        break;
      }
      case 502: {
        name = " DO_PICK_CARD";
        break;
      }
      case 503: {
        name = " DO_EAT_CARD";
        break;
      }
      case 504: {
        name = " DO_PONG_CARD";
        break;
      }
      case 505: {
        name = " DO_GUNG_CARD";
        break;
      }
      case 506: {
        name = " DO_PASS_CARD";
        break;
      }
      case 507: {
        name = " DO_HU_CARD";
        break;
      }
      case 601: {
        name = " NOTIFY_PLAY_CARD";
        break;
      }
      case 602: {
        name = " NOTIFY_PICK_CARD";
        break;
      }
      case 606: {
        name = " NOTIFY_PASS_CARD";
        break;
      }
      case 608: {
        name = " NOTIFY_WAIT_CARD";
        break;
      }
      case 609: {
        name = " NOTIFY_DO_ACTION";
        break;
      }
      default: {
        name = "UNKNOW ACTION = " + action;
        break;
      }
    }
    return name;
  }

  private void moveMeldSelection(final int direction) {
    // Moves the highlight to the next existing chow combination among three slots, skipping a null
    // one; menuState 2 is set only when two or more exist, so the target always exists. With slots
    // 0 and 2 filled, moving right from 0 passes the empty 1 and lands on 2.
    players[0].chowOptions[GameCanvas.choiceIndex][1].drawn = false;
    players[0].chowOptions[GameCanvas.choiceIndex][2].drawn = false;
    if (direction == -1) {
      if (GameCanvas.choiceIndex == 0) {
        if (players[0].chowOptions[2] != null) {
          GameCanvas.choiceIndex = 2;
        } else {
          GameCanvas.choiceIndex = 1;
        }
      } else if (GameCanvas.choiceIndex == 1) {
        if (players[0].chowOptions[0] != null) {
          GameCanvas.choiceIndex = 0;
        } else {
          GameCanvas.choiceIndex = 2;
        }
      } else if (GameCanvas.choiceIndex == 2) {
        if (players[0].chowOptions[1] != null) {
          GameCanvas.choiceIndex = 1;
        } else {
          GameCanvas.choiceIndex = 0;
        }
      }
    } else if (direction == 1) {
      if (GameCanvas.choiceIndex == 0) {
        if (players[0].chowOptions[1] != null) {
          GameCanvas.choiceIndex = 1;
        } else {
          GameCanvas.choiceIndex = 2;
        }
      } else if (GameCanvas.choiceIndex == 1) {
        if (players[0].chowOptions[2] != null) {
          GameCanvas.choiceIndex = 2;
        } else {
          GameCanvas.choiceIndex = 0;
        }
      } else if (GameCanvas.choiceIndex == 2) {
        if (players[0].chowOptions[0] != null) {
          GameCanvas.choiceIndex = 0;
        } else {
          GameCanvas.choiceIndex = 1;
        }
      }
    }
    players[0].chowOptions[GameCanvas.choiceIndex][1].drawn = true;
    players[0].chowOptions[GameCanvas.choiceIndex][2].drawn = true;
  }

  private void moveSelection(final int step) {
    // Wraps over seat 0's kong options in both directions.
    GameCanvas.choiceIndex += step;
    if (GameCanvas.choiceIndex >= players[0].options.size()) {
      GameCanvas.choiceIndex = 0;
    }
    if (GameCanvas.choiceIndex < 0) {
      GameCanvas.choiceIndex = players[0].options.size() - 1;
    }
  }

  public void showPreview(final Tile tile) {
    // Shows the tile for half a second with a sound, blocking the calling thread, then hides it
    // again.
    GameController.previewTile = tile;
    canvas.repaint();
    canvas.serviceRepaints();
    playSound(2023, 0, 38);
    sleep(500L);
    GameController.previewTile = null;
  }

  private void resetGame() {
    // Clears everything tied to one deal, through each seat's reset and by emptying the wall,
    // discards, claim state and queued messages; dealer, winds and totals are kept.
    for (int i = 0; i < 4; ++i) {
      players[i].reset();
    }
    wall.removeAllElements();
    discardPile.removeAllElements();
    specialWinType = -1;
    claimingPlayer = -1;
    specialWinLoser = -1;
    specialWinSeat = -1;
    activeSeat = -1;
    actionSeat = -1;
    discarder = -1;
    GameController.lockA = -1;
    GameController.lockB = -1;
    GameController.menuState = 0;
    bannerAction = -1;
    bannerSeat = -1;
    selectedTile = null;
    previewTile = null;
    cursorTile = null;
    roundOver = false;
    messageQueue.removeAllElements();
    waitingForRound = false;
  }

  /**
   * Must run before resetGame, which sets activeSeat back to -1. If a non-dealer won, the dealer
   * moves on and the round wind advances every 4 deals. A dealer win or a draw (activeSeat -1)
   * keeps the dealer and bumps dealerRepeats.
   */
  private void rotateSeat() {
    // After the sixteenth dealer change, four full turns of the round wind, the count restarts and
    // a new random dealer is drawn.
    if (activeSeat != dealerSeat && activeSeat != -1) {
      dealerRepeats = 0;
      dealerSeat = previousSeat(dealerSeat);
      ++dealCount;
      updateSeatWinds();
      // For example the fourth dealer change, dealCount 4, moves roundWind from 0 to 1.
      if (dealCount % 4 == 0) {
        roundWind = (roundWind + 1) % 4;
      }
      if (dealCount == 16) {
        dealCount = 0;
        activeSeat = 0;
        dealerSeat = Math.abs(new Random().nextInt()) % 4;
        updateSeatWinds();
        return;
      }
    } else {
      ++dealerRepeats;
    }
  }

  public static String getHelpText(final int page) {
    // Fixed text for the menu pages and message prompts, chosen by page number; an unknown number
    // returns an error text naming it.
    switch (page) {
      case 1: {
        return "*操作指南*\n按上下左右键选择；\n按确定键选定操作；\n按９键看花牌和所有桌面牌。\n\n关于:\n示例发行代理\n示例工作室开发";
      }
      case 2: {
        return "关于:\n示例发行代理\n示例工作室开发";
      }
      case 3: {
        return "*基本规则*\n    玩家初始分数为2000，牌局底分50，每台20分。\n*台数计算规则*\n连N拉N 2N台\n庄家一台\n自摸一台\n门清一台\n门清自摸三台\n天胡二十四台\n地胡十六台\n人胡八台\n大四喜十六台\n小四喜八台\n大三元八台\n小三元四台\n五暗刻八台\n四暗刻五台\n三暗刻二台\n字一色十二台\n清一色八台\n混一色四台\n踫踫胡四台\n大平胡四台\n全求人二台\n抢杠胡一台\n海底捞月一台\n河底摸鱼一台\n花杠一台\n三元牌一台\n花一台\n圈风牌一台\n门风牌一台\n七抢一八台\n八仙过海八台\n杠上开花一台\n";
      }
      case 4: {
        return "短信发送成功";
      }
      case 5: {
        return "短信发送失败";
      }
      case 6: {
        return "短信发送失败，请确认短信发送确认页中是否选择了同意。";
      }
      case 7: {
        return "游戏需要注册才能继续使用，注册费2元，可玩30局。点“确定”参与示例游戏平台即可实现，短信费2元/条，共1条，合计2元（不含通讯费）。客服：010-12345678。";
      }
      case 8: {
        return "短信发送中...";
      }
      default: {
        return "getShowString参数错误，i ＝ " + page;
      }
    }
  }

  public void resetScores() {
    // Resets all four totals and writes them to records 1 to 4.
    for (int i = 0; i < 4; ++i) {
      players[i].total = Main.startingScore;
      writeRecord("gamedate", "" + Main.startingScore, i + 1);
    }
  }

  public boolean deleteStore(final String storeName) {
    // Record store names are limited to 32 characters, so a longer name fails without trying; any
    // exception also returns false.
    if (storeName.length() > 32) {
      return false;
    }
    try {
      RecordStore.deleteRecordStore(storeName);
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  public static String readRecord(final String storeName, final String defaultValue, final int recordId) {
    // Record IDs start at 1, so recordId is present when the store has at least that many records;
    // otherwise, or on any failure, defaultValue is returned. Opening creates the store if needed.
    String value = defaultValue;
    try {
      final RecordStore store = RecordStore.openRecordStore(storeName, true);
      if (store.getNumRecords() >= recordId) {
        final byte[] record = store.getRecord(recordId);
        value = new DataInputStream(new ByteArrayInputStream(record)).readUTF();
      }
      store.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return value;
  }

  public static void writeRecord(final String storeName, final String value, final int recordId) {
    try {
      // Overwrites recordId when it exists; otherwise addRecord appends at the next free ID, not
      // necessarily recordId, so slots must first be written in order from 1 upward, as
      // loadSettings does on an empty store.
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      final ByteArrayOutputStream stream = new ByteArrayOutputStream();
      new DataOutputStream(stream).writeUTF(value);
      final byte[] bytes = stream.toByteArray();
      if (store.getNumRecords() >= recordId) {
        store.setRecord(recordId, bytes, 0, bytes.length);
      } else {
        store.addRecord(bytes, 0, bytes.length);
      }
      store.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void saveSoundSetting() {
    // Records in the store: 1 to 4 seat totals, 5 sound, 6 speed, 7 difficulty, 8 countdown.
    writeRecord("gamedate", intToString(soundEnabled), 5);
  }

  public static void saveSpeedSetting() {
    writeRecord("gamedate", intToString(speedLevel), 6);
  }

  public static void saveDifficulty() {
    writeRecord("gamedate", intToString(difficulty), 7);
  }

  public void saveCountdown() {
    // Called on each dice screen, right after the countdown is lowered.
    writeRecord("gamedate", intToString(canvas.countdown), 8);
  }

  public static void saveScores() {
    for (int i = 0; i < 4; ++i) {
      writeRecord("gamedate", "" + players[i].total, i + 1);
    }
  }

  public void loadSettings() {
    // Loads each slot in turn, replacing an absent or out-of-range value with a default: sound 1,
    // speed 4, difficulty 0. Absent values are also written back, and one missing score rewrites
    // all four. The countdown has no range check and, when absent, its current value is stored.
    int missing = 0;
    for (int i = 0; i < 4; ++i) {
      final String stored = readRecord("gamedate", null, i + 1);
      if (stored != null) {
        players[i].total = parseInt(stored);
      } else {
        players[i].total = Main.startingScore;
        missing = 1;
      }
    }
    if (missing != 0) {
      saveScores();
    }
    final String soundRecord = readRecord("gamedate", null, 5);
    if (soundRecord != null) {
      soundEnabled = parseInt(soundRecord);
      if (soundEnabled < 0 || soundEnabled > 1) {
        soundEnabled = 1;
      }
    } else {
      soundEnabled = 1;
      saveSoundSetting();
    }
    final String speedRecord = readRecord("gamedate", null, 6);
    if (speedRecord != null) {
      speedLevel = parseInt(speedRecord);
      if (speedLevel < 1 || speedLevel > 5) {
        speedLevel = 4;
      }
    } else {
      speedLevel = 4;
      saveSpeedSetting();
    }
    final String difficultyRecord = readRecord("gamedate", null, 7);
    if (difficultyRecord != null) {
      difficulty = parseInt(difficultyRecord);
      if (difficulty < 0 || difficulty > 2) {
        difficulty = 0;
      }
      GameCanvas.difficultyChoice = difficulty;
    } else {
      difficulty = 0;
      GameCanvas.difficultyChoice = difficulty;
      saveDifficulty();
    }
    final String countdownRecord = readRecord("gamedate", null, 8);
    if (countdownRecord != null) {
      canvas.countdown = parseInt(countdownRecord);
    } else {
      saveCountdown();
    }
  }

  static int parseInt(final String s) {
    try {
      // Malformed text gives 0 after printing the trace, so a damaged score slot loads as 0 and a
      // damaged sound slot as off.
      return Integer.parseInt(s);
    } catch (NumberFormatException ex) {
      ex.printStackTrace();
      return 0;
    }
  }

  public static String intToString(final int value) {
    try {
      return Integer.toString(value);
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Plays the sound for an action code; nothing when sound is off.
   */
  public void playSound(final int action, final int arg1, final int arg2) {
    // Codes 2023 to 2025 select the extra sounds; any other code plays nothing.
    if (soundEnabled != 0) {
      switch (action) {
        case 501:
          soundPlayer.playPlay(arg1, arg2);
          break;
        case 503:
          soundPlayer.playChi(arg1, arg2);
          break;
        case 504:
          soundPlayer.playPeng(arg1, arg2);
          break;
        case 505:
          soundPlayer.playGang(arg1, arg2);
          break;
        case 507:
          soundPlayer.playHu(arg1, arg2);
          break;
        case 2023:
          soundPlayer.playBu(arg1, arg2);
          break;
        case 2024:
          soundPlayer.playSezi0();
          break;
        case 2025:
          soundPlayer.playSezi1();
          break;
      }
    }
  }

  public void updateSeatWinds() {
    // The dealer gets wind 0 and the following seats in turn order get 1, 2 and 3: with dealer 2,
    // seat 1 gets 1, seat 0 gets 2 and seat 3 gets 3.
    seatWinds[dealerSeat] = 0;
    final int seatA = previousSeat(dealerSeat);
    seatWinds[seatA] = 1;
    final int seatB = previousSeat(seatA);
    seatWinds[seatB] = 2;
    final int seatC = previousSeat(seatB);
    seatWinds[seatC] = 3;
  }

  public static Tile minByCode(final Tile first, final Tile second, final Tile third) {
    // Smallest code of the three; on a tie the earlier argument wins.
    Tile result = first;
    if (second.code < result.code) {
      result = second;
    }
    if (third.code < result.code) {
      result = third;
    }
    return result;
  }

  private void computeHumanActions() {
    // Runs after tile editing; passing null checks seat 0's hand as it stands, so it must already
    // hold a full count. Any available win or kong opens the action bar; with none, cursor mode
    // resumes.
    final boolean canHu = isWinningHand(players[0].hand.copy(), null);
    final boolean hasConcealedKong = players[0].canConcealedKong();
    final boolean hasAddToPong = players[0].canAddToPong();
    if (canHu) {
      actionMask[0][0] = 1;
      computeActionValues();
      GameController.menuState = 1;
      updateCardChoices();
    }
    if (hasConcealedKong || hasAddToPong) {
      actionMask[0][1] = 1;
      computeActionValues();
      GameController.menuState = 1;
      updateCardChoices();
    }
    if (!canHu && !hasConcealedKong && !hasAddToPong) {
      GameController.menuState = 0;
    }
    players[0].markLastTile();
  }

  public static void clearDiscardFlags() {
    // Clears the drawn highlight on every tile of seat 0's hand, including the cursor tile.
    for (int size = players[0].hand.size(), i = 0; i < size; ++i) {
      final Tile tile = (Tile) players[0].hand.elementAt(i);
      if (tile.drawn) {
        tile.drawn = false;
      }
    }
  }
}
