// Stand-in for the Google Cast SDK's session type (play-services-cast-framework), which works only
// through Google Play services on a phone.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
