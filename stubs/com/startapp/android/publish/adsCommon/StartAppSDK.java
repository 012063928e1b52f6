// Stand-in for the StartApp ads SDK (com.startapp:inapp-sdk, not served here): plain, it does nothing.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {

    public static void init(Activity activity, String appId, boolean returnAdsEnabled) {
    }

    public static void enableReturnAds(boolean enable) {
    }
}
