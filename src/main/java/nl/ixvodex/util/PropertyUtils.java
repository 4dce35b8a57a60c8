/*
 * Writes Properties to a FastBufferedOutputStream and reads them back through a reused
 * Properties.Builder. Each value is a PropertyType byte followed by its payload, and text is
 * written as an int index into a string table instead of inline. The three-argument
 * marshallProperties writes a count followed by a key index and a value for each entry. The
 * keysSet variant writes the index of a deduplicated key list, or -1 for NONE, followed by the
 * values alone in key order. Each readProperties overload reads one of these layouts back,
 * resolving indices through arrays the caller supplies.
 */
package nl.ixvodex.util;

import java.io.IOException;

import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class PropertyUtils {

	private PropertyUtils() {
	}

	public static Properties readProperties(FastBufferedInputStream is, CharSequence[] strings, StringArrayWrapper[] keysArray, Properties.Builder builder) throws IOException {
		// The builder is reused across calls, so it is cleared before reading; -1 marks NONE as
		// written by the keysSet variant of marshallProperties.
		builder.clear();
		int keysIndex = is.readInt();
		if (keysIndex == -1) {
			return Properties.NONE;
		}
		String[] propertyKeys = keysArray[keysIndex].getArray();
		// Values arrive in the key list's order, so the list length is the exact capacity needed.
		builder.ensureCapacity(propertyKeys.length);
		for (String propertyKey : propertyKeys) {
			readPropertyValue(is, strings, propertyKey, builder);
		}
		return builder.build();
	}

	public static Properties readProperties(FastBufferedInputStream is, String[] propertyKeys, Properties.Builder builder) throws IOException {
		int nbr = is.readInt();
		// A zero count yields NONE. Neither layout stores the virtual file name, so it is never
		// restored.
		if (nbr == 0) {
			return Properties.NONE;
		}
		assert nbr > 0;
		builder.ensureCapacity(nbr);
		builder.clear();
		for (int i = 0; i < nbr; i++) {
			// Each entry starts with its key's index into propertyKeys.
			String propertyName = propertyKeys[is.readInt()];
			readPropertyValue(is, propertyKeys, propertyName, builder);
		}
		return builder.build();
	}

	private static void readPropertyValue(FastBufferedInputStream is, CharSequence[] strings, String key, Properties.Builder builder) throws IOException {
		// An unknown type byte throws IOException; values go through add*, so a key repeated in
		// the stream throws DuplicateException.
		byte typeId = is.readByte();
		PropertyType propertyType = PropertyType.getByIntId(typeId);
		if (propertyType == null) {
			throw new IOException("Unknown property type " + typeId);
		}
		switch (propertyType) {
			case STRING:
				builder.addString(key, strings[is.readInt()]);
				break;
			case INT:
				builder.addInt(key, is.readInt());
				break;
			case FLOAT:
				builder.addFloat(key, is.readFloat());
				break;
			case DOUBLE:
				builder.addDouble(key, is.readDouble());
				break;
			case BOOLEAN:
				builder.addBoolean(key, is.readBoolean());
				break;
			case DATE_TIME:
				builder.addDateTime(key, is.readLong());
				break;
			default:
				break;
		}
	}

	public static void marshallPropertyValue(FastBufferedOutputStream fbos, IndexedExtendOnlyHashSet<CharSequence> set, Properties properties, int i) throws IOException {
		PropertyType type = properties.getType(i);
		fbos.writeByte(type.getIntId());
		switch (type) {
			case STRING:
				// Text is written as its index in the string set, which the reader resolves
				// through its strings array.
				int index = set.existingIndexOf(properties.getCharSequence(i));
				fbos.writeInt(index);
				break;
			case INT:
				fbos.writeInt(properties.getInt(i));
				break;
			case FLOAT:
				fbos.writeFloat(properties.getFloat(i));
				break;
			case DOUBLE:
				fbos.writeDouble(properties.getDouble(i));
				break;
			case BOOLEAN:
				fbos.writeBoolean(properties.getBool(i));
				break;
			case DATE_TIME:
				fbos.writeLong(properties.getDateTime(i));
				break;
			default:
				break;
		}
	}

	public static void marshallProperties(FastBufferedOutputStream fbos, IndexedExtendOnlyHashSet<CharSequence> set, Properties properties) throws IOException {
		fbos.writeInt(properties.size());
		int propertiesSize = properties.size();
		for (int i = 0; i < propertiesSize; i++) {
			String propertyKey = properties.getKey(i);
			fbos.writeInt(set.indexOf(propertyKey));
			marshallPropertyValue(fbos, set, properties, i);
		}
	}

	/**
	 * Writes the index of the deduplicated key list and then the property values.
	 *
	 * @throws IOException
	 */
	public static void marshallProperties(FastBufferedOutputStream fbos, IndexedExtendOnlyHashSet<CharSequence> set,
										  IndexedExtendOnlyHashSet<StringArrayWrapper> keysSet, Properties properties) throws IOException {
		// NONE becomes -1, which readProperties turns back into NONE.
		if (properties == Properties.NONE) {
			fbos.writeInt(-1);
			return;
		}
		// As a side effect, properties adopts the shared key array.
		int keysIndex = properties.deduplicateKeyList(keysSet);
		fbos.writeInt(keysIndex);
		int propertiesSize = properties.size();
		for (int i = 0; i < propertiesSize; i++) {
			marshallPropertyValue(fbos, set, properties, i);
		}
	}


	public static String getPropertyAsString(Properties properties, String key) {
		assert properties != null;
		assert key != null;
		// A missing key returns null; otherwise the value is formatted by its type, with dates
		// going through DateUtils.
		int index = properties.indexOf(key);
		if (index == -1) {
			return null;
		}
		PropertyType propertyType = properties.getType(index);
		switch (propertyType) {
			case STRING:
				return properties.getString(index);
			case INT:
				return TextUtils.toString(properties.getInt(index));
			case FLOAT:
				return Float.toString(properties.getFloat(index));
			case DOUBLE:
				return Double.toString(properties.getDouble(index));
			case BOOLEAN:
				return Boolean.toString(properties.getBool(index));
			case DATE_TIME:
				return DateUtils.toString(properties.getDateTime(index));
		}
		throw new RuntimeException("unknown switch");
	}

	/**
	 * Checks that a given key in properties had a given propertyType, returns true if it has the wrong type, false the
	 * right or no type or key.
	 *
	 * @return true is the property has the wrong type, false if the right or no type or key.
	 */
	public static boolean hasInvalidPropertyType(Properties properties, String key, PropertyType propertyType) {
		int propertyIndex = properties.indexOf(key);
		if (propertyIndex == -1) {
			return false;
		}
		return properties.getType(propertyIndex) != propertyType;
	}
}
