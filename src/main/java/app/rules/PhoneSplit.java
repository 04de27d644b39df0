/*
 * Immutable result of splitting a phone number into a country code and a national number, with a
 * flag telling whether the code is known. Equality and hashing cover all three fields.
 */
package app.rules;

import com.synoria.capture.assist.TextHelpers;

// A phone number split into country code and national number, and whether the code is known.
public final class PhoneSplit {
  public final String countryCode;
  public final String nationalNumber;
  public final boolean known;

  public PhoneSplit(String countryCode, String nationalNumber, boolean known) {
    this.countryCode = countryCode;
    this.nationalNumber = nationalNumber;
    this.known = known;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof PhoneSplit))
      return false;
    final PhoneSplit other = (PhoneSplit) o;
    // Both string fields are dereferenced directly, here and in hashCode, so they must be
    // non-null.
    if (!this.countryCode.equals(other.countryCode))
      return false;
    if (!this.nationalNumber.equals(other.nationalNumber))
      return false;
    if (this.known != other.known)
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Passes the country code's hash times 31, the multiplier 31 and the national number to
    // TextHelpers.mixHash, then adds the flag's Boolean hash.
    int h = TextHelpers.mixHash(countryCode.hashCode() * 31, 31, nationalNumber);
    return Boolean.hashCode(known) + h;
  }

  @Override
  public String toString() {
    return "Split(cc=" + countryCode +
        ", nsn=" + nationalNumber +
        ", known=" + known + ")";
  }
}
