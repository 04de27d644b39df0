package app.calls;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

import app.ui.WidgetKit;
import app.ui3.Tone;
import app.capture.model.ApiException;
import com.synoria.capture.assist.TextHelpers;

import java.util.List;

/**
 * Runs the lookup off the main thread and posts the resulting rows through owner.state, which must
 * be a Handler.
 */
public final class ConnectionTestTask implements Runnable {
    public final ScreenPage owner;
    public final String serverUrl;
    public final String apiKey;
    public final LinearLayout container;
    public final Context context;
    public final WidgetKit callback;

    public ConnectionTestTask(ScreenPage screenPage, String serverUrl, String apiKey, LinearLayout container, Context context, WidgetKit settingsViewBuilder) {
        this.owner = screenPage;
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
        this.container = container;
        this.context = context;
        this.callback = settingsViewBuilder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        List list;
        String str = this.serverUrl;
        String str2 = this.apiKey;
        try {
            list = ScreenPage.lookupPhoneNumber(str, str2);
        } catch (Exception e) {
            // Any failure becomes one Danger row. An ApiException gives its message; anything else
            // gives the exception's simple class name in parentheses.
            list = kotlin.collections.CollectionsKt.listOf(
                    new kotlin.Pair(Tone.Danger, TextHelpers.concatTwoBuilder("Could not test: ", e instanceof ApiException
                            ? SimSupport.errorMessage(e)
                            : TextHelpers.concatThreeBuilder("no Odoo connection (", e.getClass().getSimpleName(), ")"))));
        }
        ((Handler) this.owner.state).post(new UiTask(this.container, list, this.context, this.callback, 0));
    }
}
