/*
 * Builds and combines ArraySegmentIterators: next() yields a segment start, or -1 when done, and
 * length() gives the current segment's length. The shared iterator computes the overlap of two
 * such streams lazily. The other builders drain their input eagerly into two int arrays, one of
 * starts and one of lengths, which createSegmentIterator then replays.
 */
package nl.ixvodex.util;

public final class ArraySegmentIteratorUtils {
    private ArraySegmentIteratorUtils() {
    }

    /*
	 * Merge the next range common of both ArraySegmentIterator *start* is the next
	 * non-exhausted ArraySegmentIterator, by starting at the first position of
	 * iterA If iterA and iterB do not have any overlap we need to skip over the
	 * range that is not covered with the other iterator. Move over the range
	 * ranges until they have a common section.
	 *
	 * returns the combined iterator
	 */
    public static ArraySegmentIterator createSharedSegmentIterator(
            ArraySegmentIterator iterA, ArraySegmentIterator iterB) {

        // Both inputs are advanced once while this iterator is constructed, not on its first
        // next() call.
        return new ArraySegmentIterator() {

            // a position of -1 means the iterator is exhausted
            int startA = iterA.next();
            int endA = iterA.length();
            int startB = iterB.next();
            int endB = iterB.length();

            int pos = -1;

            // Length of the last returned overlap; it stays 0 until one is found, which keeps
            // next() from advancing on its first call.
            int len = 0;

            @Override
            public int next() {

                if (startA == -1 || startB == -1) {
                    return -1;
                }

                // After an overlap, the side whose segment ends first (A on a tie) can overlap
                // nothing more and moves on; the other side's segment may still overlap the next
                // one.
                if (len > 0) {
                    // Increment to next range
                    if (startA + endA <= startB + endB) {
                        startA = iterA.next();
                        if (startA == -1) {
                            return -1;
                        }
                        endA = iterA.length();
                    } else {
                        startB = iterB.next();
                        if (startB == -1) {
                            return -1;
                        }
                        endB = iterB.length();
                    }
                }

                while (true) {
                    // Segment A covers startA to startA+endA-1. When one segment lies wholly
                    // before the other, that one advances; this only holds when each input yields
                    // segments in ascending order.
                    if (startA + endA - 1 < startB || startB + endB - 1 < startA) {
                        // The current segments do not overlap
                        if (startA + endA - 1 < startB) {
                            startA = iterA.next();
                            if (startA == -1) {
                                return -1;
                            }
                            endA = iterA.length();
                        } else {
                            startB = iterB.next();
                            if (startB == -1) {
                                return -1;
                            }
                            endB = iterB.length();
                        }
                    } else {
                        assert startA != -1 && startB != -1;
                        // For example, A at 2 with length 5 and B at 4 with length 10 give pos 4
                        // and len min(7, 14) - 4 = 3.
                        pos = Math.max(startA, startB);
                        len = Math.min(startA + endA, startB + endB) - pos;
                        return pos;
                    }
                }
            }

            @Override
            public int length() {
                return len;
            }
        };
    }

    public static ArraySegmentIterator createSegmentIterator(final int[] starts, final int[] ends) {
        return new ArraySegmentIterator() {

            int pos = -1;

            @Override
            public int next() {
                // pos starts at -1 so the first call reads index 0; after that, length() reports
                // -1 once next() has returned -1.
                pos++;
                if (pos == starts.length) {
                    return -1;
                }
                return starts[pos];
            }

            @Override
            public int length() {
                if (pos == starts.length) {
                    return -1;
                }
                return ends[pos];
            }
        };
    }

    public static ArraySegmentIterator createImmutableIterator(
            ArraySegmentIterator iter) {
        // Drains iter completely, so the input is spent and the result replays a fixed snapshot.
        IntArrayBuilder starts = Clasz.ints.newArrayBuilder();
        IntArrayBuilder ends = Clasz.ints.newArrayBuilder();
        int start;
        while ((start = iter.next()) != -1) {
            starts.add(start);
            ends.add(iter.length());
        }
        return createSegmentIterator(starts.build(), ends.build());
    }

    public static ArraySegmentIteratorFactory createFactory(
            ArraySegmentIterator iter) {
        // iter is drained once, here; the returned factory reads only the captured builders.
        IntArrayBuilder starts = Clasz.ints.newArrayBuilder();
        IntArrayBuilder ends = Clasz.ints.newArrayBuilder();
        int start;
        while ((start = iter.next()) != -1) {
            starts.add(start);
            ends.add(iter.length());
        }
        return () -> createSegmentIterator(starts.build(), ends.build());
    }

    public static ArraySegmentIterator createSingleSegmentIterator(
            int start, int end) {
        // next() yields start once and then -1, while length() returns end throughout.
        return new ArraySegmentIterator() {

            boolean used = false;

            @Override
            public int next() {
                if (used) {
                    return -1;
                }
                used = true;
                return start;
            }

            @Override
            public int length() {
                return end;
            }
        };
    }

    public static ArraySegmentIterator createJoinedSegmentIterator(ArraySegmentIterator iterA,
                                                                   int offsetInB, ArraySegmentIterator iterB) {

        // null and EMPTY both count as no segments.
        if ((iterA == null || iterA == ArraySegmentIterator.EMPTY)
                && (iterB == null || iterB == ArraySegmentIterator.EMPTY)) {
            return ArraySegmentIterator.EMPTY;
        }

        // With nothing to append from B, iterA itself is returned, neither copied nor drained.
        if (iterB == null || iterB == ArraySegmentIterator.EMPTY) {
            return iterA;
        }

        IntArrayBuilder starts = Clasz.ints.newArrayBuilder();
        IntArrayBuilder ends = Clasz.ints.newArrayBuilder();

        if (iterA != null) {
            int start;
            while ((start = iterA.next()) != -1) {
                starts.add(start);
                ends.add(iterA.length());
            }
        }

        int start;
        while ((start = iterB.next()) != -1) {
            // B's starts are shifted into A's positions while lengths stay the same: with
            // offsetInB 100, B's segment at 3 with length 4 becomes 103 with length 4. A's
            // segments come first, and nothing is sorted.
            starts.add(start + offsetInB);
            ends.add(iterB.length());
        }

        return createSegmentIterator(starts.build(), ends.build());
    }
}
