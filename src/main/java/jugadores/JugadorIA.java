/*
 * Plays a machine seat. A strategy is built by reflection from a class name, picks one of the
 * offered moves, and the pick goes back to the game within the same call.
 */
package jugadores;

import java.util.List;

import meldetix.game.MeldetixGame;
import meldetix.player.Player;
import strategy.Estrategia;

/**
 * Jugador de la máquina: su estrategia elige el movimiento y lo juega en el acto.
 */
public class JugadorIA extends Player {

    private final Estrategia strategy;

    public JugadorIA(String name, String strategyClass)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        super(name);
        // The named class needs an accessible no-argument constructor and must extend Estrategia;
        // otherwise construction fails with one of the declared exceptions or a
        // ClassCastException.
        this.strategy = (Estrategia) Class.forName(strategyClass).newInstance();
    }

    @Override
    public void chooseMove(MeldetixGame game, List moves, String[][] board, int seat,
                           int actingRow, int rollCount, boolean individual) {
        game.onMoveMade(strategy.chooseMove(moves, board, seat, actingRow, rollCount, individual));
    }
}
