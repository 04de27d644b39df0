/*
 * Checks component definitions for clashing providers and dependency cycles, and returns normally
 * when neither is found. Each definition becomes a Node, registered under a Key for every class it
 * provides. Edges are then added for kind-0 dependencies. A topological sort then releases nodes
 * whose waitingOn set is empty. If fewer nodes are released than there are definitions, the method
 * throws CycleException listing the blocked nodes.
 */
package app.util;

import k2.ComponentDef;
import k2.CycleException;
import k2.Dependency;
import k2.Key;
import k2.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class DependencyResolver {
    public static void resolve(ArrayList arrayList) {
        HashMap hashMap = new HashMap(arrayList.size());
        for (ComponentDef componentDef : (ArrayList<ComponentDef>) arrayList) {
            Node node = new Node(componentDef);
            for (Class cls : (Set<Class>) componentDef.provides) {
                // Only kind 0 is exclusive, and its key carries the flag false. For example, two
                // kind-0 definitions that both provide X throw at the second one. Other kinds may
                // share a key flagged true.
                boolean z = componentDef.kind == 0;
                Key key = new Key(cls, !z);
                if (!hashMap.containsKey(key)) {
                    hashMap.put(key, new HashSet());
                }
                Set set = (Set) hashMap.get(key);
                if (!set.isEmpty() && z) {
                    throw new IllegalArgumentException("Multiple components provide " + cls + ".");
                }
                set.add(node);
            }
        }
        Iterator it = hashMap.values().iterator();
        while (it.hasNext()) {
            for (Node node2 : (Set<Node>) it.next()) {
                Iterator it2 = node2.def.dependencies.iterator();
                while (it2.hasNext()) {
                    Dependency dependency = (Dependency) it2.next();
                    if (dependency.kind == 0) {
                        // The lookup flag is true only for mode 2, so the dependency matches
                        // providers registered under that flag; a type that nothing provides has
                        // no set and is skipped.
                        Set set2 = (Set) hashMap.get(new Key(dependency.type, dependency.mode == 2));
                        if (set2 != null) {
                            Iterator it3 = set2.iterator();
                            while (it3.hasNext()) {
                                Node node3 = (Node) it3.next();
                                // The edge runs from the depending node into its dependents set,
                                // and the provider records the depending node in waitingOn, so a
                                // provider is released only after every node depending on it.
                                node2.dependents.add(node3);
                                node3.waitingOn.add(node2);
                            }
                        }
                    }
                }
            }
        }
        // Merges every provider set into one collection of nodes for the sort.
        HashSet hashSet = new HashSet();
        Iterator it4 = hashMap.values().iterator();
        while (it4.hasNext()) {
            hashSet.addAll((Set) it4.next());
        }
        HashSet ready = new HashSet();
        Iterator it5 = hashSet.iterator();
        while (it5.hasNext()) {
            Node node4 = (Node) it5.next();
            if (node4.waitingOn.isEmpty()) {
                ready.add(node4);
            }
        }
        // Counts released nodes. Each release removes that node from its dependents' waitingOn
        // sets, and any that empty become ready.
        int i = 0;
        while (!ready.isEmpty()) {
            Node node5 = (Node) ready.iterator().next();
            ready.remove(node5);
            i++;
            Iterator it6 = node5.dependents.iterator();
            while (it6.hasNext()) {
                Node node6 = (Node) it6.next();
                node6.waitingOn.remove(node5);
                if (node6.waitingOn.isEmpty()) {
                    ready.add(node6);
                }
            }
        }
        // Equal counts mean no node stayed blocked.
        if (i == arrayList.size()) {
            return;
        }
        ArrayList arrayList2 = new ArrayList();
        Iterator it7 = hashSet.iterator();
        while (it7.hasNext()) {
            Node node7 = (Node) it7.next();
            // A node is reported only if it is still waiting and also has edges out. For example,
            // if A and B depend on each other, each waits on the other, nothing is ever ready, the
            // count stays 0 against 2, and both are listed.
            if (!node7.waitingOn.isEmpty() && !node7.dependents.isEmpty()) {
                arrayList2.add(node7.def);
            }
        }
        throw new CycleException("Dependency cycle detected: " + Arrays.toString(arrayList2.toArray()));
    }
}
