package app.ui

import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/**
 * The time zones a page reads off the main thread for [host] (syncCoroutine): [variant] 1 the
 * signed-in Odoo user's zone (the phone's when Odoo names none or an unknown one), any other
 * variant every region zone id, sorted. [completion] is the decompiled continuation slot.
 */
internal class TimeZones(
    private val host: Navigator,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val variant: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (variant) {
        1 -> runCatching { ZoneId.of(host.client.tz) }.getOrDefault(ZoneId.systemDefault())
        else -> ZoneId.getAvailableZoneIds().sorted()
    }
}
