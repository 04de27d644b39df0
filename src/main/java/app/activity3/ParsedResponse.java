/*
 * Pairs a success flag with the JSON object it came with; both fields are set once and never
 * change.
 */
package app.activity3;

import org.json.JSONObject;

public final class ParsedResponse
{
    public final JSONObject json;
    public final boolean success;
    
    public ParsedResponse(final boolean success, final JSONObject json) {
        this.success = success;
        this.json = json;
    }
}
