package nl.ixvodex.util;

/** Mutable builder for typical short-lived Object arrays. */
public final class ArrayBuilder<T> extends ArrayOrListBuilder<T> {
  public static final Clasz<ArrayBuilder<?>> clasz = Clasz.get(ArrayBuilder.class);

  ArrayBuilder(Clasz<T> elementClasz) {
    super(elementClasz);
  }

  /**
   * Returns the gathered elements. The builder must be cleared before it is reused.
   */
  public T[] build() {
    return super.buildArray();
  }

}
