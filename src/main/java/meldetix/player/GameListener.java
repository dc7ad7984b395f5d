/*
 * Receives the moves for a human choice together with the MoveRequest that is to be given the
 * chosen one.
 */
package meldetix.player;

import java.util.List;

/**
 * Recibe los movimientos entre los que debe elegir un jugador humano.
 */
public interface GameListener {

    void onMoveChoices(MoveRequest request, List moves);
}
