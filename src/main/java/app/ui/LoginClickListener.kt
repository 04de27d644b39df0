/*
 * Handles the save button for two screens, and the constructor that was used picks which one
 * through `mode`. Each constructor stores its objects in the same untyped fields (`formRef`,
 * `viewStateRef`, `cachedLoginRef`, `session`), and `onClick` casts them back to the types that
 * constructor stored. A record click (mode 0) hands everything to `EditRecordScreen.save`. A
 * drafts click (mode 1) checks the form, locks the button, takes a snapshot of the form and starts
 * `renderResult` in the host page's coroutine scope. The shared `busyFlag` makes repeated clicks
 * while a drafts save is running do nothing.
 */
package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.calls.InterceptFrameLayout
import app.capture.model.ModelInfo
import app.capture.model.PlanStore
import com.synoria.capture.assist.TextHelpers
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import outbox.DraftUtils

/**
 * Click handler whose four `Any` fields change meaning with `mode`: a field read in one branch of
 * `onClick` must be stored with that type by the matching constructor, or the cast throws
 * `ClassCastException`.
 */
internal class LoginClickListener : View.OnClickListener {
    private val cachedLoginRef: Any
    private val formRef: Any
    private val viewStateRef: Any
    private val session: Any
    private val context: Context
    /**
     * Shared with the caller through `Ref.BooleanRef`, so every holder sees the same value. The
     * drafts branch sets it but never clears it in this class.
     */
    private val busyFlag: Ref.BooleanRef
    private val hostPage: Navigator
    private val progressRow: LinearLayout
    private val resultRow: LinearLayout
    private val scrollView: ScrollView
    private val saveButton: TextView
    /**
     * Set only by the constructors, to 0 or 1. `onClick` treats any value other than 0 as the
     * drafts path.
     */
    private val mode: Int

    // Drafts save (mode 1)
    constructor(
        busyFlag: Ref.BooleanRef,
        drafts: DraftsPage,
        scrollView: ScrollView,
        saveButton: TextView,
        progressRow: LinearLayout,
        formRefBox: Ref.ObjectRef<ModelInfo>,
        cachedLoginBox: Ref.ObjectRef<String?>,
        hostPage: Navigator,
        resultRow: LinearLayout,
        context: Context,
        planStore: PlanStore
    ) {
        // Mode 1 stores the drafts page, the model-info box, the cached-login box and the plan
        // store in the shared untyped fields.
        this.mode = 1
        this.busyFlag = busyFlag
        this.viewStateRef = drafts
        this.scrollView = scrollView
        this.saveButton = saveButton
        this.progressRow = progressRow
        this.formRef = formRefBox
        this.cachedLoginRef = cachedLoginBox
        this.hostPage = hostPage
        this.resultRow = resultRow
        this.context = context
        this.session = planStore
    }

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val formWidget = formRef as FormWidget
                val viewStateFlag = viewStateRef as Ref.BooleanRef
                val interceptLayout = cachedLoginRef as InterceptFrameLayout
                val recordScreen = session as EditRecordScreen
                // The record path does all of its own work inside `EditRecordScreen.save`. The
                // trailing `false` is passed through unchanged.
                EditRecordScreen.save(
                    busyFlag, formWidget, scrollView, viewStateFlag, interceptLayout,
                    saveButton, context, progressRow, hostPage, recordScreen, resultRow,
                    false
                )
            }
            else -> {
                // These casts are unchecked for the generic `ObjectRef` types. They hold only
                // because the mode-1 constructor stored exactly these boxes.
                val drafts = viewStateRef as DraftsPage
                val formRefBox = formRef as Ref.ObjectRef<ModelInfo>
                val cachedLoginBox = cachedLoginRef as Ref.ObjectRef<String?>
                val planStore = session as PlanStore
                // If a save is already running, the click is ignored.
                if (!busyFlag.element) {
                    val widget = drafts.currentForm
                    // With no current form there is nothing to save, and the button state is left
                    // untouched.
                    if (widget == null) return
                    val invalidation = widget.getFirstInvalidView()
                    if (invalidation != null) {
                        // The first invalid field stops the save. The scroll is posted so that it
                        // runs after pending layout, and the busy flag stays false so the user can
                        // try again.
                        scrollView.post(ScrollToViewRunnable(scrollView, invalidation, resultRow, context))
                    } else {
                        // The flag is set before the coroutine starts, so a second tap arriving
                        // before `renderResult` runs is already rejected.
                        busyFlag.element = true
                        saveButton.setEnabled(false)
                        saveButton.setAlpha(0.5f)
                        saveButton.setText("Saving…")
                        progressRow.removeAllViews()
                        // The model info and form values are read now, on the click, so later
                        // edits do not change what this save sends.
                        val modelInfo = formRefBox.element
                        val formData = widget.getValues()
                        var cachedLogin = cachedLoginBox.element
                        if (cachedLogin == null) {
                            // The value is built from "p" and `DraftUtils.randomHex(8)` only the
                            // first time. It is kept in the shared box, so later saves from the
                            // same box reuse it.
                            cachedLogin = TextHelpers.concatTwoBuilder("p", DraftUtils.randomHex(8))
                            cachedLoginBox.element = cachedLogin
                        }
                        // The work runs in `hostPage.scope`, so its lifetime follows that scope
                        // and not this listener.
                        hostPage.scope.launch {
                            renderResult(busyFlag, progressRow, saveButton, widget, modelInfo,
                                hostPage, drafts, cachedLogin, formData, planStore,
                                context, scrollView)
                        }
                    }
                }
            }
        }
    }

    // Record save (mode 0)
    constructor(
        busyFlag: Ref.BooleanRef,
        formWidget: FormWidget,
        scrollView: ScrollView,
        viewStateFlag: Ref.BooleanRef,
        interceptLayout: InterceptFrameLayout,
        saveButton: TextView,
        context: Context,
        progressRow: LinearLayout,
        hostPage: Navigator,
        recordScreen: EditRecordScreen,
        resultRow: LinearLayout
    ) {
        // Mode 0 puts the form widget in `formRef`, the view-state flag in `viewStateRef`, the
        // intercept layout in `cachedLoginRef` and the record screen in `session`.
        this.mode = 0
        this.busyFlag = busyFlag
        this.formRef = formWidget
        this.scrollView = scrollView
        this.viewStateRef = viewStateFlag
        this.cachedLoginRef = interceptLayout
        this.saveButton = saveButton
        this.context = context
        this.progressRow = progressRow
        this.hostPage = hostPage
        this.session = recordScreen
        this.resultRow = resultRow
    }
}
