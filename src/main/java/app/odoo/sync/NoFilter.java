/*
 * Shared stateless outcome whose payload is the empty map from Outcome's no-argument constructor.
 */
package app.odoo.sync;

public final class NoFilter extends Outcome {
    public static final NoFilter INSTANCE = new NoFilter();
}
