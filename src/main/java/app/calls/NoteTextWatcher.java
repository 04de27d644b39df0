package app.calls;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The post-call sheet's note field: each edit goes into the call's notes and the log preview is
 * rebuilt. Was MultiTextWatcher's classId 0.
 */
public final class NoteTextWatcher implements TextWatcher {
    public final NoteComposer target;

    public NoteTextWatcher(NoteComposer target) {
        this.target = target;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String text = null;
        {
                NoteComposer noteComposer = this.target;
                CallDetails model = noteComposer.getModel();
                if (editable != null) {
                    text = editable.toString();
                }
                // The model is updated before the preview is rebuilt, so the preview reads the new
                // notes.
                model.setNotes(text != null ? text : "");
                noteComposer.updateLogPreview();
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
