package b1;

/**
 * Where the transport keeps events until they are uploaded.
 */
public interface c_2 {
}
