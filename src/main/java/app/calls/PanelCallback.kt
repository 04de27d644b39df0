package app.calls

/**
 * The duplicate panel's pick callback (DuplicateCheckPanel's PanelCallback(25, panel)): ActivityDraft
 * with the same (kind, target), whose kind 25 adds the picked record as the note target and
 * closes the picker.
 */
typealias PanelCallback = ActivityDraft
