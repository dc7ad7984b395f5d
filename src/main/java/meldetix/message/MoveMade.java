/*
 * Immutable message wrapping the one Move a player made, as passed to its constructor.
 */
package meldetix.message;

import meldetix.game.Move;

/**
 * Movimiento realizado por un jugador.
 */
public class MoveMade implements GameMessage {

    private final Move move;

    public MoveMade(Move move) {
        this.move = move;
    }

    public Move getMove() {
        return move;
    }
}
