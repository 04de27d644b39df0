@file:JvmName("DeviceVersionName")

package device

/** The Android release name for an API level, as DeviceUtils gives it. */
fun deviceVersionName(sdk: Int): String = DeviceUtils.androidVersionName(sdk)
