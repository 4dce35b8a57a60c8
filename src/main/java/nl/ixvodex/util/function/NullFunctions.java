/*
 * Holds one stateless, raw-typed instance for each functional interface, each doing nothing,
 * returning null, a fixed boolean or true. The interfaces' static factories such as none(), all()
 * and alwaysNull() cast these raw instances to the requested type arguments. Because none keeps
 * state, one object serves every caller and every type argument. Each overrides toString with a
 * short label (NULL, NONE, TRUE, FALSE or ALL) so it reads clearly when printed.
 */
package nl.ixvodex.util.function;

final class NullFunctions {

    /**
     * Private constructor so the class is only a holder of constants and is never instantiated.
     */
    private NullFunctions() {}

    /**
     * Raw type on purpose: a single object can be cast to Consumer of any element type, since
     * accept ignores its argument.
     */
    static final Consumer NULL_CONSUMER = new Consumer() {
        @Override public void accept(Object t) {}
        @Override public String toString() { return "NULL"; }
    };

    /**
     * Constant suppliers; getAsBoolean ignores all state and always gives the same answer.
     */
    static final BooleanSupplier ALWAYS_FALSE_SUPPLIER = new BooleanSupplier() {
        @Override public boolean getAsBoolean() { return false; }
        @Override public String toString() { return "FALSE"; }
    };

    static final BooleanSupplier ALWAYS_TRUE_SUPPLIER = new BooleanSupplier() {
        @Override public boolean getAsBoolean() { return true; }
        @Override public String toString() { return "TRUE"; }
    };

    static final BiConsumer NONE_BI_CONSUMER = new BiConsumer() {
        @Override public void accept(Object t, Object u) {}
        @Override public String toString() { return "NONE"; }
    };

    /**
     * Returns null for every input; andThen built on it passes that null on to the next function.
     */
    static final BiFunction ALWAYS_NULL_BI_FUNCTION = new BiFunction() {
        @Override public Object apply(Object o, Object o2) { return null; }
        @Override public String toString() { return "NULL"; }
    };

    static final TriFunction ALWAYS_NULL_TRI_FUNCTION = new TriFunction() {
        @Override public Object apply(Object o, Object o2, Object o3) { return null; }
        @Override public String toString() { return "NULL"; }
    };

    static final Function ALWAYS_NULL_FUNCTION = new Function() {
        @Override public Object apply(Object o) { return null; }
        @Override public String toString() { return "NULL"; }
    };

    /**
     * Primitive consumers each accept their value and discard it, labelled NONE.
     */
    static final ShortConsumer NONE_SHORT_CONSUMER = new ShortConsumer() {
        @Override public void accept(short t) {}
        @Override public String toString() { return "NONE"; }
    };

    static final IntConsumer NONE_INT_CONSUMER = new IntConsumer() {
        @Override public void accept(int t) {}
        @Override public String toString() { return "NONE"; }
    };

    static final LongConsumer NONE_LONG_CONSUMER = new LongConsumer() {
        @Override public void accept(long t) {}
        @Override public String toString() { return "NONE"; }
    };

    static final DoubleConsumer NONE_DOUBLE_CONSUMER = new DoubleConsumer() {
        @Override public void accept(double t) {}
        @Override public String toString() { return "NONE"; }
    };

    static final FloatConsumer NONE_FLOAT_CONSUMER = new FloatConsumer() {
        @Override public void accept(float t) {}
        @Override public String toString() { return "NONE"; }
    };

    static final TriConsumer NONE_TRI_CONSUMER = new TriConsumer() {
        @Override public void accept(Object o, Object o2, Object o3) {}
        @Override public String toString() { return "NONE"; }
    };

    /**
     * Always-true predicates act as a neutral start for and: combining one with another test keeps
     * the other test's result.
     */
    static final IntPredicate ALL_INT_PREDICATE = new IntPredicate() {
        @Override public boolean test(int value) {return true;}
        @Override public String toString() { return "ALL"; }
    };

    static final Predicate ALL_PREDICATE = new Predicate() {
        @Override public boolean test(Object o) { return true; }
        @Override public String toString() { return "ALL"; }
    };

    static final BiPredicate ALL_BI_PREDICATE = new BiPredicate() {
        @Override public boolean test(Object o, Object o2) { return true; }
        @Override public String toString() { return "ALL"; }
    };

    static final Runnable NONE_RUNNABLE = new Runnable() {
        @Override public void run() {}
        @Override public String toString() { return "NONE"; }
    };

    static final ShortPredicate ALL_SHORT_PREDICATE = new ShortPredicate() {
        @Override public boolean test(short i) { return true; }
        @Override public String toString() { return "ALL"; }
    };

    static final LongPredicate ALL_LONG_PREDICATE = new LongPredicate() {
        @Override public boolean test(long i) { return true; }
        @Override public String toString() { return "ALL"; }
    };
}
