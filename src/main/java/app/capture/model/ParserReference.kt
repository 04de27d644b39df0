/*
 * Acts as a one-argument function whose behaviour is picked by kind, while also carrying
 * function-reference metadata through FunctionReferenceImpl. Kind 0 calls description on the bound
 * receiver, and kinds 1 and 2 run the field converter. Kind 3 derives a title. Kinds 4 to 7 turn
 * JSON objects into activity, done-activity, calendar-event and task objects. Any other kind
 * formats a numeric timestamp. The JSON branches read every key with opt getters, so missing keys
 * fall back to defaults (0, "", false, NaN) instead of throwing.
 */
package app.capture.model

import app.activity3.Activity2
import app.activity3.CalendarEvent
import app.activity3.DoneActivity
import app.activity3.PlanTask
import app.activity3.TaskJsonParser
import app.activity3.parseIntList
import app.activity3.parseStringList
import app.bubble.EdgeTabStatus
import app.convert.Converter
import app.domain2.FieldDef
import app.address.Extraction
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject
import outbox.DraftUtils

/**
 * Function reference backing several parsers and mappings, selected by [kind]:
 *  0: OdooModels.captureNote(Extraction), the description
 *  1, 2: Converter.convert(FieldDef)
 *  3: Extraction -> title, falling back to the first non-blank line of the text
 *  4: JSONObject -> Activity2 (scheduled activity parser)
 *  5: JSONObject -> DoneActivity (done activity parser)
 *  6: JSONObject -> CalendarEvent (calendar event parser)
 *  7: JSONObject -> PlanTask (project.task parser)
 *  8 and others: Long -> EdgeTabStatus.formatTime
 */
class ParserReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any, Any?> {

    /**
     * Binds an OdooModels instance as receiver with kind 0, and the reference metadata names its
     * description method.
     */
    constructor(models: OdooModels) : this(
        1, models, OdooModels::class.java, "description",
        "description(Lcom/synoria/capture/extract/Extraction;)Ljava/lang/String;", 0, 0,
    )

    override fun invoke(value: Any): Any? = when (kind) {
    // The receiver must be an OdooModels; a different receiver passed to the primary constructor
    // throws here.
    0 -> (receiver as OdooModels).captureNote(value as Extraction)

    // Kinds 1 and 2 run the same conversion.
    1 -> Converter.convert(value as FieldDef)

    2 -> Converter.convert(value as FieldDef)

    // ── Text cleaning & title deriving ────────────────────────────────────
    3 -> with(value as Extraction) {
        // An existing non-empty title is returned as is. Otherwise the first line with
        // non-whitespace content is trimmed and truncated with limit 80, so text "\n  Quote
        // request \nmore" gives "Quote request". Blank text gives an empty string.
        title.ifEmpty {
            text.lineSequence().firstNotNullOfOrNull { it.trim().takeIf(String::isNotEmpty) }
                ?.let { DraftUtils.truncate(80, it) }
                .orEmpty()
        }
    }

    // ── Activity JSON to object ────────────────────────────────────────────
    4 -> with(value as JSONObject) {
        // Missing string keys become "", and missing int and boolean keys become 0 and false. cw
        // is the exception and defaults to true. An absent "mt" array gives an empty list, and
        // otherwise each element is read with optString.
        Activity2(
            optInt("id"),
            optString("rm"),
            optInt("ri"),
            optString("rn"),
            optInt("ti"),
            optString("tn"),
            optString("cat"),
            optString("ic"),
            optString("su"),
            optString("no"),
            optString("dd"),
            optInt("ui"),
            optString("un"),
            optString("cb"),
            optString("ca"),
            optString("wa"),
            optInt("ce"),
            optString("cn"),
            optString("ch"),
            optBoolean("au"),
            optString("rp"),
            optBoolean("cw", true),
            optInt("at"),
            optJSONArray("mt").let { arr ->
                if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }
            },
            optString("ss"),
            optString("ut", "")
        )
    }

    // ── Done Activity JSON to object ──────────────────────────────────────
    5 -> with(value as JSONObject) {
        // Uses the same defaults as the scheduled-activity branch: absent keys give 0 or "".
        DoneActivity(
            optInt("id"),
            optInt("ty"),
            optString("tn"),
            optString("cat"),
            optString("su"),
            optString("fb"),
            optString("rm"),
            optInt("ri"),
            optString("rn"),
            optString("da"),
            optString("db")
        )
    }

    6 -> with(value as JSONObject) {
        // optDouble gives NaN for a missing "du". List
        // fields go through parseIntList and parseStringList even when optJSONArray returns null
        // for an absent key.
        CalendarEvent(
            optInt("id"),
            optString("n"),
            optString("s"),
            optString("e"),
            optBoolean("ad"),
            optString("sd"),
            optString("ed"),
            optDouble("du"),
            optString("lo"),
            optString("vu"),
            optString("de"),
            parseIntList(optJSONArray("ai")),
            parseStringList(optJSONArray("an")),
            optInt("oi"),
            optString("on"),
            parseStringList(optJSONArray("al")),
            parseIntList(optJSONArray("alid")),
            optString("pr"),
            optString("sa"),
            optBoolean("rc"),
            optString("rt"),
            optString("rm"),
            optInt("ri"),
            optString("ms"),
            parseStringList(optJSONArray("ca"))
        )
    }

    // ── Project JSON to PlanTask ──────────────────────────────────────────
    7 -> with(value as JSONObject) {
        // A missing "ph" becomes -1.0 rather than NaN. Both tag lists are built by TaskJsonParser.toStringList.
        PlanTask(
            optInt("id"),
            optString("n"),
            optInt("pi"),
            optString("pn"),
            optInt("si"),
            optString("sn"),
            optString("dl"),
            optString("pr"),
            optString("st"),
            TaskJsonParser.toStringList(optJSONArray("tg")) as List<String>,
            TaskJsonParser.toStringList(optJSONArray("as")) as List<String>,
            optString("cu"),
            optString("pa"),
            optString("de"),
            optDouble("ph", -1.0)
        )
    }

    // ── Long timestamps ───────────────────────────────────────────────────
    8 -> EdgeTabStatus.formatTime((value as Number).toLong())

    // ── Everything else ───────────────────────────────────────────────────
    else -> EdgeTabStatus.formatTime((value as Number).toLong())
}
}
