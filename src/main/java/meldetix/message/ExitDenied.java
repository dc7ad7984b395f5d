/*
 * Immutable message that names only the player whose exit was refused.
 */
package meldetix.message;

/**
 * El jugador tiene sus cuatro fichas en meta pero su compañero no: el turno pasa.
 */
public class ExitDenied implements GameMessage {

    private final int player;

    public ExitDenied(int player) {
        this.player = player;
    }

    public int getPlayer() {
        return player;
    }
}
