// Stand-in for Urban Airship's PushManager (push service, not rebuilt): keeps the user's choice.
package com.urbanairship.push;

public class PushManager {

    private boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
