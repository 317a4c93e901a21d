import java.util.Vector;

/**
 * All state is static, so every instance shares one result. The constructor resets it, and
 * tallyFans must follow the constructor for the same win.
 */
public class FanScorer implements GameConstants {
	
	public static final int fanSlot00 = 0;
	public static final int fanSlot01 = 1;
	public static final int fanSlot02 = 2;
	public static final int fanSlot03 = 3;
	public static final int fanSlot04 = 4;
	public static final int fanSlot05 = 5;
	public static final int fanSlot06 = 6;
	public static final int fanSlot07 = 7;
	public static final int fanSlot08 = 8;
	public static final int fanSlot09 = 9;
	public static final int fanSlot10 = 10;
	public static final int fanSlot11 = 11;
	public static final int fanSlot12 = 12;
	public static final int fanSlot13 = 13;
	public static final int fanSlot14 = 14;
	public static final int fanSlot15 = 15;
	public static final int fanSlot16 = 16;
	public static final int fanSlot17 = 17;
	public static final int fanSlot18 = 18;
	public static final int fanSlot19 = 19;
	public static final int fanSlot20 = 20;
	public static final int fanSlot21 = 21;
	public static final int fanSlot22 = 22;
	public static final int fanSlot23 = 23;
	public static final int fanSlot24 = 24;
	public static final int fanSlot25 = 25;
	public static final int fanSlot26 = 26;
	public static final int fanSlot27 = 27;
	public static final int fanSlot28 = 28;
	public static final int fanSlot29 = 29;
	public static final int fanSlot30 = 30;
	public static final int fanSlot31 = 31;

	/**
	 * fanPoints, fanNames and fanCounts are parallel arrays of 32, indexed by the fanSlot
	 * constants.
	 */
	public static final int fanPoints[] = { 1, 1, 1, 3, 24, 16, 8, 16, 8, 8, 4, 8, 5, 2, 12, 8, 4, 4, 4, 2, 1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 2 };

	public static final String[] fanNames = {
		"\u5e84\u5bb6",
		"\u81ea\u6478",
		"\u95e8\u6e05",
		"\u95e8\u6e05\u81ea\u6478",
		"\u5929\u80e1",
		"\u5730\u80e1",
		"\u4eba\u80e1",
		"\u5927\u56db\u559c",
		"\u5c0f\u56db\u559c",
		"\u5927\u4e09\u5143",
		"\u5c0f\u4e09\u5143",
		"\u4e94\u6697\u523b",
		"\u56db\u6697\u523b",
		"\u4e09\u6697\u523b",
		"\u5b57\u4e00\u8272",
		"\u6e05\u4e00\u8272",
		"\u6df7\u4e00\u8272",
		"\u8e2b\u8e2b\u80e1",
		"\u5927\u5e73\u80e1",
		"\u5168\u6c42\u4eba",
		"\u62a2\u6760\u80e1",
		"\u6d77\u5e95\u635e\u6708",
		"\u6d77\u5e95\u6478\u9c7c",
		"\u82b1\u6760",
		"\u4e09\u5143\u724c",
		"\u82b1",
		"\u5708\u98ce",
		"\u95e8\u98ce",
		"\u4e03\u62a2\u4e00",
		"\u516b\u4ed9\u8fc7\u6d77",
		"\u6760\u4e0a\u5f00\u82b1 ",
		"\u8fde\u5e84"
	};

	public static final int fanCounts[]  = new int[32]; // how many times each fan applies to the current win
	private static int seat;
	public static int winType;
	public static int loserSeat;
	private static Tile winTile;
	private static Tile extraTile;
	private static boolean singlePairFlag = false;
	private static boolean sequenceWaitFlag = false;
	private static boolean extraTileMatched[] = new boolean[2];
	private static boolean winTileMatched[] = new boolean[2];
	private static int setCount;
	private static int sequenceCount;
	private static int setCounts[] = new int[2]; // [0] forward pair search, [1] reverse pair search
	private static int sequenceCounts[] = new int[2]; // [0] forward pair search, [1] reverse pair search
	public static boolean selfDrawn = false;
	public static int totalFan = 0;
	public static int fanTypeCount = 0; // number of distinct fans counted
	public static int baseScore = 50;
	public static int fanUnitScore = 20;
	private static boolean suitFlags[] = new boolean[5];

	public FanScorer(boolean selfDrawn, int seat,
			int winType, int loserSeat, Tile winTile) {
		this.selfDrawn = selfDrawn;
		this.seat = seat;
		this.winType = winType; // 1 = win on discard; 2 = self-draw; 3 = robbing the kong; 4 = eight flowers; 5, 6 = seven robs one
		this.loserSeat = loserSeat;
		this.winTile = winTile; //winning tile
		// sumFanPoints increments fanTypeCount, so without this reset it would grow across wins.
		this.fanTypeCount = 0;
		this.totalFan = 0;
		int n = fanNames.length;
		for (int i = 0; i < n; ++i)
			fanCounts[i] = 0;
	}

	public static void tallyFans() {
		// Only when the winner or the loser is the dealer. dealerRepeats 0 gives slot 0.
		// dealerRepeats n > 0 gives slot 31 counted n times, worth 2 * n points (for example 3
		// gives 6), and slot 0 stays 0.
		if (seat == GameController.dealerSeat || loserSeat == GameController.dealerSeat) {
			if (GameController.dealerRepeats == 0)
				fanCounts[0] = 1;
			else if (GameController.dealerRepeats > 0) {
				fanCounts[31] = GameController.dealerRepeats;
				fanCounts[0] = 0;
			}
		} // end if
		// All hand-based fans run only when selfDrawn is true. Otherwise only slots 28 and 29 and
		// the scoring apply.
		if (selfDrawn) {

			// Determine the number of melds, the number of cards in hand, and the number of flowers
			int meldCount = players(seat).melds.size();
			int handSize = players(seat).hand.size();
			int bonusCount = players(seat).bonusTiles.size();

			if (winType == 2) // self-draw
				fanCounts[1] = 1;
			else if (winType == 3) // robbing the kong
				fanCounts[20] = 1;
			if (meldCount == 0) // no exposed melds: concealed hand
				fanCounts[2] = 1;

			// Must follow the setting of slots 1 and 2. It replaces their 1 + 1 points with slot
			// 3's 3 points.
			if (fanCounts[1] == 1 && fanCounts[2] == 1) { // concealed self-draw
				fanCounts[3] = 1;
				fanCounts[1] = 0;
				fanCounts[2] = 0;
			}

			if (players(seat).bonusDrawn || players(seat).called) {
				fanCounts[30] = 1; // win on a kong replacement
			}

			// Runs after the merge above and clears every slot it supersedes, including slot 3.
			if (!players(seat).discarded) {
				if (seat == GameController.dealerSeat) {
					fanCounts[4] = 1; // heavenly hand
					fanCounts[3] = 0;
					fanCounts[0] = 0;
					fanCounts[1] = 0;
					fanCounts[2] = 0;
				} else if (meldCount == 0) {
					if (winType == 2 || winType == 4) {
						fanCounts[5] = 1; // earthly hand replaces self-draw and concealed hand
						fanCounts[3] = 0;
						fanCounts[1] = 0;
						fanCounts[2] = 0;
					} else {
						fanCounts[6] = 1; // human hand replaces concealed hand
						fanCounts[2] = 0;
					}
				}
			}

			if (GameController.getDrawableCount() == 0) {
				if (winType == 1) // win on the last discard
					fanCounts[22] = 1;
				else if (winType == 2) // self draw on the last drawable tile
					fanCounts[21] = 1;
			}

			TileList handTiles;
			boolean noHonors;
			// Needs one tile left in hand, no concealed kong, and a win type that takes another player's
			// tile.
			if (handSize == 1 && players(seat).concealedKongCount == 0 && 
				(winType == 1 || winType == 3 || winType == 5)) {
				fanCounts[19] = 1;
			}

			handTiles = buildHandTiles();

			// The suit count uses only the three number suits; winds and dragons only decide
			// between slots 15 and 16.
			suitFlags = classifySuits(handTiles);
			int n = countSuitFlags();
			noHonors = hasNoHonorFlags();
			if (n == 1) {
				if (!noHonors) {
					fanCounts[16] = 1; // one number suit mixed with honors
				} else {
					fanCounts[15] = 1; // one number suit only
				} // end if
			} else if (n == 0) {
				fanCounts[14] = 1; // honors only
			} // end else if
			// four winds
			n = countWindTiles(handTiles);
			if (n == 11)
				fanCounts[8] = 1; // small four winds
			else if (n == 12)
				fanCounts[7] = 1; // big four winds
			// The rank looked up is the round or seat wind value plus one.
			if (fanCounts[7] == 0) {
				boolean roundWindTriplet = hasThreeOf(handTiles, 4, GameController.roundWind + 1); // round wind triplet
				boolean seatWindTriplet = hasThreeOf(handTiles, 4, GameController.seatWinds[seat] + 1); // seat wind triplet
				if (roundWindTriplet) {
					fanCounts[26] = 1;
				} // end if
				if (seatWindTriplet) {
					fanCounts[27] = 1;
				} // end if
			} // end if
			
			// three dragons
			n = countDragonTiles(handTiles);
			// Counts dragon tiles. 8 = two triplets plus a pair, and 9 = three triplets. Slot 24
			// is counted per triplet only when neither of these applies.
			if (n == 8)
				fanCounts[10] = 1; // small three dragons
			else if (n == 9) { // big three dragons
				fanCounts[9] = 1;
			} else {
				if (hasThreeOf(handTiles, 4, 5)) // one fan per dragon triplet
					++fanCounts[24];
				if (hasThreeOf(handTiles, 4, 6))
					++fanCounts[24];
				if (hasThreeOf(handTiles, 4, 7))
					++fanCounts[24];
			}

			// These counters are static and only incremented, so they must be zeroed before every
			// search.
			setCount = 0;
			sequenceCount = 0;
			singlePairFlag = false;
			sequenceWaitFlag = false;
			for (int i = 0; i < 2; ++i) {
				setCounts[i] = 0;
				sequenceCounts[i] = 0;
				extraTileMatched[i] = false;
				winTileMatched[i] = false;
			}
			searchBestDecomposition();
			// The triplet count adds concealed kongs. discardCompletesTriplet must run after
			// searchBestDecomposition because it reads the flags that the search sets.
			n = setCount + players(seat).concealedKongCount; // concealed triplets and kongs
			if (discardCompletesTriplet())
				--n;
			
			if (n == 5) { // five concealed triplets
				fanCounts[11] = 1;
				fanCounts[2] = 0;
				fanCounts[3] = 0;
				if (winType == 2)
					fanCounts[1] = 1;
			}
			else if (n == 4) // four concealed triplets
				fanCounts[12] = 1;
			else if (n == 3) // three concealed triplets
				fanCounts[13] = 1;

			n = sequenceCount + players(seat).chowCount; // concealed and exposed sequences
			// Needs five sequences, no honors, no flowers, a win-on-discard type and a true
			// isTwoSidedWait.
			if (n == 5 && noHonors && bonusCount == 0) {
				if (winType == 1 || winType == 3 || winType == 5) {
					if (isTwoSidedWait(winTile)) {
						fanCounts[18] = 1; // all sequences
					}
				}
			} // end if
			// Not given on an honors-only hand or on five concealed triplets.
			if ((fanCounts[14] == 0) && n == 0 && (fanCounts[11] == 0)) {
				fanCounts[17] = 1; // all triplets
			}

			// flowers
			if (winType != 5 && winType != 6 && winType != 4) {
				if (bonusCount == 8) {
					fanCounts[23] = 2;
				} else if (bonusCount > 0) {
					if (splitsIntoFour(players(seat).bonusTiles)) {
						fanCounts[23] = 1;
					} // end if
					for (int i=0; i < bonusCount; i++) {
						// (code - 137) % 4 picks one of four positions. For example, code 142
						// gives 1 and matches seat wind 1.
						if ((((Tile) players(seat).bonusTiles.elementAt(i)).code-137) % 4 == GameController.seatWinds[seat])
							++fanCounts[25]; // flower matching the seat
					} // end for
				} // end if
			}
		} // end if selfDrawn
		// seven robs one
		if (winType == 5 || winType == 6)
			fanCounts[28] = 1;
		else if (winType == 4) // eight flowers
			fanCounts[29] = 1;
		applyScores(); // back to points
	} // end tally fans

	private static AiPlayer players(int index) {
		return GameController.players[index];
	}

	/**
	 * Index 0 to 2 flag suits 1 to 3. Other suits go to 3 below rank 5 and to 4 otherwise.
	 */
	private static boolean[] classifySuits(TileList tiles) { // flags the three number suits, winds and dragons
		boolean flags[] = new boolean[5];
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = ((Tile) tiles.elementAt(i));
			switch (tile.suit) {
				case 1 :
					flags[0] = true;
					break;
				case 2 :
					flags[1] = true;
					break;
				case 3 :
					flags[2] = true;
					break;
				default :
					if (tile.rank < 5)
						flags[3] = true;
					else
						flags[4] = true;
			} // end switch
		} // end for
		return flags;
	} // end classifySuits
	/**
	 * Splits on code 141 and is true when either side has exactly four. Eight flowers are handled
	 * before this call.
	 */
	private static boolean splitsIntoFour(TileList tiles) {
		int countA = 0;
		int countB = 0;
		for (int i = 0; i < tiles.size(); ++i) {
			if (((Tile) tiles.elementAt(i)).code < 141)
				++countA;
			else
				++countB;
		} // end for
		return countA == 4 || countB == 4;
	} // end splitsInto
	
	private static boolean allSimples(TileList tiles) { // true when no tile has rank 1 or 9
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = ((Tile) tiles.elementAt(i));
			if (tile.rank == 1 || tile.rank == 9)
				return false;
		} // end for
		return true;
	} // end allSimples
	private static boolean containsTile(TileList tiles, int suit, int rank) {
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = ((Tile) tiles.elementAt(i));
			if (tile.suit == suit && tile.rank == rank)
				return true;
		} // end for
		return false;
	} // end containsTile
	/**
	 * Returns true at three or more, so a four-tile kong in the hand also counts.
	 */
	private static boolean hasThreeOf(TileList tiles, int suit, int rank) { // search if there is three target tiles
		int count = 0;
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = ((Tile) tiles.elementAt(i));
			if (tile.suit == suit && tile.rank == rank)
				++count;
			if (count >= 3)
				return true;
		} // end for
		return false;
	} // end hasThreeOf
	private static int countSuitFlags() {
		int n = 0;
		for (int i = 0; i < 3; ++i) {
			if (suitFlags[i])
				++n;
		} // end for
		return n;
	} // end countSuitFlags
	private static int countTilesOfKind(TileList tiles, int kind) {
		int n = 0;
		for (int i = 0; i < tiles.size(); ++i) {
			if (((Tile) tiles.elementAt(i)).rank == kind)
				++n;
		} // end for
		return n;
	} // end countTilesOfKind
	private static int countWindTiles(TileList tiles) { // counts the wind tiles
		int n = 0;
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = ((Tile) tiles.elementAt(i));
			if (tile.kind > 3 && tile.rank < 5)
				++n;
		} // end for
		return n;
	} // end countWindTiles
	private static int countLeftover(TileList tiles, TileList honors1, TileList honors2) {
		int n = countHonorKongs(honors1);
		n += countHonorKongs(honors2);
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = ((Tile) tiles.elementAt(i));
			if (tile.suit == 4 && tile.rank >= 5)
				++n;
		} // end for
		return n;
	} // end countLeftover
	private static int countDragonTiles(TileList tiles) { // counts the dragon tiles
		int n = 0;

		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = ((Tile) tiles.elementAt(i));
			if (tile.suit == 4 && tile.rank >= 5)
				++n;
		}
		return n;
	}
	/**
	 * Matches by rank only, so callers must pass tiles from a single suit. extraTile is written
	 * only when a second match is found; otherwise it keeps its earlier value.
	 */
	private static TileList removeTwoOf(TileList tiles, int rank) {
		TileList tempTiles = new TileList();
		int n = 0;
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = ((Tile) tiles.elementAt(i));
			if (n < 2 && tile.rank == rank) { // leave out the first two tiles of this rank
				++n;
				if (n == 2)
					extraTile = tile;
			} // end if
			else
				tempTiles.addElement(tile);
		} // end for
		return tempTiles;
	}
	private static int[] tileHistogram(TileList tiles) { // counts the number-suit tiles by order
		int c[] = new int[27];
		for (int i = 0; i < tiles.size(); ++i) {
			Tile t = ((Tile) tiles.elementAt(i));
			if (t.suit <= 3)
				++c[t.order];
		} // end for
		return c;
	} // end tileHistogram
	private static int countSimpleKongs(TileList tiles) {
		int n = 0;
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = ((Tile) tiles.elementAt(i));
			if (tile.suit == 4 && tile.rank < 5)
				n += 3;
		} // end for
		return n;
	} // end countSimpleKongs
	private static int countHonorKongs(TileList tiles) {
		int n = 0;
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = ((Tile) tiles.elementAt(i));
			if (tile.suit == 4 && tile.rank >= 5)
				n += 3;
		} // end for
		return n;
	} // end countHonorKongs
	private static boolean hasNoHonorFlags() {
		return (!suitFlags[3] && !suitFlags[4]);
	} // end hasNoHonorFlags
	
	/**
	 * Each meld adds only its first three tiles, so a kong counts as three. winTile is appended
	 * only while the size is 1 mod 3 (for example 16 becomes 17), so it is not added twice.
	 */
	private static TileList buildHandTiles() { // hand tiles, meld tiles and the winning tile
		TileList handTiles;
		handTiles = players(seat).hand.copy();
		// add all the melds
		int length = players(seat).melds.size();
		for (int i = 0; i < length; i++) {
			Vector meld = (TileList) players(seat).melds.elementAt(i);
			Tile st1 = (Tile) meld.elementAt(0);
			handTiles.addElement(st1);
			Tile st2 = (Tile) meld.elementAt(1);
			handTiles.addElement(st2);
			Tile st3 = (Tile) meld.elementAt(2);
			handTiles.addElement(st3);
		} // end for
		//add new tile if win by draw
		if (winTile != null && handTiles.size() % 3 == 1)
		{
			handTiles.addElement(winTile);
		}
		GameController.sortCards(handTiles);
		return handTiles;
	} // end buildHandTiles

	private static int reduceUntilStable(TileList tiles) {
		GameController.sortCards(tiles);
		int n;
		boolean stable = false;
		n = 0;
		while (stable == false) {
			Vector tempTiles = tiles;
			tiles = GameController.removeFirstGroup(tiles);
			if (tiles.size() == tempTiles.size())
				stable = true;
		} // end while
		n += players(seat).concealedKongCount;
		return n;
	} // end reduceUntilStable

	/**
	 * Only concealed tiles plus winTile are decomposed; melds are added later through
	 * concealedKongCount and chowCount. A size that is not 2 mod 3 returns early and leaves every
	 * count at zero.
	 */
	public static void searchBestDecomposition() { // counts concealed triplets and sequences of the hand
		TileList extras = new TileList(), handTiles = new TileList();
		int pairGroup, i;
		TileList suitTiles[];
		handTiles = players(seat).hand.copy(); // all the tiles on your hand
		//add new tile if win by draw
		if (handTiles.size() % 3 == 1 && winTile != null)
		{
			handTiles.addElement(winTile);
		}
		if (handTiles.size() % 3 != 2)
			return; // not a complete hand
		GameController.sortCards(handTiles);
		suitTiles = GameController.groupBySuit(handTiles);
		pairGroup = 0;
		// the group holding the pair
		for (i = 0; i < 10; ++i) {
			// The first group whose size is 2 mod 3 holds the pair. If no group matches, group 0
			// is used.
			if (suitTiles[i].size() % 3 == 2) {
				pairGroup = i;
				break;
			}
		}
		extras = suitTiles[pairGroup].copy();
		// When the pair group has more than five tiles (for example 8 = two sets plus a pair), the
		// pair can be chosen in more than one way. Both search orders run and the one with more
		// triplets wins. A tie goes to the reverse search.
		if (pairGroup < 4 && extras.size() > 5) {
			// try the pair search in both directions and keep the one with more triplets
			extractSets(handTiles, extras, pairGroup);
			extractSetsReverse(handTiles, extras, pairGroup);
			if (setCounts[0] > setCounts[1]) {
				setCount = setCounts[0];
				sequenceCount = sequenceCounts[0];
				singlePairFlag = extraTileMatched[0];
				sequenceWaitFlag = winTileMatched[0];
			} else {
				setCount = setCounts[1];
				sequenceCount = sequenceCounts[1];
				singlePairFlag = extraTileMatched[1];
				sequenceWaitFlag = winTileMatched[1];
				System.out.println("trioNumTemp[1] = " + setCounts[1]);
			}
		} else {
			extractSets(handTiles, extras, pairGroup);
			setCount = setCounts[0];
			sequenceCount = sequenceCounts[0];
			singlePairFlag = extraTileMatched[0];
			sequenceWaitFlag = winTileMatched[0];
		}
		// Groups 3 to 9 count a triplet only at exactly three tiles, so a pair or a four-tile
		// group adds nothing.
		for (int i1 = 3; i1 < 10; ++i1) {
			if (suitTiles[i1].size() == 3)
				++setCount;
		}
	} // end searchBestDecomposition
	public static void extractSets(TileList handTiles, TileList extras, int pairGroup) { // pair searched from rank 1 upwards
		TileList reducedExtras = new TileList(), suitTiles[];
		int tileValue;
		suitTiles = GameController.groupBySuit(handTiles);
		// The first pair rank whose removal leaves meld-formable tiles is taken. removeTwoOf
		// writes extraTile as a side effect, so the later steps depend on this loop running first.
		for (tileValue = 1; tileValue < 10; ++tileValue) {
			reducedExtras = removeTwoOf(extras, tileValue);
			if (reducedExtras.size() % 3 == 0 && GameController.canFormMelds(reducedExtras)) { //enough to form the melds, then ok
				break;
			}
		} // end for
		if (extraTile != null) {
			if (winTile != null && winTile.isSameTile(extraTile)) {
				extraTileMatched[0] = true; // the winning tile completed the pair
			}
			int k = 0;
			for (int j = 0, len = suitTiles[pairGroup].size(); j < len; j++) {
				if (((Tile) suitTiles[pairGroup].elementAt(j)).isSameTile(extraTile)) {
					suitTiles[pairGroup].removeElementAt(j);
					j--;
					if (++k == 2)
						break;
				}
			}
		}
		// Greedy split on each sorted number-suit group: three identical leading tiles form a
		// triplet, otherwise the lowest tile starts a sequence. For example, 2 2 2 3 4 5 gives one
		// triplet and one sequence.
		for (int i1 = 0; i1 < 3; ++i1) { // number suits only
			while (suitTiles[i1].size() >= 3) {
				// Get the first 3 tiles in each color
				Tile tile1 = (Tile) suitTiles[i1].elementAt(0);
				Tile tile2 = (Tile) suitTiles[i1].elementAt(1);
				Tile tile3 = (Tile) suitTiles[i1].elementAt(2);
				if (tile1.isSameTile(tile2) && tile2.isSameTile(tile3)) {
					setCounts[0]++; // triplet
					suitTiles[i1].removeElementAt(0);
					suitTiles[i1].removeElementAt(0);
					suitTiles[i1].removeElementAt(0);
				} else {
					sequenceCounts[0]++; // sequence
					suitTiles[i1].removeElementAt(0);
					int next;
					next = indexOfNext(suitTiles[i1], tile1);
					if (next != -1) {
						Tile nt = (Tile) suitTiles[i1].elementAt(next);
						suitTiles[i1].removeElementAt(next);
						if (next != -1) {
							int last = indexOfNext(suitTiles[i1], nt);
							Tile nt2 = (Tile) suitTiles[i1].elementAt(last);
							suitTiles[i1].removeElementAt(last);
							//now we have tile1 nt and nt2
							markWinTileInSequence(tile1, 0);
							markWinTileInSequence(nt, 0);
							markWinTileInSequence(nt2, 0);
						}
					}
				}
			} // end while
		} // end for
	} // end extractSets
	
	
	public static void extractSetsReverse(TileList handTiles, TileList extras, int pairGroup) { // pair searched from rank 9 downwards
		TileList reducedExtras = new TileList(), suitTiles[];
		int tileValue;
		suitTiles = GameController.groupBySuit(handTiles);
		for (tileValue = 9; tileValue > 0; --tileValue) {
			reducedExtras = removeTwoOf(extras, tileValue);
			if (reducedExtras.size() % 3 == 0 && GameController.canFormMelds(reducedExtras)) { //enough to form the melds, then ok
				break;
			}
		} // end for
		if (extraTile != null) {
			if (winTile != null && winTile.isSameTile(extraTile)) {
				extraTileMatched[1] = true; // the winning tile completed the pair
			}
			int k = 0;
			for (int j = 0, len = suitTiles[pairGroup].size(); j < len; j++) {
				if (((Tile) suitTiles[pairGroup].elementAt(j)).isSameTile(extraTile)) {
					suitTiles[pairGroup].removeElementAt(j);
					j--;
					if (++k == 2)
						break;
				}
			}
		}
		for (int i1 = 0; i1 < 3; ++i1) { // number suits only
			while (suitTiles[i1].size() >= 3) {
				// Get the first 3 tiles in each color
				Tile tile1 = (Tile) suitTiles[i1].elementAt(0);
				Tile tile2 = (Tile) suitTiles[i1].elementAt(1);
				Tile tile3 = (Tile) suitTiles[i1].elementAt(2);
				if (tile1.isSameTile(tile2) && tile2.isSameTile(tile3)) {
					setCounts[1]++; // triplet
					suitTiles[i1].removeElementAt(0);
					suitTiles[i1].removeElementAt(0);
					suitTiles[i1].removeElementAt(0);
				} else {
					sequenceCounts[1]++; // sequence
					suitTiles[i1].removeElementAt(0);
					int next;
					next = indexOfNext(suitTiles[i1], tile1);
					if (next != -1) {
						Tile nt = (Tile) suitTiles[i1].elementAt(next);
						suitTiles[i1].removeElementAt(next);
						if (next != -1) {
							int last = indexOfNext(suitTiles[i1], nt);
							Tile nt2 = (Tile) suitTiles[i1].elementAt(last);
							suitTiles[i1].removeElementAt(last);
							//now we have tile1 nt and nt2
							markWinTileInSequence(tile1, 1);
							markWinTileInSequence(nt, 1);
							markWinTileInSequence(nt2, 1);
						}
					}
				}
			} // end while
		} // end for
	} // end extractSetsReverse
	/**
	 * Compares with equals rather than isSameTile, which the pair check uses.
	 */
	public static void markWinTileInSequence(Tile t, // whether the winning tile is part of a sequence
			int type) { // 0 = forward search, 1 = reverse search
		if (winTile != null && t != null && t.equals(winTile)) {
			winTileMatched[type] = true;
		}
	} // end markWinTileInSequence
	
	// If the next rank can extend a sequence, return its position in suitTiles, otherwise return -1
	public static int indexOfNext(TileList suitTiles, Tile next) {
		Tile ptr;
		for (int i = 0; i < suitTiles.size(); ++i) {
			ptr = (Tile) suitTiles.elementAt(i);
			if (next.rank + 1 == ptr.rank)
				return i;
		} // end for
		return -1;
	} // end indexOfNext
	public static void printFans() {
		int n = fanCounts.length;
		for (int i = 0; i < n; ++i) {
			if (fanCounts[i] > 0) {
				System.out.println(fanCounts[i] + " * " + fanNames[i]);
			} // end if
		} // end for
	} // end printFans
	/**
	 * The extra line shows dealerRepeats * 2, which equals fanCounts[31] * fanPoints[31].
	 */
	public static String describeFans() {
		String value = "";
		if ((loserSeat == GameController.dealerSeat || seat == GameController.dealerSeat) && GameController.dealerRepeats > 0)
			value += "\u9023" + GameController.dealerRepeats + "\u62c9" + GameController.dealerRepeats + " " + (GameController.dealerRepeats * 2) + "\u53f0" + "\n";
		int n = fanCounts.length;
		for (int i = 0; i < n; ++i) {
			if (fanCounts[i] > 0) {
				value += fanNames[i] + " " + fanPoints[i] + "\u53f0";
				if (fanCounts[i] > 1)
					value += " * " + fanCounts[i];
				value += "\n";
			} // end if
		} // end for
		return value;
	}
	/**
	 * For win-on-discard types this returns true when the winning tile was neither the pair tile
	 * nor part of a sequence, or when it is an honor. One triplet is then not counted as
	 * concealed.
	 */
	static boolean discardCompletesTriplet() {
		if (winType == 1 || winType == 3 || winType == 5) {
			if (!sequenceWaitFlag && !singlePairFlag)
				return true;
			else if (winTile != null && winTile.isHonor())
				return true;
		} // end if
		return false;
	}
	/**
	 * Also counts each slot with a nonzero count into fanTypeCount.
	 */
	static int sumFanPoints() {
		int n = 0;

		int x = fanCounts.length;
		for (int i = 0; i < x; ++i) {
			if (fanCounts[i] > 0) {
				n += fanCounts[i] * fanPoints[i];
				++fanTypeCount;
			} // end if
		} // end for
		return n;
	} // end sumFanPoints
	/**
	 * Each payer's base is baseScore + totalFan * fanUnitScore. For example, 5 fan gives 50 + 5 *
	 * 20 = 150. Win-on-discard types move that amount from loserSeat to the winner. The other
	 * branches are zero-sum over the four seats.
	 */
	static void applyScores() {
		int sum, scorePerSettler, i, returnScore;
		sum = sumFanPoints();
		totalFan = sum;
		scorePerSettler = baseScore + totalFan * fanUnitScore;
		if (winType == 1 || winType == 3 || winType == 5) { // only the loser pays
			players(seat).score = scorePerSettler;
			players(loserSeat).score = -scorePerSettler;
 		}
		else if (winType == 6){
			if (selfDrawn) {
				// With S = 150, the winner gets 3 * 150 - 2 * 8 * 20 = 130. The loser pays 150 and
				// the other two pay 150 - 160 = -10 each, so the total is 0.
				players(seat).score = 3 * scorePerSettler - 2 * (fanPoints[28] * fanUnitScore);
				for (i = 0; i < 4; i++) {
					if (i != seat)
						players(i).score = (i == loserSeat ? -scorePerSettler
							: -scorePerSettler + (fanPoints[28] * fanUnitScore));
				}
			}
			else {
				players(seat).score = scorePerSettler;
				players(loserSeat).score = -scorePerSettler;
			}	
			// The extra dealer amount is 2 per repeat, or 1 when dealerRepeats is 0. For example,
			// dealerRepeats 2 gives 4 * 20 = 80.
			returnScore = (GameController.dealerRepeats > 0) ? (2 * GameController.dealerRepeats) : 1;
			if (GameController.dealerSeat == seat) {
				for (i = 0; i < 4; i++) {
					players(i).score += (i == seat ? 3 * returnScore * fanUnitScore: -returnScore * fanUnitScore);	
				}
			} // end if
			else { // not dealer
				players(seat).score += returnScore * fanUnitScore;
				players(GameController.dealerSeat).score -= returnScore * fanUnitScore;						
			}	
		}
		else if (GameController.dealerSeat == seat) { // dealer wins, everyone pays
			for (i = 0; i < 4; i++)
				players(i).score = (i == seat ? 3 * scorePerSettler : -scorePerSettler);
		} else { // the dealer pays the extra dealer points
			// For a non-dealer winner on a self-draw type with S = 150 and dealerRepeats 0, the winner
			// gets 470, the dealer pays 170 and the other two pay 150 each.
			returnScore = (GameController.dealerRepeats > 0) ? (2 * GameController.dealerRepeats) : 1;
			for (i = 0; i < 4; i++) {
				if (i != GameController.dealerSeat)
					players(i).score = (i == seat ? 3 * scorePerSettler + returnScore * fanUnitScore
						: -scorePerSettler);
				else
					players(i).score = -(scorePerSettler + returnScore * fanUnitScore);
			} // end for
		} // end else
		// score holds only this round, and total is the running total, so applyScores must run
		// once per win.
		for (i = 0; i < 4; i++)
			players(i).total += players(i).score; // add this round to the running total
	} // end applyScores
	
	// checks whether the tile three ranks below or above would complete the hand as well
	static boolean isTwoSidedWait(Tile tile) {
		if (tile == null)
			return false;
		Tile middleTest1 = null;
		Tile middleTest2 = null;
		if (tile.rank - 3 > 0)
			middleTest1 = new Tile(tile.code - 12); // three ranks lower
		if (tile.rank + 3 < 10)
			middleTest2 = new Tile(tile.code + 12); // three ranks higher

		boolean hu1 = false, hu2 = false; // default is false
		TileList temp = players(seat).hand.copy();
		temp.removeElement(tile);
		if (temp.size() % 3 != 1) {
			return false;
		}
		TileList temp2 = temp.copy();
		if (middleTest1 != null) {
			hu1 = GameController.isWinningHand(temp2, middleTest1);
		}
		if (middleTest2 != null) {
			hu2 = GameController.isWinningHand(temp, middleTest2);
		}
		return (hu1 || hu2); // as long as one of them completes the hand
	} // end isTwoSidedWait

} // end class FanScorer
