package app.form

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsCodecTest {

    private val imported = JSONObject(
        """{"format":"oqc.settings","version":1,
        "defaults":{"crm.lead":{"priority":"1"},"lead":{"BAD-name":"x","priority":"1"}},
        "limits":{"maxAttachmentMB":40}}"""
    )

    @Test
    fun importKeepsKnownTypesAndValidFieldsAndClampsTheSizeLimit() {
        val settings = SettingsCodec.parseSettings(imported)
        assertEquals(mapOf("lead" to mapOf("priority" to "1")), settings.defaults)
        assertEquals(25, settings.limits.maxMb)
        assertEquals(emptyList<String>(), SettingsCodec.validate(settings))
    }

    @Test
    fun exportReadsBackTheSame() {
        val settings = SettingsCodec.parseSettings(imported)
        assertEquals(settings, SettingsCodec.parseSettings(SettingsCodec.toJson(settings, false)))
    }
}
