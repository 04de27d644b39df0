/*
 * Shows the stored favourite and recent records for the current server connection as two sections
 * of rows, each row with a star toggle. build must run first: it creates the kit, the navigator
 * and the body column that refresh and buildRow use, then calls refresh once. Each refresh
 * rebuilds the whole body from the repository, leaves out recents that are already favourites, and
 * shows a hint under any empty section. addSection draws the uppercase headers with an optional
 * Clear link, and buildRow makes one row per record.
 */
package app.ui

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import app.form.AppSettings
import app.menu.CaptureSuggestion
import app.menu.ErrorMessages
import functions.Task
import com.synoria.capture.assist.TextHelpers
import java.util.Locale

class RecentRecordsTab : Page() {
    lateinit var host: Navigator
    lateinit var kit: WidgetKit
    lateinit var act: AppNavigator
    /**
     * Column that holds everything refresh draws; it is emptied and refilled on every refresh.
     */
    lateinit var body: LinearLayout

    override fun build(host: Navigator): View {
        this.host = host
        val environment = host.context
        kit = WidgetKit(environment)
        act = AppNavigator(host)
        val view = kit.createSection("Recent records", HostCallback(host, 4), true)
        val value = kit.createColumn()
        body = value
        view.secondary.addView(value)
        // refresh reads body, so it can run only after body is assigned above.
        refresh()
        return view.primary
    }

    fun refresh() {
        body.removeAllViews()
        // An empty server string means no connection, so only the connect hint is drawn and
        // neither list is read.
        if (ErrorMessages.currentServer().length == 0) {
            body.addView(
                kit.createFootnote(
                    "Connect Odoo first. Recents and favourites belong to the Odoo you are connected to.",
                    kit.theme.muted
                )
            )
            return
        }
        val value = act.navRepository.readNavList("nav_favs")
        // Both lists are kept per connection, so switching accounts shows a different list.
        val recents = act.navRepository.readNavList("nav_recents")
        val list = ArrayList<CaptureSuggestion>()
        // Recents that are already favourites are left out.
        for (recent in recents) {
            // Set to 1 when any favourite isSameAs this recent; the scan stops at the first match.
            var matched = 0
            if (!value.isEmpty()) {
                for (favourite in value) {
                    // Favourites are cast one by one, so an element that is not a
                    // CaptureSuggestion throws ClassCastException here and in the favourites loop
                    // below.
                    if ((favourite as CaptureSuggestion).isSameAs(recent)) {
                        matched = 1
                        break
                    }
                }
            }
            if (matched == 0) {
                list.add(recent)
            }
        }
        // The Clear link is shown only when at least one favourite exists.
        addSection("Favourites", NavigationAction(this, 0), !value.isEmpty())
        if (value.isEmpty()) {
            body.addView(
                kit.createFootnote(
                    "Nothing starred yet. Press and hold a record in the search results, or tap its star.",
                    kit.theme.muted
                )
            )
        }
        for (favourite in value) {
            val element2 = favourite as CaptureSuggestion
            val view = buildRow(element2, true)
            val contentDescription = body
            contentDescription.addView(
                view,
                kit.createLayoutParams()
            )
        }
        // This uses the filtered list, so when every recent is also a favourite the Recent header
        // has no Clear link and the empty hint appears even though stored recents exist.
        addSection("Recent", NavigationAction(this, 1), !list.isEmpty())
        if (list.isEmpty()) {
            body.addView(kit.createFootnote("Records you open or create with Quick Capture appear here.", kit.theme.muted))
        }
        for (item in list) {
            val view2 = buildRow(item, false)
            val text = body
            text.addView(
                view2,
                kit.createLayoutParams()
            )
        }
        val fill = kit.createFootnote(
            "These lists are stored encrypted on this phone and are removed when you connect to another Odoo.",
            kit.theme.muted
        )
        fill.setPadding(0, kit.dp(16), 0, 0)
        body.addView(fill)
    }

    fun buildRow(
        item: CaptureSuggestion,
        isFavorite: Boolean
    ): LinearLayout {
        val dp = 6
        val environment = host.context
        val vaultStorage = LinearLayout(environment)
        // Horizontal row (0) whose children are centred vertically (16), at least 56dp high.
        vaultStorage.orientation = 0
        vaultStorage.gravity = 16
        vaultStorage.minimumHeight = kit.dp(56)
        vaultStorage.setPadding(kit.dp(dp), kit.dp(dp), kit.dp(dp), kit.dp(dp))
        vaultStorage.isClickable = true
        vaultStorage.isFocusable = true
        val any = kit.createColumn()
        val title = item.title
        val kind = item.modelLabel
        val view = kit.createText(title, 15.0f, kit.theme.textPrimary, true)
        view.maxLines = 1
        view.ellipsize = TextUtils.TruncateAt.END
        any.addView(view)
        // Joins the model label and the subtitle with a middle dot, skipping blank parts: "Task"
        // with a blank subtitle gives just "Task", and two blanks give an empty line.
        val format = listOf(kind, item.subtitle)
        val first = ArrayList<String>()
        for (element in format) {
            if (!element.isBlank()) {
                first.add(element)
            }
        }
        val join = first.joinToString(" \u00b7 ")
        val view2 = kit.createText(join, 12.5f, kit.theme.muted, false)
        view2.maxLines = 1
        view2.ellipsize = TextUtils.TruncateAt.END
        any.addView(view2)
        // Width 0 with weight 1 lets the text column take all the space left after the star.
        vaultStorage.addView(
            any,
            kit.createLayoutParams(0, weight = 1f)
        )
        val view3 = kit.createText(
            if (isFavorite) {
                "★"
            } else {
                "☆"
            },
            22.0f,
            if (isFavorite) -27392 else kit.theme.muted,
            false
        )
        // The star is centred (17) in a touch target of at least 48 by 48 dp.
        view3.gravity = 17
        view3.minWidth = kit.dp(48)
        view3.minHeight = kit.dp(48)
        view3.isClickable = true
        val method = if (isFavorite) {
            "Remove "
        } else {
            "Add "
        }
        val prompt = TextHelpers.concat3(
            method,
            item.title,
            if (isFavorite) " from favourites" else " to favourites"
        )
        view3.contentDescription = prompt
        // The star and the row each get their own RowClickListener for the same item, and the two
        // differ only in the last argument.
        view3.setOnClickListener(RowClickListener(this, item, 0))
        vaultStorage.addView(view3)
        vaultStorage.contentDescription = "$kind: $title"
        vaultStorage.setOnClickListener(RowClickListener(this, item, 1))
        return vaultStorage
    }

    fun addSection(
        title: String,
        event: Task,
        showClear: Boolean
    ) {
        var edge = 4
        val any = kit.createRow()
        // Locale.ROOT makes the uppercasing independent of the device language.
        val label = title.uppercase(Locale.ROOT)
        val view = kit.createText(label, 11.5f, kit.theme.muted, true)
        view.setPadding(kit.dp(edge), kit.dp(14), 0, kit.dp(edge))
        any.addView(
            view,
            kit.createLayoutParams(0, weight = 1f)
        )
        if (showClear) {
            // The caller's task is wrapped in a DeleteAction before it is bound to the Clear link.
            val action = kit.createLinkRow("Clear", DeleteAction(event, 2))
            any.addView(action)
        }
        val text = body
        text.addView(
            any,
            kit.createLayoutParams()
        )
    }

    override fun getTitle(): String {
        return "Recent records"
    }
}
