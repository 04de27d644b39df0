/*
 * Holds one lead's contact details, stage, activity, optional due date and completion flag.
 */
package app.rules

import java.time.LocalDate

data class DemoLead(val id: Int, val name: String, val contact: String, val phone: String, val email: String, val stage: String, val activity: String, val due: LocalDate?, val done: Boolean)
