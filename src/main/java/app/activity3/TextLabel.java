/*
 * Immutable holder for one piece of text, set once at construction.
 */
package app.activity3;

public final class TextLabel {
  public final String text;
  
  public TextLabel(String text) {
    this.text = text;
  }
}
