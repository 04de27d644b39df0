package p5;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Marks a Java collection type as a read-only Kotlin one.
 */
public interface a_2 extends KMappedMarker {
}
