package app.dispatch2

/**
 * What a finished capture save left ([app.action.ActivityPanel.saveActivity]): the record's
 * [model] and [id] (0 or less when unsaved), its [title], and whether it was [created] new.
 */
class SaveResult {
    var model: String = ""
    var id: Int = 0
    var title: String = ""
    var created: Boolean = false
}
