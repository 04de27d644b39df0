/*
 * Two distinct marker instances. SELECTED is the same object as ACTIVE, so SELECTED == ACTIVE is
 * true.
 */
package app.ui3;

public final class StateFlag extends Accessory {
    public static final StateFlag ACTIVE = new StateFlag();
    public static final StateFlag INACTIVE = new StateFlag();
    public static final StateFlag SELECTED = ACTIVE;
}
