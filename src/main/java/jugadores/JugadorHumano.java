/*
 * Connects a human seat to the screen. The game's request is passed on with this object as the one
 * to answer, and the move the screen later picks goes to the listener stored by setGame.
 */
package jugadores;

import java.util.List;

import meldetix.game.MeldetixGame;
import meldetix.game.Move;
import meldetix.game.MoveListener;
import meldetix.player.MoveRequest;
import meldetix.player.Player;

/**
 * Jugador humano: la pantalla le muestra los movimientos y le entrega el elegido.
 */
public class JugadorHumano extends Player implements MoveRequest {

    private MoveListener game;

    public JugadorHumano(String name) {
        super(name);
    }

    public void setGame(MoveListener game) {
        this.game = game;
    }

    @Override
    public void chooseMove(MeldetixGame game, List moves, String[][] board, int seat,
                           int actingRow, int rollCount, boolean individual) {
        // The parameter game hides the field, so this call goes to the MeldetixGame passed in, not
        // to the MoveListener set by setGame.
        game.onMoveChoices(this, moves);
    }

    @Override
    public void chooseMove(Move move) {
        // setGame must have run first; while the field is unset this call throws
        // NullPointerException.
        game.onMoveMade(move);
    }
}
