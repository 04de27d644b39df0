/*
 * Handles dialog clicks for three screens, and classId decides how the five untyped fields are
 * cast. Branch 0 stores a chosen group, restarts call monitoring and shows the new label. Branch 1
 * sends a trimmed text value through a coroutine. The default branch starts a move on the
 * navigator's coroutine scope.
 */
package app.calls;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.RefreshAction;
import app.capture.model.SessionCookies;
import app.form.FieldSpec;
import app.settings.CallSettingsStore;
import app.ui.Navigator;
import app.ui.OdooTask;
import app.ui.SettingsGroupPage;
import app.ui.SettingsPage;
import app.ui.SuspendAction;
import app.ui.ValueUpdater;

import java.util.List;
import java.util.Map;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int classId;
    public final Object callback;
    public final Object container;
    public final Object data;
    public final Object items;
    public final Object navigator;

    /**
     * The arguments land in container, data, items, callback and navigator in that order. They
     * must have the types that this classId's branch casts them to, or the first click throws
     * ClassCastException.
     */
    public DialogClickListener(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, int i) {
        this.classId = i;
        this.container = obj;
        this.data = obj2;
        this.items = obj3;
        this.callback = obj4;
        this.navigator = obj5;
    }

    /**
     * Fixes classId at 2, which onClick handles in its default branch.
     */
    public DialogClickListener(Navigator navigator, LinearLayout container, Map data, List items,
            RefreshAction callback) {
        this.classId = 2;
        this.navigator = navigator;
        this.container = container;
        this.data = data;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.classId) {
            case 0: {
                CallSettingsStore settingsStore = (CallSettingsStore) this.container;
                Context context = (Context) this.data;
                TextView[] textViewArr = (TextView[]) this.items;
                Object groups = this.callback;
                Navigator navigator = (Navigator) this.navigator;
                dialogInterface.dismiss();
                // The clicked index i is used both for the stored choice and for the label, so it
                // must be a valid index into groups. For i = 1, the second group is stored and
                // shown.
                settingsStore.saveSettings((kotlin.jvm.functions.Function1) new ResultListUpdater((List) groups, i));
                CallOverlayManager launcher = CallOverlayManager.INSTANCE;
                // Settings are saved before monitoring is stopped and started again. Only the stop
                // runs while holding the manager's lock.
                synchronized (launcher) {
                    launcher.stopCallMonitoring();
                }
                launcher.startMonitoring(context);
                // Only the first array slot is updated, and a null slot is skipped without error.
                TextView textView = textViewArr[0];
                if (textView != null) {
                    textView.setText(((LabeledGroup) ((List) groups).get(i)).getLabel());
                }
                navigator.setTitle("Following: " + ((LabeledGroup) ((List) groups).get(i)).getLabel());
                return;
            }
            case 1: {
                EditText editText = (EditText) this.container;
                String str = (String) this.data;
                SettingsGroupPage settingsPage = (SettingsGroupPage) this.items;
                FieldSpec fieldSpec = (FieldSpec) this.callback;
                ValueUpdater valueUpdater = (ValueUpdater) this.navigator;
                String trimmed = kotlin.text.StringsKt.trim(editText.getText().toString()).toString();
                // Whitespace-only input trims to "" and, like a null str, launches nothing. For
                // example, "  7 " is sent as "7".
                if (trimmed.length() != 0 && str != null) {
                    kotlinx.coroutines.BuildersKt.launch(settingsPage.getHost().getScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                            new OdooTask((Object) settingsPage, (Object) fieldSpec, (Object) str, (Object) trimmed,
                                    (Object) valueUpdater, (kotlin.coroutines.Continuation) null, 1));
                }
                return;
            }
            default: {
                Navigator navigator = (Navigator) this.navigator;
                LinearLayout linearLayout = (LinearLayout) this.container;
                Map sessionCookies = (Map) this.data;
                List list = (List) this.items;
                RefreshAction refreshAction = (RefreshAction) this.callback;
                // The title changes before the launch, so it is shown while the coroutine's work
                // is still pending.
                navigator.setTitle("Moving…");
                kotlinx.coroutines.BuildersKt.launch(navigator.getScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                        new SuspendAction(refreshAction, navigator, linearLayout, list, sessionCookies, null));
                return;
            }
        }
    }
}
