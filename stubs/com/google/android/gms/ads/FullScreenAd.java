/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network, ads load at once. */
package com.google.android.gms.ads;

import android.app.Activity;

/** What an interstitial and an app-open ad share: showing it shows and then dismisses it at once. */
public abstract class FullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
