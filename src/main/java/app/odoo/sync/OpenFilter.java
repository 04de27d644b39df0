/*
 * Shared stateless outcome whose payload is an empty map from the no-argument constructor.
 */
package app.odoo.sync;

public final class OpenFilter extends Outcome {
    public static final OpenFilter INSTANCE = new OpenFilter();
}
