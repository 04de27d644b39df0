package s1;

/**
 * A connected Play services client: o() gives its service (an e_2).
 */
public interface i_2 {
    Object o();
}
