package app.activity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonOptions {

    /**
     * Reads {@code key} as a boolean, using {@code fallback} when the value is
     * missing or is not a {@link Boolean}.
     *
     * @param element JSON value to read the flag from
     * @param key     field name to look up
     * @param fallback value returned when {@code key} holds no boolean
     * @return the value of {@code key}, or {@code fallback} when it holds no boolean
     */
    public static boolean optBoolean(JSONObject element, String key, boolean fallback) throws JSONException {
        // opt yields null for a missing key.
        Object present = element.opt(key);
        // A missing key, or a string such as "true", is not a Boolean, so either one yields
        // fallback.
        return present instanceof Boolean ? element.getBoolean(key) : fallback;
    }
}
