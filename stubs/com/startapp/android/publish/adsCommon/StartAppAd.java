// Stand-in for the StartApp ads SDK's ad class (com.startapp:inapp-sdk, not served here): plain, it does
// nothing.
package com.startapp.android.publish.adsCommon;

public class StartAppAd {

    public static void disableSplash() {
    }
}
