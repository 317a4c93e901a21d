/**
 * Models one tile whose number from 1 to 144 fixes its suit, rank, kind and order; the comparison
 * helpers read only these derived fields.
 */
public class Tile{
	
public boolean selected = false;
public boolean drawn;
public boolean declared;
public boolean exposed;
public int code;//tile number between 1 and 144
public int suit;
public int kind;
public int rank;
public int order;

public boolean sameSuit( Tile other){
	return other.suit == suit;
}

public Tile(){
    this.drawn = false;
	 this.declared = false;
     this.exposed = false;
}

// derives suit, rank, kind and order from the tile number
public Tile( int tileNumber){
    this.code = tileNumber;
    // Numbers 1 to 108 form suits 1 to 3 with 36 each, 109 to 136 suit 4, and 137 to 144 suit 5;
    // for example, 40 gives suit 2, rank 1, order 9.
    int[] base = { 0, 36, 72, 108, 136, 144};
    int [] own = { 1, 2, 3, 4, 5};
    for( int i = 0; i < own.length; i++){
        if( tileNumber > base[ i] && tileNumber <= base[ i + 1]){
            this.suit = own[ i];
            // m is the count of numbers per rank: 4 in suits 1 to 4 and 2 in suit 5, so 144 gives
            // rank (144-136-1)/2+1 = 4.
            int m = i < 4? 4:2;
            this.rank = ( tileNumber - base[ i] - 1) / m + 1;
            this.kind = this.suit;
            if( this.kind == 4){
                // Suit 4 ranks 1 to 7 become kinds 4 to 10, so each honour has its own kind.
                this.kind += this.rank - 1;
            }
            else if( this.kind == 5){
                // Flowers take kind 11, past the honours' 4 to 10.
                this.kind = 11;
            }
            break;
        }
    }   
    // Orders 0 to 33 group four numbers each, while flowers get one order each from 34 to 41.
    if( tileNumber <= 136){
        this.order = ( tileNumber - 1)/ 4;
    }
    else{
        this.order = tileNumber - 137 + 34;
    }
}

public boolean sameKind( Tile t){
    return t.kind == kind;
}

public boolean isFlower(){
	return suit == 5;
}

/**
 * Matches on kind and rank, so two copies of one face match even though their codes differ.
 */
public boolean isSameTile( Tile tile){
	return kind == tile.kind && rank == tile.rank;
}

public boolean isTerminal(){
	return suit < 4 && (rank == 1 || rank == 9);
}

public boolean isHonor(){
    return suit > 3;
}

}
