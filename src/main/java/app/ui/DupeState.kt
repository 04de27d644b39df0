package app.ui

import app.capture.model.DupeMatch
import app.capture.model.SaveChoice

/** The capture form's duplicate matches and the save choice made against them. */
class DupeState {
    /** The record being edited, when the form edits one. */
    var current: DupeMatch? = null
    var matches: List<DupeMatch> = emptyList()
    var choice = SaveChoice.NEW
    /** The match the choice is about; 0 for none. */
    var choiceId = 0
    /** The user picked the choice himself. */
    var pinned = false
    /** A NOTE was already suggested once. */
    var suggested = false
    /** The user edited the form since the matches came. */
    var dirty = false
}
