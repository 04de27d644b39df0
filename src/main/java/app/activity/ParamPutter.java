package app.activity;

import app.text2.StringUtils;
import java.util.LinkedHashMap;

public abstract class ParamPutter {

    /** Puts {@code value} under {@code key} unless it is null or blank or the key is already present. */
    public static final void putIfAbsentNonBlank(
            String key, String value, LinkedHashMap out) {
        if (value == null) {
            return;
        }
        if (StringUtils.isBlank(value)) {
            return;
        }
        // The first stored value wins; a later call for the same key never overwrites it.
        if (out.containsKey(key)) {
            return;
        }
        out.put(key, value);
    }
}
