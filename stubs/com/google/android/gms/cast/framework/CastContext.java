// Stand-in for the Google Cast SDK's cast context (play-services-cast-framework), which works only
// through Google Play services on a phone: one per application, holding the session manager.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

    private static CastContext sharedInstance;

    private final Context appContext;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context appContext) {
        this.appContext = appContext;
    }

    /** One shared instance per application (a new application, as each host test makes, gets a new one). */
    public static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sharedInstance == null || sharedInstance.appContext != app) {
            sharedInstance = new CastContext(app);
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
