/*
 * Handles two capture-form callbacks. Kind 0 removes lines from an incoming text if their pattern
 * key was already seen in an earlier text. When the controller is attached and facts are given, it
 * also merges those facts into the controller's current record, collects activities and reports a
 * changed summary. The other kind launches a batch-create request on the panel's scope.
 */
package app.ui

import app.assist.state.ContactMerger
import app.assist.state.CreateBatchRequest
import app.assist.state.ScreenFacts
import app.assist.state.TextNormalizer
import app.summary.Summary
import app.summary.SummaryBuilder
import app.summary.Surface
import app.summary.Telemetry
import app.assist.state.key
import kotlinx.coroutines.launch

class RecordEditDispatcher(private val owner: CaptureFormPanel, private val kind: Int) : (Any?, Any) -> Any? {
    override fun invoke(a: Any?, t: Any): Any? {
        when (kind) {
            0 -> {
                val c = owner
                val facts = a as ScreenFacts?
                val s = t as String
                val controller = c.engine.controller
                // A line's key is the first capture group of LINE_PATTERN after normalizing; lines
                // the pattern does not match have no key and are never dropped.
                val pattern = ContactMerger.LINE_PATTERN
                // Normalized keys of the lines already seen in earlier texts
                val seen = controller.earlierTexts
                    .flatMap { it.lines() }
                    .mapNotNull { pattern.find(it.trim(), 0)?.groupValues?.get(1) }
                    .map { TextNormalizer.normalize(it) }
                    .toHashSet()
                val s1 = if (seen.isEmpty()) {
                    s
                } else {
                    // For example, if an earlier text held a line whose normalized key is K, any
                    // line here that normalizes to K is dropped and the remaining lines are joined
                    // with "\n".
                    s.lines().filterNot { line ->
                        val key = pattern.find(line.trim(), 0)?.groupValues?.get(1)
                        key != null && seen.contains(TextNormalizer.normalize(key))
                    }.joinToString("\n")
                }
                val b1 = c.engine.controller
                // The filtered text s1 is returned whether or not this merge block runs.
                if (b1.attached && facts != null) {
                    val t1 = facts.activities
                    b1.mergeCount++
                    if (s.isNotBlank()) {
                        b1.earlierTexts.add(s)
                    }
                    val d1 = b1.current
                    // With no current record the facts are taken as they are; a sparse new record
                    // merged with a full current one keeps the current activities first, then the
                    // new ones, deduplicated by key; otherwise the current record is the first
                    // merge argument.
                    val merged = if (d1 == null) {
                        facts
                    } else if (ContactMerger.isSparse(facts) && !ContactMerger.isSparse(d1)) {
                        ContactMerger.merge(facts, d1, true)
                            .copy(activities = (d1.activities + t1).distinctBy { it.key() })
                    } else if (ContactMerger.isSparse(d1) && !ContactMerger.isSparse(facts)) {
                        ContactMerger.merge(d1, facts, true)
                    } else {
                        ContactMerger.merge(d1, facts, false)
                    }
                    b1.current = merged
                    b1.titleSink?.update(facts.title)
                    // distinctBy keeps the first item for each key, so activities already held win
                    // over new ones with the same key.
                    b1.activities = (b1.activities + t1).distinctBy { it.key() }
                    val d2 = b1.current
                    if (d2 != null) {
                        // A locked record gets Summary.NONE; otherwise the summary uses facts
                        // whose role priority is 0 or less, and the name when the subject is
                        // blank.
                        val summary = if (d2.locked) {
                            Summary.NONE
                        } else {
                            SummaryBuilder.build(
                                d2.facts.filter { it.role.priority <= 0 }.map { it.text },
                                emptyList(),
                                if (d2.subject.isBlank()) d2.name else d2.subject
                            )
                        }
                        // Telemetry sees a summary only if it is non-empty, its key differs from
                        // lastSummaryKey and telemetry is enabled.
                        if (!summary.isEmpty() && summary.key() != b1.lastSummaryKey) {
                            if (Telemetry.enabled) {
                                Telemetry.report(summary, "", Surface.POPUP, "", "")
                            }
                        }
                    }
                    // typedText is cleared before refresh and notifyChanged so the redrawn
                    // controller no longer shows it.
                    b1.typedText = ""
                    b1.refresh()
                    b1.notifyChanged(true)
                }
                return s1
            }
            else -> {
                val c = owner
                val name = a as String
                val done = t as (Any?, Any?) -> Unit
                // Kind 1 only starts CreateBatchRequest with the name and callback; done is called
                // from that request, not here.
                c.scope.launch(
                    block = CreateBatchRequest(
                        done,
                        name,
                        null,
                        19
                    )
                )
                return Unit
            }
        }
    }
}
