package f;

/**
 * A menu, as the menu callbacks name it.
 */
public class n_2 {
}
