/*
 * Accessory that stores a boolean and a callback taking a Boolean. Nothing here reads the flag or
 * invokes the callback.
 */
package app.ui3;

import kotlin.jvm.functions.Function1;

/** A flag with a callback. */
public final class ToggleState extends Accessory {
    public final boolean flag;
    public final Function1<? super Boolean, ?> callback;

    public ToggleState(boolean flag, Function1<? super Boolean, ?> callback) {
        this.flag = flag;
        this.callback = callback;
    }
}
