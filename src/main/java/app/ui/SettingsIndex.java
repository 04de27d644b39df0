/*
 * Builds one map from each settings row id to the object that opens its page. Kotlin's mapOf keeps
 * insertion order, and if a key were repeated, only its last value would be kept. Seventeen ids go
 * to SettingsPageFactory instances numbered 0 through 16, each number used once. Six go to
 * MappingFunction instances numbered 24 through 29.
 */
package app.ui;

/** Each settings row id with the object that opens its page. */
public abstract class SettingsIndex {

    /**
     * Typed as Object, so readers must cast it to Map before a lookup; an id that is not listed
     * gives null from get.
     */
    public static final Object index = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("defaults", new MappingFunction(24)),
            new kotlin.Pair("required", new MappingFunction(26)),
            new kotlin.Pair("custom", new SettingsPageFactory(0)),
            new kotlin.Pair("company", new SettingsPageFactory(1)),
            new kotlin.Pair("saving", new SettingsPageFactory(2)),
            new kotlin.Pair("attachments", new SettingsPageFactory(3)),
            new kotlin.Pair("search", new SettingsPageFactory(4)),
            new kotlin.Pair("apps", new SettingsPageFactory(6)),
            new kotlin.Pair("google", new SettingsPageFactory(7)),
            new kotlin.Pair("ai", new SettingsPageFactory(8)),
            new kotlin.Pair("safety", new SettingsPageFactory(5)),
            new kotlin.Pair("export", new SettingsPageFactory(9)),
            new kotlin.Pair("backup", new SettingsPageFactory(10)),
            new kotlin.Pair("help", new SettingsPageFactory(11)),
            new kotlin.Pair("practice", new SettingsPageFactory(12)),
            new kotlin.Pair("recents", new SettingsPageFactory(13)),
            new kotlin.Pair("smart", new SettingsPageFactory(14)),
            new kotlin.Pair("attach_files", new SettingsPageFactory(15)),
            new kotlin.Pair("plan", new SettingsPageFactory(16)),
            new kotlin.Pair("google_area", new MappingFunction(25)),
            new kotlin.Pair("calls_recent", new MappingFunction(27)),
            new kotlin.Pair("odoo_link", new MappingFunction(28)),
            new kotlin.Pair("workspace", new MappingFunction(29))
        );

    /** [index] under the name the advanced settings rows read it by (ActionTask2 kind 27). */
    public static final Object factories = index;
}
