package com.synoria.capture.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.form.PrefStore
import app.tasks2.ConsentTask
import app.tasks2.SignInError
import app.ui.AsyncAction

/**
 * Connects Google Tasks: checks the sign-in in the background, opens Google's consent screen when
 * it is needed (request 4271), and stores the outcome before it closes.
 */
class TasksConsentActivity : Activity() {

    /** Google's consent screen was opened; its answer comes back in [onActivityResult]. */
    @JvmField var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        started = savedInstanceState?.getBoolean("started") ?: false
        if (!started) Thread(ConsentTask(this, 0), "oqc-tasks-consent").start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("started", started)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != 4271) return
        // The answer is read off the UI thread and delivered back on it.
        Thread(AsyncAction(this, requestCode, data, 2), "oqc-tasks-consent").start()
    }

    fun showConnectResult(ok: Boolean, details: SignInError?) = finishWith(ok, details)

    /** Stores the outcome (a failure's details, or the connection) and closes. */
    fun finishWith(ok: Boolean, details: SignInError?) {
        val prefs = PrefStore(this, 1)
        prefs.saveFailure(if (ok) null else details)
        if (ok) prefs.setConnected(true)
        setResult(if (ok) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    companion object {
        @JvmField var stateFlags = 0
        const val DEFAULT_VALUE = 0

        /** Opens the consent flow, which starts with choosing the Google account. */
        @JvmStatic
        fun pickAccount(ctx: Context) {
            ctx.startActivity(Intent(ctx, TasksConsentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
