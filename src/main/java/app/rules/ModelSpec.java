package app.rules;

import kotlin.collections.EmptyList;

import java.util.List;

// Field lists plus the names of common fields. Each bit of `i` replaces the matching
// list with an empty one, or sets the matching field name (null for bits 32..512 when set,
// "description" only when bit 1024 is clear).
public final class ModelSpec {
  public final List dependencies;
  public final List columns;
  public final List indexes;
  public final List constraints;
  public final List views;

  public ModelSpec(List dependencies, List columns, List indexes, List constraints, List views, List extras, int i) {
    if ((i & 1) != 0) {
      // Lists whose bit is clear are kept as passed, not copied.
      dependencies = EmptyList.INSTANCE;
    }
    if ((i & 2) != 0) {
      columns = EmptyList.INSTANCE;
    }
    if ((i & 4) != 0) {
      indexes = EmptyList.INSTANCE;
    }
    if ((i & 8) != 0) {
      constraints = EmptyList.INSTANCE;
    }
    if ((i & 16) != 0) {
      views = EmptyList.INSTANCE;
    }
    // For example, i = 33 (bits 1 and 32) empties dependencies and leaves zipFieldName null; every
    // other list and name is kept.
    String zipFieldName = (i & 32) != 0 ? null : "zip";

    this.dependencies = dependencies;
    this.columns = columns;
    this.indexes = indexes;
    this.constraints = constraints;
    this.views = views;
    this.zipFieldName = zipFieldName;

    String vatFieldName = (i & 64) != 0 ? null : "vat";

    this.vatFieldName = vatFieldName;
    this.panFieldName = (i & 128) != 0 ? null : "l10n_in_pan";
    this.revenueFieldName = (i & 256) != 0 ? null : "expected_revenue";
    this.nameFieldName = (i & 512) != 0 ? null : "name";
    // The test is written the other way round, but the rule is the same: a set bit gives null.
    this.descriptionFieldName = (i & 1024) == 0 ? "description" : null;
    // Bit 2048 is checked last but acts like the other list bits: when it is set, extras becomes
    // empty.
    if ((i & 2048) != 0) {
      extras = EmptyList.INSTANCE;
    }
    this.extras = extras;
  }

  public final String getNameFieldName() {
    return nameFieldName;
  }

  public final String zipFieldName;

  public final String panFieldName;

  public final String revenueFieldName;
  public final String nameFieldName;

  public final List extras;

  public final String descriptionFieldName;

  public final String vatFieldName;
}
