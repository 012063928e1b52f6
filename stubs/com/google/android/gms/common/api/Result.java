// Stand-in for Google Play services' result type (play-services-basement), which works only through
// Google Play services on a phone.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
