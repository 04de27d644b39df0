/*
 * Builds, once at class load, tables that map enum ordinals to switch case labels for LookupStatus
 * and CallDirection.
 */
package app.calls;

/**
 * Maps ordinal n to switch label n+1; for example, ordinal 2 maps to 3. The array is sized from
 * values(), so LookupStatus needs at least six constants. The catches handle only
 * NoSuchFieldError.
 */
public abstract class SwitchMapHolder {
    public static final int[] $SwitchMap$app$calls$ContextKeyState;

    static {
        // The array is sized from values(), so any slots beyond the first six stay 0.
        int[] iArr = new int[LookupStatus.values().length];
        try {
            iArr[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            LookupStatus state = LookupStatus.FOUND;
            iArr[1] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            LookupStatus state = LookupStatus.FOUND;
            iArr[2] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            LookupStatus state = LookupStatus.FOUND;
            iArr[3] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            LookupStatus state = LookupStatus.FOUND;
            iArr[4] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            LookupStatus state = LookupStatus.FOUND;
            iArr[5] = 6;
        } catch (NoSuchFieldError unused) {
        }
        // The LookupStatus table is published under the ContextKeyState field name.
        $SwitchMap$app$calls$ContextKeyState = iArr;
        // CallDirection must have at least three constants. Otherwise the write at index 2 throws
        // ArrayIndexOutOfBoundsException, which escapes the catch and makes class loading fail.
        int[] iArr2 = new int[CallDirection.values().length];
        try {
            iArr2[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            CallDirection direction = CallDirection.INCOMING;
            iArr2[1] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            CallDirection direction = CallDirection.INCOMING;
            iArr2[2] = 3;
        } catch (NoSuchFieldError unused) {
        }
    }
}
