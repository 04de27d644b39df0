/*
 * Static table from ModelKind ordinal to switch label: ordinal 4 gets label 1, ordinals 1 to 3 get
 * labels 2 to 4, and every other ordinal keeps 0.
 */
package app.odoo.sync;

/** Maps {@link ModelKind} ordinals to switch labels. */
public abstract class KindIndexMap {
    public static final int[] $SwitchMap$app$odoo$sync$ModelKind;

    static {
        int[] labels = new int[ModelKind.values().length];
        try {
            labels[4] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            labels[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            labels[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            labels[3] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$odoo$sync$ModelKind = labels;
    }
}
