package l1;

/**
 * The Play services API client a call is made for.
 */
public interface f_2 {
}
