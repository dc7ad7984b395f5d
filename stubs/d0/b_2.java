/*
 * Stand-in for the application base class that MeldetixApp extends, from a library that cannot be
 * had here: a plain android.app.Application.
 */
package d0;

import android.app.Application;

public class b_2 extends Application {
}
