package app.ui;

import android.content.Context;
import android.widget.Toast;

import app.capture.model.OdooClient;
import app.form.AppSettings;
import kotlinx.coroutines.CoroutineScope;

/**
 * Host services handed to a Page in build: navigation, user messages, the client and a coroutine
 * scope.
 */
public interface Navigator {
    void back();

    Context getContext();

    OdooClient getClient();

    CoroutineScope getScope();

    void navigateTo(final Page p0);

    void setTitle(final String p0);

    void showMessage(final String p0, final String p1);

    /** A short message, as a toast reads. */
    default void showToast(final String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** A message without an action label. */
    default void showMessage(final String p0) {
        showToast(p0);
    }

    void openUrl(final String p0);

    /** Opens [p0] for the page named [p1] (HomeScreen's link). */
    default void openUrl(final String p0, final String p1) {
        openUrl(p0);
    }

    /** Opens [p1] #[p2] in Odoo's web client (the record's link from the client). */
    default void openInOdoo(final String p1, final int p2) {
        openUrl(getClient().recordUrl(p2, 0, p1));
    }

    /** Shows an activity's page (the Today row's tap). */
    default void openActivity(final Page p0) {
        navigateTo(p0);
    }

    /** The scope under the name the pages' click actions call. */
    default CoroutineScope scope() {
        return getScope();
    }

    /** The client under the name RemoteSyncTask's task save calls. */
    default OdooClient client() {
        return getClient();
    }

    /** The client under the name OdooCallSuspend calls. */
    default OdooClient getOdoo() {
        return getClient();
    }

    /** The context under the name the screens' checks call. */
    default Context context() {
        return getContext();
    }

    /** [navigateTo] under the name My day's rows call. */
    default void push(final Page p0) {
        navigateTo(p0);
    }

    /** [navigateTo] under the name the advanced settings rows call (ActionTask2 kind 27). */
    default void open(final Page p0) {
        navigateTo(p0);
    }

    /** The app's settings, as the start-page mapping reads them (ValueMapper kind 14). */
    default AppSettings settings() {
        return AppSettings.INSTANCE;
    }
}
