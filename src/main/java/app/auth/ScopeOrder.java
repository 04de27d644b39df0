package app.auth;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/** Orders scopes by their scope string. */
public final class ScopeOrder implements Comparator {
    public static final ScopeOrder SCOPE_ORDER = new ScopeOrder(0);
    public final int kind;

    public ScopeOrder(int kind) { this.kind = kind; }

    /**
     * Every kind sorts ascending by the scope URI. A null scope or string throws.
     */
    @Override public int compare(Object o1, Object o2) {
        switch (kind) {
            case 0:
                Scope scope1 = (Scope) o1;
                return scope1.getScopeUri().compareTo(((Scope) o2).getScopeUri());
            default:
                Scope scope = (Scope) o1;
                return scope.getScopeUri().compareTo(((Scope) o2).getScopeUri());
        }
    }
}
