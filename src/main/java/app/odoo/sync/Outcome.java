/*
 * Base of the result variants: each carries one serializable payload, either a note string or,
 * from the no-argument constructor, a new empty LinkedHashMap.
 */
package app.odoo.sync;

import java.io.Serializable;
import java.util.LinkedHashMap;

public abstract class Outcome {
    public final Serializable payload;

    public Outcome() {
        payload = new LinkedHashMap<>();
    }

    public Outcome(String payload) {
        this.payload = payload;
    }
}
