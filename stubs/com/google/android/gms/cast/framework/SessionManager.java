// Stand-in for the Google Cast SDK's session manager (play-services-cast-framework), which works only
// through Google Play services on a phone: no session until the cast button starts one.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SessionManager {

    private final Map<SessionManagerListener<?>, Class<?>> listeners = new LinkedHashMap<>();
    private CastSession currentSession;

    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.put(listener, sessionClass);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    /** The cast button with no session: a session with the stand-in receiver starts. */
    void startSession() {
        CastSession session = new CastSession();
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    /** The cast button with a session: it ends. */
    void endSession() {
        CastSession session = currentSession;
        currentSession = null;
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnded(session, 0);
        }
    }

    @SuppressWarnings("unchecked")
    private List<SessionManagerListener<Session>> listenersFor(Session session) {
        List<SessionManagerListener<Session>> result = new ArrayList<>();
        for (Map.Entry<SessionManagerListener<?>, Class<?>> entry : listeners.entrySet()) {
            if (entry.getValue().isInstance(session)) {
                result.add((SessionManagerListener<Session>) entry.getKey());
            }
        }
        return result;
    }
}
