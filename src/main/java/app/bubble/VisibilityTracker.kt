/*
 * Turns a Snapshot of device signals and user-event times into a Decision about the bubble. decide
 * first runs update, which asks reasonFor whether auto-hide wants the bubble hidden. update flips
 * the hidden flag only after a debounce delay. decide then picks a Decision from a fixed order of
 * overrides, and decisionFor adds idle fading. Each wakeAt is the earliest moment a pending delay,
 * fade or 2500 ms user window ends.
 */
package app.bubble

class VisibilityTracker(options: BubbleOptions) {
    var options = options.coerced()
    var snapshot = Snapshot(
        screenOn = true,
        locked = false,
        landscape = false,
        landscapeEligible = true,
        bars = BarsState.UNKNOWN,
        mediaPlaying = false,
        inCall = false,
        callCardVisible = false,
        interacting = false,
        edgeTabRequested = false,
        enabled = true,
    )
    var hiddenIndefinitely = options.hiddenIndefinitely
    var visibility = Visibility.HIDDEN
    var reason = BubblePolicy.FULLSCREEN
    var pendingSince = -1L
    var lastEventAt = 0L
    var manualUntil = 0L
    /**
     * These three start far in the past, so before any event the 2500, 6000 and 60000 ms checks
     * see them as long ago, and adding 2500 cannot overflow.
     */
    var lastUserAt = -4611686018427387904L
    var lastShownAt = -4611686018427387904L
    var lastToggleAt = -4611686018427387904L
    /**
     * Counts hides that came under 6000 ms after a show, capped at 3, so the show delay runs from
     * 600 to 3000 ms.
     */
    var rapidToggles = 0
    var visibleSince = 0L
    var hidden = false
    var peeked = false
    var summonUntil = 0L
    var lastChangeAt = 0L
    var peekUntil = 0L

    fun update(now: Long) {
        // The debounce starts at the later of the last event and 2500 ms after the last user
        // event, ignoring the user event while media plays, and never later than now. Example:
        // lastEventAt 4000, lastUserAt 3000 and now 5000 give 5000.
        val dampedAt = minOf(now, maxOf(lastEventAt, (lastUserAt + 2500).takeIf { !snapshot.mediaPlaying } ?: Long.MIN_VALUE))
        val desiredReason = reasonFor(now)
        val shouldHide = desiredReason != null
        // With the call card showing and no hide wanted, the bubble is unhidden at once unless
        // calls are set to HIDE.
        if (!shouldHide && snapshot.callCardVisible && hidden && options.duringCall != BarsMode.HIDE) {
            setHidden(now, false)
            pendingSince = -1L
            return
        }
        if (desiredReason != null) {
            reason = desiredReason
        }
        if (!shouldHide && !hidden) {
            peeked = false
        }
        // When the bubble is already in the wanted state, the pending change is dropped, so a
        // later flip restarts the delay.
        if (shouldHide == hidden) {
            pendingSince = -1L
            return
        }
        if (pendingSince < 0L) {
            pendingSince = dampedAt
        }
        // Showing again is delayed longer after repeated quick hide/show cycles
        val delay = if (shouldHide) 250L else 600L + (rapidToggles * 800L)
        // The change is stamped at the scheduled time, not at now. Example: pendingSince 4000 and
        // rapidToggles 1 give a 1400 ms show delay, so nothing happens at 5000, and at 5400
        // setHidden runs with 5400.
        if (now - pendingSince >= delay) {
            setHidden(pendingSince + delay, shouldHide)
            pendingSince = -1L
        }
    }

    fun setHidden(at: Long, value: Boolean) {
        if (value) {
            val sinceShown = at - lastShownAt
            // A hide under 6000 ms after the last show counts as rapid; otherwise the count resets
            // only after 60000 ms without one.
            if (sinceShown < 6000L) {
                rapidToggles = minOf(3, rapidToggles + 1)
                lastToggleAt = at
            } else if (at - lastToggleAt > 60000L) {
                rapidToggles = 0
            }
        } else {
            lastShownAt = at
            peeked = false
            peekUntil = 0L
        }
        hidden = value
    }

    /**
     * The branch order sets precedence: disabled, screen off, locked and manual hides beat
     * request-only mode, then the edge tab, then the auto-hide state.
     */
    fun decide(now: Long): Decision {
        update(now)
        val current = snapshot
        val decision = when {
            !current.enabled -> Decision(Visibility.HIDDEN, BubblePolicy.DISABLED)
            !current.screenOn -> Decision(Visibility.HIDDEN, BubblePolicy.SCREEN_OFF)
            current.locked -> Decision(Visibility.HIDDEN, BubblePolicy.LOCKED)
            hiddenIndefinitely -> Decision(Visibility.HIDDEN, BubblePolicy.MANUAL_UNTIL_ON)
            manualUntil > now -> Decision(
                visibility = Visibility.HIDDEN,
                reason = BubblePolicy.MANUAL_TIMED,
                manualUntil = manualUntil,
                wakeAt = manualUntil,
            )

            options.showOnlyOnRequest && summonUntil > now -> decisionFor(
                now = now,
                reason = BubblePolicy.SUMMONED,
                extraWake = summonUntil,
            )

            options.showOnlyOnRequest -> Decision(Visibility.HIDDEN, BubblePolicy.ON_REQUEST)
            current.edgeTabRequested && !current.callCardVisible -> Decision(Visibility.EDGE_TAB, BubblePolicy.NORMAL)
            !hidden || peeked || current.interacting -> decisionFor(
                now = now,
                reason = when {
                    peeked && hidden -> BubblePolicy.SHOWN_ANYWAY
                    current.callCardVisible && options.autoHide -> BubblePolicy.CALL_CARD
                    else -> BubblePolicy.NORMAL
                },
                extraWake = nextWakeAt(),
            )

            peekUntil > now -> Decision(
                visibility = Visibility.VISIBLE,
                reason = BubblePolicy.PEEKING,
                wakeAt = listOfNotNull(peekUntil, nextWakeAt()).minOrNull(),
            )

            else -> Decision(
                visibility = if (options.edge == TabStyle.SLIM_TAB) Visibility.EDGE_TAB else Visibility.HIDDEN,
                reason = reason,
                wakeAt = listOfNotNull(
                    nextWakeAt(),
                    if (snapshot.mediaPlaying) null else (lastUserAt + 2500).takeIf { now - lastUserAt < 2500 },
                ).minOrNull(),
            )
        }
        // visibleSince changes only on the move into VISIBLE, so the fade timer runs from the
        // first visible moment.
        if (decision.visibility == Visibility.VISIBLE && visibility != Visibility.VISIBLE) {
            visibleSince = now
        }
        visibility = decision.visibility
        return decision
    }

    /**
     * Returns when update would apply the pending change, using the same delays; null if nothing
     * is pending.
     */
    fun nextWakeAt(): Long? {
        if (pendingSince < 0L) {
            return null
        }
        return pendingSince + (if (!hidden) 250L else 600L + (rapidToggles * 800L))
    }

    fun reasonFor(now: Long): BubblePolicy? {
        val currentOptions = options
        val current = snapshot
        if (!currentOptions.autoHide) {
            return null
        }
        if (currentOptions.duringCall == BarsMode.HIDE && current.inCall) {
            return BubblePolicy.CALL
        }
        if (current.callCardVisible) {
            return null
        }
        val mediaActive = if (current.mediaPlaying) true else now - lastUserAt < 2500
        return when {
            // The first matching rule wins, in the order fullscreen, landscape, media. Each of
            // these gives its video variant when media or a recent user event is active.
            currentOptions.hideFullscreen && current.bars == BarsState.BARS_HIDDEN -> if (mediaActive) {
                BubblePolicy.FULLSCREEN_VIDEO
            } else {
                BubblePolicy.FULLSCREEN
            }

            currentOptions.hideLandscape && current.landscape && current.landscapeEligible -> if (mediaActive) {
                BubblePolicy.LANDSCAPE_VIDEO
            } else {
                BubblePolicy.LANDSCAPE
            }

            currentOptions.hideWhileMedia && mediaActive -> BubblePolicy.MEDIA
            else -> null
        }
    }

    fun decisionFor(now: Long, reason: BubblePolicy, extraWake: Long?): Decision {
        val idleMs = options.idleSeconds * 1000L
        // Example: with idleSeconds 5, lastChangeAt 0, visibleSince 10000, already VISIBLE and now
        // 12000, the fade is due at 15000, which stays in wakeAt until then.
        val startedAt = maxOf(lastChangeAt, visibleSince.takeIf { visibility == Visibility.VISIBLE } ?: now) + idleMs
        val fadeEnabled = options.idleFade && !snapshot.interacting
        val faded = fadeEnabled && now >= startedAt
        return Decision(
            visibility = Visibility.VISIBLE,
            reason = reason,
            faded = faded,
            wakeAt = listOfNotNull(
                extraWake,
                startedAt.takeIf { fadeEnabled && !faded },
                if (snapshot.mediaPlaying) null else (lastUserAt + 2500).takeIf { now - lastUserAt < 2500 },
            ).minOrNull(),
        )
    }
}
