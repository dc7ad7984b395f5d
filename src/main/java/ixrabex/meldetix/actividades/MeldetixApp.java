package ixrabex.meldetix.actividades;

import d0.b_2;

/**
 * Adds no startup work beyond super.onCreate.
 */
public class MeldetixApp extends b_2 {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
