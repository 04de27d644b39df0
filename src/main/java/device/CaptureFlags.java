package device;

/**
 * Immutable value holder. It does not override equals, so instances compare by identity.
 */
public final class CaptureFlags {
  public final boolean flagOne;
  public final boolean flagTwo;
  public final boolean flagThree;
  public final int valueOne;
  public final int valueTwo;

  public CaptureFlags(
      boolean flagOne, boolean flagTwo, boolean flagThree, int valueOne, int valueTwo) {
    this.flagOne = flagOne;
    this.flagTwo = flagTwo;
    this.flagThree = flagThree;
    this.valueOne = valueOne;
    this.valueTwo = valueTwo;
  }
}
