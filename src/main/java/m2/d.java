package m2;

/**
 * An encoder registered for one value class.
 */
public interface d extends a_2 {
}
