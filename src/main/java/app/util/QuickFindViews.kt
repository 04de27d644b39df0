/*
 * Builds quick-find views for a Navigator host: rows of Call, WhatsApp and "+ Activity" buttons,
 * and a "PEOPLE LATELY" card. The card merges stored recents with recent call-log entries, sorts
 * them, collapses duplicates by key and shows up to six people. Each person row reuses
 * buildActionButtons. The list and the record actions both initialise AppServices first and return
 * null when the "sh_quickfind" preference is off.
 */
package app.util

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.calls.CallAction
import app.calls.CallLogSource
import app.calls.CallOverlayManager
import app.calls.CallStatus
import app.calls.AssistUtils
import app.calls.PhoneNumbers
import app.menu.LookupParser
import app.media.UiHelpers
import app.rules.OrderComparator
import app.rules.RecentPerson
import app.dispatch.AppServices
import app.ui.ActionTask
import app.ui.Navigator
import app.ui3.ClickHandler
import app.ui3.InitialsAvatar
import app.widgets.TextStyle
import app.ui3.TextStyles
import app.ui3.ToneLayout
import com.synoria.capture.R
import com.synoria.capture.assist.TextHelpers
import overlay.ActivityTask
import java.time.Instant
import java.time.ZoneId

object QuickFindViews {

    /**
     * The returned row can be empty when the phone is blank and the model or id does not qualify
     * for an activity, so callers check childCount.
     */
    @JvmStatic
    fun buildActionButtons(
        host: Navigator, model: String, id: Int, title: String, phone: String
    ): LinearLayout {
        val ctx = host.context
        val layout = AssistUtils.newGravityLayout(ctx, 0, 16)
        if (!phone.isBlank()) {
            layout.addView(ButtonFactory.textButton(
                ctx, "Call", R.drawable.ic_phone, CallAction(title, phone, model, id, ctx, host)))
            layout.addView(ButtonFactory.textButton(
                ctx, "WhatsApp", R.drawable.ic_chat, ActionTask(ctx, phone, host, 14)))
        }
        // Only a positive id with one of these models gets "+ Activity"; for example, "crm.lead"
        // with id 0 gets none.
        if (id > 0 && model in listOf(
                "crm.lead", "res.partner", "hr.applicant", "project.task", "helpdesk.ticket"
            )) {
            layout.addView(ButtonFactory.textButton(
                ctx, "+ Activity", R.drawable.ic_calendar, ActivityTask(host, model, id, title)))
        }
        return layout
    }

    @JvmStatic
    fun buildPeopleLatelyList(host: Navigator): LinearLayout? {
        val ctx = host.context
        AppServices.instance.init(ctx)
        // The preference defaults to true, so the card shows unless it was turned off.
        if (!AppServices.recentsSettings.prefs.getBoolean("sh_quickfind", true)) return null
        val recents = if (AppServices.recentsSettings.showRecents()) {
            val store = AppServices.recentsFile
            // Reads under the store's lock and keeps at most the first 8 recents.
            synchronized(store) { store.getRecent().take(8) }
        } else emptyList()
        val callCtx = host.context
        // The call log is read only while the call overlay status is ACTIVE. Any failure while
        // reading yields an empty list instead of an exception.
        val liveCalls = if (CallOverlayManager.instance.getStatus(callCtx) == CallStatus.ACTIVE)
            runCatching {
                // Calls from the last seven days
                CallLogSource(callCtx, 0).getRecentCalls(
                    System.currentTimeMillis() - 604_800_000L, 60)
                        .filter { it.isDialable && (it.type == 2 || it.type == 1) }
                        .distinctBy { PhoneNumbers.normalizeNumber(it.number) }
                        .take(6)
                        .map {
                            // Call entries carry id 0 and use the number as their name, so
                            // they get no click handler and no "+ Activity" button.
                            RecentPerson(
                                name = it.number, phone = it.number, model = "", id = 0, how = "called", at = it.dateMillis
                            )
                        }
            }.getOrDefault(emptyList()) else emptyList()
        // Sorting happens before merging, so the first entry seen per key supplies the kept time
        // and how.
        val all = (recents + liveCalls)
            .sortedWith(OrderComparator(6))
        // A linked map keeps first-insertion order, so the sorted order survives the merge.
        val merged = linkedMapOf<String, RecentPerson>()
        all.forEach { p ->
            val prev = merged[p.key()]
            // A later duplicate replaces the identity only when it is richer. Example: a call
            // entry with name equal to its number and empty model, followed by a saved partner
            // with the same key(), becomes the partner's name, model and id, but keeps "called"
            // and the call time.
            if (prev == null) merged[p.key()] = p
            else if (prev.model.isEmpty() && p.model.isNotEmpty() || prev.name == prev.phone && p.name != p.phone)
                merged[p.key()] = RecentPerson(
                    p.name, p.phone, p.model, p.id, prev.how, prev.at
                )
        }
        // Caps the card at six people and returns null when nothing remains after merging.
        val people = merged.values.take(6).takeIf { it.isNotEmpty() } ?: return null
        val tc = DesignSettings.themeColors(ctx)
        val layout = AssistUtils.linearLayout(ctx, 1)
        layout.addView(TextStyles.createStyledText(
            ctx, "PEOPLE LATELY", TextStyle.CaptionStrong, tc.caption).apply {
            setPaddingRelative(
                DesignSettings.dpToPixels(ctx, 8), DesignSettings.dpToPixels(ctx, 14), 0,
                DesignSettings.dpToPixels(ctx, 4))
        })
        val group = ToneLayout(ctx, null, 4, 2)
        people.forEachIndexed { i, p ->
            if (i > 0) group.addView(View(ctx).apply {
                setBackgroundColor(tc.divider)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                marginStart = UiHelpers.dpToPx(ctx, 1, 56f).toInt()
            })
            val rowCtx = host.context
            val rowColors = DesignSettings.themeColors(rowCtx)
            val row = AssistUtils.linearLayout(rowCtx, 1)
            row.setPaddingRelative(
                DesignSettings.dpToPixels(rowCtx, 8), DesignSettings.dpToPixels(rowCtx, 8),
                DesignSettings.dpToPixels(rowCtx, 4), DesignSettings.dpToPixels(rowCtx, 4))
            val header = AssistUtils.newGravityLayout(rowCtx, 0, 16)
            header.addView(InitialsAvatar(36, rowCtx, p.name), LinearLayout.LayoutParams(
                DesignSettings.dpToPixels(rowCtx, 36), DesignSettings.dpToPixels(rowCtx, 36)).apply {
                marginEnd = DesignSettings.dpToPixels(rowCtx, 12)
            })
            val texts = LinearLayout(rowCtx)
            texts.orientation = LinearLayout.VERTICAL
            texts.addView(TextStyles.createStyledText(
                rowCtx, p.name, TextStyle.Headline, rowColors.headline).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            val now = System.currentTimeMillis()
            val zone = ZoneId.systemDefault()
            // Any how other than "called" or "captured" reads as "Opened".
            val verb = if (p.how == "called") "Called" else if (p.how == "captured") "Captured" else "Opened"
            // Whole calendar days between the last contact and today
            val days = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().toEpochDay() -
                Instant.ofEpochMilli(p.at).atZone(zone).toLocalDate().toEpochDay()
            // Examples: 0 or negative days give " today", 3 gives " 3 days ago", 13 gives " 1 week
            // ago" through integer division, and 14 gives " 2 weeks ago".
            val ago = when {
                days <= 0L -> " today"
                days == 1L -> " yesterday"
                days < 7L -> " $days days ago"
                else -> {
                    val weeks = days / 7
                    " $weeks week" + (if (weeks > 1L) "s" else "") + " ago"
                }
            }
            // Produces footnotes like "Called yesterday · " followed by the phone, with the phone
            // part left out when it is blank.
            texts.addView(TextStyles.createStyledText(
                rowCtx,
                TextHelpers.concat(TextHelpers.concat(verb, ago),
                    if (!p.phone.isBlank()) " \u00b7 " + p.phone else ""),
                TextStyle.Footnote, rowColors.caption).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            header.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
            row.addView(header)
            row.addView(
                buildActionButtons(host, p.model, p.id, p.name, p.phone),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // 48dp equals the 36dp avatar plus its 12dp end margin, so the buttons line up
                    // under the name text.
                    marginStart = DesignSettings.dpToPixels(rowCtx, 48)
                })
            // Only rows tied to a saved record (id > 0) open on tap.
            if (p.id > 0) {
                row.isClickable = true
                row.setOnClickListener(ClickHandler(host, 2, p))
            }
            group.addView(row)
        }
        layout.addView(group)
        return layout
    }

    @JvmStatic
    fun buildRecordActions(
        host: Navigator, model: String, recordId: Int, title: String, phone: String?
    ): LinearLayout? {
        val ctx = host.context
        AppServices.instance.init(ctx)
        if (!AppServices.recentsSettings.prefs.getBoolean("sh_quickfind", true)) return null
        // When the parser finds no phone number, the phone becomes empty and no Call or WhatsApp button
        // is built.
        val normalizedPhone = LookupParser.parse(phone).phone
                ?.digits
                .orEmpty()
        // Returns null instead of an empty row when no button qualified, for example when there is
        // no phone and the model is not in the activity list.
        return buildActionButtons(host, model, recordId, title, normalizedPhone)
            .takeIf {
                it.childCount != 0
            }
    }
}
