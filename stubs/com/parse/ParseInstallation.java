// Stand-in for the Parse SDK's ParseInstallation (push service, not rebuilt): this device's
// installation, with its id and the values added to it once each.
package com.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParseInstallation {

    private static ParseInstallation current;

    private final String installationId = UUID.randomUUID().toString();
    private final Map<String, List<Object>> values = new HashMap<String, List<Object>>();

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }

    public String getInstallationId() {
        return installationId;
    }

    public synchronized void addUnique(String key, Object value) {
        if (!values.containsKey(key)) {
            values.put(key, new ArrayList<Object>());
        }
        if (!values.get(key).contains(value)) {
            values.get(key).add(value);
        }
    }

    public synchronized List<Object> getList(String key) {
        return values.get(key);
    }

    public void saveInBackground() {
        // The Parse service is not rebuilt: the installation stays on this device.
    }
}
