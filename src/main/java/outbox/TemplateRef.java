/*
 * A BaseMarker that refers to one OutboxEntry template, set once at construction.
 */
package outbox;

import app.util.BaseMarker;

public final class TemplateRef extends BaseMarker {
    public final OutboxEntry template;
    public TemplateRef(OutboxEntry template) { this.template = template; }
}
