/*
 * Stand-in for the ad service's SDK, which is not rebuilt here: an ad request that carries nothing.
 * Only the members that the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
