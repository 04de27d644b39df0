package app.dispatch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.widget.TintTypedArray;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import app.activity.BubbleController;
import app.activity.EncoderRegistry;
import app.activity.LogEventBuilder;
import app.activity.e_2;
import app.activity.l7;
import app.activity.m9;
import app.calls.Rating;
import app.runtime.b_2;
import app.ui2.Entry;
import app.util.Clock;
import app.util.k0_2;
import d2.mg;
import text.font.h3_2;
import text.font.p1_2;
import text.font.u_2;
import storage.Persistable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Each constructor stores different types in holder and payload, and each method casts them back.
 * A method only works on an instance built by the matching constructor; otherwise the cast throws
 * ClassCastException.
 */
public final class LogHelper implements Persistable, mg {
    public Object holder;
    public int level;
    public Object payload;
    /** The speed check's times in ms of the calls that succeeded. */
    public List<Long> timings;
    /** The speed check's first call time, which includes opening the connection; null when it failed. */
    public Long firstCallMs;

    /**
     * Key/value store: holder is a flat array of pairs and level counts the pairs. 8 slots hold 4
     * pairs before the first grow.
     */
    public LogHelper() {
        holder = new Object[8];
        level = 0;
    }

    /**
     * Needs the ImageView constructor. When payload is still null, only p1_2.a runs on the
     * drawable and no tint is applied.
     */
    public final void applyTint() {
        ImageView imageView = (ImageView) holder;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            p1_2.a(drawable);
        }
        if (drawable != null) {
            h3_2 tintInfo = (h3_2) payload;
            if (tintInfo != null) {
                u_2.d(drawable, tintInfo, imageView.getDrawableState());
            }
        }
    }

    /**
     * Formats only when arguments are given, so a message with a literal '%' and no arguments
     * passes through unchanged. Locale.US keeps numbers the same on every device locale. The
     * prefix comes from payload, e.g. "[x,y] ".
     */
    public final String formatMessage(String str, Object... objArr) {
        if (objArr.length > 0) {
            str = String.format(Locale.US, str, objArr);
        }
        return ((String) payload).concat(str);
    }

    /**
     * payload is a list of Long samples; returns null when it is empty. An even count averages the
     * two middle values with integer division, e.g. 100 and 301 give 200.
     */
    public final Long median() {
        List list = (List) payload;
        if (list.isEmpty()) {
            return null;
        }
        List sorted = kotlin.collections.CollectionsKt.sorted((Iterable) list);
        if (sorted.size() % 2 == 1) {
            return (Long) sorted.get(sorted.size() / 2);
        }
        long longValue = ((Number) sorted.get((sorted.size() / 2) - 1)).longValue();
        return (Long) Long.valueOf((((Number) sorted.get(sorted.size() / 2)).longValue() + longValue) / 2);
    }

    /**
     * Thresholds on the median: below 300 FAST, below 800 GOOD, below 2000 SLOW, else VERY_SLOW,
     * e.g. 750 gives GOOD. An empty list gives NO_ANSWER.
     */
    public final Rating rate() {
        Long median = median();
        int size = ((List) payload).size();
        if (median == null || size == 0) {
            return Rating.NO_ANSWER;
        }
        long longValue = median.longValue();
        return longValue < 300 ? Rating.FAST : longValue < 800 ? Rating.GOOD : longValue < 2000 ? Rating.SLOW : Rating.VERY_SLOW;
    }

    /**
     * Applies styled attributes to the ImageView in holder. Index 1 is used only when the view has
     * no drawable yet; indexes 2 and 3 are applied only when present.
     */
    public final void loadAttributes(AttributeSet attributeSet, int i) {
        ImageView imageView = (ImageView) holder;
        Context context = imageView.getContext();
        int[] attrs = c.a_2.f;
        TintTypedArray create =
                TintTypedArray.obtainStyledAttributes(context, attributeSet, attrs, i, 0);
        TypedArray typedArray = create.getWrappedTypeArray();
        ViewCompat.saveAttributeDataForStyleable(
                imageView,
                imageView.getContext(),
                attrs,
                attributeSet,
                create.getWrappedTypeArray(),
                i,
                0);
        try {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                int resourceId = typedArray.getResourceId(1, -1);
                if (resourceId != -1) {
                    drawable = ContextCompat.getDrawable(imageView.getContext(), resourceId);
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    }
                }
            }
            if (drawable != null) {
                p1_2.a(drawable);
            }
            if (typedArray.hasValue(2)) {
                ImageViewCompat.setImageTintList(imageView, create.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                ImageViewCompat.setImageTintMode(
                        imageView, p1_2.b(typedArray.getInt(3, -1), null));
            }
        } finally {
            // Recycled in finally so the TypedArray is released even when a step above throws.
            create.recycle();
        }
    }

    /**
     * holder must be the tag string, so this needs the tag/prefixes constructor.
     */
    public final void warn(String str, Object... objArr) {
        Log.w((String) holder, formatMessage(str, objArr));
    }

    /**
     * Pair n goes to slots 2n and 2n+1. The array grows when the new pair would not fit, e.g.
     * level 4 with 8 slots needs 10. Duplicate keys are appended, not replaced.
     */
    public final void addEntry(String str, Entry entry) {
        int i = this.level + 1;
        Object[] objArr = (Object[]) this.holder;
        if ((i + i) > objArr.length) {
            objArr = Arrays.copyOf(objArr, k0_2.a(objArr.length, i + i));
            this.holder = objArr;
        }
        int i2 = this.level;
        objArr[i2 + i2] = str;
        objArr[i2 + i2 + 1] = entry;
        this.level = i2 + 1;
    }

    /**
     * Needs the LogEventBuilder constructor. The Clock flags are set before m9 is built from them.
     */
    public final byte[] encodeToBytes() {
        EncoderRegistry config = EncoderRegistry.MODE_ONE;
        LogEventBuilder formController = (LogEventBuilder) this.holder;
        ((Clock) this.payload).running = false;
        Clock options = (Clock) this.payload;
        options.ticking = Boolean.FALSE;
        formController.context = new m9(options);
        EncoderRegistry.ensureInstance();
        l7 event = new l7(formController);
        n2.a_2 builder = new n2.a_2();
        config.registerEncoders(builder);
        // The maps are copied, so later changes to the builder do not reach the encoder context.
        HashMap objectEncoders = new HashMap<>((HashMap) builder.context);
        HashMap valueEncoders = new HashMap<>((HashMap) builder.payload);
        e_2 fallbackEncoder = (e_2) builder.holder;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            BubbleController encoderContext =
                    new BubbleController(
                            byteArrayOutputStream,
                            objectEncoders,
                            valueEncoders,
                            fallbackEncoder);
            m2.a_2 encoder = (m2.d) objectEncoders.get(l7.class);
            // Fails when the builder registered no encoder for l7.
            if (encoder == null) {
                throw new m2.MissingEncoderException("No encoder for ".concat(String.valueOf(l7.class)));
            }
            encoder.a(event, encoderContext);
        } catch (IOException e) {
            // a failed encode returns whatever was written so far
        }
        // After an IOException the bytes written so far are still returned, possibly none.
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public final Object execute() {
        // holder must be a FormPanel and payload the destination; it is scheduled again with
        // level + 1.
        FormPanel formPanel = (FormPanel) this.holder;
        b_2 item = (b_2) this.payload;
        ((a1.d) formPanel.holder).ran(item);
        ((a1.d) formPanel.holder)
                .I(
                        item,
                        this.level + 1,
                        false);
        return null;
    }

    /**
     * Builds the prefix from the prefixes, e.g. ("Net", "x", "y") gives "[x,y] "; with no prefixes
     * it is "". Throws for tags over 23 characters before Log.isLoggable is ever called.
     */
    public LogHelper(final String tag, final String... prefixes) {
        final int length = prefixes.length;
        String prefix = "";
        if (length != 0) {
            final StringBuilder builder = new StringBuilder();
            builder.append('[');
            for (int j = 0; j < length; ++j) {
                final String part = prefixes[j];
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append(part);
            }
            builder.append("] ");
            prefix = builder.toString();
        }
        this.payload = prefix;
        this.holder = tag;
        final int tagLength = tag.length();
        Object[] args = new Object[] { tag, 23 };
        if (tagLength > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", args));
        }
        // lowest loggable priority from VERBOSE (2) to ASSERT (7); 8 when none is loggable
        int logLevel = 2;
        while (logLevel <= 7 && !Log.isLoggable((String) this.holder, logLevel)) {
            ++logLevel;
        }
        this.level = logLevel;
    }

    /**
     * All fields stay at defaults: holder and payload null, level 0.
     */
    public LogHelper(final int n) {
    }

    /**
     * A phone lookup cache for the user {@code userId}: holder is its key, payload its loader.
     */
    public LogHelper(final int userId, final String key, final Object loader) {
        this.holder = key;
        this.level = userId;
        this.payload = loader;
    }

    /**
     * payload starts as a new Clock, which encodeToBytes changes before encoding.
     */
    public LogHelper(final LogEventBuilder formController, final int level) {
        this.payload = new Clock();
        this.holder = formController;
        EncoderRegistry.ensureInstance();
        this.level = level;
    }

    public LogHelper(final Object holder, final int level, final Object payload) {
        this.holder = holder;
        this.payload = payload;
        this.level = level;
    }

    /**
     * payload stays null until set, so applyTint skips tinting until then.
     */
    public LogHelper(final ImageView holder) {
        this.level = 0;
        this.holder = holder;
    }

}
