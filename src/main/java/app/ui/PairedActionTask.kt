package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import app.capture.model.SessionManager
import app.checks.CheckEnvironment
import app.health.HealthRow
import app.health2.HealthCheckFragment

/**
 * The health check's "Copy diagnostics" row ([kind] 8): the phone, the Android version and every
 * check row as plain lines on the clipboard, with the Odoo address replaced by a short code.
 */
class PairedActionTask(
    private val page: HealthCheckFragment,
    private val environment: CheckEnvironment,
    private val rows: List<HealthRow>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val text = buildString {
            append("Phone: ").append(environment.deviceInfo.value.describe()).append('\n')
            append("Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
            for (row in rows) {
                append(row.level.name).append("  ").append(row.id.title).append(": ").append(row.summary)
                if (row.detail.isNotBlank()) append(" (").append(row.detail).append(')')
                append('\n')
            }
        }
        val address = runCatching { SessionManager.getSettings().baseUrl }.getOrDefault("")
        val report = if (address.isBlank()) text
        else text.replace(address, "odoo#" + Integer.toHexString(address.hashCode()).takeLast(4))
        val clipboard = page.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Diagnostics", report))
        page.host.setTitle("Diagnostics copied")
    }
}
