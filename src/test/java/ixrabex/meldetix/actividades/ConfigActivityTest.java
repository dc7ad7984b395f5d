/*
 * Drives the game setup screen under Robolectric. It taps the avatar, bot and colour buttons and
 * checks the picture and the level stars each seat shows. It then checks that Play refuses a table
 * with no human seat. Once seat 0 is human again, Play must save every setting to
 * MeldetixConfigFILE and start MeldetixActivity with the ad-free flag passed through.
 */
package ixrabex.meldetix.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ixrabex.meldetix.R;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * Reads back the drawable resource the view's image was created from, through its Robolectric
     * shadow, so that images compare as resource ids.
     */
    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts how many of the given star views are visible. With the three ids of one seat's stars,
     * a result of 2 means that seat shows level 2.
     */
    private static int stars(ConfigActivity config, int... ids) {
        int shown = 0;
        for (int id : ids) {
            shown += config.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void seatsNamesColoursAndPlaySavesTheSettings() {
        // The ad-free extra is set here only so the end of the test can check that Play passes it
        // on to the game screen.
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class,
                new Intent().putExtra("ixrabex.meldetix.sin_anuncios", true)).setup().get();
        int[] rightStars = {R.id.estrella_derecho_1, R.id.estrella_derecho_2, R.id.estrella_derecho_3};

        // jero (level 2) sits on the right; the next free name is lola (level 3).
        ImageView right = config.findViewById(R.id.avatar_derecho);
        assertEquals(R.drawable.jero, drawable(right));
        assertEquals(2, stars(config, rightStars));
        right.performClick();
        assertEquals(R.drawable.lola, drawable(right));
        assertEquals(3, stars(config, rightStars));
        // lola is taken now, so the next tap wraps round to the only free name, jero.
        right.performClick();
        assertEquals(R.drawable.jero, drawable(right));
        // A third tap moves from jero back to lola, which is the name later saved as jugador1.
        right.performClick();

        // Seat 0 is human and shows no stars; as a bot it shows kiriko's one star.
        int[] playerStars = {R.id.estrella_jugador_1, R.id.estrella_jugador_2, R.id.estrella_jugador_3};
        ImageView playerBot = config.findViewById(R.id.bot_jugador);
        assertEquals(R.drawable.boton_humano, drawable(playerBot));
        assertEquals(0, stars(config, playerStars));
        playerBot.performClick();
        assertEquals(R.drawable.boton_bot, drawable(playerBot));
        assertEquals(1, stars(config, playerStars));

        // Each tap on the colour button gives every seat the colour of the seat on its left.
        int yellow = config.getResources().getColor(R.color.avatar_amarillo);
        int green = config.getResources().getColor(R.color.avatar_verde);
        assertEquals(yellow, ((ColorDrawable) config.findViewById(R.id.avatar_jugador).getBackground()).getColor());
        // After one tap seat 0 takes green and the right seat takes the yellow that seat 0 had;
        // this is the setting later saved as color 3.
        config.findViewById(R.id.boton_cambiar_colores).performClick();
        assertEquals(green, ((ColorDrawable) config.findViewById(R.id.avatar_jugador).getBackground()).getColor());
        assertEquals(yellow, ((ColorDrawable) config.findViewById(R.id.avatar_derecho).getBackground()).getColor());

        // With no human seat, Play warns and stays.
        config.findViewById(R.id.boton_jugar).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(config.getString(R.string.sin_humanos), String.valueOf(shadowOf(warning).getMessage()));
        // No intent was started and the screen stays open, so the warning stops Play entirely.
        assertNull(shadowOf(config).getNextStartedActivity());
        assertFalse(config.isFinishing());

        // Seat 0 goes back to human, which is why humano0 is saved as true while seat 1 is still a
        // bot.
        playerBot.performClick();
        ((Spinner) config.findViewById(R.id.inicio)).setSelection(2);
        ((SeekBar) config.findViewById(R.id.rapidez)).setProgress(70);
        ((CheckBox) config.findViewById(R.id.modo_equipo)).setChecked(true);
        ((CheckBox) config.findViewById(R.id.parar_dado)).setChecked(true);
        ((CheckBox) config.findViewById(R.id.sonido)).setChecked(false);
        config.findViewById(R.id.boton_jugar).performClick();

        SharedPreferences saved = config.getSharedPreferences("MeldetixConfigFILE", Context.MODE_PRIVATE);
        assertEquals("lola", saved.getString("jugador1", null));
        assertTrue(saved.getBoolean("humano0", false));
        assertFalse(saved.getBoolean("humano1", true));
        assertEquals(3, saved.getInt("color", -1));
        assertEquals(2, saved.getInt("inicio", -1));
        // The speed bar is stored inverted: progress 70 is saved as 100 - 70 = 30.
        assertEquals(100 - 70, saved.getInt("rapidez", -1));
        assertTrue(saved.getBoolean("modo_equipo", false));
        assertTrue(saved.getBoolean("parar_dado", false));
        assertFalse(saved.getBoolean("sonido", true));
        Intent game = shadowOf(config).getNextStartedActivity();
        assertEquals(MeldetixActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("ixrabex.meldetix.sin_anuncios", false));
        // Play both starts the game and closes the setup screen.
        assertTrue(config.isFinishing());
    }
}
