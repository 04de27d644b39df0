package k2;

import java.util.HashSet;
import java.util.Set;

/**
 * A component in the dependency graph, with the nodes that depend on it and those it still
 * waits on.
 */
public final class Node {
    public final ComponentDef def;
    public final Set dependents = new HashSet();
    public final Set waitingOn = new HashSet();

    public Node(ComponentDef def) {
        this.def = def;
    }
}
