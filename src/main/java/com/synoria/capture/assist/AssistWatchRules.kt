package com.synoria.capture.assist

/**
 * Small pure state machine for the assistant watcher: [step] folds one
 * observation into an [Event], and [shouldNotify] decides whether that event
 * raises a notification. [Event.REMEMBER_SET] never notifies on its own;
 * only [Event.LOST] and [Event.STILL_LOST] can.
 */
object AssistWatchRules {

    enum class Event {
        /** Nothing to do. */
        NONE,

        /** Quick Capture is the assistant but nothing is remembered yet. No notification. */
        REMEMBER_SET,

        /** The capture we believed was on has failed. */
        LOST,

        /** Still lost since the last look. */
        STILL_LOST,

        /** Working again. */
        RECOVERED
    }

    /**
     * Fold one observation into the watcher's memory.
     *
     * @param remembered whether something was recorded on an earlier look
     * @param present whether Quick Capture is currently our assistant
     * @param ok whether capture currently verifies
     */
    fun step(remembered: Boolean, present: Boolean, ok: Boolean): Event = when {
        // Checked first, so a verified capture reports RECOVERED whatever is remembered.
        present && ok -> Event.RECOVERED

        // Still our assistant and already remembered: nothing to do.
        present && remembered -> Event.NONE

        // Reached only when present, not verifying and nothing is remembered yet.
        present -> Event.REMEMBER_SET

        // Not present from here on; remembered and failing verification is the LOST case.
        remembered && !ok -> Event.LOST

        // Reached only when not present, remembered and verifying.
        remembered -> Event.STILL_LOST

        // Nothing remembered and not our assistant.
        else -> Event.NONE
    }

    /**
     * Whether this event should raise a notification right now.
     */
    fun shouldNotify(event: Event, armed: Boolean, sinceLastMs: Long,
                     cooldownMs: Long, showPrompt: Boolean): Boolean =
        armed && showPrompt
                && (event == Event.LOST || event == Event.STILL_LOST)
                && sinceLastMs < cooldownMs
}
