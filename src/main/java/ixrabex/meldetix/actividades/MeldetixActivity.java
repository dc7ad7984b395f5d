/*
 * Runs one match of a four-player race board game on screen. It sizes the board from the laid-out
 * image, builds the engine with human and AI players from GameSettings, restores a saved match if
 * there is one, and loads sixteen sounds before play begins. Play is a single chain of steps:
 * processNextEvent takes one engine message, its handler animates tokens, dice and speech bubbles,
 * and then posts processNextEvent again after a delay scaled by speed. Human taps re-enter the
 * engine through the roller or chooser of the current message, and interstitial and rewarded ads
 * are slotted between turns based on accumulated play time.
 */
package ixrabex.meldetix.actividades;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import ixrabex.meldetix.R;

import meldetix.message.GameMessage;
import meldetix.message.CaptureMessage;
import meldetix.message.PieceOut;
import meldetix.message.ExitDenied;
import meldetix.message.DiceRoll;
import meldetix.message.GameStarted;
import meldetix.message.MoveMade;
import meldetix.message.MoveRequested;
import meldetix.message.TurnPassed;
import meldetix.message.TurnStarted;

import meldetix.game.GameSettings;
import meldetix.game.Move;
import meldetix.game.MeldetixGame;

import jugadores.JugadorHumano;
import jugadores.JugadorIA;

/**
 * Token positions are kept as string codes: "C" plus a player number is that player's home base,
 * "T" plus 0–67 a square of the shared loop, "P" plus player plus 0–6 a square of that player's
 * corridor, and "F" plus player the final area. Player numbers 0–3 double as the seat index for
 * every per-player array here.
 */
public class MeldetixActivity extends Activity
{

    /**
     * Loaded rewarded ad, or null; it is cleared once shown or failed, and loadRewardedAd requests
     * another at human turns.
     */
    private RewardedAd rewardedAd;

    // Rutas y posiciones
    private int[] pathXs, pathYs;
    /**
     * pathXs and pathYs hold the top-left pixel of each of the 68 loop squares; pathKinds holds
     * that square's side letter, which computeScreenPosition uses to choose a nudge and the axis
     * along which a second token is drawn.
     */
    private char[] pathKinds;
    /**
     * Seven corridor squares per player, indexed [player][0..6] by the last digit of a "P" code.
     */
    private int[][] baseXs, baseYs;
    /**
     * Side letter of each corridor square; all seven squares of one player share the same letter.
     */
    private char[][] homeKinds;
    /**
     * Home-base slots, one per token index, so a captured token returns to its own slot.
     */
    private int[][] homeXs, homeYs;
    /**
     * Final-area slots per player, filled in arrival order by computeScreenPosition.
     */
    private int[][] finalXs, finalYs;

    private static final int END_STEP = 16, SIX_STEP = 6, SEVEN_STEP = 7,
            EIGHT_STEP = 8, NINE_STEP = 9, TEN_STEP = 10, ELEVEN_STEP = 11,
            TWELVE_STEP = 12, THIRTEEN_STEP = 13, FOURTEEN_STEP = 14,
            FIFTEEN_STEP = 15;

    // Base
    private int boardWidth, boardHeight;
    /**
     * Pixel sizes set in computeLayout; focusSize and targetSize are both twice tokenSize.
     */
    private int tokenSize, focusSize, targetSize;

    // Views
    private RelativeLayout boardLayout;
    private ImageView boardView, diceView;
    /**
     * focusViews and shadowViews are indexed by token number of whichever player is choosing a
     * move, not by player.
     */
    private ImageView[] avatarViews, avatarMarks, avatarBorders, focusViews, shadowViews;
    private ImageView targetView;
    /**
     * tokenViews is [player][token]; diceViews is [player][0..2], one slot per consecutive roll of
     * the same player.
     */
    private ImageView[][] tokenViews, diceViews;
    private TextView[] speechBubbles, progressLabels;
    private View[] progressBars;
    /**
     * Number of lines still timed to show in each bubble; a bubble hides only when its count
     * reaches zero.
     */
    private int[] bubbleCounts;
    /**
     * currentPlayer stays -1 until the first turn, so on that turn there is no previous dice row
     * to hide.
     */
    private int progressBarMaxWidth, currentPlayer = -1;
    /**
     * True until the first token selection; only showFocusOptions changes it, and only to false,
     * so the move hints appear only before that selection.
     */
    private boolean playerTurnPending = true;

    // ID de recursos
    private String[] pieceNames, avatarNames;

    // Animaciones
    private int speed;
    /**
     * Created on the UI thread in onCreate, so every posted step runs there;
     * removeCallbacksAndMessages(null) on it cancels all pending steps at once.
     */
    private Handler handler;
    private Random random;
    /**
     * selectedToken is -1 when no token is chosen; diceIndex picks the diceViews slot;
     * diceRemaining counts roll frames still to show; stopRollsLeft limits the stop-the-dice hint
     * to three human turns.
     */
    private int selectedToken, diceIndex = -1, diceRemaining, stopRollsLeft = 3;

    // Interstitial ads
    private InterstitialAd interstitialAd;
    /**
     * Four distinct faces for one roll, shown from the last index down; the face at index 0 is
     * reported unless the player stops the roll earlier.
     */
    private int[] diceFaces;
    /**
     * Per-player progress from 0 to 100, rebuilt by computeProgress.
     */
    private int[] progressPercents;
    /**
     * Running avatar animation per player, stopped before another one is started on the same mark.
     */
    private AnimationDrawable[] avatarAnimations;
    private int[] playerColors;
    private int[] borderDrawables;
    /**
     * Turns each player has passed in a row without moving; reset to zero on any move by that
     * player.
     */
    private int[] noMoveCounts;
    /**
     * interstitialTime is when the held interstitial loaded (reloaded after 30 minutes);
     * interstitialFailedTime is its last failed load (retried after 30 seconds).
     */
    private Date interstitialTime, interstitialFailedTime;
    /**
     * Same two times for the rewarded ad, used by loadRewardedAd.
     */
    private Date rewardedLoadedAt, rewardedFailedAt;
    /**
     * Offsets of ad-dialogue arrays already used; cleared once all nine have been used.
     */
    private List<Integer> recentPhrases;
    private final int turnsBeforeAd = 2, focusFrames = 3,
            captureDelayTurns = 5;
    /**
     * messageDelayMs is how long one bubble line lasts; rollDelayMs spaces automatic roll frames;
     * rollStepMs spaces the slower frames a player can stop with a tap.
     */
    private final int messageTimeSec = 10, messageDelayMs = 3000,
            rollDelayMs = 180, rollStepMs = 550;

    // Parámetros de config
    private boolean abandoned, paused = false, configOpen = false, soundEnabled,
            individual, won, diceStop, noAds = false, resumed, rewardEarned;
    private String savedGame;
    /**
     * adLimitMs is the play time required between in-game interstitials; pausedElapsed is play
     * time accumulated before the last resume; proposalTimeMs is the wait between reward
     * proposals.
     */
    private long adLimitMs = 200000, pausedElapsed = 0, proposalTimeMs;
    private CheckBox diceStopBox, soundBox;
    private SeekBar speedBar;

    // Juego
    private MeldetixGame game;
    /**
     * Last TurnStarted or MoveRequested handled; the dice and move code cast it back to reach its
     * roller or chooser.
     */
    private GameMessage currentState;
    /**
     * Mirrors each token's code; computeProgress, countTokensAt, the hints and the animations all
     * read it.
     */
    private String[][] tokenPositions;
    /**
     * True when a token is drawn in the second slot of a shared square.
     */
    private boolean[][] tokenStacked;

    private FirebaseAnalytics analytics;
    /**
     * Kept as fields so the same Runnable instance is reposted for every frame.
     */
    private Runnable showDiceRunnable;
    private Runnable rollNextDieRunnable;

    // Sonidos
    private SoundPool soundPool;
    /**
     * soundPool sample ids, indexed by the numbers passed to playSound.
     */
    private int[] soundIds;

    // Fecha
    private Date resumeTime, dishonestProposalTime;

    // ---------------------------------------------------------------------
    // Juego (motor)
    // ---------------------------------------------------------------------

    /** Procesa el siguiente evento de la partida */
    public void processNextEvent() {
        // While paused, the same check repeats every second without taking a message, so a pause
        // delays the engine but drops nothing.
        if (paused) {
            handler.postDelayed(this::processNextEvent, 1_000);
            return;
        }

        // One message per call. Each handler posts the next call itself, after its animation or
        // after human input, so the engine never runs ahead of the screen. A null message ends the
        // chain, since nothing here reschedules it.
        GameMessage e = game.pollMessage();
        if (e != null) {
            // DiceRoll is the message that ends the match, through onGameEnd; any type not listed
            // is skipped by asking for the next message immediately.
            if (e instanceof GameStarted)
                onGameStarted((GameStarted) e);
            else if (e instanceof TurnStarted)
                onTurnStart((TurnStarted) e);
            else if (e instanceof MoveRequested)
                onMoveOptions((MoveRequested) e);
            else if (e instanceof TurnPassed)
                onNoMovement((TurnPassed) e);
            else if (e instanceof MoveMade)
                onMoveEvent((MoveMade) e);
            else if (e instanceof CaptureMessage)
                onCaptured((CaptureMessage) e);
            else if (e instanceof PieceOut)
                onPieceAtGoal((PieceOut) e);
            else if (e instanceof ExitDenied)
                showPartnerWait((ExitDenied) e);
            else if (e instanceof DiceRoll)
                onGameEnd((DiceRoll) e);
            else
                processNextEvent();
        }
    }

    // ---------------------------------------------------------------------
    // Ciclo de vida
    // ---------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meldetix);

        analytics = FirebaseAnalytics.getInstance(this);

        // Intent extra that turns off interstitials both during play and at the end.
        noAds = getIntent().getBooleanExtra("ixrabex.meldetix.sin_anuncios", false);

        recentPhrases = new ArrayList<>();

        // Con más de 50 sesiones se acorta el intervalo entre anuncios
        if (getSharedPreferences("init", MODE_PRIVATE)
                .getInt("sesiones", 0) > 50)
            adLimitMs = 190_000;

        // Proposals start with the same wait as in-game ads; each decline adds adLimitMs to it.
        proposalTimeMs = adLimitMs;

        // Recuperar partida
        resumed = false;
        // State saved in the bundle on recreation takes priority; only without it is the stored
        // save read, and either one makes setupGame restore instead of starting a new match.
        if (savedInstanceState != null) {
            savedGame = savedInstanceState.getString("ixrabex.meldetix.info_partida");
            resumed = true;
        }
        if (!resumed) {
            savedGame = getSharedPreferences("CabronSaveGameFILE", MODE_PRIVATE)
                    .getString("partida_grabada", null);
            if (savedGame != null) resumed = true;
        }

        random = new Random();
        // Bound to the UI thread's looper because it is created here.
        handler = new Handler();

        // Views must be bound before the layout listener fires, since computeLayout and setupGame
        // use them.
        bindViews();

        // Cuando termina el layout, calculamos posiciones y empezamos
        boardView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so sizing and setup happen once.
                        // computeLayout runs first because createTokenViews places tokens on
                        // homeXs and sizes them with tokenSize, both computed there.
                        boardView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        computeLayout();
                        setupGame();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isFinishing() && !abandoned) {
                // Pausing stops processNextEvent at its next call; configOpen keeps onStart from
                // clearing paused while the dialog is up.
                paused = true;
                configOpen = true;
                String msg = getResources().getString(R.string.really_quit);
                // The negative button quits and the positive one cancels; cancelling with back or
                // an outside tap also resumes play.
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.quit)
                        .setMessage(msg)
                        .setNegativeButton(R.string.salir, this::onQuitConfirm)
                        .setPositiveButton(R.string.cancelar, this::onQuitNo)
                        .setOnCancelListener(this::onQuitCancel)
                        .show();
            }
            // Back is always consumed, so once the match has ended or the activity is finishing it
            // does nothing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Date curr = new Date();
        // Adds the stretch since the last resume to pausedElapsed. Example: 60 s of play, a pause,
        // then 30 s more gives shouldShowAd 90 s.
        pausedElapsed += curr.getTime() - resumeTime.getTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = new Date();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ixrabex.meldetix.info_partida", game.saveState());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog opened before the stop still owns the pause, so only without one does play
        // continue.
        if (!configOpen) paused = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping pauses the chain; the save below lets a relaunch resume from the stored string.
        paused = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Once the match has ended or been quit the save was removed and is not written back.
        if (game != null && !abandoned) {
            SharedPreferences sp = getSharedPreferences("CabronSaveGameFILE",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("partida_grabada", game.saveState());
            ed.apply();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending steps and the loaded sounds go with the screen.
        handler.removeCallbacksAndMessages(null);
        if (soundPool != null)
            soundPool.release();
    }

    // ---------------------------------------------------------------------
    // Setup UI
    // ---------------------------------------------------------------------

    private void bindViews() {
        // Index 0–3 follows the ids *_jugador, *_derecho, *_compi and *_izquierdo, and that index
        // is the engine's player number everywhere else.
        boardLayout = findViewById(R.id.mesa);
        boardView = findViewById(R.id.tablero);
        diceView = findViewById(R.id.dado);

        avatarViews = new ImageView[4];
        avatarViews[0] = findViewById(R.id.avatar_jugador);
        avatarViews[1] = findViewById(R.id.avatar_derecho);
        avatarViews[2] = findViewById(R.id.avatar_compi);
        avatarViews[3] = findViewById(R.id.avatar_izquierdo);

        avatarMarks = new ImageView[4];
        avatarMarks[0] = findViewById(R.id.sena_jugador);
        avatarMarks[1] = findViewById(R.id.sena_derecho);
        avatarMarks[2] = findViewById(R.id.sena_compi);
        avatarMarks[3] = findViewById(R.id.sena_izquierdo);

        avatarBorders = new ImageView[4];
        avatarBorders[0] = findViewById(R.id.borde_jugador);
        avatarBorders[1] = findViewById(R.id.borde_derecho);
        avatarBorders[2] = findViewById(R.id.borde_compi);
        avatarBorders[3] = findViewById(R.id.borde_izquierdo);

        // All four avatars start with the normal border and background.
        highlightPlayer(0, false, false);
        highlightPlayer(1, false, false);
        highlightPlayer(2, false, false);
        highlightPlayer(3, false, false);

        avatarAnimations = new AnimationDrawable[4];

        progressBars = new View[4];
        progressBars[0] = findViewById(R.id.barra_jugador);
        progressBars[1] = findViewById(R.id.barra_derecho);
        progressBars[2] = findViewById(R.id.barra_compi);
        progressBars[3] = findViewById(R.id.barra_izquierdo);

        progressLabels = new TextView[4];
        progressLabels[0] = findViewById(R.id.texto_barra_jugador);
        progressLabels[1] = findViewById(R.id.texto_barra_derecho);
        progressLabels[2] = findViewById(R.id.texto_barra_compi);
        progressLabels[3] = findViewById(R.id.texto_barra_izquierdo);

        diceViews = new ImageView[4][3];
        diceViews[0][0] = findViewById(R.id.dado00);
        diceViews[0][1] = findViewById(R.id.dado01);
        diceViews[0][2] = findViewById(R.id.dado02);
        diceViews[1][0] = findViewById(R.id.dado10);
        diceViews[1][1] = findViewById(R.id.dado11);
        diceViews[1][2] = findViewById(R.id.dado12);
        diceViews[2][0] = findViewById(R.id.dado20);
        diceViews[2][1] = findViewById(R.id.dado21);
        diceViews[2][2] = findViewById(R.id.dado22);
        diceViews[3][0] = findViewById(R.id.dado30);
        diceViews[3][1] = findViewById(R.id.dado31);
        diceViews[3][2] = findViewById(R.id.dado32);

        speechBubbles = new TextView[4];
        speechBubbles[0] = findViewById(R.id.bocadillo_jugador);
        speechBubbles[1] = findViewById(R.id.bocadillo_derecho);
        speechBubbles[2] = findViewById(R.id.bocadillo_compi);
        speechBubbles[3] = findViewById(R.id.bocadillo_izquierdo);

        bubbleCounts = new int[4];
        // Each counter starts at 0 and decrementBubble takes it to -1, clamps it back to 0 and
        // hides the bubble, so all bubbles start hidden.
        for (int i = 0; i < 4; i++) {
            bubbleCounts[i] = 0;
            decrementBubble(i);
        }

        ImageButton cfgButton = findViewById(R.id.boton_config);
        cfgButton.setOnClickListener(this::showConfigDialog);

        showDiceRunnable = this::stepDiceRoll;
        rollNextDieRunnable = this::rollNextDie;
    }

    private void setupGame() {

        // The new instance is not kept; every setting below is read through
        // GameSettings.getInstance().
        new GameSettings(this);
        // speed scales every animation and message delay below; a larger value means slower play.
        speed = GameSettings.getInstance().getSpeed();

        soundEnabled = GameSettings.getInstance().isSoundOn();
        individual = GameSettings.getInstance().isIndividual();

        ImageView logo = findViewById(R.id.logo);
        if (individual) {
            logo.setImageResource(getResources().getIdentifier(
                    "meldetix_indiv", "drawable", getPackageName()));
        } else {
            logo.setImageResource(getResources().getIdentifier(
                    "meldetix_coop", "drawable", getPackageName()));
        }

        // The mode flag is also read locally for the end texts and the partner-capture line.
        game = new MeldetixGame(individual);

        diceStop = GameSettings.getInstance().isDiceStop();

        // Must run before createTokenViews, which reads pieceNames for the token images.
        applyColorTheme(GameSettings.getInstance().getColor());

        createTokenViews(GameSettings.getInstance().getStartSetup());

        noMoveCounts = new int[4];
        avatarNames = new String[4];

        for (int i = 0; i < 4; i++) {
            avatarNames[i] = GameSettings.getInstance().getPlayerName(i);
        }

        // The name from settings is also the avatar's drawable name and the prefix for its
        // expression images.
        for (int i = 0; i < 4; i++) {
            int id = getResources().getIdentifier(avatarNames[i], "drawable", getPackageName());
            avatarViews[i].setImageResource(id);
        }

        // Players are added in seat order so engine indices match the view arrays; only human
        // players receive setGame.
        for (int i = 0; i < 4; i++)
            if (GameSettings.getInstance().isHuman(i)) {
                JugadorHumano h = new JugadorHumano(GameSettings.getInstance().getPlayerName(i));
                game.addPlayer(h);
                h.setGame(game);
            } else
                try {
                    game.addPlayer(new JugadorIA(GameSettings.getInstance().getPlayerName(i),
                            GameSettings.getInstance().getStrategy(i)));
                } catch (InstantiationException | IllegalAccessException
                         | ClassNotFoundException e) {
                    e.printStackTrace();
                }

        // One analytics event per new or resumed match, with mode, number of humans, stop-the-dice
        // setting and total level.
        Bundle params = new Bundle();
        params.putBoolean("individual", individual);
        int humanCount = 0;
        for (int i = 0; i < 4; i++)
            if (GameSettings.getInstance().isHuman(i))
                humanCount++;
        params.putInt("humanos", humanCount);
        params.putBoolean("parar_dado", GameSettings.getInstance().isDiceStop());
        params.putInt("dificultad", GameSettings.getInstance().getTotalLevel());
        analytics.logEvent("nueva_partida", params);

        // Reanudar si corresponde
        if (resumed) {
            game.restoreState(savedGame);

            String[] pieces = savedGame.split("\n");

            // Reset first: createTokenViews may have placed start tokens, and countTokensAt below
            // must see only tokens restored so far.
            for (int i = 0; i < 4; i++)
                for (int a = 0; a < 4; a++)
                    tokenPositions[i][a] = "C" + i;
            int idx = 0;
            for (int i = 0; i < 4; i++)
                for (int a = 0; a < 4; a++) {
                    // A token goes to the second slot if exactly one earlier-restored token has
                    // its code. Example: [0][0] and [1][2] both "T10": [0][0] finds none and takes
                    // the first slot, [1][2] finds one and takes the second.
                    tokenStacked[i][a] = !pieces[idx].contains("C") && countTokensAt(pieces[idx]) == 1;
                    if (pieces[idx].contains("C")) {
                        tokenViews[i][a].setX(homeXs[i][a]);
                        tokenViews[i][a].setY(homeYs[i][a]);
                    } else {
                        int[] pos = computeScreenPosition(
                                i,
                                pieces[idx],
                                tokenStacked[i][a]);
                        tokenViews[i][a].setX(pos[0]);
                        tokenViews[i][a].setY(pos[1]);
                    }
                    tokenPositions[i][a] = pieces[idx];
                    idx++;
                }
        } else {
            // The same startSetup value placed the start tokens in createTokenViews.
            game.startNewGame(GameSettings.getInstance().getStartSetup());
        }

        // Sound loading ends by calling processNextEvent, so the match starts only once all
        // sixteen sounds have been handled.
        setupSoundPool();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupSoundPool() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Eight streams let overlapping effects play together; both branches give the same limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(aa)
                    .build();
        } else {
            soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        }
        // Index map: 0–5 dado1–dado6, 6 cuenta_dado, 7 humano, 8 sacar_ficha, 9 mover_ficha, 10
        // nomov, 11 comer_ficha, 12 ficha_fin, 13 gana, 14 pierde, 15 tarjeta.
        soundIds = new int[16];
        loadSounds(0,
                new int[]{R.raw.dado1, R.raw.dado2, R.raw.dado3, R.raw.dado4,
                        R.raw.dado5, R.raw.dado6, R.raw.cuenta_dado, R.raw.humano,
                        R.raw.sacar_ficha, R.raw.mover_ficha, R.raw.nomov,
                        R.raw.comer_ficha, R.raw.ficha_fin, R.raw.gana,
                        R.raw.pierde, R.raw.tarjeta});
    }

    /** Carga los sonidos de uno en uno; al terminar arranca la partida */
    private void onSoundLoaded(int startIdx, int[] ids,
                               SoundPool sp, int sampleId, int status) {
        // The listener was set for sample startIdx; when index 15 completes, the first
        // processNextEvent runs. status is not looked at, so the chain advances either way.
        int next = startIdx + 1;
        if (next == 16)
            processNextEvent();
        else
            loadSounds(next, ids);
    }

    private void loadSounds(int id, int[] sounds) {
        // The listener is replaced before each load so it carries the index being loaded.
        soundPool.setOnLoadCompleteListener((sp, sampleId, status)
                -> onSoundLoaded(id, sounds, sp, sampleId, status));

        soundIds[id] = soundPool.load(this, sounds[id], 1);
    }

    private void playRandomSound() {
        // Picks one of dado1–dado6.
        int i = random.nextInt(6);

        playSound(i);
    }

    private void playSound(int id) {
        if (soundEnabled) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Scales effects to the music stream setting: volume 6 of 15 plays at 0.4 on both
            // channels.
            float v = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            soundPool.play(soundIds[id], v, v, 1, 0, 1f);
        }
    }

    private void createTokenViews(int startSetup) {
        tokenViews = new ImageView[4][4];
        tokenPositions = new String[4][4];
        tokenStacked = new boolean[4][4];
        // All sixteen tokens start on their home slots with code "C" plus the player.
        for (int c = 0; c < 4; c++)
            for (int f = 0; f < 4; f++) {
                tokenViews[c][f] = new ImageView(this);
                tokenViews[c][f].setImageResource(getResources().getIdentifier(
                        pieceNames[c], "drawable", getPackageName()));
                tokenViews[c][f].setX(homeXs[c][f]);
                tokenViews[c][f].setY(homeYs[c][f]);
                boardLayout.addView(tokenViews[c][f]);
                tokenViews[c][f].getLayoutParams().height = tokenSize;
                tokenViews[c][f].getLayoutParams().width = tokenSize;
                tokenPositions[c][f] = "C" + c;
            }

        // startSetup 1 puts token 0 of each player on its start square (T4, T21, T38, T55); 2 also
        // puts token 1 there in the second slot.
        if (startSetup == 1) {
            int[] pos = computeScreenPosition(0, "T4", false);
            tokenViews[0][0].setX(pos[0]);
            tokenViews[0][0].setY(pos[1]);
            tokenPositions[0][0] = "T4";
            pos = computeScreenPosition(1, "T21", false);
            tokenViews[1][0].setX(pos[0]);
            tokenViews[1][0].setY(pos[1]);
            tokenPositions[1][0] = "T21";
            pos = computeScreenPosition(2, "T38", false);
            tokenViews[2][0].setX(pos[0]);
            tokenViews[2][0].setY(pos[1]);
            tokenPositions[2][0] = "T38";
            pos = computeScreenPosition(3, "T55", false);
            tokenViews[3][0].setX(pos[0]);
            tokenViews[3][0].setY(pos[1]);
            tokenPositions[3][0] = "T55";
        }
        if (startSetup == 2) {
            int[] pos = computeScreenPosition(0, "T4", false);
            tokenViews[0][0].setX(pos[0]);
            tokenViews[0][0].setY(pos[1]);
            tokenPositions[0][0] = "T4";
            pos = computeScreenPosition(0, "T4", true);
            tokenViews[0][1].setX(pos[0]);
            tokenViews[0][1].setY(pos[1]);
            tokenPositions[0][1] = "T4";
            tokenStacked[0][1] = true;
            pos = computeScreenPosition(1, "T21", false);
            tokenViews[1][0].setX(pos[0]);
            tokenViews[1][0].setY(pos[1]);
            tokenPositions[1][0] = "T21";
            pos = computeScreenPosition(1, "T21", true);
            tokenViews[1][1].setX(pos[0]);
            tokenViews[1][1].setY(pos[1]);
            tokenPositions[1][1] = "T21";
            tokenStacked[1][1] = true;
            pos = computeScreenPosition(2, "T38", false);
            tokenViews[2][0].setX(pos[0]);
            tokenViews[2][0].setY(pos[1]);
            tokenPositions[2][0] = "T38";
            pos = computeScreenPosition(2, "T38", true);
            tokenViews[2][1].setX(pos[0]);
            tokenViews[2][1].setY(pos[1]);
            tokenPositions[2][1] = "T38";
            tokenStacked[2][1] = true;
            pos = computeScreenPosition(3, "T55", false);
            tokenViews[3][0].setX(pos[0]);
            tokenViews[3][0].setY(pos[1]);
            tokenPositions[3][0] = "T55";
            pos = computeScreenPosition(3, "T55", true);
            tokenViews[3][1].setX(pos[0]);
            tokenViews[3][1].setY(pos[1]);
            tokenPositions[3][1] = "T55";
            tokenStacked[3][1] = true;
        }
        // Focus rings, shadows and the target are added after the tokens so they draw above them;
        // all start hidden.
        focusViews = new ImageView[4];
        for (int i = 0; i < 4; i++) {
            focusViews[i] = new ImageView(this);
            focusViews[i].setImageResource(getResources().getIdentifier(
                    "focus_on", "drawable", getPackageName()));
            focusViews[i].setX(0);
            focusViews[i].setY(0);
            focusViews[i].setVisibility(View.INVISIBLE);
            boardLayout.addView(focusViews[i]);
            focusViews[i].getLayoutParams().height = focusSize;
            focusViews[i].getLayoutParams().width = focusSize;
        }
        shadowViews = new ImageView[4];
        for (int i = 0; i < 4; i++) {
            shadowViews[i] = new ImageView(this);
            shadowViews[i].setImageResource(getResources().getIdentifier(
                    "ficha_sombra", "drawable", getPackageName()));
            shadowViews[i].setX(0);
            shadowViews[i].setY(0);
            shadowViews[i].setVisibility(View.INVISIBLE);
            boardLayout.addView(shadowViews[i]);
            shadowViews[i].getLayoutParams().height = tokenSize;
            shadowViews[i].getLayoutParams().width = tokenSize;
        }

        targetView = new ImageView(this);
        targetView.setImageResource(getResources().getIdentifier(
                "diana", "drawable", getPackageName()));
        targetView.setX(0);
        targetView.setY(0);
        targetView.setVisibility(View.INVISIBLE);
        boardLayout.addView(targetView);
        targetView.getLayoutParams().height = targetSize;
        targetView.getLayoutParams().width = targetSize;

        // Bubbles and the big die go on top of everything added above.
        for (int f = 0; f < 4; f++)
            speechBubbles[f].bringToFront();
        diceView.bringToFront();
    }

    // ---------------------------------------------------------------------
    // Cálculos de layout
    // ---------------------------------------------------------------------

    private void computeLayout() {
        // Full width of the player's bar background; all four progress bars scale against it.
        progressBarMaxWidth = findViewById(R.id.fondo_barra_jugador).getWidth();
        int[] origin = new int[2];
        // Every coordinate below adds the board's window origin to a point on a 1268-unit design
        // grid scaled to the board's size.
        boardView.getLocationInWindow(origin);

        // tamaño del tablero
        boardHeight = boardView.getHeight();
        boardWidth = boardView.getWidth();

        // tamaño de ficha, foco y diana
        tokenSize = boardWidth * 54 / 1268;
        focusSize = tokenSize * 100 / 50;
        targetSize = tokenSize * 100 / 50;

        // inicializar arrays
        pathXs = new int[68];
        pathYs = new int[68];
        baseXs = new int[4][7];
        baseYs = new int[4][7];
        homeXs = new int[4][4];
        homeYs = new int[4][4];
        finalXs = new int[4][4];
        finalYs = new int[4][4];
        pathKinds = new char[68];
        homeKinds = new char[4][7];

        // casillas del recorrido exterior
        for (int i = 0; i < 8; i++) {
            pathXs[i] = origin[0] + 704 * boardWidth / 1268;
            pathYs[i] = origin[1] + (1264 - (i + 1) * 60) * boardHeight / 1268;
            pathKinds[i] = 'N';
        }
        // Squares 8–15 run out along y 704 from x 784 to 1204.
        for (int i = 8; i < 16; i++) {
            pathXs[i] = origin[0] + (1264 - (16 - i) * 60) * boardWidth / 1268;
            pathYs[i] = origin[1] + boardHeight * 704 / 1268;
            pathKinds[i] = 'E';
        }
        // Square 16 sits at the end of that arm, at (1204, 564).
        pathXs[16] = origin[0] + boardWidth * 1204 / 1268;
        pathYs[16] = origin[1] + boardHeight * 564 / 1268;
        pathKinds[16] = 'O';
        // Squares 17–24 come back along y 424 from x 1204 to 784.
        for (int i = 17; i < 25; i++) {
            pathXs[i] = origin[0] + (1264 - (i - 16) * 60) * boardWidth / 1268;
            pathYs[i] = origin[1] + 424 * boardHeight / 1268;
            pathKinds[i] = 'O';
        }
        // Squares 25–32 climb at x 704 from y 424 to 4; square 33 follows at (564, 4).
        for (int i = 25; i < 33; i++) {
            pathXs[i] = origin[0] + boardWidth * 704 / 1268;
            pathYs[i] = origin[1] + (4 + (32 - i) * 60) * boardHeight / 1268;
            pathKinds[i] = 'N';
        }
        pathXs[33] = origin[0] + boardWidth * 564 / 1268;
        pathYs[33] = origin[1] + boardHeight * 4 / 1268;
        pathKinds[33] = 'S';
        // Squares 34–41 descend at x 424 from y 4 to 424.
        for (int i = 34; i < 42; i++) {
            pathXs[i] = origin[0] + boardWidth * 424 / 1268;
            pathYs[i] = origin[1] + ((i - 34) * 60 + 4) * boardHeight / 1268;
            pathKinds[i] = 'S';
        }
        // Squares 42–49 run along y 424 from x 424 to 4; square 50 follows at (4, 564).
        for (int i = 42; i < 50; i++) {
            pathXs[i] = origin[0] + ((49 - i) * 60 + 4) * boardWidth / 1268;
            pathYs[i] = origin[1] + boardHeight * 424 / 1268;
            pathKinds[i] = 'O';
        }
        pathXs[50] = origin[0] + boardWidth * 4 / 1268;
        pathYs[50] = origin[1] + boardHeight * 564 / 1268;
        pathKinds[50] = 'E';
        // Squares 51–58 come back along y 704 from x 4 to 424.
        for (int i = 51; i < 59; i++) {
            pathXs[i] = origin[0] + ((i - 51) * 60 + 4) * boardWidth / 1268;
            pathYs[i] = origin[1] + boardHeight * 704 / 1268;
            pathKinds[i] = 'E';
        }
        // Squares 59–66 descend at x 424 from y 784 to 1204, and square 67 at (564, 1204) closes
        // the loop before it wraps to 0.
        for (int i = 59; i < 67; i++) {
            pathXs[i] = origin[0] + boardWidth * 424 / 1268;
            pathYs[i] = origin[1] + (1264 - (67 - i) * 60) * boardHeight / 1268;
            pathKinds[i] = 'S';
        }
        pathXs[67] = origin[0] + boardWidth * 564 / 1268;
        pathYs[67] = origin[1] + boardHeight * 1204 / 1268;
        pathKinds[67] = 'N';

        // pasillos de llegada
        for (int i = 0; i < 7; i++) {
            int far = 1264 - (i + 2) * 60;
            int near = (i + 1) * 60 + 4;
            baseXs[0][i] = origin[0] + 564 * boardWidth / 1268;
            baseYs[0][i] = origin[1] + far * boardHeight / 1268;
            baseXs[1][i] = origin[0] + far * boardWidth / 1268;
            baseYs[1][i] = origin[1] + 564 * boardHeight / 1268;
            baseXs[2][i] = origin[0] + 564 * boardWidth / 1268;
            baseYs[2][i] = origin[1] + near * boardHeight / 1268;
            baseXs[3][i] = origin[0] + near * boardWidth / 1268;
            baseYs[3][i] = origin[1] + boardHeight * 564 / 1268;
            homeKinds[0][i] = 'N';
            homeKinds[1][i] = 'O';
            homeKinds[2][i] = 'S';
            homeKinds[3][i] = 'E';
        }

        // posiciones en casas
        homeXs[0][0] = origin[0] + 944 * boardWidth / 1268;
        homeYs[0][0] = origin[1] + 944 * boardHeight / 1268;
        homeXs[0][1] = origin[0] + 1164 * boardWidth / 1268 - tokenSize;
        homeYs[0][1] = origin[1] + 944 * boardHeight / 1268;
        homeXs[0][2] = origin[0] + 944 * boardWidth / 1268;
        homeYs[0][2] = origin[1] + 1164 * boardHeight / 1268 - tokenSize;
        homeXs[0][3] = origin[0] + 1164 * boardWidth / 1268 - tokenSize;
        homeYs[0][3] = origin[1] + 1164 * boardHeight / 1268 - tokenSize;

        homeXs[1][0] = origin[0] + 944 * boardWidth / 1268;
        homeYs[1][0] = origin[1] + 104 * boardHeight / 1268;
        homeXs[1][1] = origin[0] + 1164 * boardWidth / 1268 - tokenSize;
        homeYs[1][1] = origin[1] + 104 * boardHeight / 1268;
        homeXs[1][2] = origin[0] + 944 * boardWidth / 1268;
        homeYs[1][2] = origin[1] + 324 * boardHeight / 1268 - tokenSize;
        homeXs[1][3] = origin[0] + 1164 * boardWidth / 1268 - tokenSize;
        homeYs[1][3] = origin[1] + 324 * boardHeight / 1268 - tokenSize;

        homeXs[2][0] = origin[0] + 104 * boardWidth / 1268;
        homeYs[2][0] = origin[1] + 104 * boardHeight / 1268;
        homeXs[2][1] = origin[0] + 324 * boardWidth / 1268 - tokenSize;
        homeYs[2][1] = origin[1] + 104 * boardHeight / 1268;
        homeXs[2][2] = origin[0] + 104 * boardWidth / 1268;
        homeYs[2][2] = origin[1] + 324 * boardHeight / 1268 - tokenSize;
        homeXs[2][3] = origin[0] + 324 * boardWidth / 1268 - tokenSize;
        homeYs[2][3] = origin[1] + 324 * boardHeight / 1268 - tokenSize;

        homeXs[3][0] = origin[0] + 104 * boardWidth / 1268;
        homeYs[3][0] = origin[1] + 944 * boardHeight / 1268;
        homeXs[3][1] = origin[0] + 324 * boardWidth / 1268 - tokenSize;
        homeYs[3][1] = origin[1] + 944 * boardHeight / 1268;
        homeXs[3][2] = origin[0] + 104 * boardWidth / 1268;
        homeYs[3][2] = origin[1] + 1164 * boardHeight / 1268 - tokenSize;
        homeXs[3][3] = origin[0] + 324 * boardWidth / 1268 - tokenSize;
        homeYs[3][3] = origin[1] + 1164 * boardHeight / 1268 - tokenSize;

        // posiciones en la meta
        finalXs[0][0] = origin[0] + 634 * boardWidth / 1268 - tokenSize / 2;
        int y0 = origin[1] + 723 * boardHeight / 1268;
        finalYs[0][0] = y0;
        finalXs[0][1] = finalXs[0][0] - boardWidth * 10 / 1268 - tokenSize;
        finalYs[0][1] = y0;
        finalXs[0][2] = finalXs[0][0] + boardWidth * 10 / 1268 + tokenSize;
        finalYs[0][2] = y0;
        finalXs[0][3] = finalXs[0][0];
        finalYs[0][3] = y0 - boardHeight * 60 / 1268;

        finalXs[1][0] = origin[0] + 723 * boardWidth / 1268;
        int y1 = origin[1] + 634 * boardHeight / 1268 - tokenSize / 2;
        finalYs[1][0] = y1;
        finalXs[1][1] = finalXs[1][0];
        finalYs[1][1] = y1 + boardHeight * 10 / 1268 + tokenSize;
        finalXs[1][2] = finalXs[1][0];
        finalYs[1][2] = y1 - boardHeight * 10 / 1268 - tokenSize;
        finalXs[1][3] = finalXs[1][0] - boardWidth * 60 / 1268;
        finalYs[1][3] = y1;

        finalXs[2][0] = origin[0] + 634 * boardWidth / 1268 - tokenSize / 2;
        int y2 = origin[1] + 493 * boardHeight / 1268;
        finalYs[2][0] = y2;
        finalXs[2][1] = finalXs[2][0] + boardWidth * 10 / 1268 + tokenSize;
        finalYs[2][1] = y2;
        finalXs[2][2] = finalXs[2][0] - boardWidth * 10 / 1268 - tokenSize;
        finalYs[2][2] = y2;
        finalXs[2][3] = finalXs[2][0];
        finalYs[2][3] = y2 + boardHeight * 60 / 1268;

        finalXs[3][0] = origin[0] + 493 * boardWidth / 1268;
        int y3 = origin[1] + 634 * boardHeight / 1268 - tokenSize / 2;
        finalYs[3][0] = y3;
        finalXs[3][1] = finalXs[3][0];
        finalYs[3][1] = y3 - boardHeight * 10 / 1268 - tokenSize;
        finalXs[3][2] = finalXs[3][0];
        finalYs[3][2] = y3 + boardHeight * 10 / 1268 + tokenSize;
        finalXs[3][3] = finalXs[3][0] + boardWidth * 60 / 1268;
        finalYs[3][3] = y3;
    }

    /** Asigna colores a los jugadores y gira el tablero según el esquema */
    private void applyColorTheme(int scheme) {
        // Player p gets colour (p + scheme) % 4 in the order yellow, blue, red, green; for example
        // scheme 1 gives player 0 blue and player 3 yellow. Colours, border shapes, token images
        // and both bar backgrounds follow that rule.
        playerColors = new int[4];
        borderDrawables = new int[4];
        pieceNames = new String[4];
        View board = findViewById(R.id.tablero);
        if (scheme == 0) {
            playerColors[0] = getResources().getColor(R.color.avatar_amarillo);
            playerColors[1] = getResources().getColor(R.color.avatar_azul);
            playerColors[2] = getResources().getColor(R.color.avatar_rojo);
            playerColors[3] = getResources().getColor(R.color.avatar_verde);
            borderDrawables[0] = R.drawable.shape_borde_amarillo;
            borderDrawables[1] = R.drawable.shape_borde_azul;
            borderDrawables[2] = R.drawable.shape_borde_rojo;
            borderDrawables[3] = R.drawable.shape_borde_verde;
            pieceNames[0] = "ficha_amarilla";
            pieceNames[1] = "ficha_azul";
            pieceNames[2] = "ficha_roja";
            pieceNames[3] = "ficha_verde";
            findViewById(R.id.fondo_barra_jugador)
                    .setBackgroundColor(getResources().getColor(R.color.avatar_amarillo));
            findViewById(R.id.fondo_barra_derecho)
                    .setBackgroundColor(getResources().getColor(R.color.avatar_azul));
            findViewById(R.id.fondo_barra_compi)
                    .setBackgroundColor(getResources().getColor(R.color.avatar_rojo));
            findViewById(R.id.fondo_barra_izquierdo)
                    .setBackgroundColor(getResources().getColor(R.color.avatar_verde));
            progressBars[0].setBackgroundColor(getResources().getColor(R.color.avatar_amarillo_fuerte));
            progressBars[1].setBackgroundColor(getResources().getColor(R.color.avatar_azul_fuerte));
            progressBars[2].setBackgroundColor(getResources().getColor(R.color.avatar_rojo_fuerte));
            progressBars[3].setBackgroundColor(getResources().getColor(R.color.avatar_verde_fuerte));
        } else {
            float rotation;
            if (scheme == 1) {
                playerColors[3] = getResources().getColor(R.color.avatar_amarillo);
                playerColors[0] = getResources().getColor(R.color.avatar_azul);
                playerColors[1] = getResources().getColor(R.color.avatar_rojo);
                playerColors[2] = getResources().getColor(R.color.avatar_verde);
                borderDrawables[3] = R.drawable.shape_borde_amarillo;
                borderDrawables[0] = R.drawable.shape_borde_azul;
                borderDrawables[1] = R.drawable.shape_borde_rojo;
                borderDrawables[2] = R.drawable.shape_borde_verde;
                pieceNames[3] = "ficha_amarilla";
                pieceNames[0] = "ficha_azul";
                pieceNames[1] = "ficha_roja";
                pieceNames[2] = "ficha_verde";
                findViewById(R.id.fondo_barra_jugador)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_azul));
                findViewById(R.id.fondo_barra_derecho)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_rojo));
                findViewById(R.id.fondo_barra_compi)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_verde));
                findViewById(R.id.fondo_barra_izquierdo)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_amarillo));
                progressBars[3].setBackgroundColor(getResources().getColor(R.color.avatar_amarillo_fuerte));
                progressBars[0].setBackgroundColor(getResources().getColor(R.color.avatar_azul_fuerte));
                progressBars[1].setBackgroundColor(getResources().getColor(R.color.avatar_rojo_fuerte));
                progressBars[2].setBackgroundColor(getResources().getColor(R.color.avatar_verde_fuerte));
                rotation = 90.0F;
            } else if (scheme == 2) {
                playerColors[2] = getResources().getColor(R.color.avatar_amarillo);
                playerColors[3] = getResources().getColor(R.color.avatar_azul);
                playerColors[0] = getResources().getColor(R.color.avatar_rojo);
                playerColors[1] = getResources().getColor(R.color.avatar_verde);
                borderDrawables[2] = R.drawable.shape_borde_amarillo;
                borderDrawables[3] = R.drawable.shape_borde_azul;
                borderDrawables[0] = R.drawable.shape_borde_rojo;
                borderDrawables[1] = R.drawable.shape_borde_verde;
                pieceNames[2] = "ficha_amarilla";
                pieceNames[3] = "ficha_azul";
                pieceNames[0] = "ficha_roja";
                pieceNames[1] = "ficha_verde";
                findViewById(R.id.fondo_barra_jugador)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_rojo));
                findViewById(R.id.fondo_barra_derecho)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_verde));
                findViewById(R.id.fondo_barra_compi)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_amarillo));
                findViewById(R.id.fondo_barra_izquierdo)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_azul));
                progressBars[2].setBackgroundColor(getResources().getColor(R.color.avatar_amarillo_fuerte));
                progressBars[3].setBackgroundColor(getResources().getColor(R.color.avatar_azul_fuerte));
                progressBars[0].setBackgroundColor(getResources().getColor(R.color.avatar_rojo_fuerte));
                progressBars[1].setBackgroundColor(getResources().getColor(R.color.avatar_verde_fuerte));
                rotation = 180.0F;
            } else {
                // Any scheme other than 0–3 leaves the arrays unfilled and the board unrotated.
                if (scheme != 3) {
                    return;
                }
                playerColors[1] = getResources().getColor(R.color.avatar_amarillo);
                playerColors[2] = getResources().getColor(R.color.avatar_azul);
                playerColors[3] = getResources().getColor(R.color.avatar_rojo);
                playerColors[0] = getResources().getColor(R.color.avatar_verde);
                borderDrawables[1] = R.drawable.shape_borde_amarillo;
                borderDrawables[2] = R.drawable.shape_borde_azul;
                borderDrawables[3] = R.drawable.shape_borde_rojo;
                borderDrawables[0] = R.drawable.shape_borde_verde;
                pieceNames[1] = "ficha_amarilla";
                pieceNames[2] = "ficha_azul";
                pieceNames[3] = "ficha_roja";
                pieceNames[0] = "ficha_verde";
                findViewById(R.id.fondo_barra_jugador)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_verde));
                findViewById(R.id.fondo_barra_derecho)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_amarillo));
                findViewById(R.id.fondo_barra_compi)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_azul));
                findViewById(R.id.fondo_barra_izquierdo)
                        .setBackgroundColor(getResources().getColor(R.color.avatar_rojo));
                progressBars[1].setBackgroundColor(getResources().getColor(R.color.avatar_amarillo_fuerte));
                progressBars[2].setBackgroundColor(getResources().getColor(R.color.avatar_azul_fuerte));
                progressBars[3].setBackgroundColor(getResources().getColor(R.color.avatar_rojo_fuerte));
                progressBars[0].setBackgroundColor(getResources().getColor(R.color.avatar_verde_fuerte));
                rotation = -90.0F;
            }
            // Only the board view is rotated; the token coordinates from computeLayout are not
            // changed.
            board.setRotation(rotation);
        }
    }

    // ---------------------------------------------------------------------
    // Turno de un jugador
    // ---------------------------------------------------------------------

    private void highlightPlayer(int i) {
        // Marks one player active and resets the other three.
        for (int p = 0; p < 4; p++)
            highlightPlayer(p, p == i, false);
    }

    /**
     * With skip set (a passed turn) only the border changes and the avatar background stays as it
     * was.
     */
    private void highlightPlayer(int p, boolean active, boolean skip) {
        if (active) {
            avatarBorders[p]
                    .setBackgroundResource(borderDrawables[p]);
            avatarViews[p].setBackgroundColor(playerColors[p]);
        } else {
            if (skip)
                avatarBorders[p]
                        .setBackgroundResource(R.drawable.shape_borde_pase);
            else {
                avatarBorders[p]
                        .setBackgroundResource(R.drawable.shape_borde_normal);
                avatarViews[p].setBackgroundColor(getResources().getColor(
                        R.color.avatar_normal));
            }
        }
    }

    private void onTurnStart(TurnStarted t) {
        // Saved so onAdClosed can replay this turn and the dice code can reach its roller.
        currentState = t;
        // Once enough play time has passed, the turn waits for an interstitial, and onAdClosed
        // then calls onTurnStart again with the same message. The ad's show callback resets the
        // play clock and a failed show clears interstitialAd, so the second call carries on.
        if (shouldShowAd(true) && interstitialAd != null) {
            showInterstitialOrNext();
            return;
        }

        // Ads are requested only at human turns.
        if (GameSettings.getInstance().isHuman(t.getPlayer())) {
            loadInterstitial();
            loadRewardedAd();
        }

        highlightPlayer(t.getPlayer());

        // A new player hides the previous player's dice row and starts at slot 0; another turn for
        // the same player uses the next slot.
        if (currentPlayer != t.getPlayer()) {
            int previous = currentPlayer;
            if (previous >= 0 && previous < 4)
                for (int i = 0; i < 3; i++)
                    diceViews[currentPlayer][i].setVisibility(View.INVISIBLE);
            currentPlayer = t.getPlayer();
            diceIndex = 0;
        } else {
            diceIndex++;
        }

        // The stop-the-dice hint shows on at most three human turns.
        if (GameSettings.getInstance().isHuman(t.getPlayer()) && stopRollsLeft > 0 && diceStop) {
            showBubbleText(t.getPlayer(), getResources().getString(R.string.bocadillo_parar_dado));
            stopRollsLeft--;
        }

        startTurn(GameSettings.getInstance().isHuman(t.getPlayer()));
    }

    private void startTurn(boolean human) {
        diceView.setVisibility(View.INVISIBLE);
        // Four frames per roll.
        diceRemaining = 4;
        diceFaces = new int[4];

        // Caras distintas barajadas; la última en mostrarse es diceFaces[0]
        List<Integer> faces = new ArrayList<>();
        for (int i = 1; i < 7; i++)
            faces.add(i);
        for (int i = 0; i < diceRemaining; i++) {
            int idx = random.nextInt(faces.size());
            diceFaces[i] = faces.get(idx);
            faces.remove(idx);
        }

        // The reward proposal needs a human with four or more passes in a row, a loaded rewarded
        // ad, proposalTimeMs elapsed since the last proposal, and at least one token at home base.
        if (human && noMoveCounts[currentPlayer] > 3 && rewardedAd != null
                && (dishonestProposalTime == null
                || new Date().getTime() - dishonestProposalTime.getTime() > proposalTimeMs)) {
            for (int i = 0; i < 4; i++) {
                if (tokenPositions[currentPlayer][i].contains("C")) {
                    // Forces the final face to 5; an earlier frame showing 5 takes faces.get(0),
                    // one of the two faces not picked, so 5 appears only at the end. Example:
                    // [2,5,1,6] with faces [3,4] becomes [5,3,1,6].
                    diceFaces[0] = 5;
                    for (int j = 1; j < 4; j++)
                        if (diceFaces[j] == 5)
                            diceFaces[j] = faces.get(0);

                    Bundle params = new Bundle();
                    params.putString("propuesta", "sacar_cinco");
                    analytics.logEvent("propuesta_ofrecida", params);

                    // rewardEarned is read when a token leaves home, to choose the dishonest
                    // phrases.
                    rewardEarned = false;
                    dishonestProposalTime = new Date();
                    showBubbleText(currentPlayer, getResources()
                            .getString(R.string.bocadillo_propuesta_deshonesta));
                    playSound(15);
                    // Returns without scheduling a roll; showRewardAd or onProposalDeclined
                    // restarts it, with diceRemaining still 4 for that.
                    handler.postDelayed(this::showDishonestProposal, 1500L);
                    return;
                }
            }
        }

        // With diceStop the player can tap to stop the roll; otherwise the faces cycle on their
        // own. Example: speed 50 → starts after 500 ms.
        if (human && diceStop) {
            handler.postDelayed(rollNextDieRunnable, speed * 10L);
        } else {
            // Automatic roll path, which AI turns always take.
            if (soundEnabled)
                handler.postDelayed(this::playRandomSound, speed * 10L);
            handler.postDelayed(showDiceRunnable, speed * 10L);
        }
    }

    private void resumeAfterAnimation() {

        // Continuation after a token reaches the end: refresh progress, then ask for the next
        // message.
        computeProgress();
        updateProgressBars();
        processNextEvent();
    }

    private void hideFocus(MoveRequested m, View v) {

        // A tap on the empty board cancels the selection: the target hides and every movable focus
        // ring returns to focus_on, so the next tap starts a selection again.
        selectedToken = -1;
        targetView.setVisibility(View.INVISIBLE);
        targetView.setOnClickListener(null);

        for (Move c : m.getMoves()) {
            focusViews[c.getColumn()]
                    .setImageResource(getResources().getIdentifier(
                            "focus_on", "drawable", getPackageName()));
        }
    }

    private void showTarget() {

        targetView.setVisibility(View.VISIBLE);
    }

    private void showFocusOptions(Move m, View v) {
        // Cambiar imagen del foco de todas las fichas seleccionadas
        for (int i = 0; i < 4; i++) {
            // Dims every other focus ring to show which token is picked.
            if (i != m.getColumn()) {
                focusViews[i].setImageResource(getResources().getIdentifier(
                        "focus_off", "drawable", getPackageName()));
            } else {
                focusViews[i].setImageResource(getResources().getIdentifier(
                        "focus_on", "drawable", getPackageName()));
            }
        }
        // The first tap on a token shows its target; a second tap on the same token makes the
        // move.
        if (selectedToken != m.getColumn()) {
            selectedToken = m.getColumn();
            if (playerTurnPending) {
                showBubbleText(m.getPlayer(), getResources()
                        .getString(R.string.bocadillo_mover_2));
                playerTurnPending = false;
            }

            targetView.setOnClickListener(v1 -> onTargetClicked(m, v1));
            int count = countTokensAt(m.getTargetToken());
            // Same stacking rule as onMoveEvent: the final area never stacks; otherwise the token
            // takes the second slot if one token is there and it is not a capture, or if two are
            // there and the captured one was in the second slot.
            boolean stack = m.getTargetToken().contains("F") ? false : count == 1 && !m.isCapture()
                    || count == 2 && tokenStacked[m.getCapturedRow()][m
                    .getCapturedColumn()];
            int[] dest = computeScreenPosition(m.getPlayer(), m.getTargetToken(), stack);
            // Centres the target over the token spot: with tokenSize 54 and targetSize 108 it
            // moves 27 px up and left.
            dest[0] += (tokenSize - targetSize) / 2;
            dest[1] += (tokenSize - targetSize) / 2;
            targetView.setX(dest[0]);
            targetView.setY(dest[1]);
            targetView.setVisibility(View.INVISIBLE);
            // Hidden first and shown after speed*2 ms.
            handler.postDelayed(this::showTarget, speed * 2L);
        } else {
            onPieceSelected(m);
        }
    }

    private void onTargetClicked(Move m, View v) {
        // Tapping the target commits the same move a second tap on the token would.
        onPieceSelected(m);
    }

    private void showDishonestProposal() {
        // The avatar image is the player's name plus "_medias_parcial".
        View dialogView = LayoutInflater.from(getBaseContext()).inflate(
                R.layout.layout_propuesta_deshonesta, boardLayout, false);

        int duda = getResources().getIdentifier(
                avatarNames[currentPlayer] + "_medias_parcial", "drawable",
                getPackageName());
        ((ImageView) dialogView.findViewById(R.id.avatar_duda))
                .setImageResource(duda);

        // The dialog cannot be cancelled, so the turn continues only through one of its two
        // buttons.
        if (!isFinishing())
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tit_propuesta_deshonesta).setView(dialogView)
                    .setCancelable(false)
                    .setNegativeButton(R.string.bot_ver_video, this::showRewardAd)
                    .setPositiveButton(R.string.bot_declinar, this::onProposalDeclined).show();
    }

    private void showRewardAd(DialogInterface dlg, int which) {
        // The callback must be attached before show.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {

                // On a failed show the turn is rolled again normally; with rewardedAd null no new
                // proposal is made.
                rewardedAd = null;

                startTurn(true);
            }

            @Override
            public void onAdDismissedFullScreenContent() {

                rewardedAd = null;

                // rewardEarned is set by onRewardEarned when the reward was granted; then the
                // prepared roll ending in 5 runs, with diceRemaining still 4 from startTurn.
                if (rewardEarned) {

                    Bundle params = new Bundle();
                    params.putString("propuesta", "sacar_cinco");
                    analytics.logEvent("recompensa_conseguida", params);

                    if (soundEnabled)
                        handler.postDelayed(this::playDiceSound, speed * 10L);
                    handler.postDelayed(showDiceRunnable, speed * 10L);

                } else {

                    Bundle params = new Bundle();
                    params.putString("propuesta", "sacar_cinco");
                    analytics.logEvent("recompensa_no_conseguida", params);

                    // Without a reward a bubble says so and the turn is reshuffled;
                    // dishonestProposalTime was just set, so no new proposal follows at once.
                    handler.postDelayed(this::onRewardNotEarned, speed);
                }
            }

            private void playDiceSound() {
                playRandomSound();
            }

            private void onRewardNotEarned() {
                showBubbleText(currentPlayer, getResources()
                        .getString(R.string.bocadillo_recompensa_no_conseguida));
                startTurn(true);
            }
        });

        // onRewardEarned is the reward listener for this showing.
        rewardedAd.show(this, this::onRewardEarned);
    }

    private void onRewardEarned(RewardItem rewardItem) {

        // Resets the proposal wait to adLimitMs and restarts the play clock, which also puts off
        // the next interstitial by a full interval.
        rewardEarned = true;

        proposalTimeMs = adLimitMs;

        resumeTime = new Date();
        pausedElapsed = 0;
    }

    private void onProposalDeclined(DialogInterface dlg, int which) {

        Bundle params = new Bundle();
        params.putString("propuesta", "sacar_cinco");
        analytics.logEvent("propuesta_rechazada", params);

        // Each decline lengthens the wait by adLimitMs: 200 s becomes 400 s, then 600 s.
        proposalTimeMs += adLimitMs;
        startTurn(true);
    }

    private void stepDiceRoll() {
        // Shows faces from index 3 down to 0, rollDelayMs apart; the last one shown, diceFaces[0],
        // is the roll.
        int f = diceFaces[--diceRemaining];
        String name = "dado" + f;
        diceView.setVisibility(View.VISIBLE);
        diceView.setImageResource(getResources().getIdentifier(name, "drawable",
                getPackageName()));
        if (diceRemaining > 0)
            handler.postDelayed(showDiceRunnable, rollDelayMs);
        else {
            // The final face is copied to the player's dice row before the engine receives it.
            diceViews[currentPlayer][diceIndex].setImageResource(getResources()
                    .getIdentifier(name, "drawable", getPackageName()));
            diceViews[currentPlayer][diceIndex].setVisibility(View.VISIBLE);
            ((TurnStarted) currentState).getRoller().onDiceRoll(f);
            // The next message waits 10*speed ms plus one frame.
            handler.postDelayed(this::processNextEvent, 10L * speed + rollDelayMs);
        }
    }

    private void stopDiceRoll(View v) {
        // Cancels every pending step, including the next frame and pending bubble decrements; each
        // bubble counter is decremented once here in their place.
        handler.removeCallbacksAndMessages(null);
        for (int f = 0; f < 4; f++)
            decrementBubble(f);
        boardLayout.setOnClickListener(null);
        // diceRemaining already points at the frame on screen, so a tap keeps the visible face.
        // Example: faces [3,1,6,2]: the first frame shows index 3, face 2, and a tap then reports
        // 2.
        int face = diceFaces[diceRemaining];
        String imgName = "dado" + face;
        diceViews[currentPlayer][diceIndex].setImageResource(getResources()
                .getIdentifier(imgName, "drawable", getPackageName()));
        diceViews[currentPlayer][diceIndex].setVisibility(View.VISIBLE);
        ((TurnStarted) currentState).getRoller().onDiceRoll(diceFaces[diceRemaining]);
        // The tap path waits 10*speed ms before the next message.
        handler.postDelayed(this::processNextEvent, speed * 10L);
    }

    private void rollNextDie() {
        // The tap handler is set on every frame so the roll can be stopped at any of them.
        boardLayout.setOnClickListener(v -> stopDiceRoll(v));
        int f = diceFaces[--diceRemaining];
        String imgName = "dado" + f;
        diceView.setVisibility(View.VISIBLE);
        diceView.setImageResource(getResources().getIdentifier(imgName,
                "drawable", getPackageName()));
        playSound(6);
        // Without a tap the last frame, diceFaces[0], is used, as in the automatic roll.
        if (diceRemaining > 0)
            handler.postDelayed(rollNextDieRunnable, rollStepMs);
        else {
            boardLayout.setOnClickListener(null);
            diceViews[currentPlayer][diceIndex]
                    .setImageResource(getResources().getIdentifier(imgName,
                            "drawable", getPackageName()));
            diceViews[currentPlayer][diceIndex].setVisibility(View.VISIBLE);
            ((TurnStarted) currentState).getRoller().onDiceRoll(diceFaces[diceRemaining]);
            handler.postDelayed(this::processNextEvent, 10L * speed);
        }
    }

    private void onPieceSelected(Move m) {

        // Clears every focus, shadow and target view and their listeners so a second choice cannot
        // be made.
        for (int i = 0; i < 4; i++) {
            focusViews[i].setVisibility(View.INVISIBLE);
            shadowViews[i].setVisibility(View.INVISIBLE);
            focusViews[i].setOnClickListener(null);
        }
        targetView.setVisibility(View.INVISIBLE);
        targetView.setOnClickListener(null);
        boardLayout.setOnClickListener(null);
        ((MoveRequested) currentState).getChooser().chooseMove(m);
        // The engine receives the choice before the next message is asked for.
        handler.postDelayed(this::processNextEvent, speed * 3L);
    }

    private void onGameStarted(GameStarted e) {

        // Bars are drawn from the restored or initial positions.
        computeProgress();
        updateProgressBars();
        // The start bubble appears after 10*speed ms and the next message is taken after 2 s.
        handler.postDelayed(() -> showStartBubble(e), speed * 2L * 5L);
        handler.postDelayed(this::processNextEvent, 2_000);
    }

    private void showStartBubble(GameStarted e) {
        // Resumed matches get bocadillo_volver, new ones bocadillo_salir.
        showBubbleText(e.getPlayer(), resumed
                ? getResources().getString(R.string.bocadillo_volver)
                : getResources().getString(R.string.bocadillo_salir));
    }

    private void showPartnerWait(ExitDenied e) {

        // Response to ExitDenied: sound 12, then bocadillo_fin_compi, then the next message after
        // speed*20 ms.
        playSound(12);

        showBubbleText(e.getPlayer(),
                getResources().getString(R.string.bocadillo_fin_compi));
        diceView.setVisibility(View.INVISIBLE);
        handler.postDelayed(this::resumeAfterMessage, speed * 2L * 10L);
    }

    private void resumeAfterMessage() {

        // Refresh progress, then continue the chain.
        computeProgress();
        updateProgressBars();
        processNextEvent();
    }

    private void resumeAfterCapture() {

        // Refresh progress once the captured token is on its way home, then continue the chain.
        computeProgress();
        updateProgressBars();
        processNextEvent();
    }

    private void moveToken(int pl, int to, String target, int dice,
                                 boolean stacked) {
        // Three cases: leaving home jumps straight to the target; going home slides back to the
        // token's own slot; any other move walks square by square.
        if (tokenPositions[pl][to].contains("C")) {
            playSound(8);
            int[] l = computeScreenPosition(pl, target, stacked);
            animateTo(tokenViews[pl][to], l, speed * 5);
            tokenPositions[pl][to] = target;
            tokenStacked[pl][to] = stacked;
        } else if (target.contains("C")) {
            int[] l = {homeXs[pl][to], homeYs[pl][to]};
            animateTo(tokenViews[pl][to], l, speed * 10);
            tokenPositions[pl][to] = target;
            tokenStacked[pl][to] = false;
        } else {
            // Before walking, any other token drawn in the second slot of the square being left
            // slides back to the first slot.
            for (int p = 0; p < 4; p++)
                for (int t = 0; t < 4; t++) {
                    boolean iguales = tokenPositions[p][t]
                            .equals(tokenPositions[pl][to]);
                    boolean nomismo = (p != pl || t != to);
                    if (iguales && nomismo) {
                        if (tokenStacked[p][t]) {
                            tokenStacked[p][t] = false;
                            int[] l = computeScreenPosition(p,
                                    tokenPositions[p][t], false);
                            animateTo(tokenViews[p][t], l, speed * 2);
                        }
                    }
                }
            // Steps 0..dice-2 advance one square each, speed*3 ms apart; the last step lands on
            // target with the given stack flag. Example: dice 3, speed 50: steps at 0 and 150 ms,
            // landing at 300 ms. With dice 0 nothing is scheduled.
            for (int i = 0; i < dice; i++) {
                if (i == dice - 1) {
                    handler.postDelayed(
                            () -> moveTokenInternal(pl, target, stacked, to),
                            (long) i * speed * 3L);
                } else {
                    handler.postDelayed(
                            () -> animateTokenStep(pl, to),
                            (long) i * speed * 3L);
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Opciones de movimiento y selección de ficha
    // ---------------------------------------------------------------------

    private void onMoveOptions(MoveRequested m) {
        playSound(7);   //humano
        currentState = m;
        Move first = m.getMoves().get(0);
        // The first move hint shows only until the first selection.
        if (playerTurnPending) {
            showBubbleText(first.getPlayer(), getResources()
                    .getString(R.string.bocadillo_mover_1));
        }
        // Hint shown when the roll is 6 or 7, two of the mover's tokens share the moving token's
        // square, and the mover does not have exactly two tokens between home base and final area;
        // the line goes to seat (p+3)%4, so player 0's hint appears at seat 3.
        if ((first.getSteps() == 6 || first.getSteps() == 7)
                && countTokensAtSquare(first.getPlayer(), first.getToken()) == 2
                && countTokensAtSquare(first.getPlayer(), "C" + first.getPlayer())
                + countTokensAtSquare(first.getPlayer(), "F" + first.getPlayer()) != 2)
            showBubbleText((first.getPlayer() + 3) % 4,
                    getResources().getString(R.string.bocadillo_abrir_barrera));

        // Shadows cover all four of the mover's tokens; focusPiece then uncovers the movable ones.
        for (int f = 0; f < 4; f++) {
            shadowViews[f].setX(tokenViews[first.getPlayer()][f].getX());
            shadowViews[f].setY(tokenViews[first.getPlayer()][f].getY());
            shadowViews[f].setVisibility(View.VISIBLE);
        }

        selectedToken = -1;
        for (Move c : m.getMoves())
            focusPiece(c);
        // A tap on empty board cancels the current selection through hideFocus.
        boardLayout.setOnClickListener(v -> hideFocus(m, v));
    }

    private void focusPiece(Move d) {
        shadowViews[d.getColumn()].setVisibility(View.INVISIBLE);
        focusViews[d.getColumn()]
                .setImageResource(getResources().getIdentifier("focus_on",
                        "drawable", getPackageName()));
        // The ring is centred on the token: focusSize is twice tokenSize, so it shifts by half a
        // token, 27 px for a 54 px token.
        int x = (int) tokenViews[d.getPlayer()][d.getColumn()].getX()
                - (focusSize - tokenSize) / 2;
        int y = (int) tokenViews[d.getPlayer()][d.getColumn()].getY()
                - (focusSize - tokenSize) / 2;
        focusViews[d.getColumn()].setX(x);
        focusViews[d.getColumn()].setY(y);
        focusViews[d.getColumn()].setVisibility(View.VISIBLE);
        focusViews[d.getColumn()].setOnClickListener(v -> showFocusOptions(d, v));
    }

    // ---------------------------------------------------------------------
    // Movimiento de fichas
    // ---------------------------------------------------------------------

    /** Mueve gradualmente UNA ficha un paso */
    private void animateTokenStep(int pl, int to) {
        playSound(9);
        String before = tokenPositions[pl][to];
        String next = nextPathCode(pl, before);
        // The walking token's spot depends on who is there: one token sends it to the second slot,
        // two make it pass midway between both slots.
        int nc = countTokensAt(next);
        int[] np0 = computeScreenPosition(pl, next, nc == 1);
        if (nc == 2) {
            int[] np1 = computeScreenPosition(pl, next, true);
            // Example: slots at (100, 200) and (166, 200) give (133, 200).
            np0[0] = (np0[0] + np1[0]) / 2;
            np0[1] = (np0[1] + np1[1]) / 2;
        }
        animateTo(tokenViews[pl][to], np0, speed * 2);
        // Updated at once so the next step starts from this square.
        tokenPositions[pl][to] = next;
    }

    /** Animación y estado de movimiento propio */
    private void onMoveEvent(MoveMade m) {

        Move move = m.getMove();
        noMoveCounts[move.getPlayer()] = 0;

        // Same hint as onMoveOptions, here only for AI movers, since humans got it when asked to
        // move.
        if (!GameSettings.getInstance().isHuman(move.getPlayer())
                && (move.getSteps() == 6 || move.getSteps() == 7)
                && countTokensAtSquare(move.getPlayer(), move.getToken()) == 2
                && countTokensAtSquare(move.getPlayer(), "C" + move.getPlayer())
                + countTokensAtSquare(move.getPlayer(), "F" + move.getPlayer()) != 2)
            showBubbleText((move.getPlayer() + 3) % 4,
                    getResources().getString(R.string.bocadillo_abrir_barrera));

        // The leaving-home line comes from frases_salir, or once from frases_salir_deshonestas
        // after an earned reward.
        if (move.getToken().contains("C")) {
            String[] frases = getResources().getStringArray(R.array.frases_salir);
            if (rewardEarned) {
                frases = getResources().getStringArray(R.array.frases_salir_deshonestas);
                rewardEarned = false;
            }
            showBubbleText(move.getPlayer(),
                    frases[random.nextInt(frases.length)]);
        }

        // The count includes any token about to be captured.
        int count = countTokensAt(move.getTargetToken());

        boolean stack = move.getTargetToken().contains("F") ? false : count == 1
                && !move.isCapture() || count == 2 && tokenStacked[move.getCapturedRow()][move
                .getCapturedColumn()];

        moveToken(move.getPlayer(), move.getColumn(), move.getTargetToken(), move.getSteps(), stack);

        // The capture animation starts when the walk ends, after steps*3*speed ms.
        if (move.isCapture())
            handler.postDelayed(() -> playCaptureAnimation(move), speed * (move.getSteps() * 3L));

        // The next message waits five more speed units. Example: steps 5, speed 50: capture at 750
        // ms, next message at 1000 ms.
        handler.postDelayed(this::resumeAfterMove, speed * (move.getSteps() * 3L + 5L));
    }

    private void playCaptureAnimation(Move m) {
        // Stops the previous animation and clears the mark so the new drawable becomes its
        // background.
        if (avatarAnimations[m.getPlayer()] != null) {
            avatarAnimations[m.getPlayer()].stop();
            avatarMarks[m.getPlayer()].setBackgroundResource(0);
        }
        // The animation drawable is the capturer's name plus "_come".
        int id = getResources().getIdentifier(avatarNames[m.getPlayer()] + "_come",
                "drawable", getPackageName());
        avatarMarks[m.getPlayer()].setBackgroundResource(id);
        avatarAnimations[m.getPlayer()] = (AnimationDrawable) avatarMarks[m.getPlayer()]
                .getBackground();
        avatarAnimations[m.getPlayer()].start();

        String[] frases = getResources().getStringArray(R.array.frases_comer);
        int i = random.nextInt(frases.length);

        showBubbleText(m.getPlayer(), frases[i]);
    }

    private void resumeAfterMove() {

        computeProgress();
        updateProgressBars();
        processNextEvent();
    }

    /** Animación y estado ante una captura */
    private void onCaptured(CaptureMessage e) {

        playSound(11);

        // Same reset for the captured player's mark before its "_comido" animation.
        if (avatarAnimations[e.getCapturedPlayer()] != null) {
            avatarAnimations[e.getCapturedPlayer()].stop();
            avatarMarks[e.getCapturedPlayer()].setBackgroundResource(0);
        }
        int id = getResources().getIdentifier(
                avatarNames[e.getCapturedPlayer()] + "_comido", "drawable",
                getPackageName());
        avatarMarks[e.getCapturedPlayer()].setBackgroundResource(id);
        avatarAnimations[e.getCapturedPlayer()] = (AnimationDrawable) avatarMarks[e.getCapturedPlayer()]
                .getBackground();
        avatarAnimations[e.getCapturedPlayer()].start();

        String[] frases;
        String texto;
        // When getCapturingPlayer() returns 6 a line from frases_666 is used; in team mode a
        // capture by the partner two seats on gets bocadillo_comido_compi; otherwise a
        // frases_comido line.
        if (e.getCapturingPlayer() == 6) {
            frases = getResources().getStringArray(R.array.frases_666);
            texto = frases[random.nextInt(frases.length)];
        } else if (!individual && e.getCapturedPlayer() == (e.getCapturingPlayer() + 2) % 4) {
            texto = getResources().getString(R.string.bocadillo_comido_compi);
        } else {
            frases = getResources().getStringArray(R.array.frases_comido);
            texto = frases[random.nextInt(frases.length)];
        }
        showBubbleText(e.getCapturedPlayer(), texto);
        // dice 0 with a home target takes the straight-home branch of moveToken.
        moveToken(e.getCapturedPlayer(), e.getCapturedToken(), "C" + e.getCapturedPlayer(), 0, false);

        handler.postDelayed(this::resumeAfterCapture, speed * 2L * 10L);
    }

    /** Al quedarse sin movimientos válidos */
    private void onNoMovement(TurnPassed e) {

        // A passed turn shows the pass border.
        highlightPlayer(e.getPlayer(), false, true);
        playSound(10);  //no_mov

        noMoveCounts[e.getPlayer()]++;

        // A phrase on every fourth pass in a row: 4, 8, 12.
        if (noMoveCounts[e.getPlayer()] % 4 == 0) {
            String[] frases = getResources().getStringArray(R.array.frases_sin_movimientos);
            String texto = frases[random.nextInt(frases.length)];
            showBubbleText(e.getPlayer(), texto);
        }

        handler.postDelayed(this::processNextEvent, speed * 10L);
    }

    /**
     * Arranca la animación que lleva la ficha a su casilla final.
     */
    private void moveTokenInternal(int pl, String target, boolean stacked, int to) {

        playSound(9);
        // Final landing; for a final-area target the slot is the count of this player's tokens
        // already there, since tokenPositions is updated only afterwards.
        int[] np = computeScreenPosition(pl, target, stacked);

        animateTo(tokenViews[pl][to], np, speed * 2);
        tokenPositions[pl][to] = target;
        tokenStacked[pl][to] = stacked;
    }

    // ---------------------------------------------------------------------
    // Fin de partida
    // ---------------------------------------------------------------------

    private void onPieceAtGoal(PieceOut e) {

        playSound(12);

        // The big die hides while the finished token's line shows; the chain resumes after
        // speed*20 ms.
        diceView.setVisibility(View.INVISIBLE);
        String frases[] = getResources().getStringArray(R.array.frases_fin);
        int i = random.nextInt(frases.length);
        showBubbleText(e.getPlayer(), frases[i]);
        handler.postDelayed(this::resumeAfterAnimation, speed * 2L * 10L);
    }

    private void onGameEnd(DiceRoll e) {

        // Marks the match over: onStop no longer saves, back does nothing, and a later
        // interstitial finishes the activity.
        abandoned = true;

        SharedPreferences pref = getSharedPreferences("CabronSaveGameFILE",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.remove("partida_grabada");
        ed.apply();

        diceView.setVisibility(View.INVISIBLE);

        LinearLayout custom = new LinearLayout(this);
        custom.setOrientation(LinearLayout.HORIZONTAL);
        custom.setGravity(Gravity.CENTER);

        CharSequence msg = null;
        won = false;
        String frases[];
        int i;
        // Individual: the winner speaks, and the dialog shows the winner's _orgullo image if human
        // or _bufa if AI.
        if (individual) {
            frases = getResources().getStringArray(R.array.frases_ganar_indiv);
            i = random.nextInt(frases.length);
            showBubbleText(e.getWinner(), frases[i]);

            ImageView av = new ImageView(this);
            int id = 0;
            if (GameSettings.getInstance().isHuman(e.getWinner())) {
                id = getResources().getIdentifier(avatarNames[e.getWinner()]
                                + "_orgullo", "drawable",
                        getPackageName());
                msg = getResources().getString(R.string.mensaje_ganar_ind);
                won = true;
            } else {
                id = getResources().getIdentifier(avatarNames[e.getWinner()]
                                + "_bufa",
                        "drawable", getPackageName());
                msg = getResources().getString(R.string.mensaje_perder);
            }

            av.setImageResource(id);
            av.setBackgroundColor(getResources().getColor(R.color.avatar_normal));
            custom.addView(av);
            // Dialog avatars are eight tokens square.
            av.setLayoutParams(new LinearLayout.LayoutParams(tokenSize * 8, tokenSize * 8));
            if (avatarAnimations[e.getWinner()] != null)
                avatarAnimations[e.getWinner()].stop();
            avatarMarks[e.getWinner()].setBackgroundResource(0);
            avatarViews[e.getWinner()].setImageResource(id);
        } else {
            // Team mode: the line goes to seat 2 when player 0 wins and to seat 1 otherwise.
            int bubble1 = 0;
            if (e.getWinner() == 0)
                bubble1 = 2;
            else
                bubble1 = 1;
            frases = getResources().getStringArray(R.array.frases_ganar_equipos);
            i = random.nextInt(frases.length);
            showBubbleText(bubble1, frases[i]);

            ImageView av1 = new ImageView(this), av2 = new ImageView(this);
            // comp is the winner's partner two seats on: winner 1 gives 3.
            int id1 = 0, id2 = 0, comp = (e.getWinner() + 2) % 4;
            // The team result counts as won if either partner is human. The dialog shows the
            // winner and its partner either way.
            if (GameSettings.getInstance().isHuman(e.getWinner())
                    || GameSettings.getInstance().isHuman(comp)) {
                id1 = getResources().getIdentifier(avatarNames[e.getWinner()]
                                + "_orgullo", "drawable",
                        getPackageName());
                id2 = getResources().getIdentifier(avatarNames[comp]
                                + "_orgullo", "drawable",
                        getPackageName());

                msg = getResources().getString(R.string.mensaje_ganar_eq);
                won = true;
            } else {
                id1 = getResources().getIdentifier(avatarNames[e.getWinner()] + "_bufa",
                        "drawable", getPackageName());
                id2 = getResources().getIdentifier(avatarNames[comp] + "_bufa",
                        "drawable", getPackageName());

                msg = getResources().getString(R.string.mensaje_perder);
            }
            av1.setImageResource(id1);
            av2.setImageResource(id2);
            av1.setBackgroundColor(getResources().getColor(
                    R.color.avatar_normal));
            av2.setBackgroundColor(getResources().getColor(
                    R.color.avatar_normal));
            custom.addView(av1);
            custom.addView(av2);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(tokenSize
                    * 8, tokenSize * 8);
            av1.setLayoutParams(avatarParams);
            av2.setLayoutParams(avatarParams);
            if (avatarAnimations[e.getWinner()] != null)
                avatarAnimations[e.getWinner()].stop();
            avatarMarks[e.getWinner()].setBackgroundResource(0);
            avatarViews[e.getWinner()].setImageResource(id1);
            if (avatarAnimations[comp] != null)
                avatarAnimations[comp].stop();
            avatarMarks[comp].setBackgroundResource(0);
            avatarViews[comp].setImageResource(id2);
        }
        // The dialog is built now and shown 2.5 s later by showEndDialog.
        final AlertDialog view = new AlertDialog.Builder(this).setTitle(
                        getResources().getString(R.string.tit_fin_partida))
                .setView(custom).setMessage(msg).setCancelable(false)
                .setPositiveButton(R.string.ok, this::onEndDialogOk).create();

        handler.postDelayed(() -> showEndDialog(view), 2500);

        Bundle params = new Bundle();
        params.putBoolean("individual", individual);
        params.putInt("dificultad", GameSettings.getInstance().getTotalLevel());
        int h = 0;
        for (int a = 0; a < 4; a++)
            if (GameSettings.getInstance().isHuman(a))
                h++;
        params.putInt("humanos", h);
        params.putBoolean("parar_dado", GameSettings.getInstance().isDiceStop());
        params.putBoolean("gana", won);
        analytics.logEvent("fin_partida", params);

    }

    private void onEndDialogOk(DialogInterface dialog, int whichButton) {
        // After the match the ad threshold is 45 s of play.
        if (shouldShowAd(false) && interstitialAd != null)
            showInterstitialOrNext();
        else
            finish();
    }

    private void showEndDialog(AlertDialog view) {

        if (!isFinishing())
            view.show();
        // Sound 13 on a win, 14 on a loss, even if the dialog is not shown.
        playSound(won ? 13 : 14);
    }

    /** Indica si ha pasado suficiente tiempo de juego desde el último anuncio */
    private boolean shouldShowAd(boolean duringGame) {

        // Play time is pausedElapsed plus the current stretch. Example: 120 s before a pause and
        // 85 s since give 205 s, above a 200 s in-game limit.
        if (noAds)
            return false;
        long limit = duringGame ? adLimitMs : 45000L;
        Date now = new Date();
        return pausedElapsed + now.getTime() - resumeTime.getTime() > limit;
    }

    private void showInterstitialOrNext() {

        if (!noAds && interstitialAd != null) {
            // When abandoned the ad shows at once and onAdClosed then finishes the activity.
            if (abandoned)
                interstitialAd.show(this);
            else {
                // Nine phrase arrays numbered 0–8; after all nine are used the history restarts.
                if (recentPhrases.size() == 9)
                    recentPhrases.clear();

                int exist = 0;
                // Retries random offsets until one not in the history; at most eight are recorded
                // here, so one is always free.
                do {
                    exist = 0;
                    int offset = random.nextInt(9);
                    for (Integer ph : recentPhrases)
                        if (offset == ph) {
                            exist = 1;
                            break;
                        }

                    if (exist == 0) {

                        final String[] strings = getResources()
                                .getStringArray(getResources()
                                        .getIdentifier("frases_anuncio_" + offset,
                                                "array",
                                                getPackageName()));

                        recentPhrases.add(offset);

                        final int c = ((TurnStarted) currentState).getPlayer();
                        // The partner speaks strings[0], the current player answers with
                        // strings[1] 1.5 s later, and the ad shows at 2.5 s.
                        showBubbleText((c + 2) % 4, strings[0]);

                        handler.postDelayed(() -> showAdReply(c, strings), 1500L);
                        handler.postDelayed(this::showInterstitial, 2500L);
                    }
                } while (exist == 1);
            }
        }
    }

    private void showBubble(int i) {
        speechBubbles[i].setVisibility(View.VISIBLE);
    }

    private void showAdReply(int c, String[] strings) {
        showBubbleText(c, strings[1]);
    }

    private void showInterstitial() {
        interstitialAd.show(this);
    }

    private void showBubbleText(int i, String frase) {

        // The newest text replaces the old; each call adds one to the counter and schedules one
        // decrement after messageDelayMs.
        speechBubbles[i].setText(frase);
        bubbleCounts[i]++;
        speechBubbles[i].post(() -> showBubble(i));
        handler.postDelayed(() -> decrementBubble(i), messageDelayMs);
    }

    private void decrementBubble(int i) {
        bubbleCounts[i]--;
        // Example: lines at 0 s and 2 s give a count of 2; at 3 s it drops to 1 and the bubble
        // stays, at 5 s it hides. Clamping at 0 keeps extra decrements from going negative.
        if (bubbleCounts[i] <= 0) {
            bubbleCounts[i] = 0;
            speechBubbles[i].post(() -> hideBubble(i));
        }
    }

    private void hideBubble(int pl) {
        // Text is cleared with the bubble so a later show starts empty until set.
        speechBubbles[pl].setVisibility(View.GONE);
        speechBubbles[pl].setText("");
    }

    private void saveConfig(SharedPreferences cfg, DialogInterface d, int s) {
        // The bar is inverted so sliding right lowers the delay: with a max_rapidez of 100,
        // progress 30 gives speed 70.
        speed = this.getResources().getInteger(R.integer.max_rapidez)
                - speedBar.getProgress();
        diceStop = diceStopBox.isChecked();
        soundEnabled = soundBox.isChecked();
        SharedPreferences.Editor ed = cfg.edit();
        // Stored under rapidez, parar_dado and sonido; closing the dialog also ends the pause.
        ed.putInt("rapidez", speed);
        ed.putBoolean("parar_dado", diceStop);
        ed.putBoolean("sonido", soundEnabled);
        ed.apply();
        paused = false;
        configOpen = false;
    }

    private void onConfigCancel(DialogInterface d) {
        paused = false;
        configOpen = false;
    }

    private void showConfigDialog(View v) {
        boolean firstCheckBox = true;
        paused = true;
        configOpen = true;
        // Children are scanned by type: the last SeekBar is speed, the first CheckBox is
        // stop-the-dice and any later one is sound.
        ViewGroup configView = (ViewGroup) getLayoutInflater().inflate(
                R.layout.layout_config_juego, boardLayout, false);
        // La primera casilla es la de parar el dado y la segunda la del sonido
        for (int i = 0; i < configView.getChildCount(); i++)
            if (configView.getChildAt(i) instanceof SeekBar)
                speedBar = (SeekBar) configView.getChildAt(i);
            else if (configView.getChildAt(i) instanceof CheckBox)
                if (firstCheckBox) {
                    diceStopBox = (CheckBox) configView.getChildAt(i);
                    firstCheckBox = false;
                } else {
                    soundBox = (CheckBox) configView.getChildAt(i);
                }

        final SharedPreferences cfg = getSharedPreferences("MeldetixConfigFILE",
                MODE_PRIVATE);
        // The stored speed is turned back into bar progress, defaulting to half of rango_rapidez.
        speedBar.setMax(getResources().getInteger(R.integer.rango_rapidez));
        int defaultSpeed = getResources().getInteger(R.integer.rango_rapidez) / 2;
        int progress = getResources().getInteger(R.integer.max_rapidez)
                - cfg.getInt("rapidez", defaultSpeed);
        speedBar.setProgress(progress);
        diceStopBox.setChecked(diceStop);
        soundBox.setChecked(soundEnabled);

        if (!isFinishing())
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.menu_config))
                    .setView(configView).setPositiveButton(R.string.ok, (d, s) -> saveConfig(cfg, d, s))
                    .setOnCancelListener(this::onConfigCancel).create().show();
    }

    private void onQuitNo(DialogInterface dialog, int whichButton) {
        paused = false;
        configOpen = false;
    }

    private void onQuitConfirm(DialogInterface dialog, int whichButton) {
        // The save is removed so the next launch starts a new match.
        abandoned = true;
        SharedPreferences pref = getSharedPreferences("CabronSaveGameFILE",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.remove("partida_grabada");
        ed.apply();

        analytics.logEvent("abandonar_partida", null);

        // Cancels pending steps so no further message is processed while the ad shows or the
        // activity closes.
        handler.removeCallbacksAndMessages(null);

        if (!noAds && interstitialAd != null)
            showInterstitialOrNext();
        else
            finish();
    }

    private void onQuitCancel(DialogInterface d) {
        paused = false;
        configOpen = false;
    }

    private void computeProgress() {
        // A token in the final area counts 25; a token on the board counts (72 - steps left)*24/72
        // + 1, giving 1 on a start square (71 steps left) and 24 on the last corridor square; a
        // token at home counts 0. Four finished tokens give 100.
        progressPercents = new int[4];
        for (int p = 0; p < 4; p++) {
            progressPercents[p] = 0;
            for (int i = 0; i < 4; i++)
                if (tokenPositions[p][i].contains("F"))
                    progressPercents[p] += 25;
                else if (!tokenPositions[p][i].contains("C")) {
                    int moves = countStepsToTarget(p, tokenPositions[p][i],
                            "F" + p);
                    progressPercents[p] += (72 - moves) * 24 / 72 + 1;
                }
        }
    }

    private void updateProgressBars() {
        String text;
        for (int p = 0; p < 4; p++) {
            text = " " + progressPercents[p] + "%";
            progressLabels[p].setText(text);
            ViewGroup.LayoutParams lp = progressBars[p].getLayoutParams();
            // Example: 50% of a 300 px bar is 150 px.
            lp.width = progressPercents[p] * progressBarMaxWidth / 100;
        }
    }

    /**
     * Counts all sixteen tokens whose code equals position exactly.
     */
    private int countTokensAt(String position) {
        int count = 0;
        for (int c = 0; c < 4; c++)
            for (int f = 0; f < 4; f++)
                if (tokenPositions[c][f].equals(position))
                    count++;
        return count;
    }

    private void animateTo(ImageView v, int[] np, int duration) {
        // Moves the view to the absolute pixel position over duration ms.
        v.animate().setDuration(duration).x(np[0]).y(np[1]);
    }

    /**
     * Counts only the given player's four tokens.
     */
    private int countTokensAtSquare(int player, String position) {
        int count = 0;
        for (int f = 0; f < 4; f++) {
            if (tokenPositions[player][f].equals(position))
                count++;
        }
        return count;
    }

    private int[] computeScreenPosition(int player, String position,
                                        boolean second) {
        int[] s = new int[2];
        // In the final area the slot index is how many of this player's tokens already have an F
        // code.
        if (position.contains("F")) {
            int off = 0;
            for (int f = 0; f < 4; f++)
                if (tokenPositions[player][f].contains("F"))
                    off++;
            s[0] = finalXs[player][off];
            s[1] = finalYs[player][off];
        } else {
            // For "T" codes the number after the letter is the loop square; for "P" codes the
            // player digit is skipped and the corridor index is read instead.
            int square = Integer.parseInt(position.substring(1));
            boolean corridor = position.contains("P");
            char c;
            if (corridor) {
                square = Integer.parseInt(position.substring(2));
                s[0] = baseXs[player][square];
                s[1] = baseYs[player][square];
                c = homeKinds[player][square];
            } else {
                s[0] = pathXs[square];
                s[1] = pathYs[square];
                c = pathKinds[square];
            }
            // A per-side nudge places the token within its square.
            switch (c) {
                case 'E':
                    s[0] += boardWidth * 9 / 2536;
                    s[1] += boardHeight * 12 / 1268;
                    break;
                case 'S':
                    s[0] += boardWidth * 74 / 1268;
                    s[1] += boardHeight * 9 / 2536;
                    break;
                case 'N':
                    s[0] += boardWidth * 12 / 1268;
                    s[1] += boardHeight * 9 / 2536;
                    break;
                case 'O':
                    s[0] += boardWidth * 9 / 2536;
                    s[1] += boardHeight * 74 / 1268;
                    break;
            }
            // Casillas de esquina desplazadas
            if (!corridor && (square == 7 || square == 25))
                s[0] -= boardWidth * 8 / 1268;
            else if (!corridor && (square == 41 || square == 59))
                s[0] += boardWidth * 8 / 1268;
            else if (!corridor && (square == 8 || square == 58))
                s[1] -= boardHeight * 8 / 1268;
            else if (!corridor && (square == 24 || square == 42))
                s[1] += boardHeight * 8 / 1268;
            // The second slot lies 66 units further, 54 on the eight squares beside the inner
            // corners; the side letter sets the direction: E down, S left, N right, O up. On a
            // 1268 px board that is 66 px.
            if (second) {
                int off = boardHeight * 66 / 1268;
                if (!corridor
                        && (square == 7 || square == 8 || square == 24 || square == 25
                        || square == 41 || square == 42 || square == 58 || square == 59))
                    off = boardHeight * 54 / 1268;
                switch (c) {
                    case 'E':
                        s[1] += off;
                        break;
                    case 'S':
                        s[0] -= off;
                        break;
                    case 'N':
                        s[0] += off;
                        break;
                    case 'O':
                        s[1] -= off;
                        break;
                }
            }
        }
        return s;
    }

    private String nextPathCode(int player, String from) {
        String nextPos = "";
        // From home the next code is the player's start square.
        if (from.contains("C"))
            switch (player) {
                case 0:
                    nextPos = "T4";
                    break;
                case 1:
                    nextPos = "T21";
                    break;
                case 2:
                    nextPos = "T38";
                    break;
                case 3:
                    nextPos = "T55";
                    break;
            }
        else if (from.contains("P") && from.contains("6"))
            nextPos = "F" + player;
        else if (from.contains("P")) {
            // Corridor squares advance by one; index 6, the only corridor code containing '6',
            // leads to the final area instead.
            int no = Integer.parseInt(from.substring(2)) + 1;
            nextPos = "P" + player + no;
        } else {
            int square = Integer.parseInt(from.substring(1));
            // Each player turns into its corridor after its entry square (67, 16, 33, 50 for
            // players 0–3); otherwise the loop wraps from 67 to 0.
            if ((square == 67 && player == 0) || (square == 16 && player == 1)
                    || (square == 33 && player == 2)
                    || (square == 50 && player == 3))
                nextPos = "P" + player + "0";
            else if (square == 67)
                nextPos = "T0";
            else
                nextPos = "T" + (square + 1);
        }
        return nextPos;
    }

    private int countStepsToTarget(int player, String from, String target) {
        // Counts steps along this player's path by recursion. Example: player 0 from T4 to F0
        // takes 63 loop steps to T67, one into P00, six to P06 and one to F0: 71.
        if (from.equals(target))
            return 0;
        String nextPos = nextPathCode(player, from);
        if (nextPos.equals("!"))
            return -1;
        return countStepsToTarget(player, nextPos, target) + 1;
    }

    private void loadInterstitial() {
        // Loads when no ad is held and the last failure is over 30 s old, or when the held ad is
        // over 30 minutes old.
        if (!noAds && (interstitialAd == null
                && (interstitialFailedTime == null || (
                new Date().getTime() - interstitialFailedTime
                        .getTime()
        ) > 30 * 1000)
                || interstitialAd != null
                && ((new Date().getTime() - interstitialTime
                .getTime()) > 30 * 60 * 1000)))
            InterstitialAd.load(this, getResources().getString(R.string.ad_meldetix_int_unit_id),
                    new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {

                            interstitialAd = ad;

                            interstitialTime = new Date();

                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

                                @Override
                                public void onAdShowedFullScreenContent() {

                                    // Showing resets the play clock, so the next in-game ad needs
                                    // a full adLimitMs, which also grows by 5 s with every shown
                                    // ad.
                                    resumeTime = new Date();
                                    pausedElapsed = 0;

                                    adLimitMs += 5_000;

                                    SharedPreferences pref = getSharedPreferences("MeldetixConfigFILE", MODE_PRIVATE);
                                    SharedPreferences.Editor ed = pref.edit();
                                    // The show time is stored under timestamp_anuncio in
                                    // MeldetixConfigFILE.
                                    ed.putLong("timestamp_anuncio", new Date().getTime());
                                    ed.apply();


                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {

                                    // A failed show clears the ad so the replayed turn start does
                                    // not try it again.
                                    interstitialAd = null;

                                    onAdClosed();
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {

                                    interstitialAd = null;

                                    onAdClosed();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // The failure time holds back the next request for 30 s.
                            interstitialAd = null;

                            interstitialFailedTime = new Date();
                        }
                    });
    }

    private void onAdClosed() {

        // After a quit or the match's end the activity finishes; otherwise a new interstitial is
        // requested and the interrupted turn starts over.
        if (abandoned)
            finish();
        else {
            loadInterstitial();
            // currentState is a TurnStarted here, because the ad is only shown from onTurnStart
            // or after abandoned is set.
            onTurnStart((TurnStarted) currentState);
        }
    }

    private void loadRewardedAd() {
        // Same reload rule as loadInterstitial: none held and no failure in the last 30 s, or the
        // held ad over 30 minutes old.
        if (rewardedAd == null
                && (rewardedFailedAt == null
                || (new Date().getTime() - rewardedFailedAt.getTime())
                > 30_000L)
                || rewardedAd != null && (new Date().getTime() - rewardedLoadedAt.getTime()) > 30 * 60 * 1000) {

            AdRequest adRequest = new AdRequest.Builder().build();

            RewardedAd.load(this, getString(R.string.ad_meldetix_rec_unit_id),
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            rewardedAd = ad;

                            rewardedLoadedAt = new Date();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            rewardedAd = null;

                            rewardedFailedAt = new Date();
                        }
                    });
        }
    }
}
