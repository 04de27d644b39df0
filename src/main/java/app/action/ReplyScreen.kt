/*
 * Shows the saved reply templates filled in for one customer, in a language chosen by hand or
 * guessed from the customer's own text, and copies the chosen reply, optionally opening WhatsApp
 * too. build stores the navigator and calls renderBody, which rebuilds the whole body from
 * languageMode and selectedReply. detectLanguage feeds both the short row previews and the full
 * preview. copyReply records the use and a daily stat, then reports through the header title.
 * build must run first, because renderBody and copyReply both read host.
 */
package app.action

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.LinearLayout
import app.dispatch.AppServices
import app.activity2.DailyStats
import app.activity2.StatsEvent as StatEvent
import app.home.ScreenCallbacks
import app.media.UiHelpers
import app.rules.Language
import app.rules.ReplyTemplate
import app.rules.TemplateContext
import app.rules.TemplateFiller
import app.rules.ValueMapper
import app.ui.ActionDispatcher5
import app.ui.BlockLayout
import app.ui.MenuAction
import app.ui.Navigator
import app.ui.Page
import app.ui3.HeaderBar
import app.ui3.CheckAccessory
import app.ui3.IconColor
import app.ui3.RowGroupView
import app.ui3.SegmentedControl
import app.ui3.SettingsRow
import app.ui3.TaskRunner
import app.ui3.TextStyle2
import app.ui3.ToneLayout
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconButtons
import com.synoria.capture.R
import com.synoria.capture.assist.TextHelpers

class ReplyScreen(
    val customer: TemplateContext,
    val customerText: String,
    val phone: String
) : Page() {

    /**
     * Only 1, 2 and 3 force a language in detectLanguage; 0 or any other value falls through to
     * the script count.
     */
    var languageMode: Int = 0   // 0 auto / 1 EN / 2 HI / 3 GU
    /**
     * Matched by id against each row to place the check mark; while null, renderBody stops after
     * the list, so no preview or buttons appear.
     */
    var selectedReply: ReplyTemplate? = null
    lateinit var body: LinearLayout
    /**
     * Assigned in build; calling renderBody or copyReply before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var host: Navigator

    override fun getTitle(): String = "Reply"

    override fun build(host: Navigator): View {
        this.host = host
        val ctx = host.context
        AppServices.init(ctx)
        val root = HeaderBar(ctx, title, MenuAction(host, 25), listOf(IconButtons.createIconButton(ctx, R.drawable.ic_edit, "Edit replies", DesignSettings.getThemeColorsFor(ctx).textPrimary, MenuAction(host, 26))))
        body = root.content
        // Runs after body is assigned, since renderBody clears and fills body.
        renderBody()
        return root
    }

    fun renderBody() {
        val ctx = host.context
        // Each re-render, after a chip or row change, replaces the content instead of appending to
        // it.
        body.removeAllViews()

        // Language chips.
        body.addView(SegmentedControl(ctx, Languages.LANGUAGES, languageMode, ScreenCallbacks(4, this) as (Int) -> Unit), ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 0))
                val detected = detectLanguage()
        body.addView(ContactViews.createText(ctx, (if ((languageMode == 0)) { TextHelpers.concatThreeBuilder("Language: ", detected.label, " (from the customer's words)") } else { "Language: ${detected.label}" }), TextStyle2.Footnote, true), ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 8))

                val replies = AppServices.templateStore().getRecentTemplates()
        if ((replies.isEmpty())) {
            val emptyState = ToneLayout(ctx, null, 0, 2)
            emptyState.addView(BlockLayout(ctx, R.drawable.ic_chat, "No replies yet", "Add the answers you type again and again.", "Add a reply") { ActionDispatcher5(19, this)() })
            body.addView(emptyState, ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 16))
            // Returning here also skips the preview and buttons, even if selectedReply is still
            // set.
            return
        }

        val replyGroup = RowGroupView(12, ctx, "Pick one", null)
                for (reply in replies) {
            val variant = reply.findVariant(detected)
            // A template with no usable variant gets an empty subtitle rather than being hidden.
            val filled = (if ((variant != null)) { TemplateFiller.fillTemplate(variant.second, customer) } else { "" })
            // Newlines become spaces and the subtitle is cut to 90 characters, so each row stays
            // one short line.
            replyGroup.addRow(SettingsRow(ctx, reply.title, filled.replace('\n', ' ').take(90), accessory = if ((selectedReply?.id == reply.id)) { CheckAccessory } else { IconColor }, onClick = TaskRunner(this, 9, reply)))
        }
        body.addView(replyGroup, ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 16))

        // Preview of the selected reply, filled in for this customer.
        val reply = (selectedReply ?: return)
        // If no variant exists in any language, the preview and copy buttons are left out.
        val variant = (reply.findVariant(detected) ?: return)
        val usedLanguage = variant.first
        val rawText = variant.second
                val filled = TemplateFiller.fillTemplate(rawText, customer)
        val knownValues = mapOf(Pair("name", customer.name), Pair("company", customer.company), Pair("product", customer.product), Pair("me", customer.me))
        val placeholders = TemplateFiller.PLACEHOLDER.findAll(rawText)
        // Placeholder names are lowercased and de-duplicated, so two that differ only in case are
        // listed once. Only names for which ValueMapper over knownValues returns true are kept,
        // and those go into the "left out" note.
        val missing = placeholders.map { it.groupValues[1].lowercase() }.distinct().filter { ValueMapper(2, knownValues)(it) as Boolean }.toList()
        val previewGroup = ToneLayout(ctx, null, 0, 6)
        previewGroup.addView(ContactViews.createText(ctx, filled, TextStyle2.Body, false))
        // findVariant can fall back to another language; the note names both the wanted language
        // and the one shown.
        if ((usedLanguage != detected)) {
            previewGroup.addView(ContactViews.createText(ctx, TextHelpers.concatFiveBuilder("No ", detected.label, " version of this reply: showing ", usedLanguage.label, "."), TextStyle2.Footnote, true), ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 8))
        }
        if ((!(missing).isEmpty())) {
            previewGroup.addView(ContactViews.createText(ctx, TextHelpers.concatThreeBuilder("No ", missing.joinToString(" or "), " known for this customer, so that part was left out."), TextStyle2.Footnote, true), ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 6))
        }
        body.addView(previewGroup, ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 16))

                // Copy, and when a phone number is known, also copy and open WhatsApp.
        body.addView(ButtonFactory.primaryLabelButton(ctx, "Copy", R.drawable.ic_copy, ApplyAction(this, filled, reply, 0)), ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 12))
                // A phone made only of whitespace counts as blank, so only the plain Copy button
                // appears.
                if ((!phone.isBlank())) {
            body.addView(ButtonFactory.secondaryLabelButton(ctx, "Copy, open", R.drawable.ic_chat, ApplyAction(this, filled, reply, 1)), ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 8))
        }
        val honesty = ContactViews.createText(ctx, "Nothing is sent by this app. WhatsApp opens with the text ready; you press send.", TextStyle2.Footnote, true)
        honesty.setPaddingRelative(UiHelpers.dpToPx(ctx, 1, 4f).toInt(), UiHelpers.dpToPx(ctx, 1, 8f).toInt(), 0, 0)
        body.addView(honesty, ContactViews.createLayoutParamsDefaults(0, 0, 28, ctx, 0))
    }

    fun copyReply(text: String, reply: ReplyTemplate, openWhatsApp: Boolean) {
        val ctx = host.context
        // Any exception while getting the clipboard service, casting it or setting the clip turns
        // into ok = false.
        val ok = runCatching {
            val clipboard = ctx.getSystemService("clipboard") as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Reply", text))
            true
        }.getOrDefault(false)

        // Use and the daily stat are recorded before the failure check, so they count even when
        // copying failed.
        AppServices.templateStore().recordUse(reply.id)
        DailyStats.record(AppServices.statsStore(), StatEvent.REPLY_COPIED)
        if ((!ok)) { kotlin.run { host.setTitle("Could not copy. Select the text above instead."); return } }

                if ((openWhatsApp)) {
            // Both outcomes begin with "Copied." because this branch runs only after the clipboard
            // write succeeded; a FailureKind adds its own message.
            when (val opened = ContactViews.openWhatsApp(8, ctx, phone, text)) {
                is FailureKind -> host.setTitle("Copied. ${opened.message}")
                IntentResult -> host.setTitle("Copied. WhatsApp is opening.")
            }
        } else {
            host.setTitle("Copied")
        }
    }

    fun detectLanguage(): Language {
        if ((languageMode == 1)) return Language.EN
        if ((languageMode == 2)) return Language.HI
        if ((languageMode == 3)) return Language.GU
        // Script counts over the customer's own words decide Auto.
        var gujarati = 0
        var devanagari = 0
        var latin = 0
        for (ch in customerText) {
            // Gujarati is U+0A80–U+0AFF and Devanagari is U+0900–U+097F; the Latin count takes any
            // letter below U+0250.
            if ((ch in '\u0A80'..'\u0AFF')) {
                gujarati++
            } else if ((ch in '\u0900'..'\u097F')) {
                devanagari++
            } else if ((ch.isLetter() && ch.code < 0x250)) {
                latin++
            }
        }
        // A script wins when present and at least a third as frequent as Latin letters;
        // Gujarati must also be at least as frequent as Devanagari.
        if ((gujarati > 0 && gujarati >= devanagari && gujarati * 3 >= latin)) return Language.GU
        // Checked only after the Gujarati test fails, so mixed text with fewer Gujarati than
        // Devanagari letters gives HI. Empty text reaches EN.
        if ((devanagari > 0 && devanagari * 3 >= latin)) return Language.HI
        return Language.EN
    }
}
