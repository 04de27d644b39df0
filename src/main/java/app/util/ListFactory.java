package app.util;

import java.util.List;

/** Kotlin's listOf(element) for Java callers: [ListUtils.singletonListOf] under the name CaptureTemplates calls. */
public final class ListFactory {

  private ListFactory() {}

  public static <T> List<T> singletonListOf(T element) {
    return ListUtils.singletonListOf(element);
  }
}
