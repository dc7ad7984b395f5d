/*
 * Drives the tutorial the way a user reaches it, under Robolectric. It opens the main menu with
 * its start flags already stored, clicks the tutorial button, builds the tutorial from the intent
 * the menu started, and pages through all five pages. Along the way it checks which arrow is
 * enabled at each end. It also checks that reaching the last page logs tutorial_complete once,
 * even when the end is reached a second time, and that the home button finishes the activity.
 */
package ixrabex.meldetix.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import ixrabex.meldetix.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * Counts analytics events in what Robolectric captured from android.util.Log under the
     * FirebaseAnalytics tag, keeping the messages that start with the event name; callers compare
     * it with an exact number, so any other log line starting that way changes the count.
     */
    private static long completions() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("tutorial_complete")).count();
    }

    @Test
    public void fivePagesWithTheirEndsAndClose() {
        // commit writes synchronously, so both flags are stored before the menu activity is
        // created on the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("init", Context.MODE_PRIVATE).edit()
                .putBoolean("consentimiento", true).putBoolean("mostradoV11", true).commit();
        InicioActivity menu = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // Runs whatever the menu posted to the main looper during setup, before the button is
        // clicked.
        ShadowLooper.idleMainLooper();
        menu.findViewById(R.id.boton_tut).performClick();
        // Under Robolectric the click only records the intent; the tutorial is then built from
        // that same intent, so whatever the menu put in it reaches the activity.
        Intent open = shadowOf(menu).getNextStartedActivity();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, open).setup().get();
        TextView title = tutorial.findViewById(R.id.titulo_tutorial);

        assertFalse(tutorial.findViewById(R.id.boton_izquierda).isEnabled());
        assertEquals(tutorial.getString(R.string.titulo_tutorial_0), title.getText().toString());
        // Four clicks take page 0 to page 4, and the right arrow must be enabled before each one.
        for (int page = 1; page <= 4; page++) {
            assertTrue(tutorial.findViewById(R.id.boton_derecha).isEnabled());
            tutorial.findViewById(R.id.boton_derecha).performClick();
        }
        assertEquals(tutorial.getString(R.string.titulo_tutorial_4), title.getText().toString());
        assertFalse(tutorial.findViewById(R.id.boton_derecha).isEnabled());
        assertTrue(tutorial.findViewById(R.id.boton_izquierda).isEnabled());
        assertEquals(1, completions());

        // Back a page and to the end again: next comes back, and the completion is not logged twice.
        tutorial.findViewById(R.id.boton_izquierda).performClick();
        assertEquals(tutorial.getString(R.string.titulo_tutorial_3), title.getText().toString());
        assertTrue(tutorial.findViewById(R.id.boton_derecha).isEnabled());
        tutorial.findViewById(R.id.boton_derecha).performClick();
        assertEquals(1, completions());

        tutorial.findViewById(R.id.boton_casa).performClick();
        assertTrue(tutorial.isFinishing());
    }
}
