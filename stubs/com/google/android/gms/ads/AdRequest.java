/*
 * Stand-in for the ads SDK's ad request: an empty request, there being no ad network here.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
