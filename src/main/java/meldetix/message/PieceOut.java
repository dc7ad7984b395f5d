/*
 * Immutable message naming the player whose token has just reached goal.
 */
package meldetix.message;

/**
 * Una ficha del jugador ha llegado a meta.
 */
public class PieceOut implements GameMessage {

    private final int player;

    public PieceOut(int player) {
        this.player = player;
    }

    public int getPlayer() {
        return player;
    }
}
