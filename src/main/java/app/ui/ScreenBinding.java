/*
 * Contract a screen implements to expose its settings, key-value repository, count, headers and
 * keys. It also builds a layout for a key set, stores values and binds extracted items.
 */
package app.ui;

import android.widget.LinearLayout;
import app.address.Extraction;
import app.rules.KeyValueStore;
import java.util.Map;
import java.util.Set;

public interface ScreenBinding {
    ConfigSource getSettings();

    LinearLayout createLayout(Set set);

    KeyValueStore getRepository();

    int getCount();

    void setHeaders(Map map);

    Map getHeaders();

    Set getKeys();

    void putValue(Object obj, String str);

    void bindItem(Extraction extraction);
}
