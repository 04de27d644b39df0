package androidx.emoji2.text;

import android.content.Context;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import app.dispatch.AppServices;

/**
 * The emoji font's metadata loader (FontRequestEmojiCompatConfig's FontRequestMetadataLoader)
 * under its decompiled name: [a] the context, [d] the lock, [h] who hears the result; [c] fetches
 * the font, [b] lets go of the listener once the load is over. ViewFactory2 5 is its load.
 */
public final class q_2 {
    /** Hears how the load ended: [a] with the failure, [b] with the metadata repo. */
    public interface Callback {
        void a(Throwable failure);

        void b(AppServices repo);
    }

    public final Context a;
    private final FontRequest request;
    public final Object d = new Object();
    public Callback h;

    public q_2(Context context, FontRequest request, Callback callback) {
        this.a = context.getApplicationContext();
        this.request = request;
        this.h = callback;
    }

    /** The first font the provider returns for the request. */
    public FontsContractCompat.FontInfo c() {
        FontsContractCompat.FontFamilyResult result;
        try {
            result = FontsContractCompat.fetchFonts(a, null, request);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new RuntimeException("provider not found", e);
        }
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return fonts[0];
    }

    /** Forgets the listener, so a load that ends later tells nobody. */
    public void b() {
        synchronized (d) {
            h = null;
        }
    }
}
