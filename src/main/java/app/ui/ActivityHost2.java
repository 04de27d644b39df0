package app.ui;

import java.util.List;

import app.calls.ResultListUpdater;
import app.capture.model.IdNameRecord;

public interface ActivityHost2 {
    /**
     * Implementers must supply showMessage and getClient; getChoices can be left as is.
     */
    void showMessage(String title, String message, String detail, ResultListUpdater updater);

    IdNameRecord getClient();

    /** Empty by default. */
    default List<RecordRef> getChoices() {
        return kotlin.collections.CollectionsKt.emptyList();
    }

    /** The value fields marked usesDefault get (FormWidget.applyDefaults): the signed-in user. */
    default IdNameRecord defaultValue() {
        return getClient();
    }

    /** Searches [model] for [query] within [domain]; the results go to [updater] (showMessage). */
    default void fetch(String model, String query, String domain, ResultListUpdater updater) {
        showMessage(model, query, domain, updater);
    }
}
