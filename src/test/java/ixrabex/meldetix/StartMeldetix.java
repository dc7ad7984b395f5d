/*
 * Launches whichever activity the manifest marks as launcher and runs the main looper so that
 * start-up work and dialogs settle. It then prints the screen's class, the title of any dialog
 * that is showing, and every visible button with its enabled state.
 */
package ixrabex.meldetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: starts the manifest's launcher activity under Robolectric, lets the main
 * looper run and prints what the screen shows. Not a test; run it with -Dtest=StartMeldetix.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMeldetix {

    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry; if the package has none this
        // is null and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so its views exist before
        // the looper runs.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + Shadows.shadowOf(dialog).getTitle());
        }
        printButtons(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first. Only a Button's own visibility is checked, so visible
     * buttons inside hidden groups are still printed.
     */
    private static void printButtons(View view) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            Button button = (Button) view;
            System.out.println("Button: " + button.getText() + (button.isEnabled() ? " (enabled)" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printButtons(group.getChildAt(i));
            }
        }
    }
}
