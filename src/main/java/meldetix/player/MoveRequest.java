/*
 * One-method callback; JugadorHumano implements it so the screen's pick reaches that seat's move
 * listener.
 */
package meldetix.player;

import meldetix.game.Move;

/**
 * Quien atiende una petición de movimiento: la pantalla le entrega el movimiento elegido.
 */
public interface MoveRequest {

    void chooseMove(Move move);
}
