/*
 * Keeps the whole settings catalog in memory as three fixed lists plus small lookups over them.
 * categories holds six area groups with title, subtitle, icon, colour and a longer text; items
 * holds 41 entries, each tagged by its second string with one of those six group ids; sections
 * regroups the same 41 item ids into four ordered sections, two of them flagged primary.
 * findCategory and itemsIn select from these lists, and containsWord gives a word-start text test
 * that works on strings such as the entries' space-separated keyword lists.
 */
package app.ui

/**
 * As a Kotlin object this is one instance built on first access, with its initializers run top to
 * bottom; the init block therefore runs before sections, categories and items are assigned, and
 * any code there that read them would see null.
 */
object SettingsCatalog2 {
    /**
     * Returns the first group whose id equals the argument exactly, case included. The only ids
     * that succeed are the six in categories: account, capture, work, smart, look and privacy.
     * first throws NoSuchElementException for anything else, including the section ids setup,
     * daily, tuning and advanced, so callers must pass a group id, not a section id. For example
     * findCategory("work") yields the Calls and calendar group.
     */
    fun findCategory(id: String): SettingsGroup = categories.first { it.id == id }
    /**
     * Builds a new ArrayList on each call, so the caller may change it without touching items, and
     * keeps the order the entries have in items. Both tests must hold: the entry's category must
     * equal the argument and its primary flag must equal the given flag. An unknown category gives
     * an empty list rather than an error, unlike findCategory.
     */
    fun itemsIn(category: String, primary: Boolean): ArrayList<SettingItem> = items.filterTo(ArrayList()) { it.category == category && it.primary == primary }

    // True when the word occurs at the start of the text or right after a character that is not a letter or digit.
    fun containsWord(text: String, word: String): Boolean {
        // Searches case-sensitively: indexOf compares chars exactly, so "Login" is not found in
        // "login log in". Each hit is judged only by the character before it; nothing after it is
        // checked, so the word may end in the middle of a longer token.
        var at = text.indexOf(word)
        // Walks the occurrences from left to right and stops at the first one that starts a word;
        // when indexOf returns -1, none remain.
        while (at >= 0) {
            // True means the hit sits inside a longer token. Worked example: text "reset
            // defaults", word "set": the hit at 2 has 'e' before it, so isWord2 is true and the
            // loop goes on. Letters of any script count, following Char.isLetterOrDigit, while a
            // hyphen, space, colon or plus sign counts as a boundary, so "hide" is found in
            // "auto-hide" because '-' precedes it.
            val isWord2 = at > 0 && (text[at - 1].isLetterOrDigit())
            // A hit at index 0 lands here because the at > 0 guard makes isWord2 false, so a word
            // at the very start always matches; for example "log" is found in "login log in" at 0,
            // even though it is only the start of login.
            if (!isWord2) return true
            // Restarting at at + 1 rather than after the whole word lets overlapping hits be tried
            // too. Continuing the "set" example, the search from 3 finds nothing and the loop
            // ends; with word "in" in "login log in", the hit at 3 follows 'g', the next search
            // finds 10 after a space, and the function returns true.
            at = text.indexOf(word, at + 1)
        }
        // Reached when no occurrence begins at a word boundary, or when the word does not occur at
        // all.
        return false
    }

    init {
        setOf(
            "account", "assistant", "bubble", "save_options", "capture_method", "calls",
            "calls_recent", "calendar_access", "notifications", "smart_help", "context_panel", "insights",
            "appearance", "density", "text_size", "sound", "phone_checks", "reset", "calendar_check", "tasks_setup",
            "action_menu", "phone_test", "main_type", "workspace"
        )
    }


    /**
     * Four sections in list order; each names item ids from items, and together the four lists
     * name all 41 item ids exactly once: 7 in setup, 10 in daily, 12 in tuning and 12 in advanced.
     * setup and daily carry primary = true, tuning and advanced false. Section ids are separate
     * from the six category ids below and from item ids, though the string smart is both an item
     * id, listed under tuning, and a category id. A new item needs adding to exactly one of these
     * lists to keep that one-to-one pairing.
     */
    val sections: List<SettingsCategory> = listOf(
        SettingsCategory("setup", "First-time setup", "Do these once", listOf("account", "workspace", "company", "assistant", "capture_method", "bubble", "calendar_access"), primary = true),
        SettingsCategory("daily", "Daily use", "What you touch most", listOf("save_options", "action_menu", "calls", "calls_recent", "notifications", "google", "smart_help", "context_panel", "insights", "search"), primary = true),
        SettingsCategory("tuning", "Tuning", "Make it fit how you work", listOf("defaults", "required", "smart", "appearance", "density", "text_size", "sound", "attachments", "attach_files", "apps", "recents", "custom"), primary = false),
        SettingsCategory("advanced", "Advanced and help", "Rarely needed", listOf("saving", "ai", "backup", "phone_checks", "help", "safety", "export", "reset", "odoo_link", "calendar_check", "tasks_setup", "phone_test"), primary = false)
    )


    /**
     * Six area groups, each giving id, title, subtitle, an icon name, a colour name and a longer
     * what text. These ids are the only values findCategory accepts, and the second string of
     * every entry in items is one of them: 4 entries use account, 11 capture, 8 work, 6 smart, 4
     * look and 8 privacy. Icon and colour are plain strings.
     */
    val categories: List<SettingsGroup> = listOf(
        SettingsGroup(id = "account", title = "Odoo and me", subtitle = "Login, role and companies", icon = "cloud", color = "Purple", what = "Who you are in Odoo, what your job is and which company new records go to."),
        SettingsGroup(id = "capture", title = "Adding records", subtitle = "Assistant, side rail and saving", icon = "scan", color = "Blue", what = "How the side rail reads a screen, what is filled in for you and what happens when you save."),
        SettingsGroup(id = "work", title = "Calls and calendar", subtitle = "Calls, My day and calendar", icon = "bolt", color = "Orange", what = "Call cards, what My day shows, reminders and your calendar."),
        SettingsGroup(id = "smart", title = "Helpers", subtitle = "Smart helpers, panels and insights", icon = "wand", color = "Teal", what = "Little helpers that save typing. Each one has its own switch."),
        SettingsGroup(id = "look", title = "Look and feel", subtitle = "Theme, text size and sound", icon = "sun", color = "Indigo", what = "Light, dark or automatic, how big things are and how saving feels."),
        SettingsGroup(id = "privacy", title = "Privacy and help", subtitle = "Data, backups, checks and help", icon = "shield", color = "Green", what = "Nothing is read until you tap Find Records. You decide what is kept."),
    )



    /**
     * 41 entries in a fixed order. Each gives, in turn, an id, one of the six category ids, a
     * title, a subtitle and a lower-case keyword string of space-separated words and phrases, some
     * holding symbols such as +91, 10:00, sha-1 and auto-hide. deeplink is null for 30 entries and
     * a list of string keys for 11; highlight is null except "calls" on three call entries and
     * "ctx" on Records panel and Insights. Every id is unique and appears in exactly one section
     * list.
     */
    val items: List<SettingItem> = listOf(
        SettingItem(
            "account", "account", "Odoo account",
            "Log in, switch server, log out",
            "login log in connect server address url logout disconnect session api key password odoo online expired paste link copied browser",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "workspace", "account", "My role",
            "Set from your Odoo groups. Change it here",
            "what do you create most default record type main type create most role sales recruiter recruiting support project owner shortcuts forms work mode record types workspace home order catalog share import groups detected",
            deeplink = listOf("main_type"), highlight = null
        ),
        SettingItem(
            "company", "account", "Companies",
            "Which company new records go to",
            "company companies multi company branch chip switch default created in search scope separate set-up ask which company every time detected refresh diagnosis first use all companies",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "odoo_link", "account", "Paste Odoo link",
            "Fill in the address you copied",
            "paste link address url copied browser odoo online",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "assistant", "capture", "Digital assistant",
            "Set up once so + reads the exact text. Test it here",
            "assistant digital assistant default set up test now google assistant power button home long press voice mic screen text exact starting",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "bubble", "capture", "Side rail",
            "Side, size, fading, hiding for a while",
            "plus bubble floating button size side edge opacity fade idle hide hidden auto-hide fullscreen video game landscape reset position drag tab show again hour hours",
            deeplink = listOf(
                "bubble_settings", "bubble_state", "bubble_hide1", "bubble_hide8", "bubble_show", "bubble_reset"
            ),
            highlight = null
        ),
        SettingItem(
            "save_options", "capture", "Saving",
            "After saving, screenshot and background",
            "saving save background fast close instantly outbox queue saved message close after saving auto close screenshot picture image attach attachment default",
            deeplink = listOf("save_bg", "autoclose", "shot_default"), highlight = null
        ),
        SettingItem(
            "defaults", "capture", "Starting values",
            "Team, salesperson, priority and other fields filled for you",
            "defaults by name pre-fill prefill team salesperson priority tags stage fill automatically starting values",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "required", "capture", "Required fields",
            "Extra mandatory fields and hiding record types",
            "required fields mandatory allowed types hide record types lead contact task ticket",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "smart", "capture", "Checks and rules",
            "Warnings before saving, automatic priority and tags",
            "quality check smart rules warnings before saving automatic priorities tags rules checks missing contact details",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "action_menu", "capture", "Selected text",
            "What opens when you select text and choose Quick Capture",
            "selected text menu select text action sheet list first right click share process text new lead find existing whatsapp attach to existing",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "custom", "capture", "Extra record types",
            "Administrator-approved extra models",
            "custom record types models administrator approved extra",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "capture_method", "capture", "Capture method",
            "Assistant or screen sharing; text language",
            "method automatic assistant only screen sharing text language gujarati hindi english ocr read cast recording icon",
            deeplink = listOf("capture_method", "language"), highlight = null
        ),
        SettingItem(
            "attachments", "capture", "Attachment limits",
            "Size limit and allowed file types",
            "attachments size limit file types megabytes pdf image",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "attach_files", "capture", "WhatsApp files",
            "Shared files, voice notes, folder access",
            "whatsapp files shared voice notes folder access share sheet documents media",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "calls", "work", "Calls",
            "Call cards, which SIM to track, saved contacts",
            "calls phone call popup caller known numbers call log missed incoming outgoing post-call permission read phone state sim dual sim track calls on saved contacts match",
            deeplink = listOf("calls"), highlight = "calls"
        ),
        SettingItem(
            "calls_recent", "work", "Call history",
            "Every call with its Odoo records and quick actions",
            "recent calls call history total log matching record missed incoming outgoing unknown number create lead find records call",
            deeplink = null, highlight = "calls"
        ),
        SettingItem(
            "notifications", "work", "My day and reminders",
            "What My day shows, daily summary, saved messages",
            "notifications my day daily summary badge interval permission activities tasks leads without next step upcoming reminders quiet leads",
            deeplink = listOf("notifications"), highlight = null
        ),
        SettingItem(
            "google", "work", "Google Calendar & Tasks",
            "Which calendar, Google Tasks sign-in, set-up steps",
            "google calendar tasks sign in account sync event reminder writable calendar connect phone calendar",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "calendar_check", "work", "Calendar check",
            "Why an event can or cannot be added, and a test",
            "calendar check writable calendar no writable calendar found hidden not synced google account problem",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "tasks_setup", "work", "Google Tasks setup",
            "One-time steps if Google sign-in fails",
            "google tasks setup sign in cancelled sha-1 package oauth client cloud console connect test connection not a test user",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "calendar_access", "work", "Calendar access",
            "Allow events in your phone's calendar",
            "calendar permission access phone calendar allow events",
            deeplink = listOf("calendar_access"), highlight = null
        ),
        SettingItem(
            "phone_test", "work", "Test a phone number",
            "Why does a call card show nothing? See what Odoo answers per model",
            "test phone number call card nothing found why lookup diagnose odoo access denied records activities country code recent calls",
            deeplink = null, highlight = "calls"
        ),
        SettingItem(
            "smart_help", "smart", "Smart helpers",
            "Follow-ups, learned defaults, undo, replies, suggestions",
            "smart help helpers follow-up suggestions chips learned defaults undo save capture next reply templates today card progress find extras demo widget digest morning evening weekly quiet leads stale quiet hours suggest what to create phone number +91 duplicate title tags same company as last time forget learned time reminders remind me later ring notification call at 10:00 alarm",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "context_panel", "smart", "Records panel",
            "Odoo records for the contact on screen, side rail",
            "context panel existing records contact on screen side rail live mode fold auto-show ignore my numbers whatsapp gmail",
            deeplink = null, highlight = "ctx"
        ),
        SettingItem(
            "insights", "smart", "Insights",
            "Dashboards, saved filters, daily brief",
            "insights dashboards cards role preset saved filters daily brief all my companies charts bars",
            deeplink = null, highlight = "ctx"
        ),
        SettingItem(
            "search", "smart", "Find Records",
            "Models searched, single match, recents",
            "search find models searched open single match recents palette",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "apps", "smart", "Apps",
            "Choose, order and pin apps; own shortcuts",
            "apps shortcuts pin order launcher own shortcuts menu",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "recents", "smart", "Recent records",
            "Recent records and favourites",
            "recent favourites starred records history opened",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "appearance", "look", "Theme",
            "Automatic, light or dark",
            "theme appearance dark mode light night automatic colours",
            deeplink = listOf("appearance"), highlight = null
        ),
        SettingItem(
            "density", "look", "Density",
            "Comfortable or compact lists and cards",
            "density compact comfortable spacing smaller rows more on screen small phone layout",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "text_size", "look", "Text size",
            "Follows your phone's font size, up to 200%",
            "text size font size large bigger accessibility zoom display",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "sound", "look", "Sound and motion",
            "Success sound, vibration and animations",
            "sound motion success sound chime vibration haptics vibrate animation animations reduce motion pop-up celebrate saved",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "saving", "privacy", "Stored data",
            "Review step, notes content, how long data is kept",
            "saving privacy retention review step notes keep data days delete history screenshot log note",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "ai", "privacy", "AI help (optional)",
            "Claude reads the picture with your own key; off by default",
            "ai claude anthropic vision api key optional extraction",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "backup", "privacy", "Back up settings",
            "Copy as text or paste to restore",
            "backup restore settings json copy paste import export team setup",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "phone_checks", "privacy", "Phone checks",
            "Setup, speed, battery and capture checks in one list",
            "phone checks health check battery optimisation autostart oem xiaomi samsung vivo permissions diagnostics copy diagnostics reliable speed check slow fast latency network ping response time odoo server lag setup guide wizard onboarding steps first run connect self check test capture ocr diagnose problem not working",
            deeplink = listOf("setup_guide", "speed", "health", "selfcheck"), highlight = null
        ),
        SettingItem(
            "help", "privacy", "Help",
            "Searchable guide, a 60-second demo and practice mode",
            "help guide manual how to english faq tour demo try practice sample tour tutorial mode safe training",
            deeplink = listOf("demo", "practice"), highlight = null
        ),
        SettingItem(
            "safety", "privacy", "Safety & data",
            "What the app can and cannot do; delete all app data",
            "safety data delete wipe forget disconnect erase what the app can do permissions security",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "export", "privacy", "Export history",
            "The last captures as a spreadsheet file",
            "export history csv spreadsheet download captures",
            deeplink = null, highlight = null
        ),
        SettingItem(
            "reset", "privacy", "Reset all settings",
            "Go back to how the app was when installed",
            "reset defaults factory restore settings clear",
            deeplink = listOf("reset", "privacy_text"), highlight = null
        ),
    )
}
