package a1;

/**
 * The settings the work scheduler schedules uploads with.
 */
public interface b_2 {
}
