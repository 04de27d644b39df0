package i3;

/**
 * A result that is set once: e(result) sets it and wakes whoever waits in a().
 */
public final class h_2 {
    private Object result;
    private boolean set;

    public synchronized void e(Object result) {
        this.result = result;
        this.set = true;
        notifyAll();
    }

    /** Waits until the result is set and returns it. */
    public synchronized Object a() throws InterruptedException {
        while (!set) {
            wait();
        }
        return result;
    }
}
