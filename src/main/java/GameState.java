/**
 * Mutable holder of public fields with no methods; callers set and read them directly.
 */
public class GameState{
	
	public int value;
	public int seat;
	public int type;
	public int mode;
	public Tile tile;
	public TileList extra;

}
