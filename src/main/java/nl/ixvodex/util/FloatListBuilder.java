/*
 * Builder variant whose build yields an unmodifiable list.
 */
package nl.ixvodex.util;

final class FloatListBuilder extends FloatArrayOrListBuilder {

	public FloatUnmodifiableList build() {
		return super.buildList();
	}
}
