/*
 * Holds one bundle of configuration values set through a single constructor. The static DEFAULT
 * instance uses empty Kotlin lists and an empty map, and leaves the tags, meta and extras slots
 * null.
 */
package app.rules;

import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import java.util.List;
import java.util.Map;

// Empty default: empty lists and map, null for the rest.
public final class ConfigDefaults {
  /**
   * keys, values and ids are typed Object even though the constructor takes a List or Map for
   * them, so readers must cast them back.
   */
  public final Object keys;
  public final Object values;
  public final ResolvedTags tags;
  public final ResolvedFollowUp meta;
  public final Object ids;
  public final SuggestOutput extras;
  public final List order;

  public ConfigDefaults(List keys, Map values, ResolvedTags tags,
      ResolvedFollowUp meta, List ids, SuggestOutput extras, List order) {
    this.keys = keys;
    this.values = values;
    this.tags = tags;
    this.meta = meta;
    this.ids = ids;
    this.extras = extras;
    this.order = order;
  }

  public static final ConfigDefaults DEFAULT =
      new ConfigDefaults(EmptyList.INSTANCE, MapsKt.emptyMap(), null, null, EmptyList.INSTANCE, null,
          EmptyList.INSTANCE);
}
