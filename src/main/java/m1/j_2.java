package m1;

/**
 * A call to a Play services API: accept(client, completion source) sends it through the client's
 * connected service and completes the source when the answer comes.
 */
public interface j_2 {
    void accept(Object client, Object completionSource);
}
