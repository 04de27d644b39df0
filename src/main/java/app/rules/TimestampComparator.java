package app.rules;

import app.util.ComparableUtils;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

// Orders keys of `entries` by a timestamp stored under each key: "at" for kind 0, "t" otherwise (missing entries count as 0).
public final class TimestampComparator implements Comparator<String> {
  public final int kind;
  public final JSONObject entries;

  public TimestampComparator(int kind, JSONObject entries) {
    this.kind = kind;
    this.entries = entries;
  }

  @Override
  public int compare(String a, String b) {
    try {
      switch (kind) {
        case 0:
          // Kind 0 needs an object under every key: getJSONObject throws for a missing one, while
          // a missing "at" reads as 0.
          return ComparableUtils.compareNullable(entries.getJSONObject(a).optLong("at"),
              entries.getJSONObject(b).optLong("at"));
        default: {
          // A missing or non-object entry and a missing "t" both read as 0.
          JSONObject first = entries.optJSONObject(a);
          Long firstTime = first != null ? first.optLong("t") : 0L;
          JSONObject second = entries.optJSONObject(b);
          return ComparableUtils.compareNullable(firstTime, second != null ? second.optLong("t") : 0L);
        }
      }
    } catch (JSONException e) {
      // Rethrown unchanged so that compare does not have to declare JSONException.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
