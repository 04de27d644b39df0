package k2;

import java.util.Set;

/**
 * A component: the interfaces it provides and the dependencies it needs. kind 0 is a value
 * component, provided by one component alone; any other kind adds to a set.
 */
public final class ComponentDef {
    public final Set provides;
    public final Set dependencies;
    public final int kind;
    /** What makes the instance, and the event types the component publishes (builder form). */
    public final Object factory;
    public final Set publishedEvents;

    public ComponentDef(Set provides, Set dependencies, int kind) {
        this(provides, dependencies, kind, null, java.util.Collections.emptySet());
    }

    public ComponentDef(Set provides, Set dependencies, int kind, Object factory, Set publishedEvents) {
        this.provides = provides;
        this.dependencies = dependencies;
        this.kind = kind;
        this.factory = factory;
        this.publishedEvents = publishedEvents;
    }

    @Override
    public String toString() {
        return "Component<" + provides + ">{" + kind + ", deps=" + dependencies + "}";
    }
}
