package ixrabex.meldetix.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import ixrabex.meldetix.R;

/**
 * Sets up the four seats: 0 player, 1 right, 2 partner, 3 left. Settings are saved to
 * MeldetixConfigFILE only when a game starts.
 */
public class ConfigActivity extends Activity {

    private SeekBar speedSeekBar;
    private Spinner startSpinner;
    private ImageView[] borders;
    private ImageView[] avatars;
    private ImageView[] botButtons;
    private ImageView[][] stars;
    private CheckBox soundCheck;
    private CheckBox teamModeCheck;
    private CheckBox stopDiceCheck;
    private String[] playerNames;
    private String[] defaultNames;
    private boolean[] isHuman;
    private int[] borderDrawables;
    private int[] avatarColors;
    private int[] levels;
    private int colorOffset;
    private boolean skipAds = false;

    /**
     * Stars depend on the human/bot flag, so they are refreshed here too.
     */
    private void updateBotButtons() {
        for (int i = 0; i < 4; i++) {
            if (isHuman[i]) {
                botButtons[i].setImageResource(getResources().getIdentifier(
                        "boton_humano", "drawable", getPackageName()));
            } else {
                botButtons[i].setImageResource(getResources().getIdentifier(
                        "boton_bot", "drawable", getPackageName()));
            }
        }

        updateStars();
    }

    /**
     * Seat i gets palette entry (colorOffset + i) % 4. With offset 1, seat 0 is blue (index 1) and
     * seat 3 is yellow (4 % 4 = 0).
     */
    private void updateColors() {
        for (int i = 0; i < 4; i++) {
            avatars[i].setBackgroundColor(avatarColors[(colorOffset + i) % 4]);
        }

        for (int i = 0; i < 4; i++) {
            borders[i].setBackgroundResource(borderDrawables[(colorOffset + i) % 4]);
        }
    }

    /**
     * Humans show no stars. A bot at level 1 to 3 shows that many. Any other level leaves the
     * stars as they were.
     */
    private void updateStars() {
        for (int i = 0; i < 4; i++) {
            if (isHuman[i]) {
                stars[i][0].setVisibility(View.INVISIBLE);
                stars[i][1].setVisibility(View.INVISIBLE);
                stars[i][2].setVisibility(View.INVISIBLE);
            } else {
                switch (levels[i]) {
                case 3:
                    stars[i][0].setVisibility(View.VISIBLE);
                    stars[i][1].setVisibility(View.VISIBLE);
                    stars[i][2].setVisibility(View.VISIBLE);
                    break;
                case 2:
                    stars[i][0].setVisibility(View.VISIBLE);
                    stars[i][1].setVisibility(View.VISIBLE);
                    stars[i][2].setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    stars[i][0].setVisibility(View.VISIBLE);
                    stars[i][1].setVisibility(View.INVISIBLE);
                    stars[i][2].setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The drawable is looked up by the player's name.
     */
    private void loadAvatar(int number) {
        int identifier = getResources().getIdentifier(playerNames[number], "drawable", getPackageName());
        avatars[number].setImageResource(identifier);
    }

    /**
     * Each name needs an integer resource "nivel_<name>". Without one the identifier is 0 and
     * getInteger throws.
     */
    private void loadLevel(int number) {
        String levelName = "nivel_" + playerNames[number];
        int identifier = getResources().getIdentifier(levelName, "integer", getPackageName());
        levels[number] = getResources().getInteger(identifier);
    }

    /**
     * Steps forward through defaultNames with wraparound and skips names held by any seat, this
     * one included. If no name is free it never returns.
     */
    private String nextAvailablePlayer(int jugador) {
        int index = 0;
        for (int i = 0; i < defaultNames.length; i++) {
            // A name not in the list leaves index 0, so the search starts at index 1.
            if (defaultNames[i].equals(playerNames[jugador])) {
                index = i;
            }
        }
        do {
            index++;

            if (index >= defaultNames.length) {
                index = 0;
            }

            boolean found = false;
            for (int i = 0; i < 4; i++) {
                if (playerNames[i].equals(defaultNames[index])) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return defaultNames[index];
            }
        } while (true);
    }

    /**
     * Saves and starts the game only if at least one seat is human. Otherwise it shows a warning.
     */
    private void startGame(SharedPreferences prefs, View view) {
        boolean canStart = false;

        for (int i = 0; i < 4; i++) {
            if (isHuman[i]) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString("jugador0", playerNames[0]);
                prefEditor.putString("jugador1", playerNames[1]);
                prefEditor.putString("jugador2", playerNames[2]);
                prefEditor.putString("jugador3", playerNames[3]);
                prefEditor.putBoolean("humano0", isHuman[0]);
                prefEditor.putBoolean("humano1", isHuman[1]);
                prefEditor.putBoolean("humano2", isHuman[2]);
                prefEditor.putBoolean("humano3", isHuman[3]);
                prefEditor.putInt("color", colorOffset);
                prefEditor.putInt("inicio", startSpinner.getSelectedItemPosition());
                // Speed is stored inverted. With max_rapidez 10 and progress 3 it stores 7, and
                // onCreate subtracts again to restore 3.
                prefEditor.putInt("rapidez", getResources().getInteger(R.integer.max_rapidez)
                        - speedSeekBar.getProgress());
                prefEditor.putBoolean("modo_equipo", teamModeCheck.isChecked());
                prefEditor.putBoolean("parar_dado", stopDiceCheck.isChecked());
                prefEditor.putBoolean("sonido", soundCheck.isChecked());
                prefEditor.apply();

                Intent activity = new Intent(this, MeldetixActivity.class);
                activity.putExtra("ixrabex.meldetix.sin_anuncios", skipAds);
                startActivity(activity);
                finish();
                canStart = true;
                break;
            }
        }

        // The dialog is not shown if the activity is already finishing.
        if (!canStart && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.sin_humanos));
            builder.setNeutralButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private class AvatarClickListener implements View.OnClickListener {
        private final int avatar;

        AvatarClickListener(final int current) {
            avatar = current;
        }

        @Override
        public void onClick(View v) {
            // The name changes first because level and avatar are looked up from it.
            playerNames[avatar] = nextAvailablePlayer(avatar);
            loadLevel(avatar);
            loadAvatar(avatar);
            updateStars();
        }
    }

    private class BotToggleListener implements View.OnClickListener {
        private final int avatar;

        BotToggleListener(final int current) {
            avatar = current;
        }

        @Override
        public void onClick(View v) {
            isHuman[avatar] = !isHuman[avatar];
            updateBotButtons();
        }
    }

    private void rotateColors(View v) {
        // Adding 3 is the same as subtracting 1 mod 4, and it stays non-negative: 0 goes to 3, 3
        // goes to 2.
        colorOffset = (colorOffset + 3) % 4;
        updateColors();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // The flag is passed on unchanged to MeldetixActivity.
        skipAds = getIntent().getBooleanExtra("ixrabex.meldetix.sin_anuncios", false);

        final SharedPreferences prefs = getSharedPreferences("MeldetixConfigFILE", Context.MODE_PRIVATE);

        // Nombres y avatares

        defaultNames = getResources().getStringArray(R.array.jugadores);

        avatars = new ImageView[4];
        avatars[0] = findViewById(R.id.avatar_jugador);
        avatars[1] = findViewById(R.id.avatar_derecho);
        avatars[2] = findViewById(R.id.avatar_compi);
        avatars[3] = findViewById(R.id.avatar_izquierdo);

        borders = new ImageView[4];
        borders[0] = findViewById(R.id.borde_jugador);
        borders[1] = findViewById(R.id.borde_derecho);
        borders[2] = findViewById(R.id.borde_compi);
        borders[3] = findViewById(R.id.borde_izquierdo);

        botButtons = new ImageView[4];
        botButtons[0] = findViewById(R.id.bot_jugador);
        botButtons[1] = findViewById(R.id.bot_derecho);
        botButtons[2] = findViewById(R.id.bot_compi);
        botButtons[3] = findViewById(R.id.bot_izquierdo);

        stars = new ImageView[4][3];
        stars[0][0] = findViewById(R.id.estrella_jugador_1);
        stars[0][1] = findViewById(R.id.estrella_jugador_2);
        stars[0][2] = findViewById(R.id.estrella_jugador_3);
        stars[1][0] = findViewById(R.id.estrella_derecho_1);
        stars[1][1] = findViewById(R.id.estrella_derecho_2);
        stars[1][2] = findViewById(R.id.estrella_derecho_3);
        stars[2][0] = findViewById(R.id.estrella_compi_1);
        stars[2][1] = findViewById(R.id.estrella_compi_2);
        stars[2][2] = findViewById(R.id.estrella_compi_3);
        stars[3][0] = findViewById(R.id.estrella_izquierdo_1);
        stars[3][1] = findViewById(R.id.estrella_izquierdo_2);
        stars[3][2] = findViewById(R.id.estrella_izquierdo_3);

        avatarColors = new int[4];
        avatarColors[0] = getResources().getColor(R.color.avatar_amarillo);
        avatarColors[1] = getResources().getColor(R.color.avatar_azul);
        avatarColors[2] = getResources().getColor(R.color.avatar_rojo);
        avatarColors[3] = getResources().getColor(R.color.avatar_verde);

        borderDrawables = new int[4];
        borderDrawables[0] = R.drawable.shape_borde_amarillo;
        borderDrawables[1] = R.drawable.shape_borde_azul;
        borderDrawables[2] = R.drawable.shape_borde_rojo;
        borderDrawables[3] = R.drawable.shape_borde_verde;

        String[] defaultPlayerNames = getResources().getStringArray(R.array.jugadores_ini);
        playerNames = new String[4];
        playerNames[0] = prefs.getString("jugador0", defaultPlayerNames[0]);
        playerNames[1] = prefs.getString("jugador1", defaultPlayerNames[1]);
        playerNames[2] = prefs.getString("jugador2", defaultPlayerNames[2]);
        playerNames[3] = prefs.getString("jugador3", defaultPlayerNames[3]);

        isHuman = new boolean[4];
        // The first run defaults to one human in seat 0 and bots elsewhere.
        isHuman[0] = prefs.getBoolean("humano0", true);
        isHuman[1] = prefs.getBoolean("humano1", false);
        isHuman[2] = prefs.getBoolean("humano2", false);
        isHuman[3] = prefs.getBoolean("humano3", false);

        colorOffset = prefs.getInt("color", 0);
        // Must run after the avatars, borders, colors and offset are set, because it reads all of
        // them.
        updateColors();
        Button cambiar_colores = findViewById(R.id.boton_cambiar_colores);
        cambiar_colores.setOnClickListener(v -> rotateColors(v));

        // Levels load before updateBotButtons, because updateStars reads them.
        levels = new int[4];
        for (int i = 0; i < 4; i++) {
            loadLevel(i);
        }

        for (int i = 0; i < 4; i++) {
            loadAvatar(i);
        }
        for (int i = 0; i < 4; i++) {
            avatars[i].setOnClickListener(new AvatarClickListener(i));
        }

        updateBotButtons();
        for (int i = 0; i < 4; i++) {
            botButtons[i].setOnClickListener(new BotToggleListener(i));
        }

        startSpinner = findViewById(R.id.inicio);
        ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(
                this, R.array.config_inicio, android.R.layout.simple_spinner_item);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startSpinner.setAdapter(aa);

        speedSeekBar = findViewById(R.id.rapidez);
        // The max is set before setProgress, so the saved progress is not clamped to the default
        // max.
        speedSeekBar.setMax(getResources().getInteger(R.integer.rango_rapidez));

        teamModeCheck = findViewById(R.id.modo_equipo);
        stopDiceCheck = findViewById(R.id.parar_dado);
        soundCheck = findViewById(R.id.sonido);

        int start = prefs.getInt("inicio", 0);
        // The saved position must fit config_inicio. The adapter is set above so it can.
        startSpinner.setSelection(start);

        int halfRange = getResources().getInteger(R.integer.rango_rapidez) / 2;
        int speed = getResources().getInteger(R.integer.max_rapidez) - prefs.getInt("rapidez", halfRange);
        speedSeekBar.setProgress(speed);

        boolean teamMode = prefs.getBoolean("modo_equipo", false);
        teamModeCheck.setChecked(teamMode);

        boolean stopDice = prefs.getBoolean("parar_dado", false);
        stopDiceCheck.setChecked(stopDice);

        boolean sound = prefs.getBoolean("sonido", true);
        soundCheck.setChecked(sound);

        ImageButton boton_jugar = findViewById(R.id.boton_jugar);
        boton_jugar.setOnClickListener(view -> startGame(prefs, view));
    }
}
