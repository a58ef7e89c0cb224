package com.amazon.device.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for reading and writing into JSONObjects. Provides guards against invalid inputs.
 */
class JsonHelper {
    /**
     * Gets a boolean value in a JSONObject or defaultValue if the value does not exist.
     *
     * @param jsonObject
     *            The JSONObject.
     * @param key
     *            The key for the value.
     * @param defaultValue
     *            The value to be returned if missing.
     * @return The boolean in the JSONObject.
     */
    protected static boolean getBoolean(JSONObject jsonObject, final String key, final boolean defaultValue) {
        // jsonObject must be non-null. A missing key gives defaultValue.
        return jsonObject.optBoolean(key, defaultValue);
    }

    /**
     * Gets an integer value from a JSONObject or defaultValue.
     *
     * @param jsonObject
     *            The JSONObject.
     * @param key
     *            The key for the value.
     * @param defaultValue
     *            The value to be returned if missing.
     * @return The integer value from the JSONObject.
     */
    protected static int getInt(JSONObject jsonObject, final String key, final int defaultValue) {
        return jsonObject.optInt(key, defaultValue);
    }

    /**
     * Parses a JSON string into a new JSONObject.
     * @param json The JSON string to parse.
     * @return The JSONObject built from the JSON string, or null if it cannot be parsed.
     */
    protected static JSONObject parseJson(final String json) {
        // Malformed JSON yields null instead of an exception, so callers must check for null.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException ex) {
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Gets a string value from a JSONObject or defaultValue.
     *
     * @param jsonObject
     *            The JSONObject.
     * @param key
     *            The key for the value.
     * @param defaultValue
     *            The value to be returned if missing.
     * @return The string value from the JSONObject.
     */
    protected static String getString(final JSONObject jsonObject, final String key, final String defaultValue) {
        // jsonObject must be non-null. A missing key gives defaultValue.
        return jsonObject.optString(key, defaultValue);
    }

    /**
     * A failed put is ignored and the key is simply left out.
     */
    protected static void putInt(JSONObject amazonTags, String key, int i) {
        try {
            amazonTags.put(key, i);
        } catch (JSONException e) {
        }
    }

    protected static void putLong(JSONObject jsonObject, String key, long longValue) {
        try {
            jsonObject.put(key, longValue);
        } catch (JSONException e) {
        }
    }

    protected static void putString(JSONObject jsonObject, String key, String stringValue) {
        // Null and empty strings are never written, so the key is absent rather than empty.
        if (stringValue == null || stringValue.equals("")) {
            return;
        }
        try {
            jsonObject.put(key, stringValue);
        } catch (JSONException e) {
        }
    }

}
