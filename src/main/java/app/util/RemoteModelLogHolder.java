package app.util;

import app.connection.TaggedLogger;

public abstract class RemoteModelLogHolder {
   /**
    * A single logger tagged "RemoteModelUtils", shared by all callers and created at class
    * initialization.
    */
   public static final TaggedLogger LOG = new TaggedLogger("RemoteModelUtils", "");
}
