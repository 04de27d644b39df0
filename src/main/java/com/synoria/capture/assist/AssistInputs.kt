/*
 * Holds one snapshot of the assistant settings, the app's own package and the readiness flags.
 */
package com.synoria.capture.assist

/**
 * The nullable flags can also be left unknown.
 */
class AssistInputs(
    val isActiveService: Boolean?,
    val assistantSetting: String?,
    val voiceServiceSetting: String?,
    val ownPackage: String,
    val serviceReady: Boolean,
    val structureOn: Boolean?,
    val screenshotOn: Boolean?
)
