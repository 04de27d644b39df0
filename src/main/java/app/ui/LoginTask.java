/*
 * Bundles three unrelated UI tasks behind one Task, with kind fixed by the constructor used. Kind
 * 0 renders a group node into a layout, kind 1 finishes a login for an Odoo login activity, and
 * kind 2 records a chosen id-name pair on a field editor. The four shared fields hold a different
 * type in each kind, and run casts them back, so a field must match the kind its constructor set.
 * For login, run waits on any pending login future, falls back to building login info from the
 * url, token and flag, and then posts either the result or an error to the UI thread.
 */
package app.ui;

import android.widget.LinearLayout;
import app.calls.DispatchRunnable;
import app.capture.model.ApiException;
import app.capture.model.ErrorCard;
import app.capture.model.IdNameRecord;
import app.capture.model.LoginRequest;
import app.capture.model.OdooErrors;
import app.capture.model.SessionManager;
import app.dispatch.GroupItemBinder;
import app.domain2.GroupNode;
import app.shortcut.FieldEditor;
import app.shortcut2.DefaultValue;
import com.synoria.capture.assist.TextHelpers;
import com.synoria.capture.ui.OdooLoginActivity;
import kotlin.Unit;
import functions.Task;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import app.text2.StringUtils;

public final class LoginTask implements Task {
    public final int kind;
    /**
     * Group node for kind 0, login activity for kind 1, field editor for kind 2.
     */
    public final Object target;
    /**
     * Container layout for kinds 0 and 2, url string for kind 1.
     */
    public final Object label;
    /**
     * Kind 0: send the title to the item binder instead of adding a separate heading. Kind 1:
     * passed to buildLoginInfo. Kind 2: add a chip instead of submitting a value.
     */
    public final boolean flag;
    /**
     * Form builder for kind 0, token string for kind 1, chosen IdNameRecord for kind 2.
     */
    public final Object extra;

    public LoginTask(OdooLoginActivity target, String label, boolean flag, String extra) {
        this.kind = 1;
        this.target = target;
        this.label = label;
        this.flag = flag;
        this.extra = extra;
    }

    @Override
    public final Object run() {
        int i = this.kind;
        switch (i) {
            case 0: {
                GroupNode $this$render = (GroupNode) this.target;
                boolean z = this.flag;
                LinearLayout linearLayout = (LinearLayout) this.label;
                FormBuilder builder = (FormBuilder) this.extra;
                String str = $this$render.title;
                // The heading view is added only when the title is not blank and the flag is
                // false. With the flag true, the same title goes to the item binder below, so it
                // is never passed both ways.
                if (!StringUtils.isBlank(str) && !z) {
                    linearLayout.addView(FormBuilder.createHeading(builder, str));
                }
                ArrayList list = $this$render.items;
                String heading = !StringUtils.isBlank(str) && z ? str : null;
                builder.addItems(list, linearLayout, new GroupItemBinder(builder, linearLayout, heading));
                return Unit.INSTANCE;
            }
            case 1: {
                OdooLoginActivity $this$synchronized = (OdooLoginActivity) this.target;
                String url = (String) this.label;
                boolean z2 = this.flag;
                String token = (String) this.extra;
                int i2 = OdooLoginActivity.resultCancelled;
                try {
                    // The pending future is cleared before waiting, so it is used once. Its get
                    // blocks the calling thread until the login work completes.
                    FutureTask futureTask = $this$synchronized.getLoginTask();
                    LoginRequest result = null;
                    if (futureTask != null) {
                        $this$synchronized.setLoginTask(null);
                        try {
                            result = (LoginRequest) futureTask.get();
                        } catch (ExecutionException e) {
                            Throwable cause = e.getCause();
                            throw sneakyThrow(cause != null ? cause : e);
                        }
                        // A future that completed with null falls back to building the login info
                        // directly, just as when no future was pending.
                        if (result == null) {
                            result = SessionManager.shared.getStore().buildLoginInfo(url, token, z2);
                        }
                    } else {
                        result = SessionManager.shared.getStore().buildLoginInfo(url, token, z2);
                    }
                    // The success path and both error paths hand their work to the UI thread
                    // instead of touching views here.
                    $this$synchronized.runOnUiThread(new DispatchRunnable($this$synchronized, 11, result));
                    return Unit.INSTANCE;
                } catch (ApiException e2) {
                    ErrorCard card = OdooErrors.describe(e2);
                    $this$synchronized.runOnUiThread(new LoginErrorPoster($this$synchronized, card, 2));
                    return Unit.INSTANCE;
                } catch (Exception e3) {
                    $this$synchronized.runOnUiThread(new LoginErrorRunnable($this$synchronized, 2));
                    return Unit.INSTANCE;
                }
            }
            default: {
                boolean z3 = this.flag;
                FieldEditor editor = (FieldEditor) this.target;
                IdNameRecord r = (IdNameRecord) this.extra;
                String name = r.getRecordName();
                int id = r.getRecordId();
                LinearLayout chipHost = (LinearLayout) this.label;
                // With the flag set, the name is stored in chosenValues under "#" plus the id, so
                // id 42 gives key "#42", and the chips are redrawn. Otherwise a single
                // DefaultValue is submitted.
                if (z3) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("#");
                    sb.append(id);
                    editor.chosenValues.put(sb.toString(), name);
                    FieldEditor.renderChosen(chipHost, editor);
                    return Unit.INSTANCE;
                }
                DefaultValue value = new DefaultValue(TextHelpers.join(id, "#"), name, false);
                editor.submitValue(value);
                return Unit.INSTANCE;
            }
        }
    }

    public LoginTask(GroupNode $this$render, boolean z, LinearLayout container, FormBuilder builder) {
        this.kind = 0;
        this.target = $this$render;
        this.flag = z;
        this.label = container;
        this.extra = builder;
    }

    public LoginTask(boolean z, FieldEditor editor, IdNameRecord r, LinearLayout chipHost) {
        this.kind = 2;
        this.flag = z;
        this.target = editor;
        this.extra = r;
        this.label = chipHost;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
