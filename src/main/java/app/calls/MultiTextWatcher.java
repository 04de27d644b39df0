/*
 * Serves as one TextWatcher for many screens: classId picks how the untyped target is cast and
 * what afterTextChanged does with the new text. Most branches turn a null Editable into "" before
 * passing the text on. Others ignore the text and only reset or refresh their target.
 * beforeTextChanged never acts, and onTextChanged acts only for classId 1, which forwards to the
 * SearchView's query handling.
 */
package app.calls;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.appcompat.widget.SearchQueryWatcher;
import androidx.appcompat.widget.SearchView;

import app.rules.CaptureActions;
import app.ui.CalendarOptionsView;
import app.ui.CaptureCallback;
import app.ui.DateTimeField2;
import app.ui.DueDateField;
import app.ui.FieldText;
import app.ui.MappingFunction;
import app.ui.OdooAccountPage;
import app.ui.QuickCaptureSheet;
import app.ui.RecordSearchPanel;
import app.ui.ScreenUpdateContinuation;
import app.ui.ScrollState;
import app.ui.SearchFieldView;
import app.ui.TextInputField;
import app.ui3.LabeledEditField;
import app.ui3.SearchBarView;
import app.ui3.SearchFilterBar;

public final class MultiTextWatcher implements TextWatcher {
    /**
     * Must match the target's type for its branch. A mismatch is not caught at construction; it
     * appears as a ClassCastException on the first edit.
     */
    public final int classId;
    public final Object target;

    private final void beforeNoteChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeSearchChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeCalendarOptionsChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeAccountPageChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void afterSearchChanged(Editable editable) {
    }

    private final void beforeDueDateChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeDateTimeChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeCaptureChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeActionChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforePreviewChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeRecordSearchChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeSearchFieldChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeTextInputChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeFilterChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeSearchBarChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void beforeLabeledFieldChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onNoteChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onCalendarOptionsChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onAccountPageChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onDueDateChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onDateTimeChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onCaptureChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onActionChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onPreviewChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onRecordSearchChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onSearchFieldChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onTextInputChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onFilterChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onSearchBarChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onLabeledFieldChanged(int i, int i2, int i3, CharSequence charSequence) {
    }

    public MultiTextWatcher(int i, Object obj) {
        this.classId = i;
        this.target = obj;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Starts as null on every call, and a branch sets it only from a non-null Editable. This
        // is what lets the "" fallbacks below cover a missing Editable.
        String text = null;
        switch (this.classId) {
            case 0: {
                NoteComposer noteComposer = (NoteComposer) this.target;
                CallDetails model = noteComposer.getModel();
                if (editable != null) {
                    text = editable.toString();
                }
                // The notes are stored before the preview is rebuilt, so updateLogPreview sees the
                // new text.
                model.setNotes(text != null ? text : "");
                noteComposer.updateLogPreview();
                return;
            }
            case 1:
                // Watchers with id 1 react in onTextChanged instead, so nothing happens here.
                break;
            case 2: {
                CalendarOptionsView calendarOptionsView = (CalendarOptionsView) this.target;
                InviteState state = calendarOptionsView.getState();
                if (editable != null) {
                    text = editable.toString();
                }
                state.setText(text == null ? "" : text);
                // Any earlier status message is cleared and the view is hidden. Visibility 8 is
                // View.GONE, so the view also gives up its layout space.
                calendarOptionsView.getStatusText().setText("");
                calendarOptionsView.getStatusText().setVisibility(8);
                break;
            }
            // Cases 3, 4, 5 and 11 ignore the text and only update their target.
            case 3:
                ((OdooAccountPage) this.target).updateSwitchHint();
                return;
            case 4:
                ((DueDateField) this.target).reset();
                return;
            case 5:
                ((DateTimeField2) this.target).reset();
                return;
            case 6: {
                CaptureActions captureActions = (CaptureActions) this.target;
                Handler handler = (Handler) captureActions.getHandler();
                DispatchRunnable pending = (DispatchRunnable) captureActions.getState();
                // Debounce: each edit removes the runnable still pending from the previous edit
                // and posts a new one 300 ms later, so only the text left after a pause is
                // dispatched. If "a" and then "ab" are typed 100 ms apart, the "a" runnable is
                // dropped and "ab" is dispatched at 400 ms.
                if (pending != null) {
                    handler.removeCallbacks(pending);
                }
                if (editable != null) {
                    text = editable.toString();
                }
                DispatchRunnable runnable = new DispatchRunnable(captureActions, 7, text != null ? text : "");
                handler.postDelayed(runnable, 300L);
                // The runnable is stored so the next edit can find and remove it. The handler and
                // this state must come from the same CaptureActions.
                captureActions.setState(runnable);
                return;
            }
            case 7:
                ((kotlin.jvm.functions.Function0) this.target).invoke();
                return;
            case 8: {
                TextView previewView = ((QuickCaptureSheet) this.target).previewView;
                if (editable != null) {
                    text = editable.toString();
                }
                // Only the first 400 characters are previewed. For a 1,000-character input,
                // characters 401 onward do not appear.
                previewView.setText(FieldText.INSTANCE.displayTextOrHint(kotlin.text.StringsKt.take(text != null ? text : "", 400)));
                // A scroll is requested only while the input has focus and the scroll state
                // reports running with a count of 0. Otherwise the flag is left as it was.
                if (((QuickCaptureSheet) this.target).capturedTextInput.hasFocus()) {
                    CaptureCallback callback = ((QuickCaptureSheet) this.target).callback;
                    ScrollState scrollState = callback.owner.scrollState;
                    if (scrollState.count == 0 && scrollState.running) {
                        callback.owner.scrollRequested = true;
                    }
                }
                return;
            }
            case 9: {
                RecordSearchPanel panel = (RecordSearchPanel) this.target;
                String query;
                if (editable != null) {
                    query = editable.toString();
                } else {
                    query = null;
                }
                // The query is stored before the new job is launched, and an empty string stands
                // in for a missing Editable.
                panel.setQuery(query != null ? query : "");
                kotlinx.coroutines.Job searchJob = panel.getSearchJob();
                // Any earlier searchJob is cancelled before searchJob is replaced.
                if (searchJob != null) {
                    searchJob.cancel((java.util.concurrent.CancellationException) null);
                }
                // The new job is kept so the next edit can cancel it in turn.
                panel.setSearchJob(kotlinx.coroutines.BuildersKt.launch(panel.getScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new ScreenUpdateContinuation(panel, null, 9)));
                return;
            }
            case 10: {
                SearchFieldView searchFieldView = (SearchFieldView) this.target;
                // While suppressWatcher is set, text changes do not schedule a search.
                if (!searchFieldView.suppressWatcher) {
                    searchFieldView.scheduleSearch(String.valueOf(editable));
                }
                return;
            }
            case 11:
                ((TextInputField) this.target).reset();
                return;
            case 12: {
                MappingFunction listener = ((SearchFilterBar) this.target).listener;
                if (editable != null) {
                    text = editable.toString();
                }
                // The listener gets the text untrimmed, unlike in the classId 13 branch.
                listener.invoke(text != null ? text : "");
                return;
            }
            case 13: {
                SearchBarView searchBarView = (SearchBarView) this.target;
                // The button follows the raw length: 0 (View.VISIBLE) for any text and 8
                // (View.GONE) when empty. So "  " shows the button, yet the listener below
                // receives "".
                searchBarView.getClearButton().setVisibility(editable != null && editable.length() != 0 ? 0 : 8);
                kotlin.jvm.functions.Function1 listener = searchBarView.getListener();
                if (editable != null) {
                    text = editable.toString();
                }
                listener.invoke(kotlin.text.StringsKt.trim(text != null ? text : "").toString());
                return;
            }
            // The default branch serves classId 14 and any value not listed above.
            default: {
                LabeledEditField labeledEditField = (LabeledEditField) this.target;
                // The error is cleared only once the field holds at least one character, so
                // emptying the field keeps an existing error.
                if (labeledEditField.getError() != null && editable != null && editable.length() != 0) {
                    labeledEditField.setError(null);
                }
                // Runs on every edit, whether or not the error was cleared.
                labeledEditField.updateLabelState(true);
                return;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // No classId acts before a change; the id is read and then discarded.
        int kind = this.classId;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Only classId 1 acts here. All other ids return without doing any work.
        switch (this.classId) {
            case 0:
                break;
            case 1: {
                // The SearchView's own query handling: it stores the query, updates the submit,
                // voice and close buttons and tells the query listener.
                SearchQueryWatcher.onTextChanged((SearchView) this.target, charSequence);
                break;
            }
            default:
                return;
        }
    }
}
