/*
 * Task driving the login activity by kind: kind 1 starts login, kind 2 clears WebView cookies and
 * then starts login, and kind 0, kind 3 and any other value cancel and close the activity. Each
 * call returns Unit.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import app.overlay.DelayedTask;
import com.synoria.capture.ui.OdooLoginActivity;
import kotlin.Unit;
import lambdas.Task;

public final class LoginActions implements Task {
    public final int kind;
    public final OdooLoginActivity activity;

    public LoginActions(OdooLoginActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                int cancelled = OdooLoginActivity.resultCancelled;
                OdooLoginActivity activity = this.activity;
                // Result code 0 is Activity.RESULT_CANCELED, so the caller sees a cancelled login;
                // the result has to be set before finish to reach the caller.
                activity.setResult(0);
                activity.finish();
                return Unit.INSTANCE;
            case 1:
                int cancelled2 = OdooLoginActivity.resultCancelled;
                this.activity.startLogin();
                return Unit.INSTANCE;
            case 2:
                int cancelled3 = OdooLoginActivity.resultCancelled;
                OdooLoginActivity activity2 = this.activity;
                try {
                    CookieManager defaultInstance = CookieManager.getInstance();
                    // removeAllCookies with a null callback runs asynchronously and flush then
                    // persists the cookie store; any exception here is ignored so login still
                    // starts.
                    defaultInstance.removeAllCookies(null);
                    defaultInstance.flush();
                } catch (Exception e) {
                }
                // DelayedTask(4) is posted to the main looper rather than run inline, so when this
                // call is on the main thread it runs only after startLogin returns.
                new Handler(Looper.getMainLooper()).post(new DelayedTask(4));
                activity2.startLogin();
                return Unit.INSTANCE;
            case 3:
                int cancelled4 = OdooLoginActivity.resultCancelled;
                OdooLoginActivity activity3 = this.activity;
                activity3.setResult(0);
                activity3.finish();
                return Unit.INSTANCE;
            default:
                int cancelled5 = OdooLoginActivity.resultCancelled;
                OdooLoginActivity activity4 = this.activity;
                activity4.setResult(0);
                activity4.finish();
                return Unit.INSTANCE;
        }
    }
}
