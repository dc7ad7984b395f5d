/*
 * Records one player's dice rolls and chosen moves for a single turn. The game creates a fresh
 * object at each turn start.
 */
package meldetix.game;

import java.util.ArrayList;
import java.util.List;

import meldetix.player.Player;

public class TurnState {

    private Player startPlayer;
    private List<Integer> rolls;
    private List<Move> moves;

    public TurnState(Player player) {
        this.startPlayer = player;
        this.rolls = new ArrayList<>();
        this.moves = new ArrayList<>();
    }

    public List<Move> getMoves() {
        return moves;
    }

    public int getRollCount() {
        return this.rolls.size();
    }

    public void addMove(Move move) {
        this.moves.add(move);
    }

    public void addRoll(int pips) {
        this.rolls.add(pips);
    }

    /**
     * Only the third roll is checked, so rolls 6, 6, 6 give true.
     */
    public boolean isTripleSix() {
        return this.rolls.size() == 3 && this.rolls.get(2) == 6;
    }

    /**
     * True before any roll, or after a six unless three rolls were made: [6] gives true and [6, 6,
     * 6] gives false.
     */
    public boolean isExtraRoll() {
        return this.rolls.size() == 0 || (this.rolls.size() != 3 && this.rolls.get(this.rolls.size() - 1) == 6);
    }
}
