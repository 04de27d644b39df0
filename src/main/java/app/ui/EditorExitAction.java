/*
 * Turns one button of the unsaved-edit prompt into an ExitChoice and passes it to the editor
 * handler. Any mode other than 0 or 1 is treated as DISCARD, not only mode 2.
 */
package app.ui;

import outbox.ExitChoice;

/** Unsaved-edit prompt choices. Modes: 0 keep editing, 1 save draft and close, 2 discard. */
public final class EditorExitAction implements o5.a_2 {
    public final int mode;

    public final ActionHandler editor;

    public EditorExitAction(ActionHandler editor, int mode) {
        this.mode = mode;
        this.editor = editor;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0:
                editor.invoke(ExitChoice.KEEP_EDITING);
                break;
            case 1:
                editor.invoke(ExitChoice.SAVE_DRAFT_AND_CLOSE);
                break;
            default:
                editor.invoke(ExitChoice.DISCARD);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
