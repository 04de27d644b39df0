package s1;

/**
 * The request of the first Play services call (CctBackend kind 0), written into its parcel.
 */
public interface a_2 extends android.os.Parcelable {
}
