package nl.ixvodex.util;

/**
 * Iterates over segments (runs of consecutive positions) of an array. next() moves to the next
 * segment and returns its start position, or -1 when there are no more segments; length() gives
 * the length of the current segment. An iterator can be used once.
 */
public interface ArraySegmentIterator {
    /**
     * Has no segments.
     */
    ArraySegmentIterator EMPTY = new ArraySegmentIterator() {
        @Override
        public int next() {
            return -1;
        }

        @Override
        public int length() {
            return 0;
        }

        @Override
        public String toString() {
            return "empty";
        }
    };

    int next();

    int length();
}
