package app.util;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.k;

public class AdHelper {

    public static void loadBanner(AdView adView) {
        if (adView != null) {
            adView.loadAd();
        }
    }

    public static void loadInterstitial(k interstitialAd) {
        if (interstitialAd != null) {
            interstitialAd.loadAd();
        }
    }
}
