package ixrabex.meldetix;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.widget.ImageView;

import ixrabex.meldetix.actividades.ConfigActivity;
import ixrabex.meldetix.actividades.MeldetixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        config.findViewById(R.id.bot_jugador).performClick(); // all bots? then warn
        config.findViewById(R.id.bot_jugador).performClick();
        config.findViewById(R.id.boton_jugar).performClick();
        Intent next = Shadows.shadowOf(config).getNextStartedActivity();
        System.out.println("next " + next);
        ActivityController<MeldetixActivity> c = Robolectric.buildActivity(MeldetixActivity.class, next).setup();
        MeldetixActivity a = c.get();
        View board = a.findViewById(R.id.tablero);
        int[] loc = new int[2];
        board.getLocationInWindow(loc);
        System.out.println("board " + board.getWidth() + "x" + board.getHeight() + " at " + loc[0] + "," + loc[1]);
        a.findViewById(R.id.mesa).getLocationInWindow(loc);
        System.out.println("mesa at " + loc[0] + "," + loc[1]);
        SoundPool sp = ReflectionHelpers.getField(a, "soundPool");
        int[] raws = {R.raw.dado1, R.raw.dado2, R.raw.dado3, R.raw.dado4, R.raw.dado5, R.raw.dado6, R.raw.cuenta_dado, R.raw.humano,
                R.raw.sacar_ficha, R.raw.mover_ficha, R.raw.nomov, R.raw.comer_ficha, R.raw.ficha_fin, R.raw.gana, R.raw.pierde, R.raw.tarjeta};
        for (int r : raws) { Shadows.shadowOf(sp).notifyResourceLoaded(r, true); System.out.println("ids " + java.util.Arrays.toString((int[]) ReflectionHelpers.getField(a, "soundIds"))); }
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Object st = ReflectionHelpers.getField(a, "currentState");
            if (i % 10 == 0) System.out.println(i + " state " + st);
        }
        String[][] pos = ReflectionHelpers.getField(a, "tokenPositions");
        for (String[] row : pos) System.out.println(String.join(" ", row));
    }
}
