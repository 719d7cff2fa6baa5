// Stand-in for the Parse SDK (push service, not rebuilt): keeps the keys it was initialized with.
// Unlike the real SDK it may be initialized again, as each Robolectric test creates the Application.
package com.parse;

import android.content.Context;

public class Parse {

    private static String applicationId;
    private static String clientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationId = applicationId;
        Parse.clientKey = clientKey;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static String getClientKey() {
        return clientKey;
    }
}
