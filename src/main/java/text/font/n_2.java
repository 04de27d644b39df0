package text.font;

/**
 * A menu item click listener, as a toolbar's action menu keeps it.
 */
public interface n_2 {
}
