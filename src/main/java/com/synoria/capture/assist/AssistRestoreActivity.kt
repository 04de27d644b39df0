package com.synoria.capture.assist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/** The one-tap fix after Android reset the digital assistant: opens its setting, then finishes. */
class AssistRestoreActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null && AssistSetup.openSettings(this) == null) {
            Toast.makeText(this, "Could not open Android settings. Choose the digital assistant app there.", Toast.LENGTH_LONG).show()
        }
        finish()
    }

    companion object {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, AssistRestoreActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
