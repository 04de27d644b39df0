package app.odoo.sync

import app.assist.state.FactMapper
import app.capture.model.CaptureMode2
import app.capture.model.CapturePlan
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.capture.model.OdooModels
import app.capture.model.PlanStore
import app.capture.model.SaveHelper
import app.capture.model.SaveOptions
import app.capture.model.SourceInfo
import app.capture.model.TargetRef
import app.dispatch.OdooHelper2
import java.security.MessageDigest

/** Post an Odoo internal note on the target record. */
class AddNoteTask(
    private val note: String,
    private val session: OdooHelper2,
    private val accountId: Int,
    private val model: String,
    private val resId: Int,
    private val label: String,
) : () -> ActionResult {
    override fun invoke(): ActionResult {
        val text = note.trim()
        if (text.isEmpty()) return ActionResult(false, "Write a note first.")
        val factMapper = (session.first as FactMapper)(accountId) as OdooClient
        val target = TargetRef(model, IdNameRecord(resId, label))
        val src = SourceInfo(
            appLabel = "Odoo Quick Capture - Context",
            capturedAtMillis = System.currentTimeMillis(),
            capturedBy = factMapper.tz,
            originalText = "",
            manual = true,
            method = "Context panel",
        )
        // Plan id from a hash of the target, the text and the current
        // two-minute window.
        val bucket = System.currentTimeMillis() / 120_000L
        // The same target and text within one fixed window give the same plan id. Windows do not
        // slide: a repeat just after a boundary gets a new id. For example, 240000 to 359999 ms
        // all fall in bucket 2.
        val hex = MessageDigest.getInstance("SHA-1")
            .digest("$model|$resId|$text|$bucket".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The id is "cx" plus the first 14 hex digits of the digest, 16 characters in all.
        val planId = "cx" + hex.take(14)
        val plan = CapturePlan(
            planId = planId,
            type = OdooModels.noteModel,
            values = mapOf("_target" to target, "body" to text),
            source = src,
            data = null,
            followUp = null,
            mode = CaptureMode2.AUTO,
            target = target,
            note = text,
            options = SaveOptions(
                false,
                expectCompanyId = if (accountId <= 0) null else accountId,
            ),
        )
        // The progress callback is ignored, so only the final result is used.
        val result = SaveHelper.save(factMapper, plan, session.second as PlanStore) { _ -> }
        if (result.allDone()) return ActionResult(true, "Note added")
        // The first hint is the error of a failed step, then a blocked one, then one of unknown
        // outcome. A missing or blank hint falls back to the save summary.
        val hint = (result.failedSteps() + result.blockedSteps + result.unknownSteps())
            .firstOrNull()?.value?.error
        return ActionResult(false, hint?.takeIf { it.isNotBlank() } ?: result.saveSummary())
    }
}
