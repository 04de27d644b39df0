/*
 * Holds one mutable static eg field, null until other code assigns it.
 */
package app.activity;

import app.util.eg;

public abstract class DefaultStore {
    public static eg defaultStore;
}
