/*
 * Each instance is one callback of the quick capture sheet, and action picks what invoke does: run
 * a search, toggle the More sheet, close the form, report whether the text is expanded, open the
 * create screen, save, show the chooser, scroll the focused field into view, or paste the
 * clipboard. Every branch acts on owner.callback.host except 3 and 7, which read the sheet itself.
 * Every branch except 3 returns Unit.
 */
package app.ui

import androidx.core.view.ViewCompat
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import com.synoria.capture.R
import draft.CloseDecision
import kotlinx.coroutines.launch
import app.shortcut.RecordTypeScreen
import app.shortcut.ShortcutKind
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconViewFactory
import app.util.CanonicalFormatter
import app.util.ViewLayoutHelper
import app.calls.DispatchRunnable
import util.SuspendViewTask
import app.ui3.Sheets
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.BottomSheetLayout
import app.ui3.Tone
import app.ui3.ToneLayout

class QuickActions(val owner: QuickCaptureSheet, val action: Int) : () -> Any? {
  override fun invoke(): Any? {
    when (action) {
      0 -> {
        owner.callback.host.performSearch(null)
        return Unit
      }

      1 -> {
        val host = owner.callback.host
        val themed = host.themedContext
        // The same action toggles the More sheet: if one is showing, it is dismissed. Otherwise a
        // new panel is built, filled and shown at 0.8 of the height, and its content is loaded in
        // the host's scope. The sheet returned is stored in moreSheet, which the next call tests.
        if (host.moreSheet != null) {
          host.dismissMoreSheet()
        } else {
          val panel = BottomSheetLayout(themed, "More", "Everything else Quick Capture can do")
          panel.background = Sheets.roundedBackground(themed, DesignSettings.getThemeColorsFor(themed).surface, 16, 0, 24)
          host.fillMoreSheet(panel, null)
          host.moreSheet = Sheets.showBottomSheet(host.views.root, panel, 0.8F, ScreenCommand(host, 17))
          host.scope.launch(block = SuspendViewTask(host, panel, 10))
        }
        return Unit
      }

      2 -> {
        val host = owner.callback.host
        val themed = host.themedContext
        // Edits are flushed first, so hasUnsavedChanges and the snapshot see the latest input.
        host.flushEdits()
        if (!host.hasUnsavedChanges()) {
          host.clearState()
          host.dismiss()
        } else {
          val tracker = host.draftTracker
          val snapshot = CaptureFormPanel.snapshotOf(host)
          // A snapshot that canonicalizes to the last saved signature counts as saved, so a form
          // edited back to its draft closes without asking.
          val decision = if (CanonicalFormatter.canonicalize(snapshot) != tracker.savedSignature) CloseDecision.ASK_USER else CloseDecision.CLOSE_NOW
          if (decision == CloseDecision.CLOSE_NOW) {
            host.clearState()
            host.dismiss()
          } else {
            // Otherwise any other overlay is cleared and a warning card asks the user what to do.
            // Its three buttons share one ScreenCallback and differ only in the choice index 0, 1
            // or 2.
            host.hideOverlays()
            host.overlayContainer().removeAllViews()
            val group = host.overlayContainer()
            val callback = ScreenCallback(host, 6)
            val colors = DesignSettings.getThemeColorsFor(themed)
            val card = ToneLayout(themed, Tone.Warning, 16)
            // The card is focusable and has a description, so screen readers can announce the
            // whole warning as one item.
            card.contentDescription = "Unsaved changes. Keep this form as a draft, or discard what you typed."
            card.isFocusable = true
            val row = LinearLayout(themed)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            val icon = IconViewFactory.tinted(themed, R.drawable.ic_warning, colors.warning, 22)
            val params = LinearLayout.LayoutParams(ViewFactory.dp(themed, 22), ViewFactory.dp(themed, 22))
            params.marginEnd = ViewFactory.dp(themed, 10)
            row.addView(icon, params)
            val title = TextStyles.createStyledText(themed, "You have unsaved changes", TextStyle2.Headline, colors.primaryText)
            ViewCompat.setAccessibilityHeading(title, true)
            row.addView(title)
            card.addView(row)
            val message = TextStyles.createStyledText(
              themed,
              "Keep this form as a draft, or discard what you typed.",
              TextStyle2.Subhead,
              colors.secondaryText
            )
            message.setPadding(0, ViewFactory.dp(themed, 4), 0, ViewFactory.dp(themed, 4))
            card.addView(message)
            ViewLayoutHelper.addViewWithMargin(card, themed, ButtonFactory.secondary(themed, "Keep editing", null, ChoiceHandler(callback, 0)))
            ViewLayoutHelper.addViewWithMargin(card, themed, ButtonFactory.primary(themed, "Save as draft", null, ChoiceHandler(callback, 1)))
            ViewLayoutHelper.addViewWithMargin(card, themed, ButtonFactory.destructive(themed, "Discard", null, ChoiceHandler(callback, 2)))
            ViewFactory.setMargins(card, themed, null, 10, null, null, 26)
            group.addView(card)
            host.showOverlay()
          }
        }
        return Unit
      }

      3 -> return owner.textExpanded
      4 -> {
        val host = owner.callback.host
        host.openScreen(RecordTypeScreen(ShortcutKind.CREATE, ScreenCallback(host, 3)))
        return Unit
      }

      5 -> {
        owner.callback.host.saveEntry()
        return Unit
      }

      6 -> {
        val host = owner.callback.host
        host.hideOverlays()
        host.showChooser(false, ScreenCallback(host, 2))
        return Unit
      }

      7 -> {
        // Does nothing when no view in the sheet has focus; otherwise the scroll is posted to run
        // 120 ms later.
        val focused = owner.sheet.findFocus()
        if (focused != null) owner.scrollView.postDelayed(
          DispatchRunnable(
            focused,
            19,
            owner
          ), 120L
        )
        return Unit
      }

      else -> {
        val host = owner.callback.host
        val ctx: Context = host.themedContext
        val systemService = ctx.getSystemService("clipboard")
        val primaryClip = (systemService as ClipboardManager).primaryClip
        // Only the first clip item is read, coerced to text. A missing clip, an empty clip or a
        // null result all become an empty string, which leads to the notice below.
        var text = primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString()
        if (text == null) {
          text = ""
        }
        if (text.isBlank()) {
          host.showNotice(
            "clip",
            "Nothing copied yet (or Android did not allow reading the clipboard).",
            DesignSettings.current().errorText
          )
        } else {
          // The same "clip" key is passed with null text before the pasted text is inserted.
          host.showNotice("clip", null)
          host.insertText(text, true)
        }
        return Unit
      }
    }
  }
}
