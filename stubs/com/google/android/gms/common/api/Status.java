// Stand-in for Google Play services' status (play-services-basement), which works only through Google
// Play services on a phone: a status code, 0 meaning success.
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}
