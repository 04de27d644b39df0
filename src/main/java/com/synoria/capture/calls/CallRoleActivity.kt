package com.synoria.capture.calls

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import app.calls.CompatApi

/**
 * Asks Android to give this app the call-screening role, and finishes after the user answers.
 * Where the role does not exist (before Android 10, or not offered on this phone) it says so and
 * finishes.
 */
class CallRoleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance does not ask again.
        if (savedInstanceState != null) return
        val roleManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getSystemService(RoleManager::class.java) else null
        if (roleManager == null || !CompatApi.isCallScreeningAvailable(roleManager)) {
            Toast.makeText(this, "This phone does not offer call screening to apps.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        if (CompatApi.isCallScreeningHeld(roleManager)) {
            finish()
            return
        }
        startActivityForResult(CompatApi.createCallScreeningIntent(roleManager), 42)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finish()
    }
}
