/*
 * A BaseMarker that carries one OutboxEntry template, fixed by the constructor.
 */
package outbox;

import app.util.BaseMarker;

public final class TemplateHolder extends BaseMarker {
    public final OutboxEntry template;
    public TemplateHolder(OutboxEntry template) { this.template = template; }
}
