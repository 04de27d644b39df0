package x2;

import java.util.Map;

/**
 * A record form as a review reads it: a() the review of what it shows, c(values) sets values,
 * n() its model, p() whether quality checks are on and values() the shown values by field.
 */
public interface a_2 {
    Object a();

    void c(Map<?, ?> values);

    String n();

    boolean p();

    Map<?, ?> values();
}
