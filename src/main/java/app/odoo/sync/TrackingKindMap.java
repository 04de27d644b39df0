/*
 * Static table that gives each ModelKind ordinal from 1 to 7 the same number as its switch label,
 * and leaves ordinal 0 at 0.
 */
package app.odoo.sync;

/** Maps {@link ModelKind} ordinals to switch labels. */
public abstract class TrackingKindMap {
    public static final int[] $SwitchMap$app$odoo$sync$ModelKind;

    static {
        // Sized by the enum's constant count, so index 7 needs at least eight ModelKind constants.
        int[] labels = new int[ModelKind.values().length];
        try {
            labels[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            labels[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            labels[3] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            labels[4] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            labels[5] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            labels[6] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            labels[7] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$odoo$sync$ModelKind = labels;
    }
}
