package app.view;

/**
 * A menu item, as the menu hover callbacks name it.
 */
public class p_2 {
}
