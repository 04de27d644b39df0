package app.calendar

import java.util.regex.Pattern

/**
 * Recognises the marker that links an event to an Odoo calendar.event record,
 * such as "[OQC-ODOO:calendar.event:123]".
 */
object EventMarker {
    /**
     * Group 1 captures the record id, which is digits only.
     */
    private val V1 = Pattern.compile("\\[OQC-ODOO:calendar\\.event:(\\d+)]")

}
