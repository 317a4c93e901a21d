/**
 * Plain holder with public fields; tile and extra stay null until assigned.
 */
public class GameState{
	
	public int value;
	public int flagFor;
	public int flagIf;
	public int flagNew;
	public Tile tile;
	public TileList extra;

}
