// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataUtils {
    private DataUtils() {
    }

    /** Converts a Bundle to JSON; nested bundles become nested objects. */
    public static JSONObject bundleToJSON(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            json.put(key, value instanceof Bundle ? bundleToJSON((Bundle) value) : JSONObject.wrap(value));
        }
        return json;
    }
}
