package m0

/**
 * The ART profile versions by the SDK that reads them ("015", "010", "009", "005", then a zero
 * byte), as androidx.profileinstaller.ProfileVersion holds them package-private.
 */
object e_2 {
    /** SDK 31 to 33. */
    @JvmField val d = byteArrayOf(48, 49, 53, 0)
    /** SDK 28 to 30. */
    @JvmField val e = byteArrayOf(48, 49, 48, 0)
    /** SDK 27. */
    @JvmField val f = byteArrayOf(48, 48, 57, 0)
    /** SDK 26. */
    @JvmField val g = byteArrayOf(48, 48, 53, 0)
}
