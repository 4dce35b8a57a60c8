/*
 * Key over an array of long values, with its hash computed once from the array contents.
 * fastEquals rejects keys whose hash differs before comparing the arrays element by element.
 * getMemorySize adds the array's size to the class's shallow size.
 */
package nl.ixvodex.util;

import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class IdentityArrayKey implements Key, FastEquals<IdentityArrayKey> {
	public static final Clasz<IdentityArrayKey> clasz = Clasz.get(IdentityArrayKey.class);

	private final long[] keys;
	private final int hashCode;

	public IdentityArrayKey(final long... keys) {
		this.keys = ObjectUtils.unsafe(keys);
		this.hashCode = Arrays.hashCode(keys);
	}

	@Override
	public boolean equals(@Nullable final Object other) {
		return other instanceof IdentityArrayKey && fastEquals((IdentityArrayKey) other);
	}

	@Override
	public boolean fastEquals(@Nullable final IdentityArrayKey other) {
		if (this == other) {
			return true;
		}

		if (other == null) {
			return false;
		}

		// Equal contents always give equal Arrays.hashCode values, so this check only skips arrays
		// that cannot match.
		if (hashCode != other.hashCode) {
			return false;
		}

		return Arrays.equals(keys, other.keys);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public long getMemorySize() {
		return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(keys);
	}
}
