package com.synoria.capture.assist

import app.address.LineJoiner
import app.overlay.CaptureRequest
import app.assist.state.ContactKind

/**
 * Maps an assist capture result to the data of a screen capture request.
 *
 *   TEXT         -> the extracted text; the screenshot is attached for profile
 *                   screens that yielded little, and for other screens of a
 *                   known app.
 *   OCR_FALLBACK -> the screenshot only.
 *   otherwise    -> nothing but the result's problem.
 */
fun AssistResult.toCaptureData(): CaptureRequest = when (kind) {

    AssistKind.TEXT -> {
        // finish builds TEXT only with a non-null parsed.
        val document = LineJoiner.fromAssist(parsed!!, appLabel)
        val facts = parsed.facts
        // A WhatsApp contact or business profile whose chat is verified.
        val captured = facts?.takeUnless { it.chatUnverified }
        // True only for a verified WhatsApp contact-info or business-profile screen.
        val facedown = captured?.kind == ContactKind.WA_CONTACT_INFO ||
            captured?.kind == ContactKind.WA_BUSINESS_PROFILE
        // Another screen of a known app.
        val pending = parsed.facts?.takeIf { it.app.isKnownApp() }?.let {
            // Any other screen of a known app; false when there are no facts or the app is
            // unknown.
            it.kind == ContactKind.WA_OTHER || it.kind == ContactKind.GENERIC
        } ?: false
        // A profile without a subject line, or a business profile with no description or category.
        val bare = facedown && (
            parsed.subject.isBlank() ||
                (facts!!.kind == ContactKind.WA_BUSINESS_PROFILE &&
                    facts.about.isEmpty() && facts.category.isEmpty())
            )
        // The screenshot goes along only if it exists and the profile is bare or the screen is
        // another one of a known app.
        CaptureRequest(
            document.text,
            screenshot,
            problem,
            capturedAt,
            "Screen capture",
            screenshot != null && (
                bare ||
                    pending
                ),
            assistResult = this,
        )
    }

    // With no text, the screenshot is attached whenever one exists.
    AssistKind.OCR_FALLBACK ->
        CaptureRequest("", screenshot, problem, capturedAt, "Screen capture",
            screenshot != null, assistResult = this)

    // Timeout / not ready / protected / own app: nothing to send.
    else -> CaptureRequest("", null, problem, capturedAt, "Screen capture", false, assistResult = this)
}
