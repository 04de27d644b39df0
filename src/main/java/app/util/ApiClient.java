package app.util;

/**
 * The read-only list over the first size slots of an array (the code names it ApiClient);
 * EMPTY_LIST is the shared empty one.
 */
public final class ApiClient extends ImmutableList {
    public static final ApiClient EMPTY_LIST = new ApiClient(new Object[0], 0);
    private final transient Object[] array;
    private final transient int size;

    public ApiClient(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    @Override
    public Object get(int i) {
        IndexChecks.checkElementIndex(i, size);
        return array[i];
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Object[] internalArray() {
        return array;
    }

    @Override
    public int baseSize() {
        return 0;
    }

    @Override
    public int totalSize() {
        return size;
    }
}
