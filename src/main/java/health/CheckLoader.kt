package health

import android.content.Context
import app.dispatch.AppServices
import device.DeviceFacts
import device.DeviceUtils
import device.RomDetector

/**
 * The health check's lazy device reads on [services] (DispatchRunnable 27): kind 0 the phone's
 * facts (from its context), kind 1 the phone maker's quirks, read from those facts ([AppServices.store]).
 */
class CheckLoader(private val services: AppServices, private val kind: Int) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> DeviceUtils.collectDeviceInfo(services.context as Context)
        else -> RomDetector.detect((services.store as Lazy<DeviceFacts>).value)
    }
}
