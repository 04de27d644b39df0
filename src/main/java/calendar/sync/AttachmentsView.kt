/*
 * Builds an attachments card for one capture session: a header with counts and total size, an
 * optional status banner, a scrollable strip of screen thumbnails, move and remove actions for the
 * selected screen, a list of attached files, and buttons to add screens or files. bind stores the
 * session and its per-item results and calls render. render derives every label, limit and status
 * from the session first, then clears the card and rebuilds all child views in a fixed
 * top-to-bottom order. Taps and button presses are passed to the Callbacks instance `l` by id.
 * Thumbnails load through ImageLoader under keys prefixed "s:" for screens and "f:" for files.
 */
package calendar.sync

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.synoria.capture.R
import images.ImageLoader
import listeners.Callbacks
import app.media.CaptureSession
import app.media.ClassifiedItem
import app.media.DocumentFolderReader
import app.media.FileCategory
import app.media.ItemStatus
import app.media.Message
import app.media.MediaItem
import app.media.PickKind
import app.menu2.SwitchTask
import app.media.ChoiceOption as ScreenOption
import media.ThumbFetcher
import app.media.ellipsizeName
import app.media.humanSize as formatFileSize
import app.ui3.AlertBanner
import app.ui3.DividerLinearLayout
import app.ui3.SquircleDrawable
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.Tone
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconButtons
import java.util.Locale

/**
 * Attachments card: summary header, captured screen strip with per-screen actions,
 * attached file list and the add buttons.
 */
@SuppressLint("ViewConstructor")
class AttachmentsView(
    ctx: ContextThemeWrapper,
    private val l: Callbacks,
    private val thumbs: ImageLoader,
    private val thumbFetcher: ThumbFetcher?,
) : LinearLayout(ctx) {

    /**
     * Id of the screen whose thumbnail gets the selected stroke and whose action row is shown; it
     * is read only by render, so a change needs a render call, and an id no current screen has
     * shows no highlight and no action row.
     */
    var selectedScreen: String? = null
    /**
     * Session shown by the card; while it is null render returns at once and leaves the old views
     * in place.
     */
    var draft: CaptureSession? = null
    /**
     * Per-item results, with screens first in screen order and files after them; null is read as
     * an empty list.
     */
    private var items: ArrayList<Message>? = null
    private val cal = CalendarStore(ctx, 0)
    /**
     * Reset to true by every bind, so a caller that turns the WhatsApp button off has to set this
     * after bind and then call render again.
     */
    var whatsAppEnabled = true

    /**
     * Sets up the card: vertical stacking, a themed rounded surface with radius 16, and 16-unit
     * padding on every side through cal.toPixels.
     */
    init {
        orientation = VERTICAL
        val t = cal.theme
        background = ThemedViews.createDefaultRoundedDrawable(ctx, t.surface, 16)
        setPadding(cal.toPixels(16), cal.toPixels(16), cal.toPixels(16), cal.toPixels(16))
    }

    /**
     * Replaces both session and results before rendering, so any results kept from an earlier
     * session are dropped.
     */
    fun bind(d: CaptureSession, items: ArrayList<Message>?) {
        this.draft = d
        this.items = items
        whatsAppEnabled = true
        render()
    }

    @SuppressLint("SetTextI18n")
    fun render() {
        // Everything down to removeAllViews only computes values, so an early return here leaves
        // the existing card untouched.
        val draft = draft ?: return
        val itemList: List<Message> = items ?: emptyList()
        val t = cal.theme
        val shots = draft.screens()
        val files = draft.files
        val snap = draft.getSnapshot()
        val locked = draft.saving

        // Item results are ordered screens first, then files.
        val screens = shots.mapIndexed { i, s ->
            val warn = if (s.text.isBlank() && !s.isDeleted) "no text read" else if (s.isDeleted) "reading text" else ""
            // Example with three screens: i = 1 gives rank 2 and "Screen 2 of 3", plus ", no text
            // read" when that screen's text is blank and it is not deleted. The enabled field is
            // true only past the first screen and the selected field only before the last, both
            // false while saving; the action row reads them as "can move earlier" and "can move
            // later".
            ScreenOption(
                optionId = s.id,
                rank = i + 1,
                summary = "Screen ${i + 1} of ${shots.size}" + if (warn.isNotEmpty()) ", $warn" else "",
                enabled = i > 0 && !locked,
                selected = i < shots.size - 1 && !locked,
                action = itemList.getOrNull(i)?.status,
            )
        }
        // Files follow the screens in the results, so with 3 screens, file 0 reads result 3; a
        // missing result leaves status and detail null.
        val fileRows = files.mapIndexed { i, f ->
            val st = itemList.getOrNull(shots.size + i)
            val cat = FileCategory.classify(f.mime, f.name)
            // A pick source with no label here adds nothing, because empty parts are filtered out
            // of the meta line below.
            val src = when (f.source) {
                PickKind.SHARE -> "shared"
                PickKind.WHATSAPP -> "WhatsApp"
                PickKind.WHATSAPP_BUSINESS -> "WhatsApp Business"
                PickKind.DOWNLOADS -> "Downloads"
                else -> ""
            }

            // Non-media files are labelled by their extension in upper case when it has 1 to 5
            // characters: "notes.docx" gives "DOCX", "a.tar.gz" gives "GZ", and a name with no dot
            // gives "" and so "File".
            val type = when (FileCategory.classify(f.mime, f.name)) {
                FileCategory.IMAGE -> "Photo"
                FileCategory.AUDIO -> "Audio"
                FileCategory.VIDEO -> "Video"
                else -> f.name.substringAfterLast('.', "").uppercase(Locale.ROOT)
                    .takeIf { it.length in 1..5 } ?: "File"
            }

            // Joins type, size and source with " · ", dropping empty parts, so a file with no
            // known source shows only type and size.
            val meta = listOf(type, formatFileSize(f.size), src).filter { it.isNotEmpty() }.joinToString(" · ")
            ClassifiedItem(f.id, f.name, meta, cat, st?.status, st?.detail)
        }

        val exportSize = draft.totalBytes
        val parts = ArrayList<String>()
        // Example: 2 screens, 1 file and a positive total give "2 screens · 1 file · " followed by
        // the formatted size; a total of 0 leaves the size off.
        if (shots.isNotEmpty()) parts.add(if (shots.size == 1) "1 screen" else "${shots.size} screens")
        if (files.isNotEmpty()) parts.add(if (files.size == 1) "1 file" else "${files.size} files")

        val stripSummary = when {
            parts.isEmpty() -> "Nothing attached yet"
            else -> parts.joinToString(" · ") + if (exportSize > 0) " · ${formatFileSize(exportSize)}" else ""
        }

        // Screens whose text did not overlap with the previous one.
        val noteTrail = snap.screens.filter { it.index > 1 && it.extras?.isEmpty() == false }
        val blinds = noteTrail.map { it.index }
        val gap: String? = if (blinds.isEmpty()) null
        else "No text in common between screen ${blinds.last() - 1} and ${blinds.last()}" +
            (if (blinds.size > 1) " (and ${blinds.size - 1} more)" else "") +
            ". You may have scrolled past something. Scroll back a little and add another screen."

        // At most 12 screens and 20 files per capture.
        val screenRoom = 12 - shots.size
        val canAddScreen = !locked && screenRoom > 0
        val canAddFile = !locked && 20 - files.size > 0
        // The first matching case wins, so while saving the reason stays "Saving has started" even
        // when a limit is also reached.
        val screenWhy = when {
            locked -> "Saving has started"
            screenRoom <= 0 -> "Screen limit reached (12)"
            shots.isEmpty() -> "Captures the screen as the first one"
            else -> "Scroll to the next part, then capture again"
        }

        // Null while files can still be added, which keeps the footnote under the file buttons
        // hidden.
        val fileWhy = when {
            locked -> "Saving has started"
            canAddFile -> null
            else -> "File limit reached (20)"
        }
        val empty = shots.isEmpty() && files.isEmpty()

        // Duplicates are left out of the total but can still count as done or failed. Example:
        // DONE, DONE, FAILED, DUPLICATE give total 3, done 2 and fail 1, so "2 of 3 attached, 1
        // need attention".
        val summary: String? = if (itemList.isEmpty()) null else {
            val total = itemList.count { it.status != ItemStatus.DUPLICATE }
            val done = itemList.count { it.status == ItemStatus.DONE }
            val fail = itemList.count {
                it.status == ItemStatus.FAILED || it.status == ItemStatus.UNKNOWN ||
                it.status == ItemStatus.BLOCKED || it.status == ItemStatus.SKIPPED
            }
            when {
                total == 0 -> "Nothing to attach"
                done == total -> "All $total attached"
                fail > 0 -> "$done of $total attached, $fail need attention"
                else -> "$done of $total attached"
            }
        }
        // SKIPPED counts toward fail above but not here, so skipped items alone keep the Success
        // tone and show no retry button.
        val anyFailed = itemList.any {
            it.status == ItemStatus.FAILED || it.status == ItemStatus.UNKNOWN || it.status == ItemStatus.BLOCKED
        }

        // Every render rebuilds the whole card from scratch, so no view or listener from a
        // previous render survives.
        removeAllViews()
        DesignSettings.getThemeColorsFor(context)

        // Header: title and summary.
        run {
            // The title takes the spare width with weight 0 and is marked as an accessibility
            // heading; the count summary sits at the end of the row.
            val row = cal.createRow()
            row.addView(
                TextStyles.createStyledText(context, "Attachments", TextStyle2.Headline, t.labelText)
                    .apply { ViewCompat.setAccessibilityHeading(this, true) },
                cal.createLayoutParams(0),
            )
            row.addView(
                TextStyles.createStyledText(context, stripSummary, TextStyle2.Footnote, t.mutedText)
                    .apply { gravity = Gravity.END },
            )
            addView(row, cal.createLayoutParams(bottom = 8))
        }

        summary?.let {
            // The banner turns to Danger only for failed, unknown or blocked results; otherwise it
            // uses Success, even when the text reports items needing attention.
            val tone = if (anyFailed) Tone.Danger else Tone.Success
            addView(AlertBanner(context, tone, it, null, null), cal.createLayoutParams(bottom = 8))
        }

        if (empty) {
            addView(
                TextStyles.createStyledText(
                    context,
                    "Nothing attached yet. The screenshot you capture is attached automatically. If a chat is longer than the screen, scroll and use Add another screen.",
                    TextStyle2.Footnote,
                    t.mutedText,
                ),
                cal.createLayoutParams(bottom = 12),
            )
        }

        // Screen strip: one thumbnail tile per captured screen.
        if (screens.isNotEmpty()) {
            // The thumbnail row can be wider than the card, so it scrolls sideways with the scroll
            // bar hidden.
            val scroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
            val pager = cal.createRow()
            screens.forEach { opt ->
                val on = selectedScreen == opt.optionId
                val stroke = if (on) t.selectedStroke else t.normalStroke
                val radius = DesignSettings.toPxFloat(context, 12) * DesignSettings.cornerScale()
                // A selected tile gets a 2-unit stroke and any other tile a 1-unit stroke, never
                // thinner than 1 px; a stroke colour of 0 turns the stroke off.
                val strokeWidth = if (stroke != 0) maxOf(1, DesignSettings.toPx(context, if (on) 2 else 1)) else 0
                val chipBg = SquircleDrawable(t.cardFill, radius, strokeWidth, stroke)

                val thumbFrame = FrameLayout(context).apply {
                    background = chipBg
                    setPadding(cal.toPixels(2), cal.toPixels(2), cal.toPixels(2), cal.toPixels(2))
                    // Clipping to the background outline keeps the cropped screenshot inside the
                    // tile's rounded shape.
                    clipToOutline = true
                    outlineProvider = ViewOutlineProvider.BACKGROUND
                }

                val thumbIv = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                thumbFrame.addView(
                    thumbIv,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )
                // Looks up the screen by id, so a tile whose screen is gone keeps an empty image;
                // the thumbnail is produced only when the loader calls back.
                draft.screens().firstOrNull { it.id == opt.optionId }
                    ?.let { s -> thumbs.load("s:${opt.optionId}", thumbIv) { onLoad -> onLoad(s.thumb) } }

                // Position number, top start.
                val badge = TextView(context).apply {
                    // Rank is the 1-based position, matching the number in the spoken summary.
                    text = "${opt.rank}"
                    TextStyles.applyStyle(this, TextStyle2.CaptionStrong, t.badgeText)
                    gravity = Gravity.CENTER
                    background = ThemedViews.createDefaultRoundedDrawable(context, t.badgeFill, 999)
                    minWidth = cal.toPixels(22); minHeight = cal.toPixels(22)
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }

                thumbFrame.addView(
                    badge,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP or Gravity.START,
                    ).apply { setMargins(cal.toPixels(4), cal.toPixels(4), 0, 0) },
                )

                // Status mark, bottom end.
                val chipBadge = when (opt.action) {
                    // Duplicate screens get the same "!" mark as failed ones; any status not
                    // listed here, null included, gets no mark.
                    ItemStatus.DONE -> "✓"
                    ItemStatus.UNKNOWN -> "?"
                    ItemStatus.FAILED, ItemStatus.BLOCKED, ItemStatus.DUPLICATE -> "!"
                    ItemStatus.WAITING -> "…"
                    else -> ""
                }
                if (chipBadge.isNotEmpty()) {
                    val chipTone = when (opt.action) {
                        // A fixed colour is used for done, another for problem statuses, and a
                        // third for waiting, the only other status that reaches this point.
                        ItemStatus.DONE -> 0xFF248A3D.toInt()
                        ItemStatus.DUPLICATE, ItemStatus.UNKNOWN, ItemStatus.FAILED, ItemStatus.BLOCKED -> 0xFFC93400.toInt()
                        else -> 0xFF0040DD.toInt()
                    }

                    val sb = TextView(context).apply {
                        text = chipBadge
                        TextStyles.applyStyle(this, TextStyle2.CaptionStrong, Color.WHITE)
                        gravity = Gravity.CENTER
                        background = ThemedViews.createDefaultRoundedDrawable(context, chipTone, 999)
                        minWidth = cal.toPixels(22); minHeight = cal.toPixels(22)
                        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    }

                    thumbFrame.addView(
                        sb,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM or Gravity.END,
                        ).apply { setMargins(0, 0, cal.toPixels(4), cal.toPixels(4)) },
                    )
                }

                // The tile is the only accessible part of the screen entry, since the image and
                // both badges are hidden from accessibility services.
                thumbFrame.apply {
                    isClickable = true
                    isFocusable = true
                    val status = opt.action
                    // Example: "Screen 1 of 3, done. Double tap for options."; a waiting or
                    // missing status adds nothing after the summary.
                    contentDescription =
                        "${opt.summary}${if (status != null && status != ItemStatus.WAITING) ", ${status.name.lowercase(Locale.ROOT)}" else ""}. Double tap for options."
                    // Tapping only reports the screen id; the selection changes only through
                    // selectedScreen and a later render.
                    setOnClickListener { l.onScreenTapped(opt.optionId) }
                }

                // Each tile is 72 by 128 units with an 8-unit gap after it.
                pager.addView(
                    thumbFrame,
                    cal.createLayoutParams(
                        cal.toPixels(72),
                        cal.toPixels(128),
                        end = 8,
                    ),
                )
            }
            scroll.addView(pager)
            addView(scroll, cal.createLayoutParams(bottom = 8))
        }

        // Actions for the selected screen.
        selectedScreen?.let { id ->
            screens.find { it.optionId == id }?.let { opt ->
                val row = cal.createRow()
                // Earlier is enabled only past the first screen and Later only before the last, as
                // set when the options were built; Remove is disabled only while saving.
                val moveEarlier = ButtonFactory.secondaryLabelButton(context, "Earlier", null) { l.onMoveEarlier(opt.optionId) }
                    .apply { contentDescription = "Move screen ${opt.rank} earlier" }
                val moveLater = ButtonFactory.secondaryLabelButton(context, "Later", null) { l.onMoveLater(opt.optionId) }
                    .apply { contentDescription = "Move screen ${opt.rank} later" }
                val remove = ButtonFactory.destructiveButton(context, "Remove", null) { l.onRemoveScreen(opt.optionId) }
                    .apply { contentDescription = "Remove screen ${opt.rank}" }
                setEnabledDimmed(moveEarlier, opt.enabled)
                setEnabledDimmed(moveLater, opt.selected)
                setEnabledDimmed(remove, !locked)
                row.addView(moveEarlier, cal.createLayoutParams(0, end = 4))
                row.addView(moveLater, cal.createLayoutParams(0, start = 4, end = 4))
                row.addView(remove, cal.createLayoutParams(0, start = 4))
                addView(row, cal.createLayoutParams(bottom = 8))
            }
        }

        gap?.let {
            addView(AlertBanner(cal.context, Tone.Warning, it), cal.createLayoutParams(bottom = 8))
        }

        // File list: thumbnail, name, status line and remove button per file.
        if (fileRows.isNotEmpty()) {
            // File rows share one rounded card fill, which DividerLinearLayout draws as a single
            // group.
            val group = DividerLinearLayout(context).apply {
                background = ThemedViews.createDefaultRoundedDrawable(context, t.cardFill, 16)
            }

            fileRows.forEach { item ->
                val status = item.action
                val row = cal.createRow().apply {
                    // Padding is smaller on the end side because the trash button has its own
                    // 48-unit touch area.
                    minimumHeight = cal.toPixels(60)
                    setPaddingRelative(cal.toPixels(12), cal.toPixels(8), cal.toPixels(4), cal.toPixels(8))
                }

                // Thumbnail edge in units, turned into pixels when the row's layout params are
                // made.
                val thumbSize = 44
                val thumb = FrameLayout(context).apply {
                    background = ThemedViews.createDefaultRoundedDrawable(context, t.placeholderFill, 8)
                    ThemedViews.clipToRoundedOutline(this)
                }

                val thumbIv = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                thumb.addView(
                    thumbIv,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )

                // Non-image files show their extension over the thumbnail.
                val ext = item.name.substringAfterLast('.', "").uppercase(Locale.ROOT).take(4)
                // The label takes at most four characters of the extension, so "notes.markdown"
                // shows "MARK"; images show no label, and files with no extension show "FILE".
                val label = if (item.tone == FileCategory.IMAGE) "" else if (ext.isEmpty()) "FILE" else ext
                // The label sits above the image view in the frame, so a loaded PDF preview still
                // has its extension drawn on top.
                thumb.addView(
                    TextStyles.createStyledText(context, label, TextStyle2.CaptionStrong, t.selectedStroke).apply {
                        gravity = Gravity.CENTER
                    },
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )

                // Only images and PDFs get a rendered thumbnail.
                if (item.tone == FileCategory.IMAGE || ext == "PDF") {
                    // Nothing is fetched when thumbFetcher is null, and the placeholder fill and
                    // label stay visible; previews are asked for at size 96.
                    draft.files.find { it.id == item.id }?.let { f ->
                        thumbs.load("f:${item.id}", thumbIv) { onLoad ->
                            thumbFetcher?.fetch(f.uri, 96, onLoad)
                        }
                    }
                }
                // The thumbnail is square at 44 units with 12 units of space before the text.
                row.addView(thumb, cal.createLayoutParams(cal.toPixels(thumbSize), cal.toPixels(thumbSize), end = 12))

                val body = LinearLayout(cal.context).apply { orientation = VERTICAL }
                body.addView(
                    TextStyles.createStyledText(context, ellipsizeName(36, item.name), TextStyle2.SubheadStrong, t.labelText).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.MIDDLE
                    },
                )
                // Shows the result detail once a status other than waiting exists; a null detail
                // or a waiting or missing status falls back to type, size and source.
                val statusLine = item.summary?.takeIf { status != null && status != ItemStatus.WAITING } ?: item.fileMeta
                val tint = when (status) {
                    // Failed, unknown, skipped and blocked all use the danger colour, done uses
                    // the accent colour, and waiting, duplicate and missing statuses stay muted.
                    ItemStatus.FAILED, ItemStatus.UNKNOWN, ItemStatus.SKIPPED, ItemStatus.BLOCKED -> t.dangerText
                    ItemStatus.DONE -> t.accentText
                    else -> t.mutedText
                }
                body.addView(
                    TextStyles.createStyledText(context, statusLine, TextStyle2.Footnote, tint).apply { maxLines = 2 },
                )
                row.addView(body, cal.createLayoutParams(0))

                row.addView(
                    IconButtons.createIconButton(context, R.drawable.ic_trash, "Remove ${item.name}", t.mutedText) {
                        l.onRemoveFile(item.id)
                    }.apply { setEnabledDimmed(this, !locked) },
                    LinearLayout.LayoutParams(cal.toPixels(48), cal.toPixels(48)),
                )
                // The row's spoken text uses the file meta, not the status line shown on screen.
                row.contentDescription = "${item.name}. ${item.fileMeta}."
                group.addView(row, cal.createLayoutParams())
            }
            addView(group, cal.createLayoutParams(bottom = 8))
        }

        if (anyFailed) {
            // Shown only while a failed, unknown or blocked result exists; the retry itself is
            // left to the callback.
            val retry = ButtonFactory.secondaryLabelButton(context, "Try again", null) { l.onRetryFailed() }
                .apply { contentDescription = "Try attaching the failed items again" }
            addView(retry, cal.createLayoutParams(top = 4, bottom = 8))
        }

        // The button's spoken text includes the same reason as the footnote shown under it.
        val addShot = ButtonFactory.secondaryLabelButton(
            context,
            "Add screen",
            R.drawable.ic_plus,
        ) { l.onAddScreen() }
            .apply { contentDescription = "Add another screen. $screenWhy" }
        // Disabled while saving or once 12 screens exist; setEnabledDimmed makes it both inert and
        // faded.
        setEnabledDimmed(addShot, canAddScreen)
        addView(addShot, cal.createLayoutParams(top = 4))
        addView(
            TextStyles.createStyledText(context, screenWhy, TextStyle2.Footnote, t.mutedText).apply {
                setPadding(cal.toPixels(4), cal.toPixels(4), 0, 0)
            },
            cal.createLayoutParams(bottom = 8),
        )

        val fileRow = cal.createRow()
        val addFiles = ButtonFactory.secondaryLabelButton(context, "Add files", R.drawable.ic_paperclip) { l.onAddFiles() }
            .apply { contentDescription = "Add files from this phone" }
        val addWhatsApp = ButtonFactory.secondaryLabelButton(context, "WhatsApp files", R.drawable.ic_chat) { l.onPickWhatsApp() }
            .apply { contentDescription = "Pick files received on WhatsApp" }
        setEnabledDimmed(addFiles, canAddFile)
        // The WhatsApp button also needs whatsAppEnabled, while the plain file button depends only
        // on saving and the 20-file limit.
        setEnabledDimmed(addWhatsApp, canAddFile && whatsAppEnabled)
        // Both buttons take equal width through weight 0 and fill the row's height.
        fileRow.addView(addFiles, cal.createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, end = 4))
        fileRow.addView(addWhatsApp, cal.createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, start = 4))
        addView(fileRow, cal.createLayoutParams(top = 8))
        fileWhy?.let {
            addView(
                TextStyles.createStyledText(context, it, TextStyle2.Footnote, t.mutedText),
                cal.createLayoutParams(top = 6),
            )
        }

        // Set last, from the same summary as the header, so the spoken card name matches the
        // visible counts.
        contentDescription = "Attachments. $stripSummary."
    }

    /** Redraws the card on the main thread (DispatchRunnable 8); the listener a session change calls (removed from the draft on a reset). */
    val clickHandler: () -> Unit = { post(app.ui3.DispatchRunnable(8, this)) }

    /** The owner's callbacks under the name the screen actions (StateUpdateTask) use. */
    val textResources: Callbacks get() = l

    /** Where a picked file's preview is read from by its path (SetupActionTask 14); none until set. */
    var actions: DocumentFolderReader? = null

    /**
     * These helpers take the view as an argument and touch no instance state.
     */
    companion object {
        /** [bind] in its static form: [view] shows [d] with [items]. */
        fun bind(view: AttachmentsView, d: CaptureSession, items: ArrayList<Message>?) = view.bind(d, items)

        /** Enables or disables the view and dims it while disabled. */
        fun setEnabledDimmed(view: View, enabled: Boolean) {
            // A disabled view gets alpha 0.45, and enabling it again restores full opacity, so
            // calling this on every render is enough to keep the look in step.
            view.isEnabled = enabled
            view.alpha = if (enabled) 1.0f else 0.45f
        }
    }
}

/** The screenshot's preview (at most 320 px; SwitchTask 5 makes it from the JPEG bytes). */
private val MediaItem.thumb: android.graphics.Bitmap? get() = SwitchTask(5, this)() as android.graphics.Bitmap?
