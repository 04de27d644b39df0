package app.calls

import android.app.role.RoleManager
import android.content.Context
import android.os.Build

/** This app's call-screening role on the phone of [context], as the calls health check reads it. */
class CallScreening(val context: Context) {

    /** RoleManager needs API 29. Below that, or when the role is missing, the role is UNAVAILABLE. */
    fun state(): CallRoleStatus {
        if (Build.VERSION.SDK_INT < 29) return CallRoleStatus.UNAVAILABLE
        val roleManager = context.getSystemService(RoleManager::class.java)
        return when {
            roleManager == null -> CallRoleStatus.UNAVAILABLE
            !CompatApi.isCallScreeningAvailable(roleManager) -> CallRoleStatus.UNAVAILABLE
            CompatApi.isCallScreeningHeld(roleManager) -> CallRoleStatus.HELD
            else -> CallRoleStatus.NOT_HELD
        }
    }

    companion object {
        @JvmStatic
        fun from(context: Context): CallScreening = CallScreening(context)
    }
}
