/*
 * Gives direct read and write access to instance and static fields through sun.misc.Unsafe, which
 * it fetches once from that class's private theUnsafe field. Offset methods reuse an offset from
 * getFieldOffset, Field methods look the offset up on every call, and static variants pair
 * staticFieldBase with staticFieldOffset. These memory operations ignore access modifiers and do
 * no type checking, so the field's declared type must match the accessor used.
 */
package nl.ixvodex.util;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public final class ReflectionUtils {

	// Obtains the sun.misc.Unsafe instance via reflection.
	private static final sun.misc.Unsafe UNSAFE = ExceptionUtils.uncheck(() -> {
		// get(null) reads a static field, so no instance is needed; getDeclaredField and get can
		// throw checked exceptions, and the lambda is handed to ExceptionUtils.uncheck.
		final Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		return (Unsafe) field.get(null);
	});

	/**
	 * Holds only static methods, so construction is blocked.
	 */
	private ReflectionUtils() {}

	/**
	 * Offset of an instance field, for the accessors below that take an offset, so a field that is
	 * read often is looked up once.
	 */
	public static long getFieldOffset(Field field) {
		// objectFieldOffset is for instance fields; static fields go through the staticField calls
		// used further down.
		return UNSAFE.objectFieldOffset(field);
	}

	/**
	 * The cast to T is unchecked, so a wrong T shows up as a ClassCastException where the caller
	 * uses the result, not here.
	 */
	public static <T> T get(Object obj, long fieldOffset) {
		return (T) UNSAFE.getObject(obj, fieldOffset);
	}

	/**
	 * Stores val with no check that it fits the field's declared type.
	 */
	public static void put(Object obj, long fieldOffset, Object val) {
		UNSAFE.putObject(obj, fieldOffset, val);
	}

	/**
	 * The offset must belong to an int field, since no conversion or check takes place.
	 */
	public static int getInt(Object obj, long fieldOffset) {
		return UNSAFE.getInt(obj, fieldOffset);
	}

	public static long getLong(Object obj, long fieldOffset) {
		return UNSAFE.getLong(obj, fieldOffset);
	}

	public static void putBoolean(Object obj, long fieldOffset, boolean val) {
		UNSAFE.putBoolean(obj, fieldOffset, val);
	}

	/**
	 * Only for instance fields; a static int field goes through putStaticInt, which uses the
	 * static base and offset.
	 */
	public static void putInt(Object obj, Field field, int newValue) {
		UNSAFE.putInt(obj, UNSAFE.objectFieldOffset(field), newValue);
	}

	public static <T> T get(Object obj, Field field) {
		return (T) UNSAFE.getObject(obj, UNSAFE.objectFieldOffset(field));
	}
	public static void put(Object obj, Field field, Object val) {
		UNSAFE.putObject(obj, UNSAFE.objectFieldOffset(field), val);
	}
	/**
	 * The Field must be declared boolean; each typed accessor below has the same rule for its own
	 * type.
	 */
	public static boolean getBoolean(Object obj, Field field) {
		return UNSAFE.getBoolean(obj, UNSAFE.objectFieldOffset(field));
	}
	public static void putBoolean(Object obj, Field field, boolean val) {
		UNSAFE.putBoolean(obj, UNSAFE.objectFieldOffset(field), val);
	}
	public static byte getByte(Object obj, Field field) {
		return UNSAFE.getByte(obj, UNSAFE.objectFieldOffset(field));
	}
	public static void putByte(Object obj, Field field, byte val) {
		UNSAFE.putByte(obj, UNSAFE.objectFieldOffset(field), val);
	}
	public static short getShort(Object obj, Field field) {
		return UNSAFE.getShort(obj, UNSAFE.objectFieldOffset(field));
	}
	public static void putShort(Object obj, Field field, short val) {
		UNSAFE.putShort(obj, UNSAFE.objectFieldOffset(field), val);
	}
	public static char getChar(Object obj, Field field) {
		return UNSAFE.getChar(obj, UNSAFE.objectFieldOffset(field));
	}
	public static void putChar(Object obj, Field field, char val) {
		UNSAFE.putChar(obj, UNSAFE.objectFieldOffset(field), val);
	}
	public static long getLong(Object obj, Field field) {
		return UNSAFE.getLong(obj, UNSAFE.objectFieldOffset(field));
	}
	public static void putLong(Object obj, Field field, long val) {
		UNSAFE.putLong(obj, UNSAFE.objectFieldOffset(field), val);
	}
	public static float getFloat(Object obj, Field field) {
		return UNSAFE.getFloat(obj, UNSAFE.objectFieldOffset(field));
	}
	public static void putFloat(Object obj, Field field, float val) {
		UNSAFE.putFloat(obj, UNSAFE.objectFieldOffset(field), val);
	}
	public static double getDouble(Object obj, Field field) {
		return UNSAFE.getDouble(obj, UNSAFE.objectFieldOffset(field));
	}
	public static void putDouble(Object obj, Field field, double val) {
		UNSAFE.putDouble(obj, UNSAFE.objectFieldOffset(field), val);
	}
	/**
	 * Static fields sit at an offset from staticFieldBase, not in an instance, so both are fetched
	 * from the Field on each call.
	 */
	public static void putStaticInt( Field field, int newValue) {
		UNSAFE.putInt(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field), newValue);
	}

	/**
	 * Unchecked cast to T, as in the instance get.
	 */
	public static <T> T getStatic(Field field) {
		return (T) UNSAFE.getObject(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field));
	}
	/**
	 * Writes a static reference with no type check, so val must be assignable to the field's type.
	 */
	public static void putStatic(Field field, Object val) {
		UNSAFE.putObject(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field), val);
	}
	public static boolean getStaticBoolean(Field field) {
		return UNSAFE.getBoolean(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field));
	}
	public static void putStaticBoolean( Field field, boolean val) {
		UNSAFE.putBoolean(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field), val);
	}
	public static byte getStaticByte(Field field) {
		return UNSAFE.getByte(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field));
	}
	public static void putStaticByte(Field field, byte val) {
		UNSAFE.putByte(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field), val);
	}
	public static short getStaticShort(Field field) {
		return UNSAFE.getShort(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field));
	}
	public static void putStaticShort(Field field, short val) {
		UNSAFE.putShort(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field), val);
	}
	public static char getStaticChar(Field field) {
		return UNSAFE.getChar(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field));
	}
	public static void putStaticChar(Field field, char val) {
		UNSAFE.putChar(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field), val);
	}
	public static long getStaticLong(Field field) {
		return UNSAFE.getLong(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field));
	}
	public static void putStaticLong(Field field, long val) {
		UNSAFE.putLong(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field), val);
	}
	public static float getStaticFloat(Field field) {
		return UNSAFE.getFloat(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field));
	}
	public static void putStaticFloat(Field field, float val) {
		UNSAFE.putFloat(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field), val);
	}
	public static double getStaticDouble(Field field) {
		return UNSAFE.getDouble(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field));
	}
	public static void putStaticDouble(Field field, double val) {
		UNSAFE.putDouble(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field), val);
	}
}
