package u5;

import java.util.List;

/**
 * Where a lookup's results go: g(results).
 */
public interface h_2 {
    void g(List<?> results);
}
