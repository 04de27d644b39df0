/*
 * Keeps a fixed, ordered catalog of TileInfo entries, each with an icon resource, an accent color
 * and a list of lowercase keywords, and looks an entry up either by exact icon resource or by
 * matching a title against the keywords. Title lookup compiles every keyword to a regular
 * expression once, on first use, and caches them per entry. Both lookups scan the catalog in
 * declaration order and return the first hit, so earlier entries win whenever several could match.
 */
package app.ui3

import com.synoria.capture.R
import java.util.Locale

object FeatureCatalog {
    /**
     * This is built lazily because categories is declared below it. The object's initializers run
     * top to bottom, so an eager block would read categories before it is assigned. The lambda
     * first runs on the first findByTitle call, and by then the list exists. Each entry maps to
     * one compiled Regex per keyword, kept in keyword order.
     */
    private val keywordMatcher = lazy {
        // The patterns are used with matches(), which must cover the whole title, so each one is
        // wrapped in .* on both sides. Every keyword is anchored with \b at its start, and plain
        // keywords also need \b at the end. So "lead" matches "new lead" but not "leader", while
        // "plan*" matches "planner".
        val map = LinkedHashMap<TileInfo, List<Regex>>(categories.size)

        // A trailing "*" lets a keyword match any word that starts with it.
        for (item in categories) map[item] = item.keywords.map { keyword ->
            if (keyword.endsWith("*")) Regex(".*\\b" + Regex.escape(keyword.dropLast(1)) + ".*")
            else Regex(".*\\b" + Regex.escape(keyword) + "\\b.*")
        }
        map
    }

    /**
     * Returns the earliest catalog entry whose iconRes equals the given resource id. It returns
     * null for a null id or when nothing matches.
     */
    fun findByIcon(iconRes: Int?): TileInfo? {
        if (iconRes == null) return null

        for (item in categories) if (item.iconRes == iconRes) return item

        return null
    }

    /**
     * Lowercases with Locale.ROOT so the lowercase keywords compare the same way whatever the
     * device language is. It then returns the first entry in list order with any matching keyword.
     * Order decides overlaps: "Missed calls" becomes "missed calls", which fits both "missed" and
     * the call entry's "call*". The missed entry is returned because it comes first.
     */
    fun findByTitle(title: CharSequence): TileInfo? {
        val lowerTitle = title.toString().lowercase(Locale.ROOT)

        for (item in categories) {
            // getValue finds every entry here, because the matcher map was built from this same
            // list.
            if (keywordMatcher.value.getValue(item).any { it.matches(lowerTitle) }) return item
        }

        return null
    }

    /**
     * Declaration order is the match priority for both lookups, so more specific entries must stay
     * above broader ones. Keywords are lowercase, and a space inside a keyword must appear
     * literally in the title, as in "text size".
     */
    val categories = listOf(
        TileInfo("whatsapp", R.drawable.ic_chat, AccentColor.Green, listOf("whatsapp")),
        TileInfo("missed", R.drawable.ic_phone_missed, AccentColor.Red, listOf("missed")),
        TileInfo("diagnostics", R.drawable.ic_pulse, AccentColor.Gray, listOf("phone checks", "diagnos*", "speed")), TileInfo("google", R.drawable.ic_google, AccentColor.Teal, listOf("google")),
        TileInfo("search", R.drawable.ic_search, AccentColor.Indigo, listOf("search", "find")),
        TileInfo("notify", R.drawable.ic_bell, AccentColor.Red, listOf("notification*", "reminder*")),
        TileInfo("sound", R.drawable.ic_speaker, AccentColor.Pink, listOf("sound")),
        TileInfo("vibrat", R.drawable.ic_vibrate, AccentColor.Pink, listOf("vibrat*", "haptic")),
        TileInfo("motion", R.drawable.ic_motion, AccentColor.Pink, listOf("motion*", "animation*")),
        TileInfo("call", R.drawable.ic_phone, AccentColor.Green, listOf("call*", "phone*", "dialer")),
        TileInfo("calendar", R.drawable.ic_calendar, AccentColor.Red, listOf("calendar", "meeting", "schedule")),
        TileInfo("plan", R.drawable.ic_agenda, AccentColor.Blue, listOf("plan*")),
        TileInfo("task", R.drawable.ic_checklist, AccentColor.Blue, listOf("task*")),
        TileInfo("company", R.drawable.ic_building, AccentColor.Brown, listOf("compan*")),
        TileInfo("link", R.drawable.ic_link, AccentColor.Purple, listOf("odoo link", "link*")),
        TileInfo("account", R.drawable.ic_cloud, AccentColor.Purple, listOf("odoo account", "connection", "server", "sign in", "log in")),
        TileInfo("role", R.drawable.ic_badge, AccentColor.Purple, listOf("my role")),
        TileInfo("lead", R.drawable.ic_target, AccentColor.Purple, listOf("lead", "what do you create", "opportunit*")),
        TileInfo("team", R.drawable.ic_users, AccentColor.Blue, listOf("team")),
        TileInfo("contact", R.drawable.ic_person, AccentColor.Blue, listOf("contact", "customer", "partner")),
        TileInfo("mail", R.drawable.ic_mail, AccentColor.Blue, listOf("e-mail", "email", "mail")),
        TileInfo("ticket", R.drawable.ic_ticket, AccentColor.Pink, listOf("ticket", "helpdesk")),
        TileInfo("insights", R.drawable.ic_chart, AccentColor.Pink, listOf("insight*", "report*", "dashboard*")),
        TileInfo("safety", R.drawable.ic_shield, AccentColor.Blue, listOf("safety", "security")),
        TileInfo("privacy", R.drawable.ic_lock, AccentColor.Blue, listOf("privacy", "permission*")),
        TileInfo("appearance", R.drawable.ic_appearance, AccentColor.Purple, listOf("appearance", "theme")),
        TileInfo("textsize", R.drawable.ic_aa, AccentColor.Gray, listOf("text size")),
        TileInfo("density", R.drawable.ic_density, AccentColor.Gray, listOf("density")),
        TileInfo("iconstyle", R.drawable.ic_wand, AccentColor.Gray, listOf("icon style")),
        TileInfo("language", R.drawable.ic_globe, AccentColor.Gray, listOf("language")),
        TileInfo("assistant", R.drawable.ic_mic, AccentColor.Blue, listOf("assistant", "voice")),
        TileInfo("capture", R.drawable.ic_capture, AccentColor.Blue, listOf("capture method")),
        TileInfo("floating", R.drawable.ic_bubble, AccentColor.Blue, listOf("floating", "side rail")),
        TileInfo("checks", R.drawable.ic_check, AccentColor.Green, listOf("checks")),
        TileInfo("rules", R.drawable.ic_funnel, AccentColor.Purple, listOf("rule*")),
        TileInfo("ai", R.drawable.ic_sparkle, AccentColor.Purple, listOf("ai help", "ai ", "smart")),
        TileInfo("defaults", R.drawable.ic_sliders, AccentColor.Gray, listOf("starting values", "defaults")),
        TileInfo("fields", R.drawable.ic_list, AccentColor.Gray, listOf("required fields", "record types", "fields")),
        TileInfo("files", R.drawable.ic_paperclip, AccentColor.Blue, listOf("attach*")),
        TileInfo("pending", R.drawable.ic_outbox, AccentColor.Blue, listOf("pending", "outbox", "queue*", "offline", "sync*", "saving")),
        TileInfo("selection", R.drawable.ic_copy, AccentColor.Gray, listOf("selected text")),
        TileInfo("help", R.drawable.ic_book, AccentColor.Blue, listOf("help", "guide*", "tutorial*", "tour")),
        TileInfo("drafts", R.drawable.ic_edit, AccentColor.Gray, listOf("draft*")),
        TileInfo("setup", R.drawable.ic_play, AccentColor.Green, listOf("setup", "first-time")),
        TileInfo("apps", R.drawable.ic_grid, AccentColor.Purple, listOf("apps*")),
        TileInfo("myday", R.drawable.ic_sun, AccentColor.Orange, listOf("my day", "today")),
        TileInfo("activity", R.drawable.ic_clock, AccentColor.Orange, listOf("activit*", "follow-up")),
        TileInfo("quiet", R.drawable.ic_hourglass, AccentColor.Orange, listOf("quiet")),
        TileInfo("records", R.drawable.ic_file, AccentColor.Purple, listOf("records", "recent")),
        TileInfo("scan", R.drawable.ic_scan, AccentColor.Blue, listOf("scan*")),
        TileInfo("widget", R.drawable.ic_widget, AccentColor.Gray, listOf("widget*")),
        TileInfo("delet", R.drawable.ic_trash, AccentColor.Red, listOf("delet*", "discard*", "remov*", "reset")),
        TileInfo("danger", R.drawable.ic_error, AccentColor.Red, listOf("error*", "fail*")),
        TileInfo("warning", R.drawable.ic_warning, AccentColor.Orange, listOf("warning", "attention")),
        TileInfo("storage", R.drawable.ic_archive, AccentColor.Gray, listOf("stored*", "back up", "backup", "export")),
        TileInfo("shortcuts", R.drawable.ic_bolt, AccentColor.Orange, listOf("shortcut*")),
        TileInfo("star", R.drawable.ic_star, AccentColor.Orange, listOf("star", "priority")),
        TileInfo("undo", R.drawable.ic_undo, AccentColor.Blue, listOf("undo")),
        TileInfo("reply", R.drawable.ic_reply, AccentColor.Blue, listOf("reply"))
    )
}
