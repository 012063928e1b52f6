// Stand-in for the Google Mobile Ads SDK's ad request (play-services-ads), an ad service that works only
// through Google Play services on a phone.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
