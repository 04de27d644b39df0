package com.synoria.capture.calls

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import app.calls.CallOverlayManager
import app.calls.SimSupport

/**
 * Asks for the call permissions that are not granted yet and, once the user has answered, starts
 * call detection again so a new grant takes effect. Finishes right away when nothing is missing.
 */
class CallPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val missing = SimSupport.callPermissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // A restored instance does not ask again.
        if (missing.isNotEmpty() && savedInstanceState == null) {
            requestPermissions(missing.toTypedArray(), 41)
            return
        }
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // startMonitoring stops without registering while a permission is still missing.
        CallOverlayManager.startMonitoring(applicationContext)
        finish()
    }
}
