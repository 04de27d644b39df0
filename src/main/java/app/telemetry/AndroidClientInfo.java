/*
 * Value object describing the Android device and app behind a telemetry report: twelve nullable
 * fields compared, hashed and printed in one fixed order. Equality and hashing both treat two
 * nulls as equal and a null against a value as different, so equal objects hash alike. The fields
 * are public and final, so an instance never changes after construction.
 */
package app.telemetry;

import app.calls.AssistUtils;

public final class AndroidClientInfo extends ClientInfoValue {
    public final String applicationBuild;
    public final String country;
    public final String device;
    public final String fingerprint;
    public final String hardware;
    public final String locale;
    public final String manufacturer;
    public final String mccMnc;
    public final String model;
    public final String osBuild;
    public final String product;
    /**
     * Boxed, so it can be null like the string fields.
     */
    public final Integer sdkVersion;

    /**
     * Arguments follow this order, which equals, hashCode and toString also use. The field
     * declarations above are in alphabetical order instead, so match positional calls to this
     * list.
     */
    public AndroidClientInfo(Integer sdkVersion, String model, String hardware, String device, String product, String osBuild, String manufacturer, String fingerprint, String locale, String country, String mccMnc, String applicationBuild) {
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
        this.locale = locale;
        this.country = country;
        this.mccMnc = mccMnc;
        this.applicationBuild = applicationBuild;
    }

    /**
     * Compares each field with equals in a null-safe way: two nulls match, while a null and a
     * value do not. For example, two infos that differ only in locale, "en" against null, are
     * unequal.
     */
    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof ClientInfoValue)
                && (this.sdkVersion == null ? ((AndroidClientInfo) obj).sdkVersion == null : this.sdkVersion.equals(((AndroidClientInfo) obj).sdkVersion))
                && (this.model == null ? ((AndroidClientInfo) obj).model == null : this.model.equals(((AndroidClientInfo) obj).model))
                && (this.hardware == null ? ((AndroidClientInfo) obj).hardware == null : this.hardware.equals(((AndroidClientInfo) obj).hardware))
                && (this.device == null ? ((AndroidClientInfo) obj).device == null : this.device.equals(((AndroidClientInfo) obj).device))
                && (this.product == null ? ((AndroidClientInfo) obj).product == null : this.product.equals(((AndroidClientInfo) obj).product))
                && (this.osBuild == null ? ((AndroidClientInfo) obj).osBuild == null : this.osBuild.equals(((AndroidClientInfo) obj).osBuild))
                && (this.manufacturer == null ? ((AndroidClientInfo) obj).manufacturer == null : this.manufacturer.equals(((AndroidClientInfo) obj).manufacturer))
                && (this.fingerprint == null ? ((AndroidClientInfo) obj).fingerprint == null : this.fingerprint.equals(((AndroidClientInfo) obj).fingerprint))
                && (this.locale == null ? ((AndroidClientInfo) obj).locale == null : this.locale.equals(((AndroidClientInfo) obj).locale))
                && (this.country == null ? ((AndroidClientInfo) obj).country == null : this.country.equals(((AndroidClientInfo) obj).country))
                && (this.mccMnc == null ? ((AndroidClientInfo) obj).mccMnc == null : this.mccMnc.equals(((AndroidClientInfo) obj).mccMnc))
                && (this.applicationBuild == null ? ((AndroidClientInfo) obj).applicationBuild == null : this.applicationBuild.equals(((AndroidClientInfo) obj).applicationBuild)));
    }

    /**
     * Starts from the first field's hash (0 when null) XORed with 1000003, then for each further
     * field multiplies by 1000003 and XORs in that field's hash. Multiplying before each XOR makes
     * position count, so swapping values between two fields changes the result; int overflow
     * simply wraps.
     */
    public final int hashCode() {
        return (((((((((((((((((((((((this.sdkVersion == null ? 0 : this.sdkVersion.hashCode()) ^ 1000003) * 1000003)
                ^ (this.model == null ? 0 : this.model.hashCode())) * 1000003)
                ^ (this.hardware == null ? 0 : this.hardware.hashCode())) * 1000003)
                ^ (this.device == null ? 0 : this.device.hashCode())) * 1000003)
                ^ (this.product == null ? 0 : this.product.hashCode())) * 1000003)
                ^ (this.osBuild == null ? 0 : this.osBuild.hashCode())) * 1000003)
                ^ (this.manufacturer == null ? 0 : this.manufacturer.hashCode())) * 1000003)
                ^ (this.fingerprint == null ? 0 : this.fingerprint.hashCode())) * 1000003)
                ^ (this.locale == null ? 0 : this.locale.hashCode())) * 1000003)
                ^ (this.country == null ? 0 : this.country.hashCode())) * 1000003)
                ^ (this.mccMnc == null ? 0 : this.mccMnc.hashCode())) * 1000003)
                ^ (this.applicationBuild == null ? 0 : this.applicationBuild.hashCode());
    }

    /**
     * Prints every field in constructor order, e.g. AndroidClientInfo{sdkVersion=30, model=null,
     * ...}, since StringBuilder prints a null field as "null".
     */
    public final String toString() {
        StringBuilder builder = new StringBuilder("AndroidClientInfo{sdkVersion=");
        builder.append(this.sdkVersion);
        builder.append(", model=");
        builder.append(this.model);
        builder.append(", hardware=");
        builder.append(this.hardware);
        builder.append(", device=");
        builder.append(this.device);
        builder.append(", product=");
        builder.append(this.product);
        builder.append(", osBuild=");
        builder.append(this.osBuild);
        builder.append(", manufacturer=");
        builder.append(this.manufacturer);
        builder.append(", fingerprint=");
        builder.append(this.fingerprint);
        builder.append(", locale=");
        builder.append(this.locale);
        builder.append(", country=");
        builder.append(this.country);
        builder.append(", mccMnc=");
        builder.append(this.mccMnc);
        builder.append(", applicationBuild=");
        // The last value and the closing brace are appended through AssistUtils.appendTwo.
        return AssistUtils.appendTwo(builder, this.applicationBuild, "}");
    }
}
