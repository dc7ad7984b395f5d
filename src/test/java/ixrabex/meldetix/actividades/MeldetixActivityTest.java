/*
 * Plays MeldetixActivity under Robolectric by stepping the main looper in simulated time and
 * reading the activity's private fields through reflection. tokenPositions shows where each seat's
 * tokens stand, currentState holds the message the screen is handling, and further fields hold the
 * views for pieces, dice and targets. The helpers open the screen either from the setup screen or
 * from a saved-game string, let the bots play, and answer human requests by tapping pieces.
 */
package ixrabex.meldetix.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ixrabex.meldetix.R;
import meldetix.game.Move;
import meldetix.message.MoveRequested;
import meldetix.message.TurnStarted;

@RunWith(RobolectricTestRunner.class)
public class MeldetixActivityTest {

    /**
     * Every raw sound the screen loads. Under Robolectric a SoundPool's load callback fires only
     * when told, so open reports each of these as loaded.
     */
    private static final int[] SOUNDS = {R.raw.dado1, R.raw.dado2, R.raw.dado3, R.raw.dado4,
            R.raw.dado5, R.raw.dado6, R.raw.cuenta_dado, R.raw.humano, R.raw.sacar_ficha,
            R.raw.mover_ficha, R.raw.nomov, R.raw.comer_ficha, R.raw.ficha_fin, R.raw.gana,
            R.raw.pierde, R.raw.tarjeta};

    private ActivityController<MeldetixActivity> controller;
    private MeldetixActivity game;
    /**
     * The last human request already answered. While currentState still holds that same object,
     * humanRequest ignores it, so runUntil never taps twice for one request.
     */
    private MoveRequested answered;

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Opens the game screen and reports each sound loaded, in order, as the host does. */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(MeldetixActivity.class, intent).setup();
        game = controller.get();
        // The loop gives the activity's private pool one load callback per resource, in the order
        // of SOUNDS.
        SoundPool sounds = ReflectionHelpers.getField(game, "soundPool");
        for (int sound : SOUNDS) {
            shadowOf(sounds).notifyResourceLoaded(sound, true);
        }
    }

    /** From the config screen's Play, with its default seats: one human and three bots. */
    private void playFromConfig(int startSetup, boolean stopTheDice) {
        // The setup screen keeps its default seats; startSetup is the spinner position for inicio,
        // and stopTheDice sets parar_dado.
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((Spinner) config.findViewById(R.id.inicio)).setSelection(startSetup);
        ((CheckBox) config.findViewById(R.id.parar_dado)).setChecked(stopTheDice);
        config.findViewById(R.id.boton_jugar).performClick();
        // The game screen is opened with the very intent Play started, so it begins exactly as
        // setup configured it.
        open(shadowOf(config).getNextStartedActivity());
    }

    private String[][] positions() {
        // A deep copy is needed: cloning only the outer array would share the rows, and later
        // moves by the game would change the snapshot being compared.
        String[][] positions = ReflectionHelpers.getField(game, "tokenPositions");
        String[][] copy = new String[4][];
        for (int i = 0; i < 4; i++) {
            copy[i] = positions[i].clone();
        }
        return copy;
    }

    private MoveRequested humanRequest() {
        Object state = ReflectionHelpers.getField(game, "currentState");
        // Returns null unless the screen is handling a MoveRequested other than the one last
        // answered.
        return state instanceof MoveRequested && state != answered ? (MoveRequested) state : null;
    }

    private View focus(Move move) {
        // A move's column also indexes the token within a row of positions, as the first test
        // shows.
        return ((ImageView[]) ReflectionHelpers.getField(game, "focusViews"))[move.getColumn()];
    }

    /**
     * Lets the game run until the condition holds; meanwhile the human taps its first lit piece
     * twice whenever asked.
     */
    private void runUntil(BooleanSupplier condition) {
        // At most 20000 steps of 100 ms, about 2000 seconds of game time, before the final
        // assertion fails.
        for (int tenths = 0; tenths < 20000 && !condition.getAsBoolean(); tenths++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            MoveRequested request = humanRequest();
            // The condition is checked again after idling so that no tap is made once it holds; a
            // request is answered only when the piece of its first move is lit.
            if (request != null && !condition.getAsBoolean()
                    && focus(request.getMoves().get(0)).getVisibility() == View.VISIBLE) {
                // Recorded before the taps, so a later step does not answer the same request
                // again.
                answered = request;
                focus(request.getMoves().get(0)).performClick();
                focus(request.getMoves().get(0)).performClick();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void theHumanMovesByTapsAndTheBotsOnTheirOwn() {
        playFromConfig(1, false);
        String[][] start = positions();
        assertArrayEquals(new String[]{"T4", "C0", "C0", "C0"}, start[0]);

        // The dice run by themselves, then the human's movable pieces are lit.
        for (int tenths = 0; tenths < 600 && humanRequest() == null; tenths++) {
            // Up to 600 steps of 100 ms, which is 60 seconds of game time, for the bots' turns and
            // the human's roll to finish.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        MoveRequested request = humanRequest();
        Move move = request.getMoves().get(0);
        assertEquals(0, move.getPlayer());
        // One more idle lets the lit pieces become visible before their visibility is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, focus(move).getVisibility());

        // A tap on the piece shows its target, and a tap on the target moves it there.
        focus(move).performClick();
        // One second of game time lets the target view appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View target = ReflectionHelpers.getField(game, "targetView");
        assertEquals(View.VISIBLE, target.getVisibility());
        // Marked as answered before the tap, so runUntil below does not answer it a second time.
        answered = request;
        target.performClick();
        // Waits until seat 0's token in the move's column stands on the move's target.
        runUntil(() -> move.getTargetToken().equals(positions()[0][move.getColumn()]));

        // Then waits until each bot's row differs from its row at the start.
        runUntil(() -> !Arrays.equals(start[1], positions()[1]) && !Arrays.equals(start[2], positions()[2])
                && !Arrays.equals(start[3], positions()[3]));
    }

    @Test
    public void withStopTheDiceATapStopsTheRollOnTheFaceShown() {
        playFromConfig(1, true);
        View board = game.findViewById(R.id.mesa);
        ImageView die = game.findViewById(R.id.dado);
        // The human's die turns until a tap on the board stops it.
        runUntil(() -> ReflectionHelpers.getField(game, "currentState") instanceof TurnStarted
                && ((TurnStarted) ReflectionHelpers.getField(game, "currentState")).getPlayer() == 0
                && board.hasOnClickListeners());
        // 600 ms lets the die show some face; that face is read just before the tap so it can be
        // compared with the recorded roll.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        int face = shadowOf(die.getDrawable()).getCreatedFromResId();
        board.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ImageView[][] rolls = ReflectionHelpers.getField(game, "diceViews");
        // diceIndex picks the slot in seat 0's row of dice views where this roll is shown.
        int roll = ReflectionHelpers.getField(game, "diceIndex");
        assertEquals(View.VISIBLE, rolls[0][roll].getVisibility());
        assertEquals(face, shadowOf(rolls[0][roll].getDrawable()).getCreatedFromResId());
        // Once the die has stopped, the board's click listener is gone, so further taps on the
        // board have no effect.
        assertFalse(board.hasOnClickListeners());
    }

    @Test
    public void settingsQuitAndASavedGameResumedFromTheMenu() {
        // The wait below ends once seat 0's row differs from T4, T4, C0, C0 and a new human
        // request is pending, so the game is waiting on the human when settings open.
        playFromConfig(2, false);
        // Played until the human has moved and is asked again, with no piece on its way.
        runUntil(() -> !Arrays.equals(new String[]{"T4", "T4", "C0", "C0"}, positions()[0]) && humanRequest() != null);

        // In-game settings are saved to MeldetixConfigFILE.
        game.findViewById(R.id.boton_config).performClick();
        AlertDialog settings = dialog();
        ((SeekBar) settings.findViewById(R.id.rapidez_juego)).setProgress(80);
        ((CheckBox) settings.findViewById(R.id.parar_dado_juego)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.sonido_juego)).setChecked(false);
        // Progress 80 is stored inverted as 100 - 80 = 20, the same as on the setup screen.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences config = prefs("MeldetixConfigFILE");
        assertEquals(100 - 80, config.getInt("rapidez", -1));
        assertTrue(config.getBoolean("parar_dado", false));
        assertFalse(config.getBoolean("sonido", true));

        // Leaving the screen saves the game, and the menu offers it back.
        controller.pause().stop();
        // Stopping the screen wrote the game to CabronSaveGameFILE under partida_grabada. The
        // positions and the first piece's screen place are noted here to compare after resuming.
        String[][] saved = positions();
        ImageView[][] pieces = ReflectionHelpers.getField(game, "tokenViews");
        float[] place = {pieces[0][0].getX(), pieces[0][0].getY()};
        assertTrue(prefs("CabronSaveGameFILE").contains("partida_grabada"));
        // Consent and news are marked done, so the menu's first dialog is the offer to resume.
        prefs("init").edit().putBoolean("consentimiento", true).putBoolean("mostradoV11", true).commit();
        InicioActivity menu = Robolectric.buildActivity(InicioActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(menu.getString(R.string.titulo_recuperar_partida), String.valueOf(shadowOf(dialog()).getTitle()));
        // In that offer the negative button resumes: it starts the game screen, which open then
        // runs.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        open(shadowOf(menu).getNextStartedActivity());
        assertArrayEquals(saved, positions());
        pieces = ReflectionHelpers.getField(game, "tokenViews");
        // The first piece is drawn where it was before, within half a pixel.
        assertArrayEquals(place, new float[]{pieces[0][0].getX(), pieces[0][0].getY()}, 0.5f);

        // Back asks first; quitting drops the saved game.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(game.getString(R.string.quit), String.valueOf(shadowOf(dialog()).getTitle()));
        // On the quit dialog the positive button stays in the game; the negative button, below,
        // quits.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(game.isFinishing());
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(game.isFinishing());
        // This time stopping leaves no saved game, unlike the stop earlier in this test.
        controller.pause().stop();
        assertFalse(prefs("CabronSaveGameFILE").contains("partida_grabada"));
    }

    @Test
    public void aCancelledDialogDoesNotFreezeTheGameOnceTheScreenIsBack() {
        playFromConfig(1, false);
        // Three ways a dialog can end while the game waits: stay chosen on the quit dialog, the
        // settings dialog cancelled, and the quit dialog cancelled. After each one the screen is
        // left and resumed, and play must go on.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        leaveAndComeBack();

        game.findViewById(R.id.boton_config).performClick();
        dialog().cancel();
        leaveAndComeBack();

        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().cancel();
        leaveAndComeBack();
    }

    /** The screen is stopped and started again; once what was under way ends, play goes on. */
    private void leaveAndComeBack() {
        ShadowLooper.idleMainLooper();
        // This lifecycle sequence is what leaving the app and coming back puts the screen through.
        controller.pause().stop().restart().resume();
        // Ten seconds let the work under way finish before the snapshot; after that some token
        // must still move.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        String[][] before = positions();
        runUntil(() -> !Arrays.deepEquals(before, positions()));
    }

    @Test
    public void aResumedPairOpensLikeOneMadeInPlay() {
        // Seat 0, the human, has two pieces on T10 and two at goal; it is its turn.
        prefs("CabronSaveGameFILE").edit().putString("partida_grabada",
                "T10\nT10\nF0\nF0\nC1\nC1\nC1\nC1\nC2\nC2\nC2\nC2\nC3\nC3\nC3\nC3\n\n\n\n\nN\nN\nN\nN\n0").commit();
        open(new Intent(RuntimeEnvironment.getApplication(), MeldetixActivity.class));
        ImageView[][] pieces = ReflectionHelpers.getField(game, "tokenViews");
        // Screen place of the token on seat 0's first spot, taken before either T10 token moves.
        float[] firstSpot = {pieces[0][0].getX(), pieces[0][0].getY()};
        // The piece on the first spot leaves, and the one on the second moves into its place.
        runUntil(() -> !"T10".equals(positions()[0][0]));
        // Five seconds of game time let the second token slide into the freed place.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertArrayEquals(firstSpot, new float[]{pieces[0][1].getX(), pieces[0][1].getY()}, 0.5f);
    }

    @Test
    public void aGamePlayedToTheEndShowsTheEndDialog() {
        // Every player is one step from its last piece reaching goal; it is a bot's turn.
        prefs("CabronSaveGameFILE").edit().putString("partida_grabada",
                "F0\nF0\nF0\nP06\nF1\nF1\nF1\nP16\nF2\nF2\nF2\nP26\nF3\nF3\nF3\nP36\n\n\n\n\nN\nN\nN\nN\n1").commit();
        open(new Intent(RuntimeEnvironment.getApplication(), MeldetixActivity.class));
        runUntil(() -> dialog() != null);
        assertEquals(game.getString(R.string.tit_fin_partida), String.valueOf(shadowOf(dialog()).getTitle()));
        // Once the game ends the saved game is deleted, so the menu will not offer it again.
        assertFalse(prefs("CabronSaveGameFILE").contains("partida_grabada"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The end dialog's positive button closes the game screen.
        assertTrue(game.isFinishing());
    }

    @Test
    public void inTeamPlayTheEndDialogShowsTheWinningTeam() {
        // Team play, seat 1 human; team 1 (seats 1 and 3) is one step from goal.
        prefs("MeldetixConfigFILE").edit().putBoolean("modo_equipo", true).putBoolean("humano0", false)
                .putBoolean("humano1", true).commit();
        prefs("CabronSaveGameFILE").edit().putString("partida_grabada",
                "C0\nC0\nC0\nC0\nF1\nF1\nF1\nP16\nC2\nC2\nC2\nC2\nF3\nF3\nF3\nF3\n\n\n\n\nN\nN\nN\nN\n1").commit();
        // The settings and the saved game must both be written before open, because that is when
        // the screen reads them.
        open(new Intent(RuntimeEnvironment.getApplication(), MeldetixActivity.class));
        runUntil(() -> dialog() != null);
        // The end dialog's custom view holds one picture for each member of the winning team;
        // getResourceEntryName turns each resource id back into a name for comparison.
        ViewGroup pictures = (ViewGroup) shadowOf(dialog()).getView();
        String[] shown = new String[2];
        for (int i = 0; i < 2; i++) {
            int id = shadowOf(((ImageView) pictures.getChildAt(i)).getDrawable()).getCreatedFromResId();
            shown[i] = game.getResources().getResourceEntryName(id);
        }
        assertArrayEquals(new String[]{"jero_orgullo", "manolito_orgullo"}, shown);
    }
}
