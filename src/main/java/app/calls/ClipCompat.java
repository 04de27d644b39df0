package app.calls;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyCallback;
import android.view.ContentInfo;
import android.view.WindowManager;

/**
 * TelephonyCallback, ContentInfo and setBlurBehindRadius need API 31, so callers must check the
 * SDK level first.
 */
public abstract class ClipCompat {
    public static TelephonyCallback asTelephonyCallback(Object obj) {
        // Throws ClassCastException when obj is not a TelephonyCallback.
        return (TelephonyCallback) obj;
    }

    public static ContentInfo.Builder newContentInfoBuilder(ClipData clipData, int i) {
        return new ContentInfo.Builder(clipData, i);
    }

    public static void setContentFlags(ContentInfo.Builder builder, int i) {
        builder.setFlags(i);
    }

    public static void applyLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void applyExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static void disableBlurBehind(WindowManager.LayoutParams layoutParams) {
        // Radius 0 turns off the blur behind the window.
        layoutParams.setBlurBehindRadius(0);
    }
}
