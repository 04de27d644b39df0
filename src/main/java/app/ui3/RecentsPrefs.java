package app.ui3;

import app.text2.StringUtils;
import common.CollectionUtils;
import common.ListUtils;
import outbox.SharedPreferencesStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Preferences for hidden recent items. */
public final class RecentsPrefs {

    public final SharedPreferencesStore prefs;
    /**
     * volatile, so an instance published on one thread is seen by the others.
     */
    public static volatile RecentsPrefs instance;
    public static final ThemedViews helper = ThemedViews.INSTANCE;

    public static final List LANGUAGES = ListUtils.listOf(
            "auto", "en", "gu", "hi");

    /** @return the set of hidden recent item ids */
    public final Set hiddenIds() {
        // Stored as one comma-separated string. Empty segments from leading, trailing or doubled
        // commas are dropped below. A missing key yields an empty set.
        Iterable split = StringUtils.split(this.prefs.getString("hidden_recents", ""), new char[]{','}, 6);
        ArrayList arrayList = new ArrayList();
        for (Object obj : split) {
            if (((String) obj).length() > 0) {
                arrayList.add(obj);
            }
        }
        return CollectionUtils.toSet(arrayList);
    }

    public RecentsPrefs(SharedPreferencesStore sharedPreferencesStore) {
        this.prefs = sharedPreferencesStore;
    }

    /** The shared instance, over the home screen's "design_prefs" store (as ThemedViews.getDesignPrefs). */
    public static RecentsPrefs get(android.content.Context ctx) {
        RecentsPrefs prefs = instance;
        if (prefs == null) {
            synchronized (RecentsPrefs.class) {
                prefs = instance;
                if (prefs == null) {
                    prefs = new RecentsPrefs(new SharedPreferencesStore(ctx.getApplicationContext(), "design_prefs"));
                    instance = prefs;
                }
            }
        }
        return prefs;
    }

    /** The hidden recent keys ("time|type"), as the home screen names them. */
    public final Set removedKeys() {
        return hiddenIds();
    }
}
