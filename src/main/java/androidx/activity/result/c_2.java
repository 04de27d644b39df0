package androidx.activity.result;

/**
 * The callback an activity result is handed to: a(result).
 */
public interface c_2<O> {
    void a(O result);
}
