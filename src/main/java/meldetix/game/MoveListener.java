/*
 * Callback that both human and machine seats use to hand their chosen move back to the game.
 */
package meldetix.game;

/**
 * Recibe el movimiento elegido por un jugador.
 */
public interface MoveListener {

    void onMoveMade(Move move);
}
