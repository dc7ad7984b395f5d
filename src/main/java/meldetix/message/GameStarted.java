/*
 * Immutable message whose getPlayer returns the seat passed as the second constructor argument.
 */
package meldetix.message;

import java.util.List;

/**
 * La partida empieza, o se reanuda, con el turno del jugador indicado.
 */
public class GameStarted implements GameMessage {

    private final int player;

    public GameStarted(List players, int player) {
        this.player = player;
    }

    public int getPlayer() {
        return player;
    }
}
