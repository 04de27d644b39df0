/*
 * Interface constant ROOT exposing the Constants singleton to implementing types.
 */
package app.menu2;

public interface Defaults {
    Constants ROOT = Constants.INSTANCE;
}
