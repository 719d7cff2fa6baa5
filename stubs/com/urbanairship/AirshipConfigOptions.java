// Stand-in for Urban Airship's AirshipConfigOptions (push service, not rebuilt): the options the app sets.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public String gcmSender;
    public String developmentAppKey;
    public String developmentAppSecret;
    public boolean inProduction = true;
    public String[] additionalGCMSenderIds;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
