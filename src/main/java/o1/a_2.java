package o1;

/**
 * A request sent to a Play services API as a parcel.
 */
public interface a_2 extends android.os.Parcelable {
}
