/*
 * Runs one of two suspend loads for a FormWidget, chosen by kind. Kind 0 fetches the form on the
 * IO dispatcher, then shows the error or builds the form into the container. If no current file is
 * known, it launches a kind-1 load in the widget's scope. Kind 1 fetches the current file on IO
 * and refreshes each row's field when FormState reports an update. Both kinds check destroyed
 * after the IO step, so a torn-down widget is not touched.
 */
package app.ui

import app.action.IoTask
import app.domain2.FormRuleError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PageLoader(
    private val owner: FormWidget,
    private val kind: Int,
) {
    suspend fun run() {
        when (kind) {
            0 -> {
                val container = owner.formContainer
                val result = withContext(Dispatchers.IO, FormFetchTask(owner, null, 2))
                if (!owner.destroyed) {
                    when (result) {
                        is FormRuleError -> {
                            // When loadCount is above zero, the form is cleared, the error is
                            // shown as a message and the reason goes to onLoadError. When it is
                            // zero, the widget shows its fixed form instead.
                            if (owner.loadCount > 0) {
                                container.removeAllViews()
                                owner.showMessage(SettingsFacade.settings.style, result.reason, null, true)
                                owner.onLoadError?.invoke(result.reason)
                            } else {
                                owner.showFixedForm(result.reason)
                            }
                        }
                        is FormLoaded -> {
                            val loader = result.loader
                            owner.loader = loader
                            val spec = result.spec
                            owner.formType = FormMode.VIEW
                            // A failure while reading the current file counts as no file, which
                            // starts the kind-1 load further down.
                            val file = runCatching { loader.currentFile() }.getOrNull()
                            if (file != null) {
                                FormState.update(file)
                            }
                            val builder = FormBuilder(owner, spec)
                            owner.formRecord = builder
                            // Old views are removed before the new root is added, and build runs
                            // only after the root is attached.
                            container.removeAllViews()
                            container.addView(builder.root)
                            owner.overrides.removeAllViews()
                            val warning = spec.warning
                            if (warning != null) {
                                owner.showMessage(SettingsFacade.settings.style, warning, null, true)
                            }
                            builder.build()
                            // applyFix follows build so that the built form exists when the fix is
                            // applied. fixedReason is then cleared so the fix is applied once.
                            owner.fixedReason?.let { builder.applyFix(it) }
                            owner.fixedReason = null
                            if (file == null) {
                                owner.scope.launch { PageLoader(owner, 1).run() }
                            }
                            // callback receives true only on this success path; the error branch
                            // never calls it.
                            owner.callback?.invoke(true)
                        }
                    }
                }
                Unit
            }
            else -> {
                val file = withContext(Dispatchers.IO, IoTask(owner, null, 8)) as String?
                if (!owner.destroyed && file != null) {
                    // Rows are refreshed only when FormState.update returns true and a form has
                    // already been built.
                    if (FormState.update(file)) {
                        owner.formRecord?.let { builder ->
                            for (row in builder.rows) {
                                row.field.refresh()
                            }
                        }
                    }
                }
                Unit
            }
        }
    }
}
