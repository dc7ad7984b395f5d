/*
 * Checks single choices of the Media and Pro strategies on hand-built boards: each case gives a
 * board and the legal moves, then asserts which of those exact Move objects the strategy returns.
 */
package ixrabex.meldetix.jugadores;

import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import meldetix.game.Move;
import strategy.Estrategia;

public class EstrategiasTest {

    /**
     * Each of the four strings is one row of four tokens separated by single spaces, so a double
     * space would add an empty token; the moves are wrapped in an ArrayList, which, unlike the
     * fixed-size list from Arrays.asList, can be resized.
     */
    private static Move choose(Estrategia strategy, String[] rows, boolean individual, Move... moves) {
        String[][] board = new String[4][];
        for (int row = 0; row < 4; row++) {
            board[row] = rows[row].split(" ");
        }
        return strategy.chooseMove(new ArrayList<>(Arrays.asList(moves)), board, 0, 0, 1, individual);
    }

    @Test
    public void mediaCountsOnlyPiecesThatCanReachABrokenPair() {
        // Opening the pair on T10 leaves a piece where T12 can take it. The pieces in the
        // corridors can never come back to T10, so they earn the opening nothing.
        Move corridor = new Move(0, 3, "P03", "P06", 3);
        // assertSame compares identity, so the strategy must return one of the Move objects it was
        // given, not an equal copy.
        assertSame(corridor, choose(new EstrategiaMeldetixMedia(),
                new String[]{"T10 T10 F0 P03", "T12 C1 C1 C1", "P20 P21 P22 P23", "C3 C3 C3 C3"}, false,
                new Move(0, 0, "T10", "T13", 3), new Move(0, 1, "T10", "T13", 3), corridor));
    }

    @Test
    public void proValuesReachingGoal() {
        // Every other piece is in the corridor or at goal: a piece to goal beats moving on.
        Move goal = new Move(0, 1, "P06", "F0", 1);
        assertSame(goal, choose(new EstrategiaMeldetixPro(),
                new String[]{"F0 P06 P04 P02", "C1 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3"}, true,
                goal, new Move(0, 2, "P04", "P05", 1), new Move(0, 3, "P02", "P03", 1)));

        // The 10 for reaching goal takes the piece on T30 away from the rival on T27.
        goal = new Move(0, 0, "P06", "F0", 1);
        assertSame(goal, choose(new EstrategiaMeldetixPro(),
                new String[]{"P06 T30 C0 C0", "T27 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3"}, true,
                goal, new Move(0, 1, "T30", "T31", 1)));
    }
}
