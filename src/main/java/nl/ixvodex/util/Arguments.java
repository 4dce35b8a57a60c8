/*
 * Validates method arguments by position through a fixed chain of 201 immutable checkers, one for
 * each argument index from 0 to 200. A caller starts from require and calls one check per argument
 * in order. Each check either throws IllegalArgumentException or returns the checker for the next
 * position, so a chained expression lines up with the method's parameters. On failure, exception
 * builds a message with the one-based position and, through getArgumentName, the declared
 * parameter name of the calling method, found by walking the stack and looking the method up by
 * reflection. Checks differ on null: many pass a null value straight through, while the notNull
 * variants report it.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.function.ToIntFunction;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Arguments {
	/**
	 * RETAIN_CLASS_REFERENCE is needed because getArgumentName calls getDeclaringClass on a frame,
	 * which the walker only supports with this option.
	 */
	private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	private static final Logger log = LogManager.getLogger();
	/**
	 * Zero-based position of the argument this checker validates. It selects the parameter in
	 * getArgumentName and, plus one, becomes the ordinal in failure messages.
	 */
	private final int index;
	/**
	 * Checker for index + 1. It is null only for the last checker at index 200, so a chain may
	 * hold at most 201 checks before a call on the returned value has no object to run on.
	 */
	private final Arguments next;

	/**
	 * Head of the chain at index 0. Every validation expression starts here.
	 */
	public static final Arguments require;

	// Chain of checkers, one per argument position; each check returns the checker for the next argument
	static {
		// The loop runs from 200 down to 0, so each new checker can point at the one built just
		// before it. Index 200 gets next = null and index 0 ends up as the head, giving 201 linked
		// instances.
		Arguments arguments = null;
		for (int i = 200; i >= 0; i--) {
			arguments = new Arguments(i, arguments);
		}
		require = arguments;
	}

	/**
	 * Private so that only the static initializer creates checkers, which keeps exactly one
	 * checker per position.
	 */
	private Arguments(int index, Arguments next) {
		this.index = index;
		this.next = next;
	}

	/**
	 * Builds the exception rather than throwing it, so each check can write "throw
	 * exception(...)". The message has the form "<message> for <ordinal of index + 1> check
	 * <name>", and the name part is empty when getArgumentName cannot find one.
	 */
	private IllegalArgumentException exception(String message) {
		String am = String.format("%s for %s check %s", message, TextUtils.toOrdinalString(index + 1), getArgumentName());
		IllegalArgumentException e = new IllegalArgumentException(am);
		// The first frames of Thread.getStackTrace are getStackTrace itself, this method and the
		// calling check method. Starting the copy at element 3 makes the method that called the
		// check the top frame of the reported trace.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// strip the frames of this checker from the reported stack trace
		e.setStackTrace(Clasz.stackTraceElements.copyOfArrayRange(stackTrace, 3, stackTrace.length - 3));
		return e;
	}

	/**
	 * Finds the declared name of the parameter at index in the method that called the check. It
	 * assumes the call chain is caller, check method, exception, this method. Called directly from
	 * elsewhere, the three skipped frames would be different ones and the wrong method would be
	 * examined. It returns "" when the method cannot be resolved, when index is past the method's
	 * parameter count, or when no real parameter names are available.
	 */
	public String getArgumentName() {
		AtomicInteger count = new AtomicInteger();
		// skip the frames of this class to reach the method whose argument is checked
		StackWalker.StackFrame frame = STACK_WALKER.walk(s -> s.dropWhile(t -> count.incrementAndGet() <= 3).findFirst()).orElse(null);
		Method method;
		try {
			// The method is resolved from its name, its descriptor and its declaring class, so an
			// overloaded caller maps to the right overload and thus the right parameter list.
			method = ClassUtils.getMethod(frame.getMethodName(), frame.getMethodType().toMethodDescriptorString(), frame.getDeclaringClass());
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			return "";
		}
		Parameter[] parameters = method.getParameters();
		// This covers checks applied to values that are not parameters of the caller, or a chain
		// longer than the caller's parameter list.
		if (index >= parameters.length)
			return "";
		String name = parameters[index].getName();
		// compiled without parameter names
		String defaultName = String.format("arg%d", index);
		// Reflection reports synthetic names such as arg0 when names were not compiled in.
		// Returning "" keeps such a name out of the message.
		if (name.equals(defaultName))
			return "";
		return name;
	}

	/**
	 * Performs no check and only advances to the next position, so that later checks stay aligned
	 * with their parameters when one argument may be anything, including null.
	 */
	public Arguments nullable(Object value) {
		return this.next;
	}

	public Arguments notNull(Object value) {
		if (value == null)
			throw exception("Null not allowed");
		return this.next;
	}

	/**
	 * Chosen over notNull(Object) whenever the argument's static type is File. Besides the null
	 * check, it only ever logs: on Windows during unit tests, a file for which
	 * FileUtils.caseEqualsIgnoringDriveLetter is false is reported at error level with its path
	 * and canonical path. Validation still continues with the next checker.
	 */
	public Arguments notNull(File value) {
		if (value == null)
			throw exception("Null not allowed");
		if (!SystemUtils.IS_MS_WINDOWS)
			return this.next;
		if (!SystemUtils.isUnitTestRunning())
			return this.next;
		if (FileUtils.caseEqualsIgnoringDriveLetter(value))
			return this.next;
		// getCanonicalPath can throw IOException. In that case only the log line is lost and the
		// check still passes.
		try {
			log.error(String.format("************* UNIT TEST WILL FAIL ON LINUX *************************%n%s%n%s", value, value.getCanonicalPath()));
		} catch (IOException e) {
			// ignore
		}
		return this.next;
	}

	/**
	 * The inverse of notNull. Any non-null value fails, and its toString appears in the message.
	 */
	public Arguments isNull(Object value) {
		if (value != null)
			throw exception(String.format("Null required instead of %s", value));
		return this.next;
	}

	/**
	 * Emptiness is decided by the time series array's own isEmpty. A null array is reported
	 * separately, so the two cases give different messages.
	 */
	public Arguments notNullAndNotEmpty(TimeSeriesArray<?> array) {
		if (array == null)
			throw exception("Null TimeSeriesArray not allowed");
		if (array.isEmpty())
			throw exception("Empty TimeSeriesArray not allowed");
		return this.next;
	}

	/**
	 * This overload and the primitive and Object array overloads below apply the same rule: null
	 * fails first, then a length of zero fails. Any array with at least one element passes,
	 * whatever that element holds.
	 */
	public Arguments notNullAndNotEmpty(boolean[] values) {
		if (values == null)
			throw exception("Null byte array not allowed");
		if (values.length == 0)
			throw exception("Empty byte array not allowed");
		return this.next;
	}

	public Arguments notNullAndNotEmpty(byte[] values) {
		if (values == null)
			throw exception("Null byte array not allowed");
		if (values.length == 0)
			throw exception("Empty byte array not allowed");
		return this.next;
	}

	public Arguments notNullAndNotEmpty(short[] values) {
		if (values == null)
			throw exception("Null byte array not allowed");
		if (values.length == 0)
			throw exception("Empty byte array not allowed");
		return this.next;
	}

	public Arguments notNullAndNotEmpty(int[] values) {
		if (values == null)
			throw exception("Null int array not allowed");
		if (values.length == 0)
			throw exception("Empty int array not allowed");
		return this.next;
	}

	public Arguments notNullAndNotEmpty(long[] values) {
		if (values == null)
			throw exception("Null long array not allowed");
		if (values.length == 0)
			throw exception("Empty long array not allowed");
		return this.next;
	}

	public Arguments notNullAndNotEmpty(float[] values) {
		if (values == null)
			throw exception("Null long array not allowed");
		if (values.length == 0)
			throw exception("Empty long array not allowed");
		return this.next;
	}

	public Arguments notNullAndNotEmpty(double[] values) {
		if (values == null)
			throw exception("Null long array not allowed");
		if (values.length == 0)
			throw exception("Empty long array not allowed");
		return this.next;
	}

	public Arguments notNullAndNotEmpty(Object[] values) {
		if (values == null)
			throw exception("Null Object array not allowed");
		if (values.length == 0)
			throw exception("Empty Object array not allowed");
		return this.next;
	}

	/**
	 * Like the array overloads, but emptiness comes from the list's isEmpty.
	 */
	public Arguments notNullAndNotEmpty(UnmodifiableList<?> list) {
		if (list == null)
			throw exception("Null list not allowed");
		if (list.isEmpty())
			throw exception("Empty list not allowed");
		return this.next;
	}

	/**
	 * The text is trimmed before the emptiness test, so "  " is rejected just like "". Null is
	 * rejected too.
	 */
	public Arguments notNullAndNotEmpty(String value) {
		if (value == null)
			throw exception("Null text not allowed");
		if (value.trim().isEmpty())
			throw exception("Empty text not allowed");
		return this.next;
	}

	/**
	 * A null String passes, while an empty or whitespace-only String fails. The String overload is
	 * picked over the CharSequence one whenever the argument's static type is String.
	 */
	public Arguments notEmpty(String value) {
		if (value == null)
			return this.next;
		if (value.trim().isEmpty())
			throw exception("Empty text not allowed");
		return this.next;
	}

	/**
	 * Unlike the String overload, nothing is trimmed, so "  " passes here and only a zero-length
	 * sequence fails. Null passes.
	 */
	public Arguments notEmpty(CharSequence value) {
		if (value == null)
			return this.next;
		if (value.isEmpty())
			throw exception("Empty text not allowed");
		return this.next;
	}

	/**
	 * Equality is decided by ObjectUtils.equals with value first. The disallowed value appears in
	 * the message.
	 */
	public Arguments notEquals(Object disallowed, Object value) {
		if (ObjectUtils.equals(value, disallowed))
			throw exception(String.format("%s not allowed", disallowed));
		return this.next;
	}

	public Arguments notEquals(String disallowed, String value) {
		if (TextUtils.equals(value, disallowed))
			throw exception(String.format("%s not allowed", disallowed));
		return this.next;
	}

	/**
	 * Float equality goes through MathUtils.equals rather than ==, so its rule for NaN and
	 * near-equal values applies.
	 */
	public Arguments notEquals(float disallowed, float value) {
		if (MathUtils.equals(value, disallowed))
			throw exception(String.format("%s not allowed", disallowed));
		return this.next;
	}

	public Arguments notEquals(int disallowed, int value) {
		if (value == disallowed)
			throw exception(String.format("%s not allowed", TextUtils.toString(disallowed)));
		return this.next;
	}

	/**
	 * The long is printed through DateUtils.toString, so it appears in the message as a time.
	 */
	public Arguments notEquals(long disallowed, long value) {
		if (value == disallowed)
			throw exception(String.format("%s not allowed", DateUtils.toString(disallowed)));
		return this.next;
	}

	/**
	 * This overload and the three below reject only the two extreme values of the type. For a
	 * byte, 127 and -128 fail, while 126 and -127 pass.
	 */
	public Arguments notEqualsMinMax(byte value) {
		if (value == Byte.MIN_VALUE)
			throw exception("Byte.MIN_VALUE not allowed");
		if (value == Byte.MAX_VALUE)
			throw exception("Byte.MAX_VALUE not allowed");
		return this.next;
	}

	public Arguments notEqualsMinMax(short value) {
		if (value == Short.MIN_VALUE)
			throw exception("Short.MIN_VALUE not allowed");
		if (value == Short.MAX_VALUE)
			throw exception("Short.MAX_VALUE not allowed");
		return this.next;
	}

	public Arguments notEqualsMinMax(int value) {
		if (value == Integer.MIN_VALUE)
			throw exception("Integer.MIN_VALUE not allowed");
		if (value == Integer.MAX_VALUE)
			throw exception("Integer.MAX_VALUE not allowed");
		return this.next;
	}

	public Arguments notEqualsMinMax(long value) {
		if (value == Long.MIN_VALUE)
			throw exception("Long.MIN_VALUE not allowed");
		if (value == Long.MAX_VALUE)
			throw exception("Long.MAX_VALUE not allowed");
		return this.next;
	}

	/**
	 * Compares by identity (==), not equals. A null disallowed reference always fails, even when
	 * value is non-null. A null value with a non-null disallowed reference passes.
	 */
	public <T> Arguments notSame(T disallowed, T value) {
		if (disallowed == null)
			throw exception("null for unexpected not allowed");
		if (value == disallowed)
			throw exception(String.format("%s not allowed", disallowed));
		return this.next;
	}

	/**
	 * Same identity check, but a null value is also rejected. The order is: disallowed null, then
	 * value null, then value identical to disallowed.
	 */
	public <T> Arguments notNullAndNotSame(T disallowed, T value) {
		if (disallowed == null)
			throw exception("null for unexpected not allowed");
		if (value == null)
			throw exception("null not allowed");
		if (value == disallowed)
			throw exception(String.format("%s not allowed", disallowed));
		return this.next;
	}

	/**
	 * Beyond null, the value's own isNone decides. A value whose isNone returns true fails with
	 * "none not allowed".
	 */
	public <T extends None> Arguments notNullAndNotNone(T value) {
		if (value == null)
			throw exception("null not allowed");
		if (value.isNone())
			throw exception("none not allowed");
		return this.next;
	}

	/**
	 * Both disallowed references must be non-null before value is looked at. The value must then
	 * differ by identity from each of them.
	 */
	public <T> Arguments notNullAndNotSame(T disallowed1, T disallowed2, T value) {
		if (disallowed1 == null)
			throw exception("null for unexpected1 not allowed");
		if (disallowed2 == null)
			throw exception("null for unexpected2 not allowed");
		if (value == null)
			throw exception("null not allowed");
		if (value == disallowed1)
			throw exception(String.format("%s not allowed", disallowed1));
		if (value == disallowed2)
			throw exception(String.format("%s not allowed", disallowed2));
		return this.next;
	}

	/**
	 * Each element must be non-null and must not be the disallowed reference by identity. The
	 * first bad element throws, and an empty array passes.
	 */
	public <T> Arguments notNullAndNotSameForEach(T disallowed, T[] values) {
		if (disallowed == null)
			throw exception("null for unexpected not allowed");
		for (T t : values) {
			if (t == null)
				throw exception("null not allowed");
			if (t == disallowed)
				throw exception(String.format("%s not allowed %s", disallowed, t));
		}
		return this.next;
	}

	/**
	 * Requires identity: an equal but distinct object fails.
	 */
	public Arguments same(Object expected, Object value) {
		if (value != expected)
			throw exception(String.format("%s != %s", value, expected));
		return this.next;
	}

	/**
	 * This overload and the ones below take two parameters, so they overload Object.equals rather
	 * than override it. For Strings, equality is decided by TextUtils.equals.
	 */
	public Arguments equals(String expected, String value) {
		if (!TextUtils.equals(value, expected))
			throw exception(String.format("%s not_equals %s", expected, value));
		return this.next;
	}

	/**
	 * Equality comes from ObjectUtils.equals(value, expected). The message shows expected first,
	 * then value.
	 */
	public Arguments equals(Object expected, Object value) {
		if (!ObjectUtils.equals(value, expected))
			throw exception(String.format("%s not_equals %s", expected, value));
		return this.next;
	}

	public Arguments equals(char expected, char value) {
		if (expected != value)
			throw exception(String.format("%s != %s", expected, value));
		return this.next;
	}

	/**
	 * Both numbers are formatted through TextUtils.toString in the message.
	 */
	public Arguments equals(int expected, int value) {
		if (expected != value)
			throw exception(String.format("%s != %s", TextUtils.toString(expected), TextUtils.toString(value)));
		return this.next;
	}

	/**
	 * Both values are printed as times through DateUtils.toString.
	 */
	public Arguments equals(long expected, long value) {
		if (expected != value)
			throw exception(String.format("%s != %s", DateUtils.toString(expected), DateUtils.toString(value)));
		return this.next;
	}

	public Arguments equals(boolean expected, boolean value) {
		if (expected != value)
			throw exception(String.format("%s != %s", expected, value));
		return this.next;
	}

	/**
	 * The bound is inclusive: max(10, 10) passes and max(10, 11) throws.
	 */
	public Arguments max(int max, int value) {
		if (value > max)
			throw exception(String.format("%s > %s", TextUtils.toString(value), TextUtils.toString(max)));
		return this.next;
	}

	/**
	 * A null object passes without the getter being called. Otherwise the getter's result is
	 * compared inclusively against max, and the message includes the object itself.
	 */
	public <T> Arguments max(int max, ToIntFunction<T, Error> getter, T object) {
		if (object == null)
			return this.next;
		int value = getter.applyAsInt(object);
		if (value > max)
			throw exception(String.format("%s ( %s > %s", TextUtils.toString(value), object, TextUtils.toString(max)));
		return this.next;
	}

	public Arguments max(long max, long value) {
		if (value > max)
			throw exception(String.format("%s > %s", DateUtils.toString(value), DateUtils.toString(max)));
		return this.next;
	}

	/**
	 * The bound is inclusive: min(0, 0) passes and min(0, -1) throws.
	 */
	public Arguments min(int min, int value) {
		if (value < min)
			throw exception(String.format("%s < %s", TextUtils.toString(value), TextUtils.toString(min)));
		return this.next;
	}

	/**
	 * For the float and double overloads, a NaN value compares false with min and so passes.
	 */
	public Arguments min(float min, float value) {
		if (value < min)
			throw exception(String.format("%s < %s", value, min));
		return this.next;
	}

	public Arguments min(double min, double value) {
		if (value < min)
			throw exception(String.format("%s < %s", value, min));
		return this.next;
	}

	public Arguments min(long min, long value) {
		if (value < min)
			throw exception(String.format("%s < %s", DateUtils.toString(value), DateUtils.toString(min)));
		return this.next;
	}

	/**
	 * Both bounds are inclusive. The lower bound is checked first, so inRange(0, 9, 10) reports
	 * "10 > 9" and inRange(0, 9, -1) reports "-1 < 0".
	 */
	public Arguments inRange(int min, int max, int value) {
		if (value < min)
			throw exception(String.format("%s < %s", TextUtils.toString(value), TextUtils.toString(min)));
		if (value > max)
			throw exception(String.format("%s > %s", TextUtils.toString(value), TextUtils.toString(max)));
		return this.next;
	}

	/**
	 * Each element is checked against the same inclusive bounds, and the message names the failing
	 * element's index. An empty array passes.
	 */
	public Arguments inRange(int min, int max, int[] values) {
		for (int i = 0; i < values.length; i++) {
			int value = values[i];
			if (value < min)
				throw exception(String.format("%s[%d] < %s", TextUtils.toString(value), i, TextUtils.toString(min)));
			if (value > max)
				throw exception(String.format("%s[%d] > %s", TextUtils.toString(value), i, TextUtils.toString(max)));
		}
		return this.next;
	}

	/**
	 * The message gives each number twice, as a plain number and as a time, because the long may
	 * be either.
	 */
	public Arguments inRange(long min, long max, long value) {
		if (value < min)
			throw exception(String.format("%s < %s, %s < %s", TextUtils.toString(value), TextUtils.toString(min), DateUtils.toString(value), DateUtils.toString(min)));
		if (value > max)
			throw exception(String.format("%s > %s, %s > %s", TextUtils.toString(value), TextUtils.toString(max), DateUtils.toString(value), DateUtils.toString(max)));
		return this.next;
	}

	/**
	 * A null value passes without the predicate being called. The check fails when the predicate
	 * is true. Array values are shortened in the message by toString.
	 */
	public <T> Arguments not(Predicate<T, Error> predicate, T value) {
		if (value == null)
			return this.next;
		if (predicate.test(value))
			throw exception(String.format("not %s", toString(value)));
		return this.next;
	}

	public <T> Arguments notNullAndNot(Predicate<T, Error> predicate, T value) {
		if (value == null)
			throw exception("Null not allowed");
		if (predicate.test(value))
			throw exception(String.format("not %s", toString(value)));
		return this.next;
	}

	/**
	 * The predicate receives value first and p second, the reverse of this method's parameter
	 * order. Null is rejected before the predicate runs.
	 */
	public <T, P> Arguments notNullAndNot(BiPredicate<T, P, Error> predicate, P p, T value) {
		if (value == null)
			throw exception("Null not allowed");
		if (predicate.test(value, p))
			throw exception(String.format("not %s", toString(value)));
		return this.next;
	}

	/**
	 * Same argument order as above, but a null value passes instead of failing.
	 */
	public <T, P> Arguments not(BiPredicate<T, P, Error> predicate, P p, T value) {
		if (value == null)
			return this.next;
		if (predicate.test(value, p))
			throw exception(String.format("not %s", toString(value)));
		return this.next;
	}

	/**
	 * Fails when the precomputed condition is true. The message is only "not", so the argument
	 * name and position are the only context given.
	 */
	public Arguments not(boolean predicate) {
		if (predicate)
			throw exception("not");
		return this.next;
	}

	/**
	 * A null array passes. Null elements are handed to the predicate as they are, and the first
	 * element for which it returns true throws.
	 */
	public <T> Arguments notForEach(Predicate<T, Error> predicate, T[] values) {
		if (values == null)
			return this.next;
		for (T value : values)
			if (predicate.test(value))
				throw exception(String.format("notForEach %s", value));
		return this.next;
	}

	/**
	 * Same as the array form, but over any Iterable. The first element the predicate accepts stops
	 * the loop.
	 */
	public <T> Arguments notForEach(Predicate<T, Error> predicate, Iterable<T> values) {
		if (values == null)
			return this.next;
		for (T value : values)
			if (predicate.test(value))
				throw exception(String.format("notForEach %s", value));
		return this.next;
	}

	/**
	 * The inverse of not: a null value passes, and a false predicate result throws.
	 */
	public <T> Arguments isTrue(Predicate<T, Error> predicate, T value) {
		if (value == null)
			return this.next;
		if (!predicate.test(value))
			throw exception(String.format("isTrue %s", toString(value)));
		return this.next;
	}

	/**
	 * Like isTrue, but a null value is rejected instead of skipped.
	 */
	public <T> Arguments notNullAnd(Predicate<T, Error> predicate, T value) {
		if (value == null)
			throw exception("Null not allowed");
		if (!predicate.test(value))
			throw exception(String.format("isTrue %s", toString(value)));
		return this.next;
	}

	public <T, P> Arguments notNullAnd(BiPredicate<T, P, Error> predicate, P p, T value) {
		if (value == null)
			throw exception("Null not allowed");
		if (!predicate.test(value, p))
			throw exception(String.format("isTrue %s", toString(value)));
		return this.next;
	}

	public <T, P> Arguments isTrue(BiPredicate<T, P, Error> predicate, P p, T value) {
		if (value == null)
			return this.next;
		if (!predicate.test(value, p))
			throw exception(String.format("isTrue %s", toString(value)));
		return this.next;
	}

	/**
	 * Fails when the precomputed condition is false.
	 */
	public Arguments isTrue(boolean predicate) {
		if (!predicate)
			throw exception("isTrue");
		return this.next;
	}

	public <T> Arguments isTrueForEach(Predicate<T, Error> predicate, T[] values) {
		if (values == null)
			return this.next;
		for (T value : values)
			if (!predicate.test(value))
				throw exception(String.format("isTrueForEach %s", value));
		return this.next;
	}

	public <T> Arguments isTrueForEach(Predicate<T, Error> predicate, Iterable<T> values) {
		if (values == null)
			return this.next;
		for (T value : values)
			if (!predicate.test(value))
				throw exception(String.format("isTrueForEach %s", value));
		return this.next;
	}

	/**
	 * Walks the list by index from 0 to size - 1 instead of through an iterator. The first element
	 * failing the predicate throws, and a null list passes.
	 */
	public <T> Arguments isTrueForEach(Predicate<T, Error> predicate, UnmodifiableList<T> list) {
		if (list == null)
			return this.next;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			T value = list.get(i);
			if (!predicate.test(value))
				throw exception(String.format("isTrueForEach %s", value));
		}
		return this.next;
	}

	/**
	 * Zero passes and only values below zero fail.
	 */
	public Arguments notNegative(int value) {
		if (value < 0)
			throw exception(String.format("%s < 0", TextUtils.toString(value)));
		return this.next;
	}

	public Arguments notNegative(long value) {
		if (value < 0)
			throw exception(String.format("%s < 0", TextUtils.toString(value)));
		return this.next;
	}

	/**
	 * For float and double, -0.0 and NaN both compare false with 0 and therefore pass.
	 */
	public Arguments notNegative(float value) {
		if (value < 0)
			throw exception(String.format("%s < 0", value));
		return this.next;
	}

	public Arguments notNegative(double value) {
		if (value < 0)
			throw exception(String.format("%s < 0", value));
		return this.next;
	}

	/**
	 * The integer forms require at least 1, so positive(0) throws "0 < 1".
	 */
	public Arguments positive(int value) {
		if (value < 1)
			throw exception(String.format("%s < 1", TextUtils.toString(value)));
		return this.next;
	}

	/**
	 * The floating forms reject zero and negatives with <= 0. A NaN value compares false and
	 * passes.
	 */
	public Arguments positive(float value) {
		if (value <= 0f)
			throw exception(String.format("%s <= 0f", value));
		return this.next;
	}

	/**
	 * A null array passes. The first element at or below zero throws, with its index in the
	 * message.
	 */
	public Arguments positive(float[] values) {
		if (values == null)
			return this.next;
		for (int i = 0; i < values.length; i++) {
			float value = values[i];
			if (value <= 0f)
				throw exception(String.format("%s[%d] <= 0f", value, i));
		}
		return this.next;
	}

	public Arguments positive(double value) {
		if (value <= 0d)
			throw exception(String.format("%s <= 0f", value));
		return this.next;
	}

	public Arguments positive(double[] values) {
		if (values == null)
			return this.next;
		for (int i = 0; i < values.length; i++) {
			double value = values[i];
			if (value <= 0d)
				throw exception(String.format("%s[%d] <= 0f", value, i));
		}
		return this.next;
	}

	public Arguments positive(long value) {
		if (value < 1)
			throw exception(String.format("%s < 1", TextUtils.toString(value)));
		return this.next;
	}

	/**
	 * The extreme values Long.MIN_VALUE and Long.MAX_VALUE are exempt. Any other value must leave
	 * no remainder when divided by TimeUnit.SECOND_MILLIS. The test is != 0, so a negative
	 * remainder from a negative value fails as well.
	 */
	public Arguments roundedToWholeSeconds(long value) {
		if (value != Long.MIN_VALUE &&
			value != Long.MAX_VALUE &&
			value % TimeUnit.SECOND_MILLIS != 0)
			throw exception(String.format("%s not rounded to whole seconds", DateUtils.toString(value)));
		return this.next;
	}

	/**
	 * A null array passes; only a null element inside a non-null array fails.
	 */
	public Arguments notContainsNull(Object[] array) {
		if (array != null && ObjectArrayUtils.containsNull(array))
			throw exception("Array contains null");
		return this.next;
	}

	/**
	 * The array is searched for the time with LongArrayUtils.contains. A null array passes.
	 */
	public Arguments notContains(long[] array, long time) {
		if (array != null && LongArrayUtils.contains(array, time))
			throw exception(String.format("Array contains %s", TextUtils.toString(time)));
		return this.next;
	}

	/**
	 * The test uses the collection's own contains(null). Collections that forbid null elements may
	 * throw NullPointerException from that call instead of returning false.
	 */
	public <T> Arguments notContainsNull(Collection<T> collection) {
		if (collection != null && collection.contains(null))
			throw exception("Collection contains null");
		return this.next;
	}

	/**
	 * This and the next two checks let a null array pass. They delegate the element scan to the
	 * matching array utility.
	 */
	public Arguments notContainsNaN(float[] array) {
		if (array != null && FloatArrayUtils.containsNaN(array))
			throw exception("Array contains NaN");
		return this.next;
	}

	public Arguments notContainsNaN(double[] array) {
		if (array != null && DoubleArrayUtils.containsNaN(array))
			throw exception("Array contains NaN");
		return this.next;
	}

	public Arguments notContainsInfiniteN(double[] array) {
		if (array != null && DoubleArrayUtils.containsInfinite(array))
			throw exception("Array contains Infinite");
		return this.next;
	}

	/**
	 * The search is delegated to ObjectArrayUtils.containsReference with the array first and the
	 * value second.
	 */
	public <T> Arguments notContainsReference(T value, T[] array) {
		if (ObjectArrayUtils.containsReference(array, value))
			throw exception(String.format("Array contains %s", value));
		return this.next;
	}

	/**
	 * Elements are compared by identity, so an equal but distinct object does not fail.
	 */
	public <T> Arguments notContainsReference(T value, Iterable<T> iterable) {
		for (T t : iterable)
			if (t == value)
				throw exception(String.format("%s not allowed", value));
		return this.next;
	}

	/**
	 * Only the two infinities fail. NaN passes here and is covered by notNaN.
	 */
	public Arguments notInfinity(double value) {
		if (value == Double.NEGATIVE_INFINITY)
			throw exception("Double.NEGATIVE_INFINITY not allowed");
		if (value == Double.POSITIVE_INFINITY)
			throw exception("Double.POSITIVE_INFINITY not allowed");
		return this.next;
	}

	public Arguments notNaN(float value) {
		if (Float.isNaN(value))
			throw exception("Float.NaN not allowed");
		return this.next;
	}

	public Arguments notNaN(double value) {
		if (Double.isNaN(value))
			throw exception("Double.NaN not allowed");
		return this.next;
	}

	/**
	 * The index must lie in 0 to size - 1. An empty list therefore rejects every index, and for a
	 * list of size 3 an index of 3 fails.
	 */
	public Arguments notNullListWithValidIndex(UnmodifiableList<?> list, int index) {
		if (list == null)
			throw exception("Null not allowed");
		int count = list.size();
		if (index < 0)
			throw exception(String.format("index %d < 0", index));
		if (index >= count)
			throw exception(String.format("index %d > array.size() %d", index, count));
		return this.next;
	}

	/**
	 * Same rule as the list form, using the time series array's size.
	 */
	public <T> Arguments notNullArrayWithValidIndex(TimeSeriesArray<? extends T> array, int index) {
		if (array == null)
			throw exception("Null not allowed");
		if (index < 0)
			throw exception(String.format("index %d < 0", index));
		int count = array.size();
		if (index >= count)
			throw exception(String.format("index %d >= list.size() %d", index, count));
		return this.next;
	}

	/**
	 * The caller supplies the element count directly. The valid range is still 0 to count - 1.
	 */
	public Arguments validListIndex(int count, int index) {
		if (index < 0)
			throw exception(String.format("index %d < 0", index));
		if (index >= count)
			throw exception(String.format("index %d >= list.size() %d", index, count));
		return this.next;
	}

	/**
	 * For an array of length count, pos and length must be non-negative and pos + length must not
	 * exceed count. pos < count is required only when length > 0. With count 5: (5, 0) passes, (3,
	 * 2) passes, and (3, 3) fails on the sum.
	 */
	public Arguments notNullArrayWithValidPosLength(Object[] array, int pos, int length) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.length;
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (length > 0 && pos >= count)
			throw exception(String.format("pos %d >= array.length %d", pos, count));
		if (pos + length > count)
			throw exception(String.format("pos %d + length %d> array.length %d", pos, length, count));
		return this.next;
	}

	public Arguments notNullArrayWithValidPosLength(float[] array, int pos, int length) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.length;
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (length > 0 && pos >= count)
			throw exception(String.format("pos %d >= array.length %d", pos, count));
		if (pos + length > count)
			throw exception(String.format("pos %d + length %d > array.length %d", pos, length, count));
		return this.next;
	}

	public Arguments notNullArrayWithValidPosLength(double[] array, int pos, int length) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.length;
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (length > 0 && pos >= count)
			throw exception(String.format("pos %d >= array.length %d", pos, count));
		if (pos + length > count)
			throw exception(String.format("pos %d + length %d > array.length %d", pos, length, count));
		return this.next;
	}

	public Arguments notNullArrayWithValidPosLength(long[] array, int pos, int length) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.length;
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (length > 0 && pos >= count)
			throw exception(String.format("pos %d >= array.length %d", pos, count));
		if (pos + length > count)
			throw exception(String.format("pos %d + length %d > array.length %d", pos, length, count));
		return this.next;
	}

	/**
	 * Same index rule as validListIndex, checked against the array's length after the null check.
	 */
	public Arguments notNullArrayWithValidIndex(long[] array, int pos) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.length;
		if (pos < 0)
			throw exception(String.format("index %d < 0", pos));
		if (pos >= count)
			throw exception(String.format("index %d >= array.length %d", pos, count));
		return this.next;
	}

	public Arguments notNullArrayWithValidPosLength(int[] array, int pos, int length) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.length;
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (length > 0 && pos >= count)
			throw exception(String.format("pos %d >= array.length %d", pos, count));
		if (pos + length > count)
			throw exception(String.format("pos %d + length %d > array.length %d", pos, length, count));
		return this.next;
	}

	public Arguments notNullArrayWithValidPosLength(short[] array, int pos, int length) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.length;
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (length > 0 && pos >= count)
			throw exception(String.format("pos %d >= array.length %d", pos, count));
		if (pos + length > count)
			throw exception(String.format("pos %d + length %d > array.length %d", pos, length, count));
		return this.next;
	}

	public Arguments notNullArrayWithValidPosLength(byte[] array, int pos, int length) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.length;
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (length > 0 && pos >= count)
			throw exception(String.format("pos %d >= array.length %d", pos, count));
		if (pos + length > count)
			throw exception(String.format("pos %d + length %d > array.length %d", pos, length, count));
		return this.next;
	}

	public Arguments notNullArrayWithValidPosLength(boolean[] array, int pos, int length) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.length;
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (length > 0 && pos >= count)
			throw exception(String.format("pos %d >= array.length %d", pos, count));
		if (pos + length > count)
			throw exception(String.format("pos %d + length %d > array.length %d", pos, length, count));
		return this.next;
	}

	public Arguments notNullArrayWithValidPosLength(char[] array, int pos, int length) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.length;
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (length > 0 && pos >= count)
			throw exception(String.format("pos %d >= array.length %d", pos, count));
		if (pos + length > count)
			throw exception(String.format("pos %d + length %d > array.length %d", pos, length, count));
		return this.next;
	}

	/**
	 * Same position and length rules as the array overloads, measured against the time series
	 * array's size.
	 */
	public Arguments notNullArrayWithValidPosLength(TimeSeriesArray<?> array, int pos, int length) {
		if (array == null)
			throw exception("Null not allowed");
		int count = array.size();
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (length > 0 && pos >= count)
			throw exception(String.format("pos %d >= array.length %d", pos, count));
		if (pos + length > count)
			throw exception(String.format("pos %d + length %d > array.length %d", pos, length, count));
		return this.next;
	}

	/**
	 * A length of zero returns before any other test, so with length 0 any pos is accepted, even a
	 * negative one. The notNullArrayWithValidPosLength overloads still reject a negative pos. For
	 * non-zero lengths the same rules apply against arrayLength.
	 */
	public Arguments validArrayPosLength(int arrayLength, int pos, int length) {
		if (length == 0)
			return this.next;
		if (pos < 0)
			throw exception(String.format("pos %d < 0", pos));
		if (length < 0)
			throw exception(String.format("length %d < 0", length));
		if (pos >= arrayLength)
			throw exception(String.format("pos %d >= array.length %d", pos, arrayLength));
		if (pos + length > arrayLength)
			throw exception(String.format("pos %d + length %d > array.length %d", pos, length, arrayLength));
		return this.next;
	}

	/**
	 * This and the other lengthOf overloads let a null array pass and require an exact length
	 * otherwise.
	 */
	public Arguments lengthOf(int length, short[] array) {
		if (array == null)
			return this.next;
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments lengthOf(int length, byte[] array) {
		if (array == null)
			return this.next;
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments lengthOf(int length, boolean[] array) {
		if (array == null)
			return this.next;
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments lengthOf(int length, double[] array) {
		if (array == null)
			return this.next;
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments lengthOf(int length, Object[] array) {
		if (array == null)
			return this.next;
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments lengthOf(int length, int[] array) {
		if (array == null)
			return this.next;
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	/**
	 * The notNullAndLengthOf overloads reject null and then require an exact length.
	 */
	public Arguments notNullAndLengthOf(int length, short[] array) {
		if (array == null)
			throw exception("Null not allowed");
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments notNullAndLengthOf(int length, byte[] array) {
		if (array == null)
			throw exception("Null not allowed");
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments notNullAndLengthOf(int length, char[] array) {
		if (array == null)
			throw exception("Null not allowed");
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments notNullAndLengthOf(int length, boolean[] array) {
		if (array == null)
			throw exception("Null not allowed");
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments notNullAndLengthOf(int length, float[] array) {
		if (array == null)
			throw exception("Null not allowed");
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	/**
	 * Requires at least length elements rather than exactly length, so longer arrays pass.
	 */
	public Arguments notNullAndMinLengthOf(int length, float[] array) {
		if (array == null)
			throw exception("Null not allowed");
		if (array.length < length)
			throw exception(String.format("a.length %d < length %d", array.length, length));
		return this.next;
	}

	public Arguments notNullAndLengthOf(int length, double[] array) {
		if (array == null)
			throw exception("Null not allowed");
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments notNullAndLengthOf(int length, Object[] array) {
		if (array == null)
			throw exception("Null not allowed");
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments notNullAndLengthOf(int length, int[] array) {
		if (array == null)
			throw exception("Null not allowed");
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	public Arguments notNullAndLengthOf(int length, long[] array) {
		if (array == null)
			throw exception("Null not allowed");
		if (array.length != length)
			throw exception(String.format("a.length %d != length %d", array.length, length));
		return this.next;
	}

	/**
	 * A null array passes. The ordering rule itself is decided by the array utility, and
	 * isAscending and isSortedAscending are separate methods there.
	 */
	public Arguments ascending(float[] values) {
		if (values == null)
			return this.next;
		if (!FloatArrayUtils.isAscending(values))
			throw exception("array is not ascending");
		return this.next;
	}

	public Arguments ascending(double[] values) {
		if (values == null)
			return this.next;
		if (!DoubleArrayUtils.isAscending(values))
			throw exception("array is not ascending");
		return this.next;
	}

	public Arguments sortedAscending(float[] values) {
		if (values == null)
			return this.next;
		if (!FloatArrayUtils.isSortedAscending(values))
			throw exception("array is not sorted ascending");
		return this.next;
	}

	public Arguments sortedAscending(double[] values) {
		if (values == null)
			return this.next;
		if (!DoubleArrayUtils.isSortedAscending(values))
			throw exception("array is not sorted ascending");
		return this.next;
	}

	public Arguments ascending(int[] values) {
		if (values == null)
			return this.next;
		if (!IntArrayUtils.isAscending(values))
			throw exception("array is not ascending");
		return this.next;
	}

	public Arguments ascending(long[] values) {
		if (values == null)
			return this.next;
		if (!LongArrayUtils.isAscending(values))
			throw exception("array is not ascending");
		return this.next;
	}

	/**
	 * The exception is built directly rather than through exception(), so its message has no
	 * argument position or name and its stack trace is not trimmed. For example, multiple(15, 45)
	 * passes, while multiple(15, 50) throws because 50 % 15 is 5.
	 */
	public Arguments multiple(int multiple, int value) {
		if (value % multiple != 0)
			throw new IllegalArgumentException(String.format("actual %% multiplier != 0 :%d %% %d", value, multiple));
		return this.next;
	}

	public Arguments multiple(long multiple, long value) {
		if (value % multiple != 0)
			throw new IllegalArgumentException(String.format("actual %% multiplier != 0 :%d %% %d", value, multiple));
		return this.next;
	}

	/**
	 * Null and Period.NEVER pass. If timeStep.isValidPeriod accepts the period, the check passes
	 * at once. Otherwise the start time and then the end time are tested with isValidTime, and the
	 * first invalid one is reported. If both ends pass that test, the method returns the next
	 * checker without throwing.
	 */
	public Arguments validPeriod(TimeStep timeStep, Period period) {
		if (period == null)
			return this.next;
		if (period == Period.NEVER)
			return this.next;
		if (timeStep.isValidPeriod(period))
			return this.next;
		if (!timeStep.isValidTime(period.getStartTime()))
			throw exception(String.format("Start time %s not valid according to %s", DateUtils.toString(period.getStartTime()), timeStep));
		if (!timeStep.isValidTime(period.getEndTime()))
			throw exception(String.format("End time %s not valid according to %s", DateUtils.toString(period.getEndTime()), timeStep));
		return this.next;
	}

	/**
	 * Only the ends the period actually has are tested with isValidTime, so an open-ended period
	 * passes on its existing end alone. isValidPeriod is not consulted here.
	 */
	public Arguments validPeriodAllowNoStartOrNoEnd(TimeStep timeStep, Period period) {
		if (period == null)
			return this.next;
		if (period == Period.NEVER)
			return this.next;
		if (period.hasStart() && !timeStep.isValidTime(period.getStartTime()))
			throw exception(String.format("Start time %s not valid according to %s", DateUtils.toString(period.getStartTime()), timeStep));
		if (period.hasEnd() && !timeStep.isValidTime(period.getEndTime()))
			throw exception(String.format("End time %s not valid according to %s", DateUtils.toString(period.getEndTime()), timeStep));
		return this.next;
	}

	/**
	 * The two extreme long values are rejected before the time step is asked. The time step
	 * therefore only ever sees values inside that range.
	 */
	public Arguments validTime(TimeStep timeStep, long time) {
		if (time == Long.MIN_VALUE)
			throw exception("Long.MIN_VALUE not allowed");
		if (time == Long.MAX_VALUE)
			throw exception("Long.MAX_VALUE not allowed");
		if (!timeStep.isValidTime(time))
			throw exception(String.format("Time %s not valid according to %s", DateUtils.toString(time), timeStep));
		return this.next;
	}

	/**
	 * Each element's getter result is compared with the first element's through
	 * ObjectUtils.equals. For results a, a, b, the third element throws. This method returns this,
	 * not next, so the position does not advance and the following check validates the same
	 * argument index.
	 */
	public <T, V> Arguments allEquals(T[] array, Function<T, V, Error> getter) {
		if (array.length == 0)
			return this;
		V first = getter.apply(array[0]);
		for (int i = 1; i < array.length; i++)
			if (!ObjectUtils.equals(first, getter.apply(array[i])))
				throw exception("All elements should be equal");
		return this;
	}

	/**
	 * Shortens arrays in failure messages: an array of more than three elements shows only the
	 * first three joined by commas, followed by ",...". In the calls shown, it is reached only
	 * after the value has been checked for null.
	 */
	private static String toString(Object value) {
		if (value instanceof Object[] array) {
			if (array.length > 3)
				return TextUtils.join(array, 0, 3, ",") + ",...";
			return TextUtils.join(array, ',');
		}
		return value.toString();
	}

	/**
	 * The toSuper overloads return their argument unchanged and perform no check. They do not use
	 * or advance the chain position.
	 */
	public byte toSuper(byte value) {
		return value;
	}

	public short toSuper(short value) {
		return value;
	}

	public char toSuper(char value) {
		return value;
	}

	public int toSuper(int value) {
		return value;
	}

	public float toSuper(float value) {
		return value;
	}

	public long toSuper(long value) {
		return value;
	}

	public double toSuper(double value) {
		return value;
	}

	/**
	 * The generic form returns the reference as it is. Its type T is inferred from the call site.
	 */
	public <T> T toSuper(T value) {
		return value;
	}
}
