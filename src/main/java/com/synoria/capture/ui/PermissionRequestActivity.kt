package com.synoria.capture.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

/**
 * Requests the runtime permissions passed in the "perms" extra that are not
 * granted yet, and finishes after the user answers. When a permission was
 * denied for good, the app's system settings page is opened instead.
 */
class PermissionRequestActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Only permissions not granted yet are requested. A missing extra gives an empty list, and the
    // screen just finishes.
    val perms =
        intent.getStringArrayExtra("perms")
            ?.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            .orEmpty()
    // A restored instance (savedInstanceState != null) does not ask again.
    if (perms.isNotEmpty() && savedInstanceState == null) {
      requestPermissions(perms.toTypedArray(), 32)
      return
    }
    finish()
  }

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // An empty result from an interrupted request counts as done, and a missing grant entry counts
    // as denied. A denial with no rationale to show means the system will not ask again.
    val grantedOrStillAsking =
        permissions.indices.all { index ->
          val granted = grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
          granted || shouldShowRequestPermissionRationale(permissions[index])
        }
    if (grantedOrStillAsking) {
      finish()
    } else if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
      // Permanently denied: send the user straight to this app's system
      // settings page instead of leaving them at a silent dead end.
      runCatching {
        val intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
      }
      finish()
    } else {
      finish()
    }
  }
}
