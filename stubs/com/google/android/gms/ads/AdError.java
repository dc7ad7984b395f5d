/*
 * Stand-in for the ads SDK's error type; the stand-in ads never fail.
 */
package com.google.android.gms.ads;

public class AdError {
}
