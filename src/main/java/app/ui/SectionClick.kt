package app.ui

import android.Manifest

/**
 * TaskReminderSection's callbacks: kind 0, "Grant calendar permission", asks for calendar read and
 * write; kind 1 gives the follow-up row the Odoo model the task is saved as (null while none).
 */
internal class SectionClick(private val section: TaskReminderSection, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            section.permissionRequested = true
            PermissionUtils.requestPermissionsOrSettings(
                section.context, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            )
        }
        else -> section.task?.description
    }
}
