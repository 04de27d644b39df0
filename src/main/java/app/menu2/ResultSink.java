package app.menu2;

/**
 * Outcome of a catalog refresh: NoneValue (done), UnknownValue (Odoo not reachable, the earlier
 * catalog stays), ScalarValue (failed with an ApiException) or AbsentValue (nothing to report).
 */
public abstract class ResultSink {
}
