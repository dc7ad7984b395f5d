/*
 * Pairs a pending human choice with the object that must receive the answer: whoever shows the
 * moves calls getChooser().chooseMove with one of getMoves(). The list is kept as given, without a
 * copy.
 */
package meldetix.message;

import java.util.List;

import meldetix.game.Move;
import meldetix.player.MoveRequest;

/**
 * Un jugador humano debe elegir entre los movimientos; el elegido se entrega a getChooser().
 */
public class MoveRequested implements GameMessage {

    private final MoveRequest chooser;
    private final List<Move> moves;

    public MoveRequested(MoveRequest chooser, List<Move> moves) {
        this.chooser = chooser;
        this.moves = moves;
    }

    public MoveRequest getChooser() {
        return chooser;
    }

    public List<Move> getMoves() {
        return moves;
    }
}
