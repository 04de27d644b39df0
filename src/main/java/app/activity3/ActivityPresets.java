/*
 * Fixed list of four activity presets, due 1, 2, 3 and 7 days out, built once at class load.
 */
package app.activity3;

import common.ListUtils;
import java.util.List;

public abstract class ActivityPresets
{
    public static final List presets;
    
    static {
        // The last argument fills activityType, e.g. "Call" or "To-Do".
        presets = ListUtils.listOf(new ActivityPreset[] { new ActivityPreset("Call tomorrow", 1, "Call", "phonecall", "Call"), new ActivityPreset("Send quotation", 2, "Send quotation", "default", "Email"), new ActivityPreset("Site visit", 3, "Site visit", "reminder", "To-Do"), new ActivityPreset("Follow up next week", 7, "Follow up", "reminder", "To-Do") });
    }
}
