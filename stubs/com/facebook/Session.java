// Stand-in for the Facebook SDK's Session (sign-in service, not rebuilt). Opening a session issues a
// token on this device and keeps it, so a later session for the same application starts
// CREATED_TOKEN_LOADED; every state change is reported to the session's callback.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String SAVED_APPLICATION_ID = "com.facebook.Session.applicationId";
    private static Session activeSession;

    private final Context context;
    private final String applicationId;
    private SessionState state;
    private String token;
    private StatusCallback callback;

    private Session(Context context, String applicationId) {
        this.context = context.getApplicationContext();
        this.applicationId = String.valueOf(applicationId);
        token = tokens().getString(this.applicationId, null);
        state = token == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
    }

    private SharedPreferences tokens() {
        return context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
    }

    /** The session saved in the bundle, or null when it holds none. */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        String applicationId = bundle.getString(SAVED_APPLICATION_ID);
        if (applicationId == null) {
            return null;
        }
        Session session = new Session(context, applicationId);
        session.callback = callback;
        return session;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Ignores allowLoginUI and takes the application id from the previous active session, or the
     * text "null" without one; the real SDK reads the id from the app's metadata.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity, activeSession == null ? null : activeSession.applicationId);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    /**
     * Opens at once on the caller's thread with no login screen, making up a token if none is
     * saved; the real SDK signs in through a login activity and reports OPENED later.
     */
    public void openForRead(OpenRequest request) {
        callback = request.callback;
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens().edit().putString(applicationId, token).commit();
        }
        setState(SessionState.OPENED);
    }

    public void closeAndClearTokenInformation() {
        token = null;
        tokens().edit().remove(applicationId).commit();
        setState(SessionState.CLOSED);
    }

    private void setState(SessionState newState) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, null);
        }
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return token;
    }

    public static class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
