package helpers

import app.util.RecordNameLoader

/** Reads the web client link of record [recordId] of [model] in company [companyId] and hands it to [done] (null when none). */
object StageLoader {
    fun load(companyId: Int, model: String, recordId: Int, done: (String?) -> Any?) =
        RecordNameLoader.loadName(model, recordId, companyId, done)
}
