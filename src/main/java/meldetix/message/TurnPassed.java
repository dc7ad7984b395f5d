/*
 * Immutable message naming the player who loses the roll for lack of a legal move.
 */
package meldetix.message;

/**
 * El jugador no tiene movimiento con la tirada y la pierde.
 */
public class TurnPassed implements GameMessage {

    private final int player;

    public TurnPassed(int player) {
        this.player = player;
    }

    public int getPlayer() {
        return player;
    }
}
