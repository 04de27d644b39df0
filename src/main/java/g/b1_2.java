package g;

/**
 * A listener told of two int changes, i(value) and u(value).
 */
public interface b1_2 {
    void i(int value);

    void u(int value);
}
