/*
 * Holds the static data for the settings screen: five titled sections of rows, plus separate lists
 * and single rows for privacy, plan, calls, workspace and Google. Each row's six strings read as
 * id, title, summary, icon name, colour name and the id again. Every one of the 23 row ids is a
 * key in SettingsIndex.index, which supplies the object that opens that row's page. The sections
 * Saving, Search & apps and Learn pass null as their note.
 */
package app.ui;

import java.util.List;

/**
 * Abstract and holding only static fields, all built once when the class initializes.
 */
public abstract class SettingsCatalog {

    // Settings groups: a title, an optional note and the group's rows
    public static final List<RecordHolder> sections = kotlin.collections.CollectionsKt.listOf(new RecordHolder[]{
        new RecordHolder("Records", "What new records start with, and which types and companies are used.", kotlin.collections.CollectionsKt.listOf(new SettingsGroup[]{
            new SettingsGroup("defaults", "Defaults by name", "Pre-fill team, salesperson, priority ...", "edit", "Purple", "defaults"),
            new SettingsGroup("required", "Required fields & allowed types", "Extra mandatory fields, hide types", "lock", "Orange", "required"),
            new SettingsGroup("custom", "Custom record types", "Administrator-approved extra models", "plus", "Indigo", "custom"),
            new SettingsGroup("company", "Company", "Which company new records go to", "person", "Blue", "company")})),
        new RecordHolder("Saving", null, kotlin.collections.CollectionsKt.listOf(new SettingsGroup[]{
            new SettingsGroup("attachments", "Attachments", "Size limit and allowed file types", "paperclip", "Gray", "attachments"),
            new SettingsGroup("attach_files", "Files from WhatsApp & sharing", "Shared files, voice notes, folder access", "paperclip", "Green", "attach_files"),
            new SettingsGroup("smart", "Checks and rules", "Warnings before saving, automatic priorities and tags", "bolt", "Orange", "smart")})),
        new RecordHolder("Search & apps", null, kotlin.collections.CollectionsKt.listOf(new SettingsGroup[]{
            new SettingsGroup("search", "Search & recents", "Models searched, open single match, recents", "search", "Teal", "search"),
            new SettingsGroup("apps", "Apps & shortcuts", "Choose, order and pin apps; own shortcuts", "grid", "Blue", "apps"),
            new SettingsGroup("recents", "Recent & favourites", "Records you opened or starred", "clock", "Gray", "recents")})),
        new RecordHolder("Your data", "Backups contain settings only, never passwords or keys.", kotlin.collections.CollectionsKt.listOf(new SettingsGroup[]{
            new SettingsGroup("export", "Export history (CSV)", "The last captures as a spreadsheet file", "file", "Green", "export"),
            new SettingsGroup("backup", "Back up / restore settings", "Copy as JSON or paste to restore", "copy", "Green", "backup")})),
        new RecordHolder("Learn", null, kotlin.collections.CollectionsKt.listOf(new SettingsGroup[]{
            new SettingsGroup("practice", "Practice mode", "Try everything with sample text - nothing is sent", "play", "Purple", "practice"),
            new SettingsGroup("help", "Help & guide", "Searchable guide in English, Hindi and Gujarati", "book", "Blue", "help")}))
    });

    // privacy rows: saving and retention, safety, and the optional AI reading
    public static final List<SettingsGroup> privacyItems = kotlin.collections.CollectionsKt.listOf(new SettingsGroup[]{
        new SettingsGroup("saving", "Saving, privacy & retention", "Review step, what goes into notes, how long data is kept", "shield", "Blue", "saving"),
        new SettingsGroup("safety", "Safety & data", "What the app can and cannot do; delete all app data", "lock", "Red", "safety"),
        new SettingsGroup("ai", "AI reading (optional)", "Claude vision with your own key - off by default", "sparkle", "Gray", "ai")});

    // plan rows: the Odoo plan and the Google calendar/tasks area
    public static final List<SettingsGroup> planItems = kotlin.collections.CollectionsKt.listOf(new SettingsGroup[]{
        new SettingsGroup("plan", "Plan", "Odoo activities, meetings and tasks - see, add, mark done", "plan", "Indigo", "plan"),
        new SettingsGroup("google_area", "Google Calendar & Tasks area", "Your phone calendar and Google Tasks, separate from Odoo", "calendar", "Blue", "google_area")});

    // calls rows: recent calls and pasting an Odoo link
    public static final SettingsGroup callsRecentItem = new SettingsGroup("calls_recent", "Recent calls", "Calls from the last days with the matching Odoo record", "phone", "Green", "calls_recent");
    /**
     * Like callsRecentItem, this is a bare row rather than a list. Its id maps in SettingsIndex to
     * a MappingFunction, not a SettingsPageFactory.
     */
    public static final SettingsGroup odooLinkItem = new SettingsGroup("odoo_link", "Paste Odoo link", "Fill in the address you copied", "link", "Purple", "odoo_link");

    /**
     * A one-row list, unlike the bare SettingsGroup fields above; its id maps to
     * MappingFunction(29) in SettingsIndex.
     */
    public static final List<SettingsGroup> workspaceItems = kotlin.collections.CollectionsKt.listOf(
        new SettingsGroup("workspace", "Workspace", "Your role, shortcuts and forms - set up for your job", "bolt", "Orange", "workspace"));

    /**
     * Also a one-row list. Its id, google, differs from google_area in planItems: SettingsIndex
     * sends google to SettingsPageFactory(7) and google_area to MappingFunction(25), so the two
     * rows are served by different entries.
     */
    public static final List<SettingsGroup> googleItems = kotlin.collections.CollectionsKt.listOf(
        new SettingsGroup("google", "Google Calendar & Tasks", "Which calendar, Google Tasks sign-in", "calendar", "Orange", "google"));

    // where settings without a row of their own are found; the list is built but not kept
    static {
        // Each of the nineteen pairs is an id and a menu path whose levels are separated by " > ".
        // None of these ids is a key in SettingsIndex, so they have no page factory. The listOf
        // call runs once, when the class initializes.
        kotlin.collections.CollectionsKt.listOf(new kotlin.Pair[]{new kotlin.Pair("account", "Settings > Odoo account"),
            new kotlin.Pair("capture_method", "Settings > Capture & + button"),
            new kotlin.Pair("autoclose", "Settings > Capture"),
            new kotlin.Pair("shot_default", "Settings > Capture"),
            new kotlin.Pair("language", "Settings > Capture & + button > Text language"),
            new kotlin.Pair("bubble_settings", "Settings > Capture > Floating + button (the Bubble screen: auto-hide, size, side, fade)"),
            new kotlin.Pair("bubble_state", "Settings > Capture > Floating + button (Bubble screen)"),
            new kotlin.Pair("bubble_hide1", "Settings > Capture > Floating + button (Bubble screen)"),
            new kotlin.Pair("bubble_hide8", "Settings > Capture > Floating + button (Bubble screen)"),
            new kotlin.Pair("bubble_show", "Settings > Capture > Floating + button (Bubble screen)"),
            new kotlin.Pair("bubble_reset", "Settings > Capture > Floating + button (Bubble screen)"),
            new kotlin.Pair("selfcheck", "Settings > Capture & + button > Capture self-check"),
            new kotlin.Pair("privacy_text", "Settings > Privacy & safety (footer)"),
            new kotlin.Pair("reset", "Settings > bottom (Reset all settings)"),
            new kotlin.Pair("notifications", "Settings > Notifications & My day"),
            new kotlin.Pair("appearance", "Settings > Appearance"),
            new kotlin.Pair("setup_guide", "Settings > Help (Setup guide)"),
            new kotlin.Pair("calls", "Settings > Calls"),
            new kotlin.Pair("calendar_access", "Settings > My work > Phone calendar access")});
    }
}
