/*
 * Runnable that shows an ErrorCard on the login activity as one text block: the message, a blank
 * line, the next-step text, then the reference in parentheses on its own line. The card's
 * retriable flag is passed to showError together with false. Kind 0 keeps the next-step text as
 * is; every other kind first removes the sentence saying form data is kept.
 */
package app.ui;

import app.capture.model.ErrorCard;
import app.text2.StringUtils2;
import com.synoria.capture.ui.OdooLoginActivity;

public final class LoginErrorPoster implements Runnable {
    public final int kind;
    public final OdooLoginActivity activity;
    public final ErrorCard info;

    public LoginErrorPoster(OdooLoginActivity activity, ErrorCard info, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                int cancelled = OdooLoginActivity.resultCancelled;
                OdooLoginActivity activity = this.activity;
                ErrorCard friendlyError = this.info;
                StringBuilder sb = new StringBuilder();
                sb.append(friendlyError.getMessage());
                sb.append("\n\n");
                sb.append(friendlyError.getNext());
                sb.append("\n(");
                sb.append(friendlyError.getRef());
                sb.append(")");
                String text = sb.toString();
                // Example: message Login failed, next Check the URL., ref E12 produce Login
                // failed, a blank line, Check the URL., and then (E12) on the last line.
                activity.showError(text, friendlyError.getRetriable(), false);
                return;
            case 1:
                int cancelled2 = OdooLoginActivity.resultCancelled;
                OdooLoginActivity activity2 = this.activity;
                ErrorCard friendlyError2 = this.info;
                StringBuilder sb2 = new StringBuilder();
                sb2.append(friendlyError2.getMessage());
                sb2.append("\n\n");
                // The leading form with its trailing space is removed first, then the trailing
                // form with its leading space: Try again. Your form data is kept. becomes Try
                // again., and Your form data is kept. Retry later. becomes Retry later.; the
                // sentence standing alone, with no neighbouring space, is left in place.
                sb2.append(StringUtils2.replace(StringUtils2.replace(friendlyError2.getNext(), "Your form data is kept. ", "", false), " Your form data is kept.", "", false));
                sb2.append("\n(");
                sb2.append(friendlyError2.getRef());
                sb2.append(")");
                String text2 = sb2.toString();
                activity2.showError(text2, friendlyError2.getRetriable(), false);
                return;
            default:
                int cancelled3 = OdooLoginActivity.resultCancelled;
                OdooLoginActivity activity3 = this.activity;
                ErrorCard friendly = this.info;
                StringBuilder sb3 = new StringBuilder();
                sb3.append(friendly.getMessage());
                sb3.append("\n\n");
                sb3.append(StringUtils2.replace(StringUtils2.replace(friendly.getNext(), "Your form data is kept. ", "", false), " Your form data is kept.", "", false));
                sb3.append("\n(");
                sb3.append(friendly.getRef());
                sb3.append(")");
                String display = sb3.toString();
                activity3.showError(display, friendly.getRetriable(), false);
                return;
        }
    }
}
