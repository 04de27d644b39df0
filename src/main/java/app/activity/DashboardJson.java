package app.activity;

import app.velmelor.DailySummary;
import org.json.JSONObject;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerK.
 */
public abstract class DashboardJson {
    /** My day's list from the form its cache file keeps ([DailySummary.fromJson]). */
    public static DailySummary parseSummary(JSONObject json) {
        return DailySummary.fromJson(json);
    }
}
