/*
 * Base of every seat, human or machine. The game calls chooseMove with the legal moves and the
 * board, and the subclass answers through the game's onMoveMade: a bot answers within the same
 * call, while a human answers later through the screen and MoveRequest.
 */
package meldetix.player;

import java.util.List;

import meldetix.game.MeldetixGame;

/**
 * Asiento de la partida al que el juego pide un movimiento.
 */
public abstract class Player {

    private final String name;

    protected Player(String name) {
        this.name = name;
    }

    /**
     * @param seat      índice del jugador que elige
     * @param actingRow fila cuyas fichas se mueven (la del compañero si el jugador ya terminó)
     * @param rollCount tiradas del turno hasta ahora
     * @param individual true en partida individual
     */
    public abstract void chooseMove(MeldetixGame game, List moves, String[][] board, int seat,
                                    int actingRow, int rollCount, boolean individual);
}
