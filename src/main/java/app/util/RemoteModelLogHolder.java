/*
 * One logger, created at class load with the tag RemoteModelUtils and an empty prefix.
 */
package app.util;

import com.google.android.gms.common.internal.GmsLogger;

public abstract class RemoteModelLogHolder {
   public static final GmsLogger LOG = new GmsLogger("RemoteModelUtils", "");
}
