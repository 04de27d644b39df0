package app.ui

import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import device.DeviceUtils
import app.settings2.CaptureHub
import app.odoo.sync.PhoneStore

class OnboardingTracker(val store: PhoneStore) {

    /** Told when the capture method changes. */
    fun interface Listener { fun onMethodUpdated(method: SetupMode) }

    var listener: Listener? = null

    /**
     * Loaded once at construction; missing, blank or unparseable saved text falls back to a
     * default TrackerState.
     */
    var state = run {
        val saved = store.store.readFileText()
        if (saved == null || saved.isBlank()) TrackerState() else try {
            val json = JSONObject(saved)
            val skipped = json.optJSONArray("skipped")
            // An unknown current key falls back to CONNECT, unknown skipped keys are dropped,
            // READY is never kept as skipped, and an unmatched method becomes null.
            val trackerState = TrackerState(
                OnboardingStep.fromKey(json.optString("current")) ?: OnboardingStep.CONNECT,
                (0 until (skipped?.length() ?: 0)).mapNotNull { i -> OnboardingStep.fromKey(skipped!!.optString(i)) }
                    .filter { it != OnboardingStep.READY }.toSet(),
                if (json.isNull("method")) null
                    else SetupMode.values().firstOrNull { it.key == json.optString("method") },
                json.optBoolean("finished"),
                json.optBoolean("seen"),
            )
            trackerState
        } catch (t: Throwable) {
            TrackerState()
        }
    }

    fun updateMethod(method: SetupMode) {
        updateState { it.copy(method = method) }
        listener?.onMethodUpdated(method)
    }

    fun isStepComplete(step: OnboardingStep, checker: PermissionChecker): Boolean {
        val ctx = checker.context
        return when (step) {
            // CONNECT counts as complete while connected and the login has not expired.
            OnboardingStep.CONNECT -> checker.isServiceReady && !checker.isSyncEnabled
            // Done once the role was asked or set automatically; counts as done when the session
            // cannot be read.
            OnboardingStep.ROLE -> runCatching {
                CaptureHub.getSession().getWorkspaceState().let { it.roleAsked || it.roleAuto.isNotEmpty() }
            }.getOrDefault(true)
            OnboardingStep.PERMISSIONS -> Settings.canDrawOverlays(ctx) && DeviceUtils.canPostNotifications(ctx) && checker.hasCalendarPermissions
            // The SCREEN_SHARE method completes METHOD without the default assistant.
            OnboardingStep.METHOD -> checker.isDefaultAssistant || state.method == SetupMode.SCREEN_SHARE
            OnboardingStep.READY -> state.finished
        }
    }

    fun describeProgress(checker: PermissionChecker): String {
        val total = requiredSteps.size
        // Only requiredSteps are counted, so ROLE and READY never change it; for example "2 of
        // 3 done".
        val done = requiredSteps.count { isStepComplete(it, checker) }

        return "$done of $total done"
    }

    fun getPendingSteps(checker: PermissionChecker): ArrayList<OnboardingStep> {
        val incomplete = requiredSteps.filterNot { isStepComplete(it, checker) }
        return ArrayList(incomplete)
    }

    /** [updateState] with a merged step transform (MappingFunction, LambdaDispatcher kinds) over the state. */
    fun update(change: (Any?) -> Any?) = updateState { change(it) as TrackerState }

    fun updateState(block: (TrackerState) -> TrackerState) {
        // Memory is updated before saving, and save failures are ignored, so memory and storage
        // can differ.
        val newState = block(state)
        state = newState
        // "v" is written but never read on load.
        val json = JSONObject()
            .put("v", 1)
            .put("current", newState.current.key)
            .put("skipped", JSONArray(newState.skipped.map { it.key }))
            .put("method", newState.method?.key ?: JSONObject.NULL)
            .put("finished", newState.finished)
            .put("seen", newState.seen)
        val text = json.toString()
        runCatching { store.store.writeFileText(text) }
    }

    companion object {
        /** Steps that count towards the onboarding progress. */
        @JvmField
        val requiredSteps: List<OnboardingStep> =
            listOf(OnboardingStep.CONNECT, OnboardingStep.METHOD, OnboardingStep.PERMISSIONS)
    }
}
