// Stand-in for the Google Cast SDK's session listener (play-services-cast-framework), which works only
// through Google Play services on a phone: the session events the stand-in reports.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T extends Session> {
    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionEnded(T session, int error);

    void onSessionSuspended(T session, int reason);
}
