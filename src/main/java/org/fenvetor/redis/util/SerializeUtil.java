package org.fenvetor.redis.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns keys and values into the bytes stored in Redis and back. Keys, Strings, numbers and
 * booleans are stored as their UTF-8 text, so Redis can APPEND, INCRBY, INCRBYFLOAT and SORT BY
 * them; any other object is stored by Java serialization.
 */
public class SerializeUtil {

	public static byte[] serializeKey(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[][] serializeKeys(String... keys) {
		byte[][] byteKeys = new byte[keys.length][];
		for (int i = 0; i < keys.length; i++) {
			byteKeys[i] = serializeKey(keys[i]);
		}
		return byteKeys;
	}

	public static byte[] serialize(Object value) throws IOException {
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(value);
		out.close();
		return bytes.toByteArray();
	}

	public static byte[][] serializes(Object... values) throws IOException {
		byte[][] storeValues = new byte[values.length][];
		for (int i = 0; i < values.length; i++) {
			storeValues[i] = serialize(values[i]);
		}
		return storeValues;
	}

	/**
	 * A Java-serialized value, which starts with the stream magic 0xACED, becomes its object again;
	 * anything else is read as UTF-8 text. null stays null.
	 */
	public static Object unSerialize(byte[] value) throws IOException, ClassNotFoundException {
		if (value == null) {
			return null;
		}
		if (value.length > 1 && value[0] == (byte) 0xAC && value[1] == (byte) 0xED) {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		}
		return new String(value, StandardCharsets.UTF_8);
	}

	public static List<Object> unSerializeList(List<byte[]> values) throws IOException, ClassNotFoundException {
		if (values == null || values.isEmpty()) {
			return null;
		}
		List<Object> result = new ArrayList<Object>();
		for (byte[] value : values) {
			result.add(unSerialize(value));
		}
		return result;
	}

	public static Set<Object> unSerializeSet(Set<byte[]> values) throws IOException, ClassNotFoundException {
		if (values == null || values.isEmpty()) {
			return null;
		}
		Set<Object> result = new LinkedHashSet<Object>();
		for (byte[] value : values) {
			result.add(unSerialize(value));
		}
		return result;
	}

	/**
	 * Fields come back as Strings, values as unSerialize gives them.
	 */
	public static Map<String, Object> unSerializeMap(Map<byte[], byte[]> values) throws IOException, ClassNotFoundException {
		if (values == null || values.isEmpty()) {
			return null;
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<byte[], byte[]> entry : values.entrySet()) {
			result.put(String.valueOf(unSerialize(entry.getKey())), unSerialize(entry.getValue()));
		}
		return result;
	}

	public static Map<byte[], byte[]> serializeMap(Map<String, Object> values) throws IOException {
		Map<byte[], byte[]> result = new LinkedHashMap<byte[], byte[]>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			result.put(serialize(entry.getKey()), serialize(entry.getValue()));
		}
		return result;
	}

	/**
	 * The stored value's length in bytes, 0 when the key holds nothing.
	 */
	public static long size(byte[] value) throws IOException {
		return value == null ? 0 : value.length;
	}
}
