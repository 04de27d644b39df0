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

    public ComponentDef(Set provides, Set dependencies, int kind) {
        this.provides = provides;
        this.dependencies = dependencies;
        this.kind = kind;
    }

    @Override
    public String toString() {
        return "Component<" + provides + ">{" + kind + ", deps=" + dependencies + "}";
    }
}
