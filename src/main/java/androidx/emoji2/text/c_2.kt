package androidx.emoji2.text

import app.domain2.ApiClient
import app.domain2.FormSpec
import app.domain2.parseForm
import app.ui.FormFetchTask

/**
 * The generated form's loads, under the name the form job (CaptureSuspendLambda kind 2) calls; an
 * instance is a clock of [kind]: 8 the time since boot, 9 the wall clock (both in milliseconds).
 */
class c_2(private val kind: Int) : b1.i_2.Clock {
    override fun g(): Long = when (kind) {
        8 -> android.os.SystemClock.elapsedRealtime()
        else -> System.currentTimeMillis()
    }

    companion object {
        /**
         * The generated form of the existing record [recordId] of [model]: the model's form view
         * parsed, and that record's values and write date read into it. [category] is the record
         * type's app; the view is the model's own form either way.
         */
        @JvmStatic
        fun m(api: ApiClient, model: String, recordId: Int, @Suppress("UNUSED_PARAMETER") category: String?): FormSpec {
            val bundle = api.viewBundle(model)
            val form = parseForm(bundle.arch, bundle.fields, bundle.rights)
            return FormFetchTask.newRecord(api, model, form, null, recordId, emptyMap())
        }
    }
}
