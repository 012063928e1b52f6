// Stand-in for the Google Mobile Ads SDK's ad listener (play-services-ads), an ad service that works
// only through Google Play services on a phone.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
