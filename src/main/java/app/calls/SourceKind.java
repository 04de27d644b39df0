package app.calls;

/** Where the items of a StateBundle came from. */
public enum SourceKind {
}
