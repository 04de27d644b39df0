/*
 * Pairs an IdNameRecord with a rule string.
 */
package app.rules

import app.capture.model.IdNameRecord

data class TagItem (val rec: IdNameRecord, val rule: String)
