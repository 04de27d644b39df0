/*
 * Runs three callbacks of a QuickCaptureSheet, chosen by kind: 0 refreshes the capture label, 1
 * forwards a chip tap by model id, and any other kind reacts to a keyboard bottom inset. The inset
 * branch pads the sheet and, while the inset is positive, hides the draft button, the optional
 * extra button and the top bar. Each control's earlier visibility is saved in a nullable field on
 * the sheet: cachedWidth for the draft button, cachedHeight for the extra button, cachedMargin for
 * the top bar. A null field means that control was not hidden here.
 */
package app.ui

import app.capture.model.OdooModels
import app.media.UiHelpers

internal class KeyboardInsetHandler(
    private val owner: QuickCaptureSheet,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            owner.callback.owner.views.updateCaptureLabel()
            Unit
        }
        1 -> {
            val id = value as String
            owner.callback.owner.onChipClicked(OdooModels.findModel(id))
            Unit
        }
        else -> {
            val inset = value as Int
            val c = owner
            // A positive bottom inset means the keyboard is shown: pad the sheet above it
            // (less 8dp) and hide the side controls, restoring them once it is gone.
            if (inset != c.sheetState) {
                // sheetState holds the last inset seen, so a repeated value does nothing.
                c.sheetState = inset
                // The padding is clamped at zero. If 8dp came to 24px, an inset of 300 would give
                // 276, and an inset of 10 would give 0 rather than a negative value.
                c.sheet.setPadding(
                    0,
                    0,
                    0,
                    maxOf(0, inset - UiHelpers.dpToPx(c.context, 1, 8f).toInt()),
                )
                if (inset > 0) {
                    // Visibility is saved only when nothing is saved yet. Otherwise a second
                    // positive inset, such as 300 then 320, would record the already-hidden value
                    // 8 (View.GONE) as the original.
                    if (c.cachedWidth == null) {
                        c.cachedWidth = c.draftButton.visibility
                        c.draftButton.visibility = 8
                    }
                    if (c.cachedHeight == null) {
                        // With no extra button, cachedHeight stays null and nothing is restored
                        // for it later.
                        c.extraButton?.let { extra ->
                            c.cachedHeight = extra.visibility
                            extra.visibility = 8
                        }
                    }
                    if (c.cachedMargin == null) {
                        c.cachedMargin = c.topBar.visibility
                        c.topBar.visibility = 8
                    }
                } else {
                    // Each saved visibility is restored and then cleared, so the next time the
                    // keyboard appears, fresh values are recorded.
                    c.cachedMargin?.let { orig -> c.topBar.visibility = orig }
                    c.cachedMargin = null

                    c.cachedWidth?.let { orig -> c.draftButton.visibility = orig }
                    c.cachedWidth = null

                    c.cachedHeight?.let { orig ->
                        c.extraButton?.visibility = orig
                    }
                    c.cachedHeight = null
                }
            }
            Unit
        }
    }
}
