// Stand-in for Google Play services' result callback (play-services-basement), which works only through
// Google Play services on a phone.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
