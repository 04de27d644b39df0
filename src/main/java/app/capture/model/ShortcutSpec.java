/*
 * Holds a shortcut name, its FieldKind, a list of item strings and a callback from Object to
 * String. Each field is final and set only by the constructor.
 */
package app.capture.model;

import app.odoo.FieldKind;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class ShortcutSpec {
   public final String name;
   public final FieldKind kind;
   public final List<String> items;
   public final Function1<Object, String> callback;

   public ShortcutSpec(String name, FieldKind kind, List<String> items, Function1<Object, String> callback) {
      this.name = name;
      this.kind = kind;
      this.items = items;
      this.callback = callback;
   }
}
