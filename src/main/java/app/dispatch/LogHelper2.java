package app.dispatch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import androidx.appcompat.widget.TintTypedArray;
import app.ui2.Entry;
import app.util.k0_2;
import app.util.p9;
import app.util.ve;
import d2.ac;
import d2.j0_2;
import d2.mg;
import d2.qf;
import d2.wg;
import text.font.h3_2;
import text.font.p1_2;
import text.font.u_2;
import queue.QueuedItem;
import storage.Persistable;
import x.i0_2;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * LogHelper's kinds that nothing builds, moved here verbatim from the merged class; the tagged
 * logger and the speed-check median and rating are LogHelper's. These stay: the image tint helper
 * (text.font h3_2, p1_2, u_2, x.i0_2, app.util.p9 and c.a_2 exist nowhere), the key/value pair list
 * (app.ui2.Entry and app.util.k0_2 exist nowhere), the logging event encoder (d2 ac, j0_2, qf, wg,
 * mg and app.util.ve exist nowhere) and the upload rescheduling task (queue.QueuedItem and
 * storage.Persistable exist nowhere, FormPanel has no holder, OdooHelper no scheduleUpload).
 */
public final class LogHelper2 implements Persistable, mg {
    public Object holder;
    public int level;
    public Object payload;

    /**
     * Key/value store: holder is a flat array of pairs and level counts the pairs. 8 slots hold 4
     * pairs before the first grow.
     */
    public LogHelper2() {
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
        i0_2.g(
                imageView,
                imageView.getContext(),
                attrs,
                attributeSet,
                create.getWrappedTypeArray(),
                i);
        try {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                int resourceId = typedArray.getResourceId(1, -1);
                if (resourceId != -1) {
                    drawable = p9.b(imageView.getContext(), resourceId);
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    }
                }
            }
            if (drawable != null) {
                p1_2.a(drawable);
            }
            if (typedArray.hasValue(2)) {
                c0.f_2.c(imageView, create.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                c0.f_2.d(
                        imageView, p1_2.b(typedArray.getInt(3, -1), null));
            }
        } finally {
            // Recycled in finally so the TypedArray is released even when a step above throws.
            create.recycle();
        }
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
     * Needs the FormController constructor. The ve flags are set before qf is built from them.
     */
    public final byte[] encodeToBytes() {
        wg config = wg.c;
        FormController formController = (FormController) this.holder;
        ((ve) this.payload).h = false;
        ve options = (ve) this.payload;
        options.f = Boolean.FALSE;
        formController.options = new qf(options);
        wg.b();
        ac event = new ac(formController);
        d2.k0_2 builder = new d2.k0_2();
        builder.b = new HashMap<>();
        builder.c = new HashMap<>();
        builder.d = d2.k0_2.e;
        config.a(builder);
        // The maps are copied, so later changes to the builder do not reach the encoder context.
        HashMap objectEncoders = new HashMap<>((HashMap) builder.b);
        HashMap valueEncoders = new HashMap<>((HashMap) builder.c);
        d2.i0_2 fallbackEncoder = (d2.i0_2) builder.d;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            j0_2 encoderContext =
                    new j0_2(
                            byteArrayOutputStream,
                            objectEncoders,
                            valueEncoders,
                            fallbackEncoder);
            m2.a_2 encoder = (m2.d) objectEncoders.get(ac.class);
            // Fails when the builder registered no encoder for ac.
            if (encoder == null) {
                throw new m2.MissingEncoderException("No encoder for ".concat(String.valueOf(ac.class)));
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
        // holder must be a FormPanel and payload the QueuedItem; the item is scheduled again with
        // level + 1.
        FormPanel formPanel = (FormPanel) this.holder;
        QueuedItem item = (QueuedItem) this.payload;
        ((OdooHelper) formPanel.holder)
                .scheduleUpload(
                        item,
                        this.level + 1,
                        false);
        return null;
    }

    /**
     * payload starts as a new ve, which encodeToBytes changes before encoding.
     */
    public LogHelper2(final FormController formController, final int level) {
        this.payload = new ve();
        this.holder = formController;
        wg.b();
        this.level = level;
    }

    /**
     * payload stays null until set, so applyTint skips tinting until then.
     */
    public LogHelper2(final ImageView holder) {
        this.level = 0;
        this.holder = holder;
    }

}
