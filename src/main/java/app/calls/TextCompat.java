package app.calls;

import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class TextCompat {
    public static Typeface createTypeface(int weight) {
        // Non-italic default typeface at the given weight, which Typeface.create takes in 1..1000.
        return Typeface.create(Typeface.DEFAULT, weight, false);
    }

    public static PrecomputedText.Params.Builder newPrecomputedBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static void useSoftwareAllocator(ImageDecoder imageDecoder) {
        // 1 is ImageDecoder.ALLOCATOR_SOFTWARE, so decoded bitmaps are not hardware-backed.
        imageDecoder.setAllocator(1);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
