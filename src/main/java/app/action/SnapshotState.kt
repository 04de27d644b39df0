package app.action

import app.rules.IdsAndNames
import app.ui.ContactPayload

/**
 * What a background save needs once it is done: the form's contact data [before] the save and the
 * learned field values [after] it, as [ActivityPanel.saveActivity] records them.
 */
class SnapshotState(val before: ContactPayload, val after: Map<String, IdsAndNames>)
