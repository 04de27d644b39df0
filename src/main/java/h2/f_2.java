package h2;

/**
 * A task's failure listener: onFailure(e).
 */
public interface f_2 {
    void onFailure(Exception e);
}
