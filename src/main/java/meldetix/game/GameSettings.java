/*
 * Holds the player and game settings in one shared object, starting from built-in defaults. The
 * no-argument constructor is private, so getInstance builds a default-valued object only when none
 * exists yet. The Context constructor reads the "MeldetixConfigFILE" preferences and resource
 * values, then stores itself as the shared instance, replacing any earlier one. The per-seat
 * getters index four-entry arrays directly, so seats run from 0 to 3.
 */
package meldetix.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ixrabex.meldetix.R;

public class GameSettings {
    private static GameSettings instance;

    private final int playerCount = 4;
    private String[] playerNames = {"kiriko", "jero", "rita", "manolito"};
    private boolean[] humanFlags = {true, false, false, false};

    /**
     * The constructor resets this to 0 and then adds the level of each computer seat.
     */
    private int totalLevel = 3;
    /**
     * Indexed by level minus one, so a level resource of 1 selects the first entry; levels must
     * lie between 1 and 3.
     */
    private final String[] levelStrategies = {
            "ixrabex.meldetix.jugadores.EstrategiaMeldetixBasica",
            "ixrabex.meldetix.jugadores.EstrategiaMeldetixMedia",
            "ixrabex.meldetix.jugadores.EstrategiaMeldetixPro"
    };
    private String[] strategies = {
            "ixrabex.meldetix.jugadores.EstrategiaMeldetixPro",
            "ixrabex.meldetix.jugadores.EstrategiaMeldetixPro",
            "ixrabex.meldetix.jugadores.EstrategiaMeldetixPro",
            "ixrabex.meldetix.jugadores.EstrategiaMeldetixPro"
    };

    private int color = 0;

    private int startSetup = 0;

    private boolean individual = true;

    private boolean diceStop = false;

    private int speed = 80;

    private boolean sound = true;


    private GameSettings() {
    }

    public static GameSettings getInstance() {
        if (instance == null) {
            instance = new GameSettings();
        }
        return instance;
    }

    public boolean isHuman(int seat) {
        return this.humanFlags[seat];
    }

    public boolean isIndividual() {
        return this.individual;
    }

    public int getColor() {
        return this.color;
    }

    public int getTotalLevel() {
        return this.totalLevel;
    }

    public String getStrategy(int seat) {
        return this.strategies[seat];
    }

    public int getStartSetup() {
        return this.startSetup;
    }

    public String getPlayerName(int seat) {
        return this.playerNames[seat];
    }

    public int getSpeed() {
        return this.speed;
    }

    public int getPlayerCount() {
        return this.playerCount;
    }

    public boolean isDiceStop() {
        return diceStop;
    }

    public boolean isSoundOn() {
        return sound;
    }

    public GameSettings(Context context) {

        Resources gameResources = context.getResources();
        SharedPreferences settings = context.getSharedPreferences("MeldetixConfigFILE", Context.MODE_PRIVATE);


        // The resource array supplies default names when no name is saved, so it needs at least
        // four entries.
        String[] names = context.getResources().getStringArray(R.array.jugadores_ini);
        this.playerNames[0] = settings.getString("jugador0", names[0]);
        this.playerNames[1] = settings.getString("jugador1", names[1]);
        this.playerNames[2] = settings.getString("jugador2", names[2]);
        this.playerNames[3] = settings.getString("jugador3", names[3]);

        this.humanFlags[0] = settings.getBoolean("humano0", this.humanFlags[0]);
        this.humanFlags[1] = settings.getBoolean("humano1", this.humanFlags[1]);
        this.humanFlags[2] = settings.getBoolean("humano2", this.humanFlags[2]);
        this.humanFlags[3] = settings.getBoolean("humano3", this.humanFlags[3]);

        this.totalLevel = 0;
        for (int seat = 0; seat < 4; seat++) {
            // For a name such as "rita" this looks up the integer resource "nivel_rita", so every
            // name, saved ones included, needs a matching integer resource.
            String aux = "nivel_" + this.playerNames[seat];
            int nivel = context.getResources().getInteger(context.getResources().getIdentifier(aux, "integer", context.getPackageName()));
            // Human seats still get a strategy below but add nothing to the total: with seat 0
            // human and levels 2, 3 and 1 on the other seats, totalLevel is 6.
            if (!this.humanFlags[seat]) {
                this.totalLevel += nivel;
            }
            this.strategies[seat] = this.levelStrategies[nivel - 1];
        }

        this.color = settings.getInt("color", this.color);

        this.startSetup = settings.getInt("inicio", this.startSetup);

        // "modo_equipo" (play in pairs) is the opposite of individual. The default !individual keeps
        // the current value when the key is missing.
        this.individual = !settings.getBoolean("modo_equipo", !this.individual);

        this.diceStop = settings.getBoolean("parar_dado", this.diceStop);

        this.sound = settings.getBoolean("sonido", this.sound);

        // The default speed is the middle of the range, using integer division: a maximum of 100
        // and a range of 90 give 100 - 45 = 55.
        this.speed = settings.getInt("rapidez", gameResources.getInteger(R.integer.max_rapidez) - gameResources.getInteger(R.integer.rango_rapidez) / 2);
        // Later getInstance calls return these loaded values instead of the defaults.
        instance = this;
    }
}
