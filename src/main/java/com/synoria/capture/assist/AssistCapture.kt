package com.synoria.capture.assist

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.voice.VoiceInteractionSession
import com.synoria.capture.service.OverlayService
import java.util.concurrent.Executors
import app.assist.state.CaptureIntent
import app.util.ImageUniformity

/**
 * Entry point to the assistant-based screen capture.
 *
 *     AssistCapture.request(ctx) { result ->
 *         when (result.kind) {
 *             TEXT -> useText(result.parsed, result.screenshot)
 *             OCR_FALLBACK -> { result.problem; ocr(result.screenshot) }
 *             PROTECTED -> result.problem
 *             OWN_APP -> result.problem     // "this is us, open the target app"
 *             TIMEOUT -> result.problem
 *             NOT_READY -> result.problem   // setup not done
 *         }
 *     }
 *
 * THREADING. [request] may be called only from the main thread. Every callback
 * is delivered on the main thread. The parse runs off-main.
 */
object AssistCapture {

    /** Bundle key that marks a session requested by the app. */
    const val ARG_MARK = "oqc"

    /** Shown when Android gave neither text nor a usable screenshot. */
    const val PROTECTED_MESSAGE =
        "This screen is protected by its app (for example banking or a password " +
            "manager), so Android gave neither its text nor a picture. Nothing was captured."

    /**
     * Total wait before a capture is forced to finish as TIMEOUT, counted from when the timer is
     * posted rather than from the request's t0.
     */
    const val DEFAULT_TIMEOUT_MS = 8_000L

    /**
     * If the assistant session has not been shown within this many ms the
     * capture fails instead of waiting for the full timeout.
     */
    private const val NO_SHOW_MS = 5_000L

    /** Worker for session parsing. */
    private val worker = Executors.newSingleThreadExecutor { ask ->
        Thread(ask, "oqc-assist-parse").apply { isDaemon = true }
    }

    /** The worker's thread (a daemon named for the parse), for AssistThreadFactory. */
    @JvmStatic fun newCaptureThread(task: Runnable): Thread = Thread(task, "oqc-assist-parse").apply { isDaemon = true }

    /**
     * All Request fields are read and written only on the main thread; the worker hands its
     * results back through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** The one in-flight request. */
    private var current: Request? = null
    /**
     * One slot per timer, shared by whichever request is current; finish removes whatever these
     * hold.
     */
    private var timeoutTask: Runnable? = null
    private var noShowTask: Runnable? = null

    // ------------------------------------------------------------- public API

    /**
     * One capture attempt. May be called only on the main thread.
     *
     * @param timeoutMs silence longer than this fails as TIMEOUT.
     * @param wantShot  whether the raw screenshot should be requested too. The
     *                  OCR fallback needs it.
     * @param intent    [CaptureIntent.FULL_CAPTURE] has the whole screen parsed,
     *                  not only its newest part.
     */
    fun request(
        ctx: Context,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        wantShot: Boolean = true,
        intent: CaptureIntent = CaptureIntent.FIND_RECORDS,
        cb: (AssistResult) -> Unit,
    ) {
        // Fails with IllegalStateException on any other thread, because the Request fields have no
        // synchronisation.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "AssistCapture.request must be called on the main thread"
        }
        // Records what triggered this capture.
        ScanAudit.next(ScanAudit.triggerFromStack(Throwable().stackTrace))
        val app = ctx.applicationContext
        val full = intent == CaptureIntent.FULL_CAPTURE

        // Cancel any in-flight request: a stale screen must not arrive after the
        // user has asked for a fresh one.
        current?.let { finish(it, AssistKind.TIMEOUT, "Another capture was still running.") }

        // NOT_READY is delivered at once, before current is set and before any timer is posted.
        val service = QcInteractionService.get()
        val status = AssistSetup.status(app)
        if (service == null || !status.canCapture) {
            cb(failure(AssistKind.NOT_READY,
                "${status.headline}. ${status.detail}", 0))
            return
        }

        // A shot is awaited only when the screenshot setting is on and the caller asked for one;
        // otherwise tryFinish needs only the parse.
        val req = Request(app, cb, status.screenshotOn && wantShot, full)
        // Set before the session is requested so that its callbacks find this request instead of
        // starting an implicit capture.
        current = req

        // Marks the session as one the app asked for.
        val args = Bundle().apply {
            putString(ARG_MARK, "capture")
        }

        val requested = service.requestSession(args, wantShot)
        // With no session coming, the request is dropped before any timer exists, so nothing is
        // left to fire later.
        if (!requested) {
            current = null
            cb(failure(AssistKind.NOT_READY,
                "Android refused to open the assistant session.", 0))
            return
        }

        val timeout = Runnable {
            finish(req, AssistKind.TIMEOUT, null)
        }
        timeoutTask = timeout
        main.postDelayed(timeout, timeoutMs)

        // At 5 s this fails only a session that never showed; a shown one runs on to timeoutMs.
        // With timeoutMs under 5000 the timeout fires first and finish removes this task.
        val noShow = Runnable {
            if (!req.shown && !req.finished) {
                finish(req, AssistKind.TIMEOUT,
                    "Android did not open the assistant session.")
            }
        }
        noShowTask = noShow
        main.postDelayed(noShow, NO_SHOW_MS)
    }

    // ----------------------------------------------------------- implicit UX

    /** A capture started by the assistant gesture rather than by the app. */
    private fun implicit(context: Context, captureFlags: Int): Request? {
        // Without the overlay nobody can show the result, so callers drop the shot or hide the
        // session.
        if (!OverlayService.isRunning()) return null
        ScanAudit.next("assistant-gesture")
        val app = context.applicationContext
        val wantShot = (captureFlags and
            VoiceInteractionSession.SHOW_WITH_SCREENSHOT) != 0
        // fullChat makes parse run with latestOnly = false, so the whole screen is read.
        val req = Request(app, { implicitResult(it) }, wantShot, fullChat = true)
        current = req
        val timeout = Runnable {
            finish(req, AssistKind.TIMEOUT, null)
        }
        // No no-show timer here, because a session callback has already arrived.
        main.postDelayed(timeout, DEFAULT_TIMEOUT_MS)
        timeoutTask = timeout
        return req
    }

    /** Hands an implicit capture to the overlay, or drops its screenshot. */
    private fun implicitResult(result: AssistResult) {
        val bubble = com.synoria.capture.service.OverlayService.instance
        if (bubble != null) {
            bubble.showAssist(result)
            return
        }
        // Nobody takes the bitmap, so its pixels are freed here.
        result.screenshot?.recycle()
    }

    /** Turns Android's structure into a [ParsedScreen]; null without a structure. */
    internal fun parse(
        ctx: Context,
        structure: AssistStructure?,
        content: AssistContent?,
        latestOnly: Boolean = true,
    ): ParsedScreen? {
        // A null structure gives a null ParsedScreen, which finish treats as "no text".
        structure ?: return null
        val doc = AndroidNodeAdapter.toDoc(structure, content)
        return AssistParser(ctx.packageName).parse(doc, latestOnly)
    }

    // ------------------------------------------------------------- internals

    /** The session callback: Android's structure arrived, parse OFF-main. */
    internal fun sessionAssist(
        session: VoiceInteractionSession,
        state: AssistDelivery,
    ) {
        // Falls back to an implicit capture; if none can start, the delivery is ignored.
        val req = current ?: lateOrImplicit(session) ?: return
        if (req.finished) return
        req.session = session
        req.shown = true
        req.assistReceived = true
        // A focused delivery wins; otherwise wait until every announced
        // delivery has arrived and keep the first one.
        req.states += 1
        // Example with count 3 and no focused delivery: the first is kept and the third completes
        // it. If the second is focused, it replaces the first and completes at once. A count of 0
        // is treated as 1.
        if (req.candidate == null || state.isFocused) req.candidate = state
        val complete = state.isFocused || req.states >= maxOf(1, state.count)
        if (!complete) return

        val winner = req.candidate
        // Like shotAt, this is an offset from the request's t0.
        req.assistAt = SystemClock.elapsedRealtime() - req.t0
        req.candidate = null
        worker.execute {
            val t = SystemClock.elapsedRealtime()
            // Any failure in parsing becomes a null parse, so finish falls through to OCR or
            // PROTECTED.
            val parsed = try {
                parse(req.ctx, winner?.structure, winner?.content,
                    !req.fullChat)
            } catch (e: Throwable) {
                null
            }
            val elapsed = SystemClock.elapsedRealtime() - t
            main.post {
                // The request may have been finished by a timer while parsing ran; its late result
                // is then dropped.
                if (req.finished) return@post
                req.parsed = parsed
                req.parseMs = elapsed
                req.assistDone = true
                tryFinish(req)
            }
        }
    }

    /** The session callback: the screen's own free shot. */
    internal fun sessionScreenshot(session: VoiceInteractionSession, shot: Bitmap?) {
        // A shot that no live request takes is recycled here, since nothing else holds it.
        val req = current ?: lateOrImplicit(session) ?: run {
            shot?.recycle()
            return
        }
        if (req.finished) { shot?.recycle(); return }
        req.session = session
        req.shown = true
        // The request now owns the bitmap. finish either passes it on in the result or recycles
        // it. A null shot still counts as done.
        req.shot = shot
        req.shotDone = true
        req.shotAt = SystemClock.elapsedRealtime() - req.t0
        tryFinish(req)
    }

    /** The session callback: the session was shown. */
    internal fun sessionShown(session: VoiceInteractionSession, flags: Int) {
        // A session that no capture serves is closed at once.
        val req = current ?: lateOrImplicit(session) ?: run {
            // No capture to serve: close the session.
            try { session.hide() } catch (_: Throwable) {}
            return
        }
        req.session = session
        req.shown = true
    }

    /** A session without a pending request: an implicit capture unless the app asked for it. */
    private fun lateOrImplicit(session: VoiceInteractionSession): Request? {
        val ours = session as? QcSession
        // An app-marked session with no current request means that request has already ended; it
        // must not restart as an implicit capture.
        if (ours?.requestedByApp == true) {
            return null
        }
        // Both flags are passed, so the implicit request always waits for a screenshot.
        return implicit(session.context,
            VoiceInteractionSession.SHOW_WITH_ASSIST or VoiceInteractionSession.SHOW_WITH_SCREENSHOT)
    }

    private fun tryFinish(req: Request) {
        if (req.finished) return
        // Finishes only once the parse has arrived and a shot has arrived (possibly null) or was
        // never expected.
        if (req.assistDone && (req.shotDone || !req.expectShot)) {
            finish(req, null, null)
        }
    }

    /**
     * The assembly rule, in priority order.
     *
     *  1. OWN_APP   — it is us. Never deliver our own screen as data.
     *  2. TEXT      — the parser found usable text.
     *  3. TIMEOUT   — nothing arrived at all.
     *  4. OCR       — a non-uniform screenshot exists.
     *  5. PROTECTED — anything else.
     */
    private fun finish(req: Request, forced: AssistKind?, forcedProblem: String?) {
        // Runs at most once per request. current is cleared only if it is still this request, so a
        // newer capture keeps its slot.
        if (req.finished) return
        req.finished = true
        if (current === req) current = null
        timeoutTask?.let(main::removeCallbacks)
        noShowTask?.let(main::removeCallbacks)
        val elapsed = SystemClock.elapsedRealtime() - req.t0

        val parsed = req.parsed
        val shot = req.shot

        // If the uniformity check throws, the shot counts as not uniform and is kept.
        val nearlyUniform = shot != null &&
            runCatching {
                ImageUniformity.isNearlyUniform(
                    shot,
                    systemBar(req.ctx, "status_bar_height"),
                    systemBar(req.ctx, "navigation_bar_height"),
                )
            }.getOrDefault(false)

        val timings = AssistTimings(
            req.assistAt,
            req.shotAt,
            req.parseMs,
            elapsed,
        )

        // Branch order is the priority in the doc above: an own-app parse beats everything, and
        // usable text beats a timeout.
        val result: AssistResult = when {
            parsed?.ownApp == true -> {
                // Our own screen is never delivered, not even as a picture.
                shot?.recycle()
                AssistResult(
                    kind = AssistKind.OWN_APP,
                    parsed = parsed,
                    screenshot = null,
                    problem = "This is Odoo Quick Capture itself. Open the app you " +
                        "want to capture and tap Find Records there.",
                    appLabel = "",
                    timings = timings,
                )
            }
            parsed != null && parsed.usable -> {
                // A uniform frame carries nothing: drop it and keep the text.
                if (nearlyUniform) shot?.recycle()
                AssistResult(
                    kind = AssistKind.TEXT,
                    parsed = parsed,
                    screenshot = if (nearlyUniform) null else shot,
                    problem = if ((shot == null || nearlyUniform) && req.expectShot)
                        "The screenshot could not be taken (the text was captured)." else null,
                    appLabel = labelOf(parsed.packageName),
                    timings = timings,
                )
            }
            // A forced TIMEOUT counts only when neither a parse nor a shot arrived; a timed-out
            // request that has a shot goes on to OCR.
            forced == AssistKind.TIMEOUT && !req.assistDone && shot == null -> {
                AssistResult(
                    kind = AssistKind.TIMEOUT,
                    parsed = null,
                    screenshot = null,
                    problem = forcedProblem
                        ?: "Android did not answer in time. Tap Find Records again.",
                    appLabel = "",
                    timings = timings,
                )
            }
            // A parse that arrived but is not usable still goes along with the shot.
            shot != null && !nearlyUniform -> {
                AssistResult(
                    kind = AssistKind.OCR_FALLBACK,
                    parsed = parsed,
                    screenshot = shot,
                    problem = if (parsed == null)
                        "Android gave no screen text for this app, so the picture is " +
                            "read instead."
                    else
                        "This app does not share its text, so the picture is read instead.",
                    appLabel = labelOf(parsed?.packageName.orEmpty()),
                    timings = timings,
                )
            }
            else -> {
                // A uniform shot is freed because it carries nothing readable.
                shot?.recycle()
                AssistResult(
                    kind = AssistKind.PROTECTED,
                    parsed = parsed,
                    screenshot = null,
                    problem = PROTECTED_MESSAGE,
                    appLabel = labelOf(parsed?.packageName.orEmpty()),
                    timings = timings,
                )
            }
        }

        // Close the session if it is still open.
        runCatching { req.session?.hide() }

        // Called after the session is hidden. The callback now owns any screenshot in the result.
        req.cb(result)
    }

    /** One line on [result]: its kind, the app it came from, the problem if any and the total time. */
    @JvmStatic fun describeResult(result: AssistResult): String =
        "${result.kind} ${result.appLabel}".trim() +
            (result.problem?.let { ": $it" } ?: "") + " (${result.timings.totalMs} ms)"

    /** AssistRunnable's three timers, in source order: request's timeout (0), its no-show check (1), an implicit capture's timeout (2). */
    @JvmStatic fun processRequest(req: Request) = finish(req, AssistKind.TIMEOUT, null)
    @JvmStatic fun completeRequest(req: Request) {
        if (!req.shown && !req.finished) finish(req, AssistKind.TIMEOUT, "Android did not open the assistant session.")
    }
    @JvmStatic fun abortRequest(req: Request) = finish(req, AssistKind.TIMEOUT, null)

    private fun systemBar(context: Context, name: String): Int {
        // getIdentifier returns 0 for an unknown name, and the inset is then taken as 0.
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** The user-facing name of the app with this package. */
    fun labelOf(pkg: String): String = AppLabels.of(pkg)

    /** True when a capture can be started now. */
    fun ready(ctx: Context): Boolean =
        QcInteractionService.isReady && AssistSetup.status(ctx).canCapture

    /**
     * Failures before any session have only a total time; the other timings are 0.
     */
    private fun failure(kind: AssistKind, problem: String, totalMs: Long) =
        AssistResult(
            kind = kind, parsed = null, screenshot = null, problem = problem,
            appLabel = "",
            timings = AssistTimings(0, 0, 0, totalMs),
        )

    /** Everything one capture owns, plus all four timing anchors. */
    class Request(
        val ctx: Context,
        val cb: (AssistResult) -> Unit,
        val expectShot: Boolean,
        val fullChat: Boolean = false,
    ) {
        // Set when the request is built; assistAt, shotAt and the total elapsed are measured from
        // here.
        val t0 = SystemClock.elapsedRealtime()
        var session: VoiceInteractionSession? = null
        var assistReceived = false
        var assistDone = false
        var shotDone = false
        var finished = false
        var shown = false
        var assistAt = 0L
        var shotAt = 0L
        var parseMs = 0L
        var parsed: ParsedScreen? = null
        var shot: Bitmap? = null
        /** Deliveries seen so far, against `count`. */
        var states = 0
        // The delivery kept so far; it is cleared when handed to the parser.
        var candidate: AssistDelivery? = null
    }

    /** One delivery handed to [sessionAssist]. */
    class AssistDelivery(
        val structure: AssistStructure?,
        val content: AssistContent?,
        val isFocused: Boolean,
        val count: Int,
    )
}
