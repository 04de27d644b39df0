/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package app.activity;

public abstract class AbstractPlaceholder {}
