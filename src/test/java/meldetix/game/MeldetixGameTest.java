/*
 * Plays the Meldetix rules through MeldetixGame's message queue. Each case restores a position
 * from saved-state text, feeds dice values, picks moves through the chooser of each MoveRequested,
 * and checks the polled messages and the saved board. Every game call leaves its results queued,
 * so helpers drain the queue after each step and search it for the last message of a type. Saved
 * state is one value per line: sixteen piece tokens row by row, then four exit records, four
 * pending-five flags, and at index 24 the seat whose turn it is.
 */
package meldetix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import jugadores.JugadorHumano;
import jugadores.JugadorIA;
import meldetix.message.CaptureMessage;
import meldetix.message.DiceRoll;
import meldetix.message.ExitDenied;
import meldetix.message.GameMessage;
import meldetix.message.MoveRequested;
import meldetix.message.PieceOut;
import meldetix.message.TurnPassed;
import meldetix.message.TurnStarted;

public class MeldetixGameTest {

    private static final String PACKAGE = "ixrabex.meldetix.jugadores.";

    /**
     * Both fields are replaced on every restore, so each case works on the game it restored last.
     */
    private MeldetixGame game;
    private JugadorHumano[] humans;

    /** Four human seats, the game restored from rows of tokens and the seat whose turn it is. */
    private List<GameMessage> restore(boolean individual, String[] rows, String[] startOccupants,
                                      String pendingFives, int turn) {
        StringBuilder state = new StringBuilder();
        for (String row : rows) {
            state.append(row.replace(' ', '\n')).append('\n');
        }
        for (String occupant : startOccupants) {
            state.append(occupant).append('\n');
        }
        for (char pendingFive : pendingFives.toCharArray()) {
            state.append(pendingFive).append('\n');
        }
        return restore(individual, state.append(turn).toString());
    }

    /**
     * Seats four humans, each given the game before being added, then restores the text and
     * returns the messages the restore queued, so every case begins with an empty queue.
     */
    private List<GameMessage> restore(boolean individual, String state) {
        game = new MeldetixGame(individual);
        humans = new JugadorHumano[4];
        for (int i = 0; i < 4; i++) {
            humans[i] = new JugadorHumano("h" + i);
            humans[i].setGame(game);
            game.addPlayer(humans[i]);
        }
        game.restoreState(state);
        return drain();
    }

    private List<GameMessage> restore(String... rows) {
        return restore(true, rows, new String[]{"", "", "", ""}, "NNNN", 0);
    }

    private List<GameMessage> drain() {
        List<GameMessage> messages = new ArrayList<>();
        // pollMessage returns null once the queue is empty, which ends the loop.
        for (GameMessage m = game.pollMessage(); m != null; m = game.pollMessage()) {
            messages.add(m);
        }
        return messages;
    }

    private List<GameMessage> roll(int value) {
        game.onDiceRoll(value);
        return drain();
    }

    /**
     * Gives the last matching message, or null if there is none, so a missing message makes a
     * chained call such as getPlayer throw.
     */
    private static <T> T last(List<GameMessage> messages, Class<T> type) {
        T found = null;
        for (GameMessage m : messages) {
            if (type.isInstance(m)) {
                found = type.cast(m);
            }
        }
        return found;
    }

    /**
     * Returns null when the request offers no move for that column, which is how cases assert that
     * a piece cannot move.
     */
    private static Move moveOf(MoveRequested request, int column) {
        for (Move move : request.getMoves()) {
            if (move.getColumn() == column) {
                return move;
            }
        }
        return null;
    }

    private List<GameMessage> choose(MoveRequested request, int column) {
        // The chosen move goes back through the request's own chooser; a column with no move
        // passes null.
        request.getChooser().chooseMove(moveOf(request, column));
        return drain();
    }

    private String[] board() {
        // Keeps only the sixteen piece tokens; a piece is at index row * 4 + column, so board()[4]
        // is row 1, column 0.
        return Arrays.copyOf(game.saveState().split("\n"), 16);
    }

    @Test
    public void botsPlayWholeGamesToTheEnd() throws Exception {
        for (boolean individual : new boolean[]{true, false}) {
            // Fixed seeds make each run roll the same dice, so a failing game can be replayed.
            Random dice = new Random(individual ? 7 : 11);
            game = new MeldetixGame(individual);
            String[] strategies = {"EstrategiaMeldetixBasica", "EstrategiaMeldetixMedia", "EstrategiaMeldetixPro", "EstrategiaMeldetixPro"};
            for (String strategy : strategies) {
                game.addPlayer(new JugadorIA(strategy, PACKAGE + strategy));
            }
            game.startNewGame(0);
            DiceRoll end = null;
            // The first DiceRoll polled is taken as the end of the game, and the step cap stops
            // the loop if no end comes. A null poll matches no branch, so the loop just steps on.
            for (int step = 0; step < 100000 && end == null; step++) {
                GameMessage m = game.pollMessage();
                if (m instanceof TurnStarted) {
                    ((TurnStarted) m).getRoller().onDiceRoll(dice.nextInt(6) + 1);
                } else if (m instanceof DiceRoll) {
                    end = (DiceRoll) m;
                }
            }
            assertNotNull(end);
            String[] board = board();
            int winner = end.getWinner();
            int[] rows = individual ? new int[]{winner} : new int[]{winner, winner + 2};
            for (int row : rows) {
                for (int column = 0; column < 4; column++) {
                    // A winner has all four pieces on its goal token, F followed by the row.
                    assertEquals("F" + row, board[row * 4 + column]);
                }
            }
        }
    }

    @Test
    public void aPieceLeavesHomeOnlyWithAFiveAndAFreeExit() {
        restore("C0 C0 C0 C0", "C1 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        // With every piece at home a 4 offers no move, so seat 0 passes and seat 1 starts.
        List<GameMessage> messages = roll(4);
        assertEquals(0, last(messages, TurnPassed.class).getPlayer());
        assertEquals(1, last(messages, TurnStarted.class).getPlayer());

        restore("C0 C0 C0 C0", "C1 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        MoveRequested request = last(roll(5), MoveRequested.class);
        // A 5 offers one move per home piece, each one to row 0's exit T4.
        assertEquals(4, request.getMoves().size());
        assertEquals("T4", request.getMoves().get(0).getTargetToken());

        // With a piece out, a 5 must still bring another one out.
        restore("T20 C0 C0 C0", "C1 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        request = last(roll(5), MoveRequested.class);
        assertNull(moveOf(request, 0));
        // The piece on T20 gets no move, leaving the three home pieces.
        assertEquals(3, request.getMoves().size());

        // Two own pieces on the exit close it.
        restore("T4 T4 C0 C0", "C1 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        request = last(roll(5), MoveRequested.class);
        assertEquals(Arrays.asList(0, 1), Arrays.asList(request.getMoves().get(0).getColumn(), request.getMoves().get(1).getColumn()));
    }

    @Test
    public void capturesHappenOffSafeCellsAndCountTwenty() {
        restore("T10 C0 C0 C0", "T13 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        // T10 plus 3 lands on T13, where row 1's piece at column 0 stands.
        MoveRequested request = last(roll(3), MoveRequested.class);
        Move capture = moveOf(request, 0);
        assertTrue(capture.isCapture());
        assertEquals(1, capture.getCapturedRow());
        assertEquals(0, capture.getCapturedColumn());
        List<GameMessage> messages = choose(request, 0);
        CaptureMessage captured = last(messages, CaptureMessage.class);
        assertEquals(1, captured.getCapturedPlayer());
        assertEquals(0, captured.getCapturedToken());
        assertEquals(0, captured.getCapturingPlayer());
        // The captured piece is back home as C1, and the follow-up request moves 20 steps.
        assertEquals("C1", board()[4]);
        assertEquals(20, last(messages, MoveRequested.class).getMoves().get(0).getSteps());

        // T11 is safe: both pieces share it.
        restore("T10 C0 C0 C0", "T11 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        request = last(roll(1), MoveRequested.class);
        assertFalse(moveOf(request, 0).isCapture());
        choose(request, 0);
        assertEquals("T11", board()[4]);
    }

    @Test
    public void aPieceLeavingHomeCapturesTheForeignPieceLeftOnItsExit() {
        // Pieces of rows 1 and 2 stand on row 0's exit T4; row 2's arrived last, and now leaves.
        restore(true, new String[]{"C0 C0 C0 C0", "T4 C1 C1 C1", "T4 C2 C2 C2", "C3 C3 C3 C3"},
                new String[]{"20", "", "", ""}, "NNNN", 2);
        // Row 2 rolls 3 and moves its column 0 piece off T4.
        choose(last(roll(3), MoveRequested.class), 0);
        // Row 0 has brought a piece out beside row 1's; a second one out captures row 1's.
        String[] saved = game.saveState().split("\n", -1);
        // Row 0's first piece is put on T4 and the turn set to seat 0 before restoring again. The
        // -1 limit keeps any trailing empty lines, so the join rebuilds the text with only these
        // entries changed.
        saved[0] = "T4";
        saved[24] = "0";
        restore(true, String.join("\n", saved));
        // Seat 0 rolls 5 and brings column 1 out onto T4.
        CaptureMessage captured = last(choose(last(roll(5), MoveRequested.class), 1), CaptureMessage.class);
        assertEquals(1, captured.getCapturedPlayer());
        assertEquals(0, captured.getCapturedToken());
        assertEquals("C1", board()[4]);
        assertEquals("C3", board()[15]);
    }

    @Test
    public void anExitCaptureHandsTheRecordOnToTheForeignPieceStillThere() {
        // Pieces of rows 1 and 3 stand on row 2's exit T38; row 3's arrived last.
        restore(true, new String[]{"C0 C0 C0 C0", "T38 C1 C1 C1", "T40 C2 C2 C2", "T38 C3 C3 C3"},
                new String[]{"", "", "30", ""}, "NNNN", 2);
        // Seat 2's 5 brings column 1 out onto T38 and captures row 3's piece, the one the exit
        // record named.
        List<GameMessage> messages = choose(last(roll(5), MoveRequested.class), 1);
        assertEquals(3, last(messages, CaptureMessage.class).getCapturedPlayer());
        // The 20 goes to the piece on T40, so row 2's piece stays on its exit beside row 1's.
        choose(last(messages, MoveRequested.class), 0);
        String[] saved = game.saveState().split("\n", -1);
        // The turn goes back to seat 2, so it can roll another 5 and bring column 2 out.
        saved[24] = "2";
        restore(true, String.join("\n", saved));
        CaptureMessage captured = last(choose(last(roll(5), MoveRequested.class), 2), CaptureMessage.class);
        assertEquals(1, captured.getCapturedPlayer());
        assertEquals(0, captured.getCapturedToken());
        assertEquals("C1", board()[4]);
    }

    @Test
    public void aBarrierStopsPiecesAndASixMustOpenOne() {
        restore("T10 C0 C0 C0", "T12 T12 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        // T10 plus 3 would pass the barrier of two row 1 pieces on T12, so seat 0 has no move and
        // passes.
        assertEquals(0, last(roll(3), TurnPassed.class).getPlayer());

        // With a 6 and an own barrier, only the barrier's pieces may move.
        restore("T20 T20 T30 C0", "C1 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        MoveRequested request = last(roll(6), MoveRequested.class);
        // Only columns 0 and 1, the barrier on T20, are offered; the piece on T30 gets nothing.
        assertEquals(2, request.getMoves().size());
        assertNull(moveOf(request, 2));
    }

    @Test
    public void aSixCountsSevenWithNoPieceAtHome() {
        restore("T20 T30 T40 T50", "C1 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        MoveRequested request = last(roll(6), MoveRequested.class);
        // With no piece at home the 6 counts 7, so T20 goes to T27.
        assertEquals("T27", moveOf(request, 0).getTargetToken());
        assertEquals(7, moveOf(request, 0).getSteps());

        restore("T20 T30 T40 C0", "C1 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        // One piece at home keeps the 6 at 6: T20 becomes T26.
        assertEquals("T26", moveOf(last(roll(6), MoveRequested.class), 0).getTargetToken());
    }

    @Test
    public void aThirdSixSendsTheLastMovedPieceHome() {
        restore("T20 T30 T36 C0", "T33 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        // The first 6 moves T20 to T26, and seat 0 rolls again.
        List<GameMessage> messages = choose(last(roll(6), MoveRequested.class), 0);
        assertEquals(0, last(messages, TurnStarted.class).getPlayer());
        // The second 6 moves column 1 from T30 onto T36, beside column 2.
        choose(last(roll(6), MoveRequested.class), 1);
        messages = roll(6);
        CaptureMessage home = last(messages, CaptureMessage.class);
        assertEquals(0, home.getCapturedPlayer());
        assertEquals(1, home.getCapturedToken());
        // The piece sent home is column 1, the last one moved, and it is reported with capturing
        // player 6, a value no seat has.
        assertEquals(6, home.getCapturingPlayer());
        assertEquals("C0", board()[1]);
        assertEquals(1, last(messages, TurnStarted.class).getPlayer());
        // The barrier that piece made on T36 went home with it.
        assertEquals("T37", moveOf(last(roll(4), MoveRequested.class), 0).getTargetToken());
    }

    @Test
    public void reachingGoalCountsTenAndOnlyAnExactRollGetsThere() {
        restore("P05 T30 C0 C0", "C1 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        MoveRequested request = last(roll(2), MoveRequested.class);
        // P05 plus 2 reaches goal F0; a 3 would overshoot, and the second restore shows it offers
        // no move for that piece.
        assertEquals("F0", moveOf(request, 0).getTargetToken());
        List<GameMessage> messages = choose(request, 0);
        assertEquals(0, last(messages, PieceOut.class).getPlayer());
        // Reaching goal queues PieceOut and a follow-up move of 10 steps.
        assertEquals(10, last(messages, MoveRequested.class).getMoves().get(0).getSteps());

        restore("P05 T30 C0 C0", "C1 C1 C1 C1", "C2 C2 C2 C2", "C3 C3 C3 C3");
        assertNull(moveOf(last(roll(3), MoveRequested.class), 0));
    }

    @Test
    public void startSetupThreeGivesEachPlayerAPendingFive() {
        game = new MeldetixGame(true);
        JugadorHumano[] seats = new JugadorHumano[4];
        for (int i = 0; i < 4; i++) {
            seats[i] = new JugadorHumano("h" + i);
            seats[i].setGame(game);
            game.addPlayer(seats[i]);
        }
        // With setup 3 the game picks the starting seat, so the test reads it from the last
        // TurnStarted.
        game.startNewGame(3);
        int first = last(drain(), TurnStarted.class).getPlayer();
        List<GameMessage> messages = choose(last(roll(5), MoveRequested.class), 0);
        MoveRequested pending = last(messages, MoveRequested.class);
        assertNotNull(pending);
        // The exits of seats 0 to 3 are T4, T21, T38 and T55, 17 cells apart, and the pending five
        // goes to the starting seat's exit.
        assertEquals("T" + new int[]{4, 21, 38, 55}[first], pending.getMoves().get(0).getTargetToken());
        // The pending 5 is used once.
        messages = choose(pending, 1);
        // Once the pending five is spent, no request follows and the next seat starts.
        assertNull(last(messages, MoveRequested.class));
        assertEquals((first + 1) % 4, last(messages, TurnStarted.class).getPlayer());
    }

    @Test
    public void inTeamPlayAFinishedPlayerWaitsForThePartnerAndThenMovesItsPieces() {
        String[] rows = {"F0 F0 F0 P05", "C1 C1 C1 C1", "T20 C2 C2 C2", "C3 C3 C3 C3"};
        restore(false, rows, new String[]{"", "", "", ""}, "NNNN", 0);
        // Seat 0's last piece reaches goal while its partner, row 2, still has a piece on T20.
        // ExitDenied is queued, no DiceRoll ends the game, and seat 1 starts.
        List<GameMessage> messages = choose(last(roll(2), MoveRequested.class), 3);
        assertEquals(0, last(messages, ExitDenied.class).getPlayer());
        assertNull(last(messages, DiceRoll.class));
        assertEquals(1, last(messages, TurnStarted.class).getPlayer());

        rows[0] = "F0 F0 F0 F0";
        rows[2] = "F2 F2 F2 P25";
        restore(false, rows, new String[]{"", "", "", ""}, "NNNN", 0);
        MoveRequested request = last(roll(2), MoveRequested.class);
        // With all of its own pieces at goal, seat 0's roll moves its partner's pieces, and
        // bringing the partner's last piece to goal ends the game with seat 0 as winner.
        assertEquals(2, request.getMoves().get(0).getPlayer());
        assertEquals(0, last(choose(request, 3), DiceRoll.class).getWinner());

        // Playing alone, the first player with four pieces at goal wins.
        rows[0] = "F0 F0 F0 P05";
        restore(true, rows, new String[]{"", "", "", ""}, "NNNN", 0);
        // The same position played alone ends the game as soon as seat 0 finishes.
        assertEquals(0, last(choose(last(roll(2), MoveRequested.class), 3), DiceRoll.class).getWinner());
    }

    @Test
    public void saveStateThenRestoreStateGivesTheSameState() {
        String[] rows = {"T4 P03 F0 C0", "T4 C1 C1 C1", "T30 T30 C2 C2", "C3 C3 C3 F3"};
        restore(true, rows, new String[]{"10", "", "", ""}, "NSNS", 2);
        String saved = game.saveState();
        // The copy gets the same seat objects without setGame, and restoring the saved text into
        // it must give identical text back.
        MeldetixGame copy = new MeldetixGame(true);
        for (JugadorHumano human : humans) {
            copy.addPlayer(human);
        }
        copy.restoreState(saved);
        assertEquals(saved, copy.saveState());
        assertArrayEquals(new String[]{"T4", "P03", "F0", "C0"}, Arrays.copyOf(saved.split("\n"), 4));
        // The tail is the exit record 10 on row 0, three empty records, the flags N S N S and turn
        // 2.
        assertTrue(saved.endsWith("10\n\n\n\nN\nS\nN\nS\n2"));
    }
}
