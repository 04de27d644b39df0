/*
 * Reads records by id through the client in two modes: mode 0 reads mail.tracking.value rows with
 * field, old and new values and message id, and any other mode reads ir.attachment name, mimetype
 * and file size. An empty id set returns an empty array without a request. API errors whose code
 * is in IGNORED_ERRORS are rethrown; others yield an empty array, though mode 0 first retries with
 * field_desc in place of field_id.
 */
package app.odoo.sync;

import app.capture.model.ApiException;
import app.capture.model.OdooClient;
import common.CollectionUtils;
import common.ListUtils;
import task.Task;

import java.util.AbstractCollection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

public final class TrackingValueQuery implements Task {
    public final int mode;

    public final LinkedHashSet ids;
    public final OdooClient source;

    public TrackingValueQuery(LinkedHashSet ids_, OdooClient source_, int arg) {
        mode = arg;
        ids = ids_;
        source = source_;
    }

    @Override
    public final Object run() {
        try {
            switch (mode) {
                case 0: {
                    Set ignoredCodes = ChatterFeedKt.IGNORED_ERRORS;
                    AbstractCollection ref = ids;
                    if (ref.isEmpty()) {
                        return new JSONArray();
                    }
                    try {
                        // The retry below differs only in asking for field_desc instead of
                        // field_id.
                        return source.searchRead("mail.tracking.value", CollectionUtils.toList(ref),
                                ListUtils.asList(new String[]{"field_id", "old_value_char", "new_value_char",
                                        "mail_message_id"}));
                    } catch (ApiException e) {
                        // A listed code leaves at once, skipping the retry.
                        if (ignoredCodes.contains(e.code)) {
                            throw e;
                        }
                        // Retry with the field description column instead of field_id.
                        try {
                            return source.searchRead("mail.tracking.value", CollectionUtils.toList(ref),
                                    ListUtils.asList(new String[]{"field_desc", "old_value_char", "new_value_char",
                                            "mail_message_id"}));
                        } catch (ApiException e2) {
                            if (ignoredCodes.contains(e2.code)) {
                                throw e2;
                            }
                            // A second unlisted failure gives no tracking rows rather than an
                            // error.
                            return new JSONArray();
                        }
                    }
                }
                default: {
                    AbstractCollection ref = ids;
                    if (ref.isEmpty()) {
                        return new JSONArray();
                    }
                    try {
                        return source.searchRead("ir.attachment", CollectionUtils.toList(ref),
                                ListUtils.asList(new String[]{"name", "mimetype", "file_size"}));
                    } catch (ApiException e) {
                        if (ChatterFeedKt.IGNORED_ERRORS.contains(e.code)) {
                            throw e;
                        }
                        // Attachments get no retry; an unlisted failure gives an empty array.
                        return new JSONArray();
                    }
                }
            }
        } catch (Throwable thrown) {
            // Non-API errors, checked ones included, propagate unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does no check and the original throwable is thrown as is.
        throw (T) thrown;
    }
}
