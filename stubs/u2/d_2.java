/*
 * Stand-in for the outside call the menu makes when no startup dialog applies. Its library cannot
 * be had here, so it does nothing.
 */
package u2;

import android.app.Activity;

public class d_2 {

    public static void d(Activity activity) {
    }
}
