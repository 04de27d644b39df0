package outbox

/**
 * The unsaved-edit prompt's answers (EditorExitAction modes 0-2): keep editing, save the entry as
 * a draft and close, or drop the edits. CaptureFormPanel's ActionHandler kind 6 acts on them.
 */
enum class ExitChoice {
    KEEP_EDITING,
    SAVE_DRAFT_AND_CLOSE,
    DISCARD,
}
