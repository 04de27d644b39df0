package y1;

/**
 * The authorization client: o() gives its connected service (a g_2).
 */
public interface f_2 {
    Object o();
}
