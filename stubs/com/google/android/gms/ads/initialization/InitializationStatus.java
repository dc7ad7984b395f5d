/*
 * Stand-in for the ads SDK's initialisation status, handed to the listener of MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
