package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to h1_2.
 */
public abstract class ActivityContext {

    /**
     * The context for a new activity's form calls (ActivityLookup): default_res_model, default_res_id
     * when resId > 0, and each prefill value as its default_ key.
     */
    public static org.json.JSONObject buildDefaults(int resId, String model, org.json.JSONObject prefill) {
        try {
            org.json.JSONObject context = new org.json.JSONObject().put("default_res_model", model);
            if (resId > 0) {
                context.put("default_res_id", resId);
            }
            if (prefill != null) {
                for (java.util.Iterator<String> keys = prefill.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    context.put("default_" + key, prefill.get(key));
                }
            }
            return context;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
