/*
 * Defines a read-only list of primitive shorts through size, get and contains, and builds
 * emptiness, overlap tests, iteration, counting and matching on top of those three as default
 * methods. Each generic E lets a callback throw a checked exception, which passes straight out of
 * the loop.
 */
package nl.ixvodex.util;

import nl.ixvodex.util.function.ShortConsumer;
import nl.ixvodex.util.function.ShortPredicate;

import static nl.ixvodex.util.Arguments.require;

public interface ShortUnmodifiableList extends MemorySizeProvider {

	int size();

	short get(int index);

	boolean contains(short s);

	default boolean isEmpty() {
		return size() == 0;
	}

	default boolean containsAny(ShortUnmodifiableList that) {
		require.notNull(that);
		// A list overlaps itself exactly when it has any element, so the scan is skipped.
		if (this == that) return !isEmpty();

		final int size = that.size();
		for (int i = 0; i < size; i++) {
			// Scans that and asks this.contains for each of its values, stopping at the first hit.
			if (contains(that.get(i))) return true;
		}
		return false;
	}

	default <E extends Throwable> void forEach(ShortConsumer<E> consumer) throws E {
		require.notNull(consumer);

		// size is read once, before the loop starts.
		for (int i = 0, size = size(); i < size; i++) {
			consumer.accept(get(i));
		}
	}

	default <E extends Throwable> void forEachReverse(ShortConsumer<E> consumer) throws E {
		require.notNull(consumer);
		for (int i = size() - 1; i >= 0; i--) {
			consumer.accept(get(i));
		}
	}

	default <E1 extends Throwable, E2 extends Throwable> void forEachWhere(ShortPredicate<E1> predicate, ShortConsumer<E2> consumer) throws E1, E2 {
		require.notNull(predicate).notNull(consumer);

		for (int i = 0, size = size(); i < size; i++) {
			short value = get(i);
			if (predicate.test(value)) consumer.accept(value);
		}
	}

	default <E extends Throwable> int count(ShortPredicate<E> predicate) throws E {
		require.notNull(predicate);

		int count = 0;
		for (int i = 0, size = size(); i < size; i++) {
			if (predicate.test(get(i))) count++;
		}
		return count;
	}

	default <E extends Throwable> boolean anyMatch(ShortPredicate<E> predicate) throws E {
		require.notNull(predicate);

		for (int i = 0, size = size(); i < size; i++) {
			if (predicate.test(get(i))) return true;
		}
		return false;
	}
}
