package app.checks

import android.content.Context
import device.DeviceUtils
import device.OemInfo
import device.RomDetector

/** What the health checks ran on: this phone's make, skin and Android version, read once. */
class CheckEnvironment(val context: Context) {
    val deviceInfo: Lazy<OemInfo> = lazy { RomDetector.detect(DeviceUtils.collectDeviceInfo(context)) }
}
