// Stand-in for Google Play services' pending result (play-services-basement), which works only through
// Google Play services on a phone.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
