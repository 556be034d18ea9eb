// Stand-in for the ad service's full-screen (interstitial) ad, which cannot be had here: it
// loads nothing and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    /** No ad service: nothing is loaded. */
    public void loadAd() {
    }

    /** Shows the loaded ad; with nothing loaded, nothing is shown. */
    public void show() {
    }
}
