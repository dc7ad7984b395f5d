package ixrabex.meldetix.actividades;

import android.app.Application;

/**
 * Adds no startup work beyond super.onCreate.
 */
public class MeldetixApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
