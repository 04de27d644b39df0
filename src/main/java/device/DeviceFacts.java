/*
 * Holds a snapshot of device identity, build, memory, user, display and form-factor values, all
 * set once through the constructor into final fields. The class gives it value semantics: equals,
 * hashCode and toString each cover the same nineteen fields in declaration order. So two instances
 * built from identical values compare equal, hash alike and print alike.
 */
package device;

import java.util.LinkedHashMap;

public final class DeviceFacts {
  public final String manufacturer;
  public final String brand;
  public final String model;
  public final String device;
  public final String fingerprint;
  public final String hardware;
  public final int sdkInt;
  /**
   * Compared by map equality, which ignores insertion order, so maps with the same entries in a
   * different order still make equal facts; the order shows only in toString.
   */
  public final LinkedHashMap<String, String> props;
  public final boolean lowRam;
  public final long totalRamMb;
  public final int userId;
  public final float fontScale;
  public final int densityDpi;
  public final int defaultDensityDpi;
  public final int screenWidthDp;
  public final int screenHeightDp;
  public final boolean hasTelephony;
  public final boolean isTv;
  public final boolean isWatch;

  public DeviceFacts(
      String manufacturer,
      String brand,
      String model,
      String device,
      String fingerprint,
      String hardware,
      int sdkInt,
      LinkedHashMap<String, String> props,
      boolean lowRam,
      long totalRamMb,
      int userId,
      float fontScale,
      int densityDpi,
      int defaultDensityDpi,
      int screenWidthDp,
      int screenHeightDp,
      boolean hasTelephony,
      boolean isTv,
      boolean isWatch) {
    this.manufacturer = manufacturer;
    this.brand = brand;
    this.model = model;
    this.device = device;
    this.fingerprint = fingerprint;
    this.hardware = hardware;
    this.sdkInt = sdkInt;
    this.props = props;
    this.lowRam = lowRam;
    this.totalRamMb = totalRamMb;
    this.userId = userId;
    this.fontScale = fontScale;
    this.densityDpi = densityDpi;
    this.defaultDensityDpi = defaultDensityDpi;
    this.screenWidthDp = screenWidthDp;
    this.screenHeightDp = screenHeightDp;
    this.hasTelephony = hasTelephony;
    this.isTv = isTv;
    this.isWatch = isWatch;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // instanceof is false for null, so a null argument returns false here; because the class is
    // final, no subclass can make equals asymmetric.
    if (!(obj instanceof DeviceFacts)) {
      return false;
    }
    DeviceFacts other = (DeviceFacts) obj;
    // Fields are compared in declaration order, stopping at the first mismatch; fontScale uses
    // Float.compare, so NaN equals NaN and 0.0f differs from -0.0f, which matches Float.hashCode
    // below.
    return manufacturer.equals(other.manufacturer)
        && brand.equals(other.brand)
        && model.equals(other.model)
        && device.equals(other.device)
        && fingerprint.equals(other.fingerprint)
        && hardware.equals(other.hardware)
        && sdkInt == other.sdkInt
        && props.equals(other.props)
        && lowRam == other.lowRam
        && totalRamMb == other.totalRamMb
        && userId == other.userId
        && Float.compare(fontScale, other.fontScale) == 0
        && densityDpi == other.densityDpi
        && defaultDensityDpi == other.defaultDensityDpi
        && screenWidthDp == other.screenWidthDp
        && screenHeightDp == other.screenHeightDp
        && hasTelephony == other.hasTelephony
        && isTv == other.isTv
        && isWatch == other.isWatch;
  }

  @Override
  public int hashCode() {
    // Folds each field in as result = 31 * result + fieldHash, over the same fields as equals, so
    // equal objects hash alike; int overflow simply wraps. For example, a manufacturer hash of 5
    // and a brand hash of 2 give 5 and then 157.
    int result = manufacturer.hashCode();
    result = 31 * result + brand.hashCode();
    result = 31 * result + model.hashCode();
    result = 31 * result + device.hashCode();
    result = 31 * result + fingerprint.hashCode();
    result = 31 * result + hardware.hashCode();
    result = 31 * result + sdkInt;
    result = 31 * result + props.hashCode();
    // Boolean.hashCode yields 1231 for true and 1237 for false.
    result = 31 * result + Boolean.hashCode(lowRam);
    // Long.hashCode XORs the high and low 32 bits of totalRamMb.
    result = 31 * result + Long.hashCode(totalRamMb);
    result = 31 * result + userId;
    result = 31 * result + Float.hashCode(fontScale);
    result = 31 * result + densityDpi;
    result = 31 * result + defaultDensityDpi;
    result = 31 * result + screenWidthDp;
    result = 31 * result + screenHeightDp;
    result = 31 * result + Boolean.hashCode(hasTelephony);
    result = 31 * result + Boolean.hashCode(isTv);
    result = 31 * result + Boolean.hashCode(isWatch);
    return result;
  }

  @Override
  public String toString() {
    // Every field appears as name=value in declaration order; props prints in its insertion order
    // as {key=value, ...}.
    return "DeviceFacts(manufacturer=" + manufacturer + ", brand=" + brand + ", model=" + model +
           ", device=" + device + ", fingerprint=" + fingerprint + ", hardware=" + hardware +
           ", sdkInt=" + sdkInt + ", props=" + props + ", lowRam=" + lowRam + ", totalRamMb=" +
           totalRamMb + ", userId=" + userId + ", fontScale=" + fontScale + ", densityDpi=" +
           densityDpi + ", defaultDensityDpi=" + defaultDensityDpi + ", screenWidthDp=" +
           screenWidthDp + ", screenHeightDp=" + screenHeightDp + ", hasTelephony=" +
           hasTelephony + ", isTv=" + isTv + ", isWatch=" + isWatch + ")";
  }
}
