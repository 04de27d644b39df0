package app.util;

/**
 * The store DefaultStore.defaultStore holds; nothing sets or reads it yet, so it has no members.
 */
public final class eg {
}
