// Stand-in for the Google Mobile Ads SDK (play-services-ads), an ad service that works only through
// Google Play services on a phone: nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
