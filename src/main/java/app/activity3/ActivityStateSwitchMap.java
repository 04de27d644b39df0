package app.activity3;

import outbox.ErrorKind;

public abstract class ActivityStateSwitchMap
{
    public static final int[] $SwitchMap$outbox$OutboxMode;

    static {
        // Indexed by ErrorKind ordinal. Only NONE maps to 1; every other entry stays 0.
        int length = ErrorKind.values().length;
        final int[] arr = new int[length];
        try {
            arr[ErrorKind.NONE.ordinal()] = 1;
        }
        catch (final NoSuchFieldError noSuchFieldError) {}
        $SwitchMap$outbox$OutboxMode = arr;
    }
}
