/*
 * Plays one seat of a four-seat tile game: a GameState given to submitRequest is handled by
 * processRequest, which reacts to a draw (602), a discard that may be called (609) or a turn to
 * discard (601). For seat 0 it only sets GameController action masks and menu state so the user
 * decides. For the other seats it picks moves itself and answers by queuing GameState messages
 * through GameController.enqueueMessage. Discard and call choices score tiles with a recursive
 * search that strips three-tile groups and weighs the leftover tiles by neighbouring ranks, where
 * a lower score is better. The commit methods later move tiles from hand into melds, and
 * buildChowOptions must run before findBestChow or commitChow because both read the chowOptions it
 * stores.
 */
import java.util.Hashtable;
import java.util.Vector;

public class AiPlayer implements GameConstants
{
    /**
     * Concealed tiles. Drawn tiles are appended and discards removed, and discardTile re-sorts it
     * after each removal.
     */
    TileList hand = new TileList();
    /**
     * Drawn flower tiles. Their count drives checkSpecialWin, which also reads other seats' lists.
     */
    TileList bonusTiles = new TileList();
    /**
     * Each entry is itself a TileList holding one claimed or declared group.
     */
    TileList melds = new TileList();
    /**
     * Tiles picked by the last canKan, findBestChow or wantsPong call.
     */
    TileList selection = new TileList();
    /**
     * The tile claimed by each pong, scanned by canAddToPong.
     */
    TileList pongTiles = new TileList();
    TileList chowStarts = new TileList();
    TileList concealedKongTiles = new TileList();
    /**
     * Hashtable entries built by GameController.buildOption, read through getOptionType and
     * getOptionCard.
     */
    TileList options = new TileList();
    public int score;
    public int total;
    public boolean called;
    public boolean bonusDrawn;
    public boolean discarded;
    int seat;
    public int concealedKongCount;
    public int chowCount;
    boolean active;
    /**
     * Last result of buildChowOptions: three slots, each null or a {claimed, hand, hand} triple.
     */
    public Tile[][] chowOptions;
    /**
     * Per-suit working arrays of chooseDiscard, indexed 0 to 2 and rebuilt on each call.
     */
    private int[] handScores;
    private int[] bestGains;
    private boolean[] changedSlots;
    /**
     * Search state shared by scoreHand and searchGroups: currentRun is the leftover path being
     * explored, bestRun the smallest leftover found so far.
     */
    private TileList bestRun;
    private TileList currentRun;
    private TileList waitList;
    private TileList pendingList;
    private Tile[] bestTiles;
    private Thread worker;
    /**
     * Pending request; processRequest reads it and sets it back to null.
     */
    private GameState request;
    private Object lock;

    /**
     * Starts a seat with zero score and counters and marks it active, so processRequest will
     * handle requests.
     */
    AiPlayer(int seat)
    {
        bestRun = new TileList();
        currentRun = new TileList();
        waitList = new TileList();
        pendingList = new TileList();
        lock = new Object();
        concealedKongCount = 0;
        chowCount = 0;
        score = 0;
        bonusDrawn = false;
        called = false;
        this.seat = seat;
        active = true;
    }

    public synchronized void processRequest()
    {
        try
        {
            // An inactive seat or an empty request skips straight to clearing request.
            if(active & request != null)
                switch(request.type)
                {
                default:
                    break;

                // Draw: the new tiles are taken first, and the hand is only examined if no
                // bonus-count win ended the round.
                case 602:
                    GameController.clearActions();
                    GameController.menuState = 0;
                    if(!takeDrawnTiles(request.extra))
                    {
                        GameController.currentPlayer = seat;
                        GameController.actionSeat = seat;
                        // A null tile makes isWinningHand test the hand as it stands after the
                        // draw.
                        boolean hasWin = GameController.isWinningHand(hand.copy(), null);
                        // canConcealedKong clears options and canAddToPong only appends to it, so
                        // this order keeps both kinds of entry. Calling canAddToPong first would lose
                        // its entries.
                        boolean hasConcealedKong = canConcealedKong();
                        boolean hasAddToPong = canAddToPong();
                        // For seat 0 only flags are set (mask slot 0 for a win, slot 1 for a kong)
                        // and the newest tile is marked; the user then chooses.
                        if(seat == 0)
                        {
                            if(hasWin)
                            {
                                GameController.actionMask[0][0] = 1;
                                GameController.computeActionValues();
                                GameController.menuState = 1;
                                GameController.updateCardChoices();
                            }
                            if(hasConcealedKong || hasAddToPong)
                            {
                                GameController.actionMask[0][1] = 1;
                                GameController.computeActionValues();
                                GameController.menuState = 1;
                                GameController.updateCardChoices();
                            }
                            if(!hasWin && !hasConcealedKong && !hasAddToPong)
                                GameController.menuState = 0;
                            markLastTile();
                            break;
                        }
                        // A winning hand is declared only when canHu allows it; otherwise the seat
                        // waits and discards as usual.
                        if(hasWin)
                        {
                            if(canHu(null))
                            {
                                requestWin(null, 2);
                                break;
                            }
                            // The delay shrinks with speed: speedLevel 0 gives 1100 ms, speedLevel
                            // 2 gives 700 ms.
                            sleepAndRefresh(1100 - GameController.speedLevel * 200);
                            discardTile(chooseDiscard());
                            break;
                        }
                        if(!hasConcealedKong && !hasAddToPong)
                        {
                            sleepAndRefresh(1100 - GameController.speedLevel * 200);
                            discardTile(chooseDiscard());
                            break;
                        }
                        // Entry 0 is a concealed-kong option whenever one exists, since
                        // canConcealedKong fills options before canAddToPong appends.
                        Tile c = getOptionCard(0);
                        int t = getOptionType(0);
                        // wantsKong always returns true, so this path always sends 505 with
                        // the first option's tile and type.
                        if(wantsKong(c))
                        {
                            requestKong(c, t);
                            break;
                        }
                        sleepAndRefresh(1100 - GameController.speedLevel * 200);
                        discardTile(chooseDiscard());
                    } else
                    {
                        // takeDrawnTiles returned true, so checkSpecialWin has set specialWinSeat,
                        // specialWinType (4, 5 or 6) and specialWinLoser. Those values become the
                        // seat, win type and loser seat of declareWin, and win types 4 to 6 take
                        // its isWinningHand branch.
                        GameController.players[GameController.specialWinSeat].declareWin((Tile)request.extra.lastElement(), GameController.specialWinType, GameController.specialWinLoser);
                    }
                    break;

                // Another seat's discard: seat 0 gets the menu, other seats choose a call or pass.
                case 609:
                    if(seat == 0)
                    {
                        GameController.updateCardChoices();
                        GameController.menuState = 1;
                        GameController.clearDiscardFlags();
                    } else
                    {
                        tryCalls();
                    }
                    break;

                // Turn to discard without a draw; seat 0 is left to the user.
                case 601:
                    if(seat != 0)
                    {
                        sleepAndRefresh(100L);
                        discardTile(chooseDiscard());
                    }
                    break;
                }
            // An exception thrown in the switch skips this line, so after its trace is printed
            // request keeps its value.
            request = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Picks the tile whose removal lowers its suit's scoreHand value most. Example: if 3, 4 and 9
     * of one suit form no group, the suit scores 180; dropping 9 leaves 3-4 scoring 80 (gain 100),
     * while dropping 3 or 4 scores 200 (gain -20), so 9 is chosen.
     */
    public Tile chooseDiscard()
    {
        TileList suits[] = GameController.groupBySuit(hand);
        Tile best = null;
        bestTiles = new Tile[3];
        bestGains = new int[3];
        changedSlots = new boolean[3];
        handScores = new int[3];
        // A group holding a single tile gives that tile up at once
        for(int i = GameController.bonusEnabled ? 8 : 9; i >= 0; i--)
            if(suits[i].size() == 1)
                return (Tile)suits[i].firstElement();

        // Only groups 0 to 2 are weighed; non-empty ones are flagged for the next pass.
        int i = 0;
        do
        {
            if(i >= 3)
                break;
            if(!suits[i].isEmpty())
            {
                handScores[i] = scoreHand(suits[i], true);
                changedSlots[i] = true;
            }
            i++;
        } while(true);
        // Each flagged suit is rescored, then every tile is removed in turn from a copy; gain is
        // old score minus new score.
        i = 0;
        do
        {
            if(i >= 3)
                break;
            if(changedSlots[i])
            {
                changedSlots[i] = false;
                handScores[i] = scoreHand(suits[i], true);
                bestGains[i] = -10000;
                for(int j = 0; j < suits[i].size(); j++)
                {
                    TileList l = suits[i].copy();
                    l.removeElementAt(j);
                    int newScore = scoreHand(l, true);
                    if(handScores[i] - newScore > bestGains[i])
                    {
                        bestGains[i] = handScores[i] - newScore;
                        bestTiles[i] = (Tile)suits[i].elementAt(j);
                    }
                }

            }
            i++;
        } while(true);
        // Strict comparison keeps the lowest slot on ties. Slots never flagged keep gain 0 and a
        // null tile.
        int bestGain = -10000;
        int bestSlot = -1;
        i = 0;
        do
        {
            if(i >= 3)
                break;
            if(bestGains[i] > bestGain)
            {
                bestGain = bestGains[i];
                bestSlot = i;
            }
            i++;
        } while(true);
        if(bestSlot != -1)
        {
            best = bestTiles[bestSlot];
            bestTiles[bestSlot] = null;
            changedSlots[bestSlot] = true;
        }
        // An empty pick, such as a winning slot with no tiles, falls back to the hand's last tile.
        if(best == null)
            best = (Tile)hand.lastElement();
        return best;
    }

    /**
     * Returns the leftover size after removing as many groups as possible, or, when weighted, that
     * size times 100 minus the leftover's adjacency bonus. Example: leftover 3-4 gives 200 - 120 =
     * 80. The suit of the first tile decides the branch for the whole list.
     */
    private int scoreHand(TileList tiles, boolean weighted)
    {
        if(tiles.size() == 0)
            return 0;
        TileList run = tiles.copy();
        int count = 0;
        Tile c = (Tile)run.firstElement();
        if(c.suit <= 3)
        {
            // The search fields are reset here because searchGroups only keeps a new leftover if
            // it is smaller than bestRun.
            bestRun = null;
            currentRun = new TileList();
            searchGroups(run);
            if(bestRun != null)
            {
                count = bestRun.size();
                run = bestRun.copy();
            }
        } else
        if(run.size() < 3)
            count = run.size();
        if(!weighted)
            return count;
        int i = count * 100;
        // Only suited leftovers get the neighbour bonus.
        if(c.suit <= 3)
            i -= adjacencyScore(run);
        return i;
    }

    /**
     * Tries three branches at each step: set the first tile aside as leftover, strip a group via
     * removeFirstGroup, or strip one via removeSequence. The smallest leftover reached is kept in
     * bestRun.
     */
    private void searchGroups(TileList l3)
    {
        // Fewer than three tiles cannot form a group, so they join the leftover path and the path
        // is compared with the best so far.
        if(l3.size() < 3)
        {
            for(int i = 0; i < l3.size(); i++)
                currentRun.addElement(l3.elementAt(i));

            if(bestRun == null)
            {
                bestRun = currentRun.copy();
            } else
            {
                if(currentRun.size() < bestRun.size())
                    bestRun = currentRun.copy();
            }
            // The tiles just added are popped again, so currentRun is as it was before this call
            // when the caller continues.
            for(int i = 0; i < l3.size(); i++)
                currentRun.removeElement(currentRun.lastElement());

            return;
        }
        // Branch one: the first tile goes to the leftover, then the rest is searched.
        TileList l = l3.copy();
        currentRun.addElement(l.firstElement());
        l.removeElementAt(0);
        searchGroups(l);
        currentRun.removeElementAt(currentRun.size() - 1);
        // A branch is followed only when the helper removed exactly three tiles, which means a
        // group was found.
        TileList l1 = GameController.removeFirstGroup(l3);
        if(l1.size() == l3.size() - 3)
            searchGroups(l1);
        TileList l2 = GameController.removeSequence(l3);
        if(l2.size() == l3.size() - 3)
            searchGroups(l2);
    }

    /**
     * Sums pairScore over neighbouring tiles. Each pair is counted twice, once from each side, so
     * 3-4 gives 60 + 60 = 120 and 3-5 gives 10 + 10 = 20.
     */
    private int adjacencyScore(TileList tiles)
    {
        int i = 0;
        for(int j = 0; j < tiles.size(); j++)
        {
            if(j != 0)
                i += pairScore((Tile)tiles.elementAt(j - 1), (Tile)tiles.elementAt(j));
            if(j != tiles.size() - 1)
                i += pairScore((Tile)tiles.elementAt(j), (Tile)tiles.elementAt(j + 1));
        }

        return i;
    }

    /**
     * Expects c2 to follow c1 in rank order. Examples: 4-5 gives 60, the edge pair 1-2 or 8-9
     * gives 20, 4-6 gives 10, 5-5 gives 60. Any other gap gives 0.
     */
    private int pairScore(Tile c1, Tile c2)
    {
        if(c2.rank == c1.rank + 2)
            return 10;
        if(c2.rank == c1.rank + 1)
        {
            if(c1.rank == 1 || c2.rank == 9)
                return 20;
            else
                return 60;
        }
        if(c2.rank == c1.rank)
            return 60;
        return 0;
    }

    /**
     * True when l2 beats l1: fewer leftover tiles, or failing that a lower weighted score.
     */
    private boolean isBetterHand(TileList l1, TileList l2)
    {
        int s = scoreHand(l1, false);
        if(scoreHand(l2, false) < s)
            return true;
        int s2 = scoreHand(l1, true);
        if(scoreHand(l2, true) < s2)
            return true;
        else
            return false;
    }

    /**
     * Refused while GameController.lockA is set. Otherwise two matching tiles in hand are enough.
     */
    public boolean canPong(Tile tile)
    {
        if(GameController.lockA != -1)
            return false;
        if(GameController.collectSameTiles(hand, tile, 0).size() < 2)
            return false;
        else
            return true;
    }

    /**
     * Fills chowOptions as a side effect, which findBestChow then reads.
     */
    public boolean canChow(Tile tile)
    {
        if(GameController.lockA != -1)
            return false;
        Tile t[][] = buildChowOptions(tile);
        if(t[0] == null && t[1] == null && t[2] == null)
            return false;
        else
            return true;
    }

    /**
     * Example with a 5: slot 0 is 5 with 3 and 4, slot 1 is 5 with 4 and 6, slot 2 is 5 with 6 and
     * 7. A slot stays null unless both partner tiles are found. A null tile or a suit above 3
     * yields three nulls.
     */
    protected Tile[][] buildChowOptions(Tile tile)
    {
        Tile t[][] = new Tile[3][];
        if(tile == null)
            return t;
        if(tile.suit > 3)
            return t;
        int kind = tile.suit;
        int rank = tile.rank;
        // Candidates come from the filtered list; this local variable hides the field.
        TileList hand = GameController.filterMatching(this.hand, tile);
        Tile a2 = GameController.findAvailableTile(hand, kind, rank - 2);
        Tile a1 = GameController.findAvailableTile(hand, kind, rank - 1);
        Tile n1 = GameController.findAvailableTile(hand, kind, rank + 1);
        Tile n2 = GameController.findAvailableTile(hand, kind, rank + 2);
        if(a2 != null && a1 != null)
            t[0] = (new Tile[] {
                tile, a2, a1
            });
        if(a1 != null && n1 != null)
            t[1] = (new Tile[] {
                tile, a1, n1
            });
        if(n1 != null && n2 != null)
            t[2] = (new Tile[] {
                tile, n1, n2
            });
        chowOptions = t;
        return t;
    }

    protected Tile findTile(int kind, int rank)
    {
        return findTileIn(hand, kind, rank);
    }

    /**
     * Returns the first unselected tile with that kind and rank, or null.
     */
    protected Tile findTileIn(TileList hand, int kind, int rank)
    {
        for(int i = 0; i < hand.size(); i++)
        {
            Tile h = (Tile)hand.elementAt(i);
            if(!h.selected && h.kind == kind && h.rank == rank)
                return h;
        }

        return null;
    }

    /**
     * Clears options before anything else, so a refused kong leaves it empty. With three matching
     * tiles, selection holds them and one type-1 option is stored.
     */
    public boolean canKan(Tile card)
    {
        options.removeAllElements();
        Vector vector = GameController.collectSameTiles(hand, card, 0);
        if(vector.size() < 3)
            return false;
        selection.removeAllElements();
        for(int i = 0; i < vector.size(); i++)
        {
            Tile t = (Tile)vector.elementAt(i);
            selection.addElement(t);
        }

        options.addElement(GameController.buildOption(1, card));
        return true;
    }

    /**
     * Appends a type-3 option for each pong tile that still has an unselected match in hand. It
     * never clears options, so the result is true whenever options holds any entry.
     */
    public boolean canAddToPong()
    {
        int size = pongTiles.size();
        for(int i = 0; i < size; i++)
        {
            Tile t = (Tile)pongTiles.elementAt(i);
            if(findTileIn(hand, t.kind, t.rank) != null)
                options.addElement(GameController.buildOption(3, t));
        }

        return options.size() > 0;
    }

    /**
     * Works on a sorted copy and counts matches only after index i. Example: four 5s at indices 2
     * to 5 give three matches at i = 2 but only two at i = 3, so each set of four adds one type-2
     * option.
     */
    public boolean canConcealedKong()
    {
        options.removeAllElements();
        TileList l = hand.copy();
        GameController.sortCards(l);
        int size = l.size();
        for(int i = 0; i < size; i++)
        {
            Tile k = (Tile)l.elementAt(i);
            if(GameController.collectSameTiles(l, k, i + 1).size() >= 3)
                options.addElement(GameController.buildOption(2, k));
        }

        return options.size() > 0;
    }

    /**
     * Flowers go to bonusTiles and everything else to hand. Returns true only when a multi-tile
     * draw completes a bonus-count win.
     */
    public boolean takeDrawnTiles(TileList tiles)
    {
        int size = tiles.size();
        for(int i = 0; i < size; i++)
        {
            Tile t = (Tile)tiles.elementAt(i);
            if(t.isFlower())
            {
                bonusTiles.addElement(t);
                if(seat == 0)
                    Main.game.showPreview(t);
                bonusDrawn = true;
            } else
            {
                hand.addElement(t);
            }
        }

        // A draw of a single tile never triggers the bonus-count check.
        if(tiles.size() > 1 && checkSpecialWin())
        {
            // When this seat is the loser (type 5), the last drawn tile leaves the hand again
            // unless it is a flower.
            if(GameController.specialWinType == 5)
            {
                Tile t = (Tile)tiles.lastElement();
                if(!t.isFlower())
                    hand.removeElement(t);
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Clears the turn flags, removes and re-sorts, then queues message 501 with the tile and this
     * seat.
     */
    public void discardTile(Tile tile)
    {
        discarded = true;
        called = false;
        bonusDrawn = false;
        hand.removeElement(tile);
        GameController.sortCards(hand);
        GameState state = new GameState();
        state.tile = tile;
        state.type = 501;
        state.value = seat;
        GameController.enqueueMessage(state);
    }

    /**
     * Each request builds a new GameState with its own type code and this seat in value, then
     * queues it. These methods change no tiles.
     */
    public void requestPong(Tile tile)
    {
        GameState state = new GameState();
        state.tile = tile;
        state.type = 504;
        state.value = seat;
        GameController.enqueueMessage(state);
    }

    public void requestChow(Tile tile, int option)
    {
        GameState state = new GameState();
        state.tile = tile;
        state.type = 503;
        state.value = seat;
        state.mode = option;
        GameController.enqueueMessage(state);
    }

    public void requestWin(Tile tile, int winType)
    {
        GameState state = new GameState();
        state.tile = tile;
        state.type = 507;
        state.value = seat;
        state.mode = winType;
        GameController.enqueueMessage(state);
    }

    public void requestPass(Tile tile)
    {
        GameState state = new GameState();
        state.tile = tile;
        state.type = 506;
        state.value = seat;
        GameController.enqueueMessage(state);
    }

    public void requestKong(Tile tile, int kongType)
    {
        GameState state = new GameState();
        state.tile = tile;
        state.type = 505;
        state.value = seat;
        state.mode = kongType;
        GameController.enqueueMessage(state);
    }

    /**
     * Both methods lock this object, so the request is stored and handled on the caller's thread
     * before another submitRequest can replace it.
     */
    public synchronized void submitRequest(GameState state)
    {
        request = state;
        processRequest();
    }

    /**
     * Forces a repaint of the canvas before sleeping so the current state is visible during the
     * pause. Exceptions are ignored.
     */
    private void sleepAndRefresh(long millis) {
        try {
            Main.game.canvas.repaint();
            Main.game.canvas.serviceRepaints();
            Main.game.sleep(millis);
        } catch (Exception exception) {
        }
    }

    /**
     * Takes up to two matching hand tiles and adds the claimed tile, giving a three-tile meld.
     */
    public void commitPong(Tile tile)
    {
        GameController.selectedTile = null;
        showActionBanner(2);
        Vector group = new TileList();
        int taken = 0;
        for(int i = 0; i < hand.size(); i++)
        {
            Tile t = (Tile)hand.elementAt(i);
            if(t.isSameTile(tile))
            {
                hand.removeElementAt(i);
                group.addElement(t);
                // Stepping back after a removal keeps the scan on the element that shifted into
                // this index.
                i--;
                taken++;
                if(taken >= 2)
                    break;
            }
        }

        group.addElement(tile);
        melds.addElement(group);
        markLastTile();
        GameController.clearActions();
        // The claimed tile is also put in pongTiles. canAddToPong scans that list, and the kongType
        // 3 branch of commitKong removes from it.
        pongTiles.addElement(tile);
    }

    /**
     * Sets called and shows banner 1 before changing any tiles.
     */
    public void commitKong(Tile tile, int kongType)
    {
        called = true;
        GameController.selectedTile = null;
        showActionBanner(1);
        Vector group = new TileList();
        // kongType 1 uses the called tile plus up to three hand tiles. kongType 2 takes up to four
        // from the hand, marks them declared and counts concealedKongCount. kongType 3 extends an
        // existing meld. Any other value changes no tiles.
        if(kongType == 1)
        {
            group.addElement(tile);
            for(int i = 0; i < hand.size(); i++)
            {
                Tile t = (Tile)hand.elementAt(i);
                if(t.isSameTile(tile))
                {
                    group.addElement(t);
                    hand.removeElementAt(i);
                    i--;
                    if(group.size() == 4)
                        break;
                }
            }

            melds.addElement(group);
        } else
        if(kongType == 2)
        {
            for(int i = 0; i < hand.size(); i++)
            {
                Tile t = (Tile)hand.elementAt(i);
                if(t.isSameTile(tile))
                {
                    group.addElement(t);
                    t.declared = true;
                    // removeElement drops the first equal element, and the step back keeps the
                    // scan on the next tile.
                    hand.removeElement(t);
                    i--;
                    if(group.size() == 4)
                        break;
                }
            }

            melds.addElement(group);
            concealedKongTiles.addElement(tile);
            concealedKongCount++;
        } else
        if(kongType == 3)
        {
            for(int i = 0; i < melds.size(); i++)
            {
                Vector meld = (TileList)melds.elementAt(i);
                // Only the first meld whose first tile matches is extended. One matching tile each
                // leaves pongTiles and hand.
                if(((Tile)meld.firstElement()).isSameTile(tile))
                {
                    meld.addElement(tile);
                    break;
                }
            }

            for(int i = 0; i < pongTiles.size(); i++)
                if(((Tile)pongTiles.elementAt(i)).isSameTile(tile))
                {
                    pongTiles.removeElementAt(i);
                    break;
                }

            for(int i = 0; i < hand.size(); i++)
                if(((Tile)hand.elementAt(i)).isSameTile(tile))
                {
                    hand.removeElementAt(i);
                    break;
                }
        }
        markLastTile();
        GameController.clearActions();
    }

    /**
     * Builds the meld from the two hand tiles stored in chowOptions around the claimed tile.
     */
    public void commitChow(Tile tile, int option)
    {
        showActionBanner(3);
        // option must be 0 to 2 and must name a non-null slot of the last buildChowOptions result.
        Tile t2 = chowOptions[option][1];
        Tile t3 = chowOptions[option][2];
        for(int i = 0; i < hand.size(); i++)
        {
            Tile t = (Tile)hand.elementAt(i);
            // Each hand tile whose code equals t2's or t3's is removed; the step back keeps the
            // index on the element that shifted into place.
            if(t.code == t2.code || t.code == t3.code)
            {
                hand.removeElementAt(i);
                i--;
            }
        }

        chowCount++;
        Vector group = new TileList();
        group.addElement(t2);
        group.addElement(tile);
        group.addElement(t3);
        // The lowest-coded tile of the three is recorded for this chow.
        chowStarts.addElement(GameController.minByCode(t2, tile, t3));
        melds.addElement(group);
        markLastTile();
        GameController.clearActions();
    }

    /**
     * Ends the round for this seat: scoring goes to a new FanScorer and the screen switches to
     * state 37.
     */
    public void declareWin(Tile tile, int winType, int loserSeat)
    {
        GameController.waitingForRound = true;
        showActionBanner(0);
        GameController.roundOver = false;
        GameController.activeSeat = seat;
        boolean flag = true;
        // Win types 4 to 6 come from checkSpecialWin; every other type scores as a win without
        // checking the hand.
        if(winType == 5 || winType == 6 || winType == 4)
        {
            Main.game.playSound(507, GameController.actionCodes[seat], 37);
            flag = GameController.isWinningHand(hand.copy(), tile);
        }
        GameCanvas.resultScroll = 0;
        Main.game.fanScorer = new FanScorer(flag, seat, winType, loserSeat, tile);
        FanScorer.tallyFans();
        FanScorer.printFans();
        // A hand one short of a full set gets the winning tile back, so 13 tiles become 14.
        if(tile != null && hand.size() % 3 == 1)
            hand.addElement(tile);
        GameCanvas.screenState = 37;
        GameController.waitingForRound = true;
        GameController.bannerSeat = -1;
        GameController.discarder = -1;
        GameController.clearDiscardFlags();
    }

    /**
     * Seat 0 only: moves the drawn marker from the old cursor tile to the hand's last tile. The
     * hand must not be empty.
     */
    public void markLastTile()
    {
        if(seat == 0)
        {
            if(GameController.cursorTile != null)
            {
                GameController.cursorTile.drawn = false;
                GameController.cursorTile = null;
            }
            GameController.cursorTile = (Tile)hand.lastElement();
            GameController.cursorTile.drawn = true;
        }
    }

    /**
     * Tries win, kong, pong and chow in that order and sends the first one that is both offered in
     * actionMask and accepted by tryCall. If none is sent, it passes.
     */
    private void tryCalls()
    {
        boolean acted = false;
        for(int mask = 0; mask < 4; mask++)
        {
            if(GameController.actionMask[seat][mask] != 1 || !tryCall(request.tile, mask))
                continue;
            acted = true;
            break;
        }

        if(!acted)
            requestPass(request.tile);
    }

    /**
     * Each accepted call pauses 300 ms and then queues its request with request.tile.
     */
    private boolean tryCall(Tile tile, int action)
    {
        if(action == 0 && canHu(tile))
        {
            sleepAndRefresh(300L);
            // Win type 3 when the tile extends a meld, otherwise 1.
            requestWin(request.tile, tile.exposed ? 3 : 1);
            return true;
        }
        if(action == 1 && wantsKong(tile))
        {
            sleepAndRefresh(300L);
            requestKong(request.tile, 1);
            return true;
        }
        if(action == 2 && wantsPong(tile))
        {
            sleepAndRefresh(300L);
            requestPong(request.tile);
            return true;
        }
        if(action == 3)
        {
            int index = findBestChow(tile);
            if(index != -1)
            {
                sleepAndRefresh(300L);
                requestChow(request.tile, index);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses chowOptions from the last buildChowOptions call. Each option removes its two hand tiles
     * from the filtered hand and is kept only if it beats the best so far, starting from the hand
     * as it is. Returns -1 when no option improves the hand.
     */
    private int findBestChow(Tile tile)
    {
        selection.removeAllElements();
        TileList l = GameController.filterMatching(hand, tile);
        TileList l2 = l;
        Tile combos[][] = chowOptions;
        int best = -1;
        for(int i = 0; i < 3; i++)
        {
            if(combos[i] == null)
                continue;
            TileList l1 = l.copy();
            l1.removeElement(combos[i][1]);
            l1.removeElement(combos[i][2]);
            if(!isBetterHand(l2, l1))
                continue;
            best = i;
            l2 = l1;
            selection = new TileList();
            selection.addElement(combos[i][1]);
            selection.addElement(combos[i][2]);
        }

        // Reference comparison: l2 moves away from l only when some option was accepted.
        if(l2 != l)
            return best;
        else
            return -1;
    }

    /**
     * Accepts the pong only if removing all matching tiles beats the filtered hand, and stores
     * those tiles in selection.
     */
    private boolean wantsPong(Tile tile)
    {
        TileList l1 = GameController.collectSameTiles(hand, tile, 0);
        TileList l = GameController.filterMatching(hand, tile);
        if(isBetterHand(l, l.copy().without(l1)))
        {
            selection = l1;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The decision comes only from the GameCanvas.aiWinEnabled setting.
     */
    private boolean canHu(Tile tile)
    {
        return GameCanvas.aiWinEnabled;
    }

    private boolean wantsKong(Tile tile)
    {
        return true;
    }

    public int getOptionType(int index)
    {
        // Entries are the Hashtables from buildOption, keyed "type" and "card". An index out
        // of range throws here, while getOptionCard returns null.
        return ((Integer)((Hashtable)options.elementAt(index)).get("type")).intValue();
    }

    /**
     * Returns the type of the last entry whose tile code matches, or 0 when none matches.
     */
    public int getOptionTypeFor(Tile tile)
    {
        int type = 0;
        int size = options.size();
        for(int i = 0; i < size; i++)
            if(getOptionCard(i).code == tile.code)
                type = getOptionType(i);

        return type;
    }

    /**
     * Null for an empty list or an index past the end.
     */
    public Tile getOptionCard(int index)
    {
        if(!options.isEmpty() && index < options.size())
            return (Tile)((Hashtable)options.elementAt(index)).get("card");
        else
            return null;
    }

    /**
     * Shows the banner for this seat for 500 ms through sleepAndRefresh, then clears it.
     */
    public void showActionBanner(int action)
    {
        GameController.selectedTile = null;
        GameController.discarder = -1;
        GameController.bannerSeat = seat;
        GameController.bannerAction = action;
        sleepAndRefresh(500L);
        GameController.bannerSeat = -1;
        GameController.bannerAction = -1;
    }

    /**
     * seat, active and total survive a reset.
     */
    public void reset()
    {
        discarded = false;
        called = false;
        bonusDrawn = false;
        score = 0;
        concealedKongCount = 0;
        chowCount = 0;
        hand.removeAllElements();
        bonusTiles.removeAllElements();
        melds.removeAllElements();
        selection.removeAllElements();
        pongTiles.removeAllElements();
        chowStarts.removeAllElements();
        concealedKongTiles.removeAllElements();
        options.removeAllElements();
        bestRun.removeAllElements();
        currentRun.removeAllElements();
        waitList.removeAllElements();
        pendingList.removeAllElements();
    }

    // Checks the bonus-tile counts that end the hand at once
    private boolean checkSpecialWin()
    {
        // Eight bonus tiles win alone (code 4). Seven win for this seat when another seat holds
        // exactly one (code 6). One loses to a seat holding seven (code 5, with specialWinSeat set
        // to that seat). Whichever of the two seats checks first reports the pair.
        int size = bonusTiles.size();
        if(size == 8)
        {
            GameController.specialWinSeat = seat;
            GameController.specialWinLoser = -1;
            GameController.specialWinType = 4;
            return true;
        }
        if(size == 7)
        {
            // Seats are scanned from 0 to 3, so the first other seat holding one bonus tile
            // becomes the loser.
            for(int i = 0; i < 4; i++)
            {
                if(i == seat || GameController.players[i].bonusTiles.size() != 1)
                    continue;
                GameController.specialWinSeat = seat;
                GameController.specialWinLoser = i;
                GameController.specialWinType = 6;
                return true;
            }

        } else
        if(size == 1)
        {
            for(int i = 0; i < 4; i++)
            {
                if(i == seat || GameController.players[i].bonusTiles.size() != 7)
                    continue;
                GameController.specialWinSeat = i;
                GameController.specialWinLoser = seat;
                GameController.specialWinType = 5;
                return true;
            }

        }
        return false;
    }
}
