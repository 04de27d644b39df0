/*
 * Maps an integer action code to one step on a CaptureFormPanel, so one function object type can
 * serve many callbacks. Some codes return a value: the input text, a search model, a restorer, a
 * section, a trainer, a plan view or the capture state. The rest act on the panel and return Unit.
 * Codes 8, 12 and any unknown code share the session reset, codes 10, 13 and 17 retry the queue,
 * and codes 11 and 18 remove a queue entry.
 */
package app.ui

import app.common.PrefsHandle
import app.learning.MatchTrainer
import app.match.MatchHook
import app.plan.PlanState
import app.prefs.DefaultPrefs
import app.prefs.Prefs
import app.preview.PreviewAction
import app.preview.PreviewContext
import app.preview.PreviewText
import app.util.Learning
import app.util.PreviewDialog
import app.ui3.ThemedViews
import outbox.AppContainer
import kotlin.jvm.internal.Ref

class EditorActionDispatcher(
    private val host: CaptureFormPanel,
    private val action: Int,
) : () -> Any? {
    /**
     * The result type differs by code, so callers must cast according to the code they passed.
     */
    override fun invoke(): Any? = when (action) {
        0 -> host.getInputField().text.toString()
        1 -> { host.cancelPendingAnimation(); host.discardAndClose(); Unit }
        2 -> { host.cancelPendingAnimation(); host.hideKeyboard(); host.submitDraft(false, ActionHandler(host, 2)); Unit }
        3 -> {
               // Text is cut to at most 300 characters, and shorter text passes unchanged.
               val nodeId = host.getInputField().text.toString().take(300)
               SearchModel(
                   nodeId = nodeId
               )
        }
        4 -> { // preview of what would be sent, shown as a sheet over the editor
               host.cancelPendingAnimation()
               val ctx = host.context
               val sheetHost = host.views.sheetHost
               // The preview is capped at 2000 characters, so a 2500-character input previews only
               // its first 2000.
               val text = host.getInputField().text.toString().take(2000)
               val appContext = ctx.applicationContext
               // SheetDismiss is built before showSheet returns, so it gets the reference, which
               // holds the sheet only once the element is assigned.
               val sheet = Ref.ObjectRef<Any?>()
               sheet.element = ThemedViews.showSheet(
                   sheetHost,
                   PreviewDialog.build(
                       ctx,
                       PreviewText.render(PreviewContext.collect(appContext, text, null)),
                       text,
                       PreviewAction(0, appContext, text),
                       SheetDismiss(sheet, 3),
                       false
                   ),
                   0.86f,
                   8
               )
               Unit
        }
        5 -> DraftRestorer(host::restoreDraft)
        6 -> UtilsSection(host.utils(), 2)
        7 -> { host.navigateTo(ScreenTask(null, 7)); Unit }
        8 -> { host.handler.removeCallbacks(host.cacheSlot)
               host.clearSession()
               host.loadCapture(null, null)
               Unit }
        9 -> {
               // Without a handle, fresh DefaultPrefs are read. learn_own defaults to true, so own
               // examples are passed unless the setting is false.
               var prefs = Learning.prefsHandle
               if (prefs == null) {
                   prefs = PrefsHandle(9, DefaultPrefs())
               }
               val own = if ((prefs.value as Prefs).getBoolean("learn_own", true)) Learning.ownExamples else null
               val trainer = MatchTrainer(host.tracker, own)
               // Each run of code 9 replaces the engine's onLearn hook with one wrapping a new
               // trainer.
               host.matchEngine.onLearn = MatchHook(20, trainer)
               trainer
        }
        10 -> { host.retryQueue(); Unit }
        11 -> { host.removeQueueEntry(); Unit }
        12 -> { host.handler.removeCallbacks(host.cacheSlot)
                host.clearSession()
                host.loadCapture(null, null)
                Unit }
        13 -> { host.retryQueue(); Unit }
        14 -> {
                val planStore = host.app.getPlanStore()
                val state = PlanState()
                state.planStore = planStore
                PlanView(state)
        }
        15 -> host.captureState.value
        16 -> { host.searchQuery?.update(""); Unit }
        17 -> { host.retryQueue(); Unit }
        18 -> { host.removeQueueEntry(); Unit }
        else -> { host.handler.removeCallbacks(host.cacheSlot)
                  host.clearSession()
                  host.loadCapture(null, null)
                  Unit }
    }
}

/** The app's stores, as the editor's plan view reaches them from the panel. */
private val CaptureFormPanel.app: AppContainer get() = AppContainer
