/*
 * Immutable message carrying a single winner number, set once by the constructor and read back
 * through getWinner.
 */
package meldetix.message;

/**
 * Fin de la partida: gana un jugador o, por equipos, la pareja 0 (asientos 0 y 2) o 1 (1 y 3).
 */
public class DiceRoll implements GameMessage {

    private final int winner;

    public DiceRoll(int winner) {
        this.winner = winner;
    }

    public int getWinner() {
        return winner;
    }
}
