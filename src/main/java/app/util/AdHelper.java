/*
 * Starts loading a banner or an interstitial ad; a null argument is ignored, so callers need no
 * null check of their own.
 */
package app.util;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {

    public static void loadBanner(AdView adView) {
        if (adView != null) {
            adView.loadAd();
        }
    }

    public static void loadInterstitial(InterstitialAd interstitialAd) {
        if (interstitialAd != null) {
            interstitialAd.loadAd();
        }
    }
}
