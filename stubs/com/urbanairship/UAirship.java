// Stand-in for Urban Airship's UAirship (push service, not rebuilt): takeOff keeps the options and
// hands out one PushManager until land().
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship shared;

    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    /**
     * The application argument is ignored here, whereas the real takeOff keeps it.
     */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        shared = new UAirship(options);
    }

    public static synchronized void land() {
        shared = null;
    }

    public static synchronized boolean isFlying() {
        return shared != null;
    }

    public static synchronized UAirship shared() {
        if (shared == null) {
            throw new IllegalStateException("takeOff must be called first");
        }
        return shared;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
