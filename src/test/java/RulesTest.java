/*
 * Each test builds seats and hands directly in GameController's static fields, and seats resets
 * those fields before every test. It sets up four AiPlayers on totals of 2000, seat winds equal to
 * seat numbers, seat 0 as dealer with no repeats, and a wall of thirty tiles all numbered 137.
 * Hands are given as suit and rank pairs through tiles. Results are read from FanScorer's static
 * fields and from each player's score and total after the FanScorer constructor and tallyFans have
 * run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the jobs, run on GameController's, AiPlayer's and FanScorer's own code with no
 * host: winning hands, fan counts and scores, the computer players' discard, tile numbers.
 */
public class RulesTest {
  /**
   * Tiles by suit (1 to 4) and rank, the first copy of each: code (suit - 1) * 36 + (rank - 1) * 4
   * + copy + 1.
   */
  static TileList tiles(final int[][] suitRank) {
    final TileList list = new TileList();
    // This counts, by first-copy code, how many copies of a face are already made, so three {1, 1}
    // become Tiles 1, 2 and 3. The highest first-copy code is (4 - 1) * 36 + (9 - 1) * 4 + 1 =
    // 141, inside the 145 slots.
    final int[] copies = new int[145];
    for (int i = 0; i < suitRank.length; ++i) {
      // For example, {2, 4} gives 36 + 12 + 1 = 49.
      final int code = (suitRank[i][0] - 1) * 36 + (suitRank[i][1] - 1) * 4 + 1;
      list.addElement(new Tile(code + copies[code]++));
    }
    return list;
  }

  // 万 111 222 333, 条 456, 筒 789 and a pair of 东: seventeen tiles, complete.
  static final int[][] COMPLETE = {{1, 1}, {1, 1}, {1, 1}, {1, 2}, {1, 2}, {1, 2}, {1, 3}, {1, 3},
      {1, 3}, {2, 4}, {2, 5}, {2, 6}, {3, 7}, {3, 8}, {3, 9}, {4, 1}, {4, 1}};

  @Before
  public void seats() {
    GameController.players = new AiPlayer[4];
    for (int seat = 0; seat < 4; ++seat) {
      GameController.players[seat] = new AiPlayer(seat);
      GameController.players[seat].total = 2000;
      GameController.players[seat].discarded = true;
      GameController.seatWinds[seat] = seat;
    }
    GameController.dealerSeat = 0;
    GameController.dealerRepeats = 0;
    GameController.roundWind = 0;
    GameController.wall = new TileList();
    for (int i = 0; i < 30; ++i) {
      GameController.wall.addElement(new Tile(137));
    }
  }

  @Test
  public void aHandWinsWithOnePairAndSetsOnly() {
    // The call takes either a full hand with null or sixteen tiles plus the tile won on. In the
    // second case the list holds the winning tile again afterwards.
    assertTrue(GameController.isWinningHand(tiles(COMPLETE), null));
    final TileList sixteen = tiles(COMPLETE);
    final Tile winning = (Tile) sixteen.lastElement();
    sixteen.removeElement(winning);
    assertTrue(GameController.isWinningHand(sixteen, winning));
    assertTrue(sixteen.contains(winning));

    // The clone shares its rows, but each change replaces a whole row, so COMPLETE is left
    // unchanged. Here 9筒 becomes 8筒, which breaks the 789 run and leaves two pairs.
    final int[][] twoPairs = COMPLETE.clone();
    twoPairs[14] = new int[] {3, 8};
    assertFalse(GameController.isWinningHand(tiles(twoPairs), null));
    // Here the 东 pair loses one tile to suit 4 rank 2, so two lone honours remain.
    final int[][] loneHonours = COMPLETE.clone();
    loneHonours[16] = new int[] {4, 2};
    assertFalse(GameController.isWinningHand(tiles(loneHonours), null));
  }

  @Test
  public void aConcealedSelfDrawnWinByANonDealerIsPaidByAllAndMostByTheDealer() {
    GameController.players[1].hand = tiles(COMPLETE);
    // Seat 1 wins with no discarder (-1) and a total of 5 fan. It collects 470, which is 170 from
    // dealer seat 0 plus 150 each from seats 2 and 3, so the scores sum to zero.
    new FanScorer(true, 1, 2, -1, null);
    FanScorer.tallyFans();
    assertEquals(1, FanScorer.fanCounts[3]);
    assertEquals(1, FanScorer.fanCounts[13]);
    assertEquals(5, FanScorer.totalFan);
    assertEquals(2, FanScorer.fanTypeCount);
    final int[] scores = {-170, 470, -150, -150};
    for (int seat = 0; seat < 4; ++seat) {
      assertEquals(scores[seat], GameController.players[seat].score);
      assertEquals(2000 + scores[seat], GameController.players[seat].total);
    }
  }

  @Test
  public void aWinOnADiscardIsPaidByTheDiscarderAloneAndCountsTheDealersRun() {
    final TileList hand = tiles(COMPLETE);
    final Tile winning = (Tile) hand.lastElement();
    hand.removeElement(winning);
    GameController.players[0].hand = hand;
    // Two dealer repeats show up as a count of 2 at fanCounts[31]. Seat 2 alone pays the dealer 50
    // plus 20 per fan, and seats 1 and 3 pay nothing.
    GameController.dealerRepeats = 2;
    new FanScorer(true, 0, 1, 2, winning);
    FanScorer.tallyFans();
    assertEquals(2, FanScorer.fanCounts[31]);
    assertEquals(0, FanScorer.fanCounts[0]);
    assertTrue(FanScorer.describeFans().startsWith("\u90232\u62c92 4\u53f0\n"));
    final int paid = 50 + FanScorer.totalFan * 20;
    assertEquals(paid, GameController.players[0].score);
    assertEquals(0, GameController.players[1].score);
    assertEquals(-paid, GameController.players[2].score);
    assertEquals(0, GameController.players[3].score);
  }

  // 万 56 123, 条 123 456, 筒 789 22: waiting on 4万 or 7万, so a discarded 4万 wins all
  // sequences on a two-sided wait.
  @Test
  public void aWinOnEitherSideOfATwoSidedWaitScoresAllSequences() {
    final int[][] twoSided = {{1, 5}, {1, 6}, {1, 1}, {1, 2}, {1, 3}, {2, 1}, {2, 2}, {2, 3},
        {2, 4}, {2, 5}, {2, 6}, {3, 7}, {3, 8}, {3, 9}, {3, 2}, {3, 2}, {1, 4}};
    final TileList hand = tiles(twoSided);
    final Tile winning = (Tile) hand.lastElement();
    hand.removeElement(winning);
    GameController.players[0].hand = hand;
    new FanScorer(true, 0, 1, 2, winning);
    FanScorer.tallyFans();
    // Winning on 4万 must give a count of 1 at fanCounts[18].
    assertEquals(1, FanScorer.fanCounts[18]);
  }

  @Test
  public void aComputerPlayerGivesUpALoneHonourFirst() {
    final int[][] withWhite = COMPLETE.clone();
    // One 1万 becomes suit 4 rank 7, a lone honour. Kind 10 is that face's kind, as tile 136 shows
    // in tileNumbersGiveSuitRankKindAndOrder.
    withWhite[0] = new int[] {4, 7};
    final AiPlayer player = GameController.players[2];
    player.hand = tiles(withWhite);
    assertEquals(10, player.chooseDiscard().kind);
  }

  /**
   * Joins the tiles' ranks as digits, so the expected strings can be compared directly.
   */
  static String ranks(final TileList list) {
    String ranks = "";
    for (int i = 0; i < list.size(); ++i) {
      ranks += ((Tile) list.elementAt(i)).rank;
    }
    return ranks;
  }

  // 条 1 2 5 5 5 5 9: the concealed kong of 5条 leaves the suit's other tiles in the hand.
  @Test
  public void aConcealedKongTakesTheFourTilesOfItsFace() {
    final AiPlayer player = GameController.players[2];
    player.hand = tiles(new int[][] {{2, 1}, {2, 2}, {2, 5}, {2, 5}, {2, 5}, {2, 5}, {2, 9}});
    player.commitKong((Tile) player.hand.elementAt(2), 2);
    // The kong becomes the first meld, and the 1, 2 and 9 stay in hand in their order.
    assertEquals("5555", ranks((TileList) player.melds.firstElement()));
    assertEquals("129", ranks(player.hand));
  }

  // Pongs of 2条 and 5条, each claimed tile also in pongTiles as commitPong leaves it, and 3 5 8条
  // in the hand: the hand's 5条 goes to the pong of 5条.
  @Test
  public void addingToAPongExtendsThePongOfThatFace() {
    final AiPlayer player = GameController.players[2];
    // The list holds the 2条 pong, the 5条 pong and the hand's 3 5 8条, so indices i, i + 3 and i + 6
    // split it into three lists of three.
    final TileList all = tiles(new int[][] {{2, 2}, {2, 2}, {2, 2}, {2, 5}, {2, 5}, {2, 5}, {2, 3},
        {2, 5}, {2, 8}});
    final TileList twos = new TileList();
    final TileList fives = new TileList();
    for (int i = 0; i < 3; ++i) {
      twos.addElement(all.elementAt(i));
      fives.addElement(all.elementAt(i + 3));
      player.hand.addElement(all.elementAt(i + 6));
    }
    player.melds.addElement(twos);
    player.melds.addElement(fives);
    player.pongTiles.addElement(all.elementAt(2));
    player.pongTiles.addElement(all.elementAt(5));
    // hand.elementAt(1) is the hand's 5条. Afterwards pongTiles keeps only the 2条 entry, because
    // the 5条 pong has become a kong.
    player.commitKong((Tile) player.hand.elementAt(1), 3);
    assertEquals("222", ranks(twos));
    assertEquals("5555", ranks(fives));
    assertEquals("2", ranks(player.pongTiles));
    assertEquals("38", ranks(player.hand));
  }

  @Test
  public void tileNumbersGiveSuitRankKindAndOrder() {
    // Each row lists the number, suit, rank, kind and order. For suits 1 to 4 the rows fit order =
    // (suit - 1) * 9 + rank - 1; for example, 109 gives 27 + 0. Numbers 137 and 144 fall in suit 5
    // with kind 11.
    final int[][] expected = {{36, 1, 9, 1, 8}, {37, 2, 1, 2, 9}, {109, 4, 1, 4, 27},
        {136, 4, 7, 10, 33}, {137, 5, 1, 11, 34}, {144, 5, 4, 11, 41}};
    for (int i = 0; i < expected.length; ++i) {
      final Tile tile = new Tile(expected[i][0]);
      assertEquals(expected[i][1], tile.suit);
      assertEquals(expected[i][2], tile.rank);
      assertEquals(expected[i][3], tile.kind);
      assertEquals(expected[i][4], tile.order);
    }
    assertTrue(new Tile(137).isFlower());
    assertFalse(new Tile(136).isFlower());
    // A flower of rank 2 is no honour of rank 2.
    assertFalse(new Tile(139).isSameTile(new Tile(113)));
    assertFalse(new Tile(139).sameKind(new Tile(113)));
  }
}
