package app.actions

import android.content.Context
import app.core.LoginResult
import app.draft.FieldRegistry
import app.profile.Profile
import app.settings.AccountView

/** Shows a login [result] on the account [view] once posted (ActionLambda3 kind 10 posts kind 17). */
class DeferredAction(val view: AccountView, val result: LoginResult, val context: Context, val kind: Int) : Runnable {
    override fun run() {
        view.show(result)
    }
}

/** A capture's field registry with its preset set to [value] (kind 9; [field] is not used by it). */
class FieldEdit(val kind: Int, val field: String?, val value: String?) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = (p1 as FieldRegistry).copy(preset = value)
}

/** The profile store's state replaced by [profile] (kind 16: the profile picked). */
class ProfileChange(val kind: Int, val profile: Profile) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = profile
}

/** The template store's state replaced by the picked template's [id] (kind 9). */
class TemplateSelect(val id: String, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = id
}
