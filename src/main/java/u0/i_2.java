package u0;

import java.util.List;

/**
 * The batch of log requests one upload sends: a the requests, encoded as JSON.
 */
public final class i_2 {
    public final List<Object> a;

    public i_2(List<Object> requests) {
        this.a = requests;
    }
}
