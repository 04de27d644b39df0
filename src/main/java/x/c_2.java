package x;

import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.ContentInfoCompat;

/**
 * A builder of a content payload (ContentInfoCompat): build() makes it, c(uri) sets its link,
 * e(flags) its flags and setExtras its extras.
 */
public interface c_2 {
    ContentInfoCompat build();

    void c(Uri uri);

    void e(int flags);

    void setExtras(Bundle extras);
}
