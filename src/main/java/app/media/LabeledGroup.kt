/*
 * Groups StatusMessage items under a label; the date is accepted but not stored.
 */
package app.media

import app.calls.StatusMessage
import java.time.LocalDate

class LabeledGroup(val label: String, date: LocalDate?, val items: List<StatusMessage>)
