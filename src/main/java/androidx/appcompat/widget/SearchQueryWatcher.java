package androidx.appcompat.widget;

/**
 * Hands a query edit to the SearchView's own text handling (its package-private onTextChanged:
 * the stored query, the submit, voice and close buttons, the query listener).
 */
public final class SearchQueryWatcher {
    private SearchQueryWatcher() {
    }

    public static void onTextChanged(SearchView searchView, CharSequence text) {
        searchView.onTextChanged(text);
    }
}
