/*
 * Exposes the inherited buildList as build, returning a LongUnmodifiableList.
 */
package nl.ixvodex.util;

public final class LongListBuilder extends LongArrayOrListBuilder {
  LongListBuilder() { }

  public LongUnmodifiableList build() {
    return super.buildList();
  }
}
