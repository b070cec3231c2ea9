/*
 * Turns a nested Map of Maps, Lists and simple values into one string and parses it back.
 * marshalContext writes the version prefix and then calls marshalMap. marshalMap, marshalList and
 * serializeObject together emit {key=value, ...} and [item, ...] text, in which each simple value
 * carries a one-digit type code, a length header and its text. unmarshalContext checks the prefix
 * and passes a StringBuilder to unmarshalMap and unmarshalList, which call each other and the
 * *Simple helpers. Every parse method returns the index of the last character it consumed, so the
 * caller's loop steps past it. Simple values are cut by their declared length, so their own text
 * is never scanned for delimiters.
 */
package cn.com.drabevia.eai.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContextHelper {

	/**
	 * Five-character prefix written before the outer map; unmarshalContext compares the first five
	 * characters against it and rejects any other input.
	 */
	private final static String MARSHAL_VERSION = "ECIV0";

	// 数据类型定义
	private final static String TYPE_STRING = "0"; // string
	private final static String TYPE_INTEGER = "1"; // Integer
	private final static String TYPE_LONG = "2"; // long
	private final static String TYPE_FLOAT = "3"; // float
	private final static String TYPE_DOUBLE = "4"; // double
	private final static String TYPE_BYTES = "5"; // bytes
	private final static String TYPE_BOOLEAN = "6"; // boolean
	private final static String TYPE_SHORT = "7"; // short
	private final static String TYPE_NULL = "8"; // null
	private final static String TYPE_OTHERS = "9"; // 其他

	/** 编码用的 */
	private static final String NULL_STRING = "NULL";

	/**
	 * 序列化context
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static String marshalContext(Map context) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(MARSHAL_VERSION);
		marshalMap(context, sb);

		return sb.toString();
	}

	/**
	 * 反序列
	 * 
	 * @param src
	 * @return
	 * @throws Exception
	 */
	public static Map unmarshalContext(String src) throws Exception {
		// Input no longer than the prefix alone is rejected; the smallest valid input, an empty
		// map, is the prefix plus "{}".
		if (src.length() <= 5) {
			throw new Exception("数据不合法,无法反序列化");
		}
		String version = src.substring(0, 5);
		if (version.equals(MARSHAL_VERSION)) {
			src = src.substring(5);
		} else {
			throw new Exception("数据不合法,只支持版本:" + MARSHAL_VERSION);
		}

		Map map = new HashMap();
		// Parsing starts at index 1 to step over the outer '{' that marshalMap always writes
		// first.
		unmarshalMap(new StringBuilder(src), map, 1);
		return map;
	}

	/** 反序列化 */
	// 开始反序列化Map
	public static int unmarshalMap(StringBuilder sb, Map map, int index) {
		// Scans from index, the first character after a '{'. Each '=' ends a key that began at
		// start, and the character after '=' picks a sub-map, a sub-list or a simple value. The
		// key is cut at the first '=', so keys must not contain '='. After each child returns,
		// start moves past what the child consumed, so the next key begins after it.
		int len = sb.length();
		int start = index;
		int fp = len - 1;
		String key = "";

		for (int i = index; i < len; i++) {
			char c1 = sb.charAt(i);
			if (i < len - 1) {
				char c2 = sb.charAt(i + 1);
				if (c1 == '=') {// 分隔符，如果下一个是{,表示map,下一个是[,表示list
					if (c2 == '{') {// 子map
						key = sb.substring(start, i);
						Map subMap = new HashMap();
						map.put(key, subMap);
						i = unmarshalMap(sb, subMap, i + 2);
						start = i + 1;
					} else if (c2 == '[') {// 子list
						key = sb.substring(start, i);
						List subList = new ArrayList();
						map.put(key, subList);
						i = unmarshalList(sb, subList, i + 2);
						start = i + 1;
					} else {// 字符型
						key = sb.substring(start, i);
						i = unmarshalMapSimple(sb, map, key, i + 1);
						start = i + 1;
					}
				} else if (c1 == '}') {// 结束符 有可能结束一个map
					// A '}' closes this map. If ", " follows, the enclosing map or list has
					// another entry, so the index of that space is returned and the caller's i++
					// lands on the next entry; otherwise the '}' itself is returned.
					fp = i;
					if (i < len - 2) {
						char c3 = sb.charAt(i + 2);
						if (c2 == ',' && c3 == ' ') {// 如果接下来的,后面也是空，说明map没有结束，但一个小段结束，返回到调用处，由调用处接着分析。
							fp = i + 2;// 返回处
							return fp;
						}
					}
					return fp;
				}
			}
		}

		// Reached when the scan ends without finding a '}' that has a character after it, as with
		// the outermost closing brace at the very end of the text.
		return fp;
	}

	/** 反序列化数组 */
	// 逻辑与解map类似
	private static int unmarshalList(StringBuilder sb, List list, int index) {
		// Starts just after a '['. Each element begins with '{', '[' or a type code, and each
		// child returns an index whose successor is either the next element or the closing ']'.
		// The return value follows the same rule as unmarshalMap: the ']' itself, or the space of
		// a following ", ".
		int len = sb.length();
		int fp = len - 1;
		for (int i = index; i < len - 1; i++) {
			char c1 = sb.charAt(i);
			if (c1 == '{') {
				Map subMap = new HashMap();
				list.add(subMap);
				i = unmarshalMap(sb, subMap, i + 1);
			} else if (c1 == '[') {
				List sublist = new ArrayList();
				list.add(sublist);
				i = unmarshalList(sb, sublist, i + 1);
			} else if (c1 == ']') {
				fp = i;
				if (i < len - 2) {
					char c2 = sb.charAt(i + 1);
					char c3 = sb.charAt(i + 2);
					if (c2 == ',' && c3 == ' ') {
						fp = i + 2;// 返回处
						return fp;
					}
				}
				return fp;
			} else {
				i = unmarshalListSimple(sb, list, i);
			}
		}
		return fp;
	}

	// 处理Map中的简单类型
	private static int unmarshalMapSimple(StringBuilder sb, Map map,
			String key, int index) {
		// Reads the header written by serializeObject and appendHead: one type character, one
		// digit giving how many digits the length has, the length itself and a space. For "013
		// abc" at index, type is "0", llen 1, dlen 3, and value "abc" runs from index+4 to
		// index+7. The +3 covers the type, the llen digit and the space.
		int len = sb.length();
		int fp = len - 1;
		String type = sb.substring(index, index + 1);// 获取类型
		int llen = Integer.parseInt(sb.substring(index + 1, index + 2));// 获取长度的长度
		int dlen = Integer.parseInt(sb
				.substring(index + 2, index + 2 + llen));// 获取实际数据长度
		String value = sb.substring(index + 3 + llen, index + 3 + llen + dlen);// 获取实际数据
		index = index + 3 + llen + dlen;

		put2Map(type, key, value, map);

		// Only '}' or ", " may follow the value. On '}' the index before it is returned, so the
		// caller's i++ lands on the '}' and closes the map. On ", " the index of the space is
		// returned, so the next key starts right after it.
		for (int i = index; i < len; i++) {
			if (i < len - 1) {
				char c1 = sb.charAt(i);
				char c2 = sb.charAt(i + 1);
				// 结束map
				if (c1 == '}') {
					fp = i - 1;
					return fp;
				} else if (c2 == '}') {
					fp = i;
					return fp;
					// 换键值对
				} else if (c1 == ',' && c2 == ' ') {
					fp = i + 1;
					return fp;
				}
			}
		}
		return fp;
	}

	/**
	 * Converts the value text by its type code. TYPE_OTHERS values come back as their toString
	 * text, not as the original object. TYPE_NULL stores the key with a null value, and an unknown
	 * code stores nothing.
	 */
	private static void put2Map(String type, String key, String value, Map<String, Object> map) {
		if (type.equals(TYPE_BYTES)) {
			byte[] b = unserializeBytes(value);
			map.put(key, b);
		} else if (type.equals(TYPE_STRING)) {
			map.put(key, value);
		} else if (type.equals(TYPE_LONG)) {
			map.put(key, Long.parseLong(value));
		} else if (type.equals(TYPE_DOUBLE)) {
			map.put(key, Double.parseDouble(value));
		} else if (type.equals(TYPE_FLOAT)) {
			map.put(key, Float.parseFloat(value));
		} else if (type.equals(TYPE_INTEGER)) {
			map.put(key, Integer.parseInt(value));
		} else if (type.equals(TYPE_BOOLEAN)) {
			map.put(key, new Boolean(value));
		} else if (type.equals(TYPE_SHORT)) {
			map.put(key, Short.parseShort(value));
		} else if (type.equals(TYPE_NULL)) {
			map.put(key, null);
		} else if (type.equals(TYPE_OTHERS)) {
			map.put(key, value);
		}
	}

	/**
	 * Same conversion as put2Map, but the object is returned for a list element; an unknown code
	 * yields null, which the caller still adds.
	 */
	private static Object trimTypeHead(String type, String value) {
		Object obj = null;
		if (type.equals(TYPE_BYTES)) {
			obj = unserializeBytes(value);
		} else if (type.equals(TYPE_STRING)) {
			obj = value;
		} else if (type.equals(TYPE_INTEGER)) {
			obj = Integer.parseInt(value);
		} else if (type.equals(TYPE_DOUBLE)) {
			obj = Double.parseDouble(value);
		} else if (type.equals(TYPE_FLOAT)) {
			obj = Float.parseFloat(value);
		} else if (type.equals(TYPE_LONG)) {
			obj = Long.parseLong(value);
		} else if (type.equals(TYPE_BOOLEAN)) {
			obj = Boolean.valueOf(value);
		} else if (type.equals(TYPE_SHORT)) {
			obj = Short.parseShort(value);
		} else if (type.equals(TYPE_NULL)) {
			obj = null;
		} else if (type.equals(TYPE_OTHERS)) {
			obj = value;
		}
		return obj;
	}

	// 解数组中的简单类型
	private static int unmarshalListSimple(StringBuilder sb, List list,
			int index) {
		int len = sb.length();
		int fp = len - 1;
		String type = sb.substring(index, index + 1);// 获取类型
		int llen = Integer.parseInt(sb.substring(index + 1, index + 2));// 获取长度的长度
		int dlen = Integer.parseInt(sb
				.substring(index + 2, index + 2 + llen));// 获取实际数据长度
		String value = sb.substring(index + 3 + llen, index + 3 + llen + dlen);// 获取实际数据
		index = index + 3 + llen + dlen;

		// Returns the space of a following ", ", or the index before a ']' so that unmarshalList's
		// i++ lands on the ']'.
		for (int i = index; i < len - 1; i++) {
			char c1 = sb.charAt(i);
			char c2 = sb.charAt(i + 1);
			if (c1 == ',' && c2 == ' ') {// 同map
				fp = i + 1;
				break;
			} else if (c1 == ']') {
				fp = i - 1;
				break;
			}
		}
		list.add(trimTypeHead(type, value));
		return fp;
	}

	/** 序列化 */
	private static void marshalMap(Map map, StringBuilder sb) throws Exception {
		// Keys are cast to String, so a non-String key throws ClassCastException. Entries follow
		// the map's iteration order and are joined by ", ", the separator the parser looks for.
		sb.append('{');
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			sb.append(key).append('=');
			Object value = entry.getValue();

			// Maps and Lists are written without a header; every other value goes through
			// serializeObject.
			if (value instanceof Map) {
				marshalMap((Map) value, sb);
			} else if (value instanceof List) {
				marshalList((List) value, sb);
			} else {
				sb.append(serializeObject(value));
			}
			if (iter.hasNext()) {
				sb.append(',').append(' ');
			}
		}
		sb.append('}');
	}

	/** 序列化列表 */
	private static void marshalList(List list, StringBuilder sb)
			throws Exception {
		sb.append('[');
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Object o = list.get(i);
			if (o instanceof Map) {
				marshalMap((Map) o, sb);
			} else if (o instanceof List) {
				marshalList((List) o, sb);
			} else {
				sb.append(serializeObject(o));
			}
			if (i < size - 1) {
				sb.append(',').append(' ');
			}
		}
		sb.append(']');
	}

	/** 序列化对象 */
	private static String serializeObject(Object value) throws Exception {
		StringBuilder sb = new StringBuilder();

		// Null is written as TYPE_NULL with NULL_STRING as its text, so the parser still finds a
		// length and a value to skip.
		if (value == null) {
			sb.append(TYPE_NULL);// 加入类型
			appendHead(NULL_STRING, sb);// 加入头
			sb.append(NULL_STRING);// 加入值
		} else if (value instanceof String) {
			sb.append(TYPE_STRING);// 加入类型
			appendHead(value, sb);// 加入头
			sb.append(value);// 加入值
		} else if (value instanceof Integer) {
			sb.append(TYPE_INTEGER);
			appendHead(value, sb);
			sb.append(value.toString());
		} else if (value instanceof byte[]) {
			// The header length is that of the hex text, not the array: three bytes give "0a ff
			// 10", eight characters.
			sb.append(TYPE_BYTES);
			String tv = serializeBytes((byte[]) value);
			appendHead(tv, sb);
			sb.append(tv);
		} else if (value instanceof Short) {
			sb.append(TYPE_SHORT);
			appendHead(value, sb);
			sb.append(value.toString());
		} else if (value instanceof Double) {
			sb.append(TYPE_DOUBLE);
			appendHead(value, sb);
			sb.append(value.toString());
		} else if (value instanceof Float) {
			sb.append(TYPE_FLOAT);
			appendHead(value, sb);
			sb.append(value.toString());
		} else if (value instanceof Long) {
			sb.append(TYPE_LONG);
			appendHead(value, sb);
			sb.append(value.toString());
		} else if (value instanceof Boolean) {
			sb.append(TYPE_BOOLEAN);
			appendHead(value, sb);
			sb.append(value.toString());
		} else {
			// Any other type is written as its toString text and is read back as a String.
			sb.append(TYPE_OTHERS);
			appendHead(value, sb);
			sb.append(value.toString());
		}
		return sb.toString();
	}

	// 增加头部
	private static void appendHead(Object value, StringBuilder sb)
			throws Exception {
		// Writes the digit count, the length and a space; a 12-character value gets "212 ". Length
		// is counted in chars of toString(), matching the substring arithmetic on the reading
		// side.
		int len = value.toString().length();
		int llen = String.valueOf(len).length();
		if (llen > 10)
			throw new Exception("长度超长");
		sb.append(llen);
		sb.append(len);
		sb.append(' ');
	}

	/** 序列化二进制字节数组 */
	private static String serializeBytes(byte[] data) {
		// Each byte becomes two lowercase hex digits, using & 0xFF so that -1 gives "ff". Bytes
		// are separated by single spaces, and an empty array gives an empty string.
		StringBuilder sb = new StringBuilder(256);
		for (int i = 0; i < data.length; i++) {
			String num = Integer.toHexString(data[i] & 0xFF);
			if (num.length() < 2) {
				sb.append('0');
			}
			sb.append(num);
			if (i < data.length - 1) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	/** 反序列化二进制字节数组 */
	private static byte[] unserializeBytes(String str) {
		// Reads hex digits in pairs and skips other characters, such as the separating spaces. A
		// digit followed by whitespace or by the end of the text forms a byte on its own, so "a
		// 0b" yields 0x0a, 0x0b.
		ByteArrayOutputStream out = new ByteArrayOutputStream(256);

		byte[] data = str.getBytes();
		for (int i = 0; i < data.length; i++) {
			int b1 = data[i];
			if ((b1 >= 'a' && b1 <= 'f') || (b1 >= '.' && b1 <= '9')
					|| (b1 >= 'A' && b1 <= 'F')) {
				int b2 = -1;
				if (i + 1 < data.length) {
					b2 = data[i + 1];
					i++;
				}
				if (b2 == ' ' || b2 == '\t' || b2 == '\n' || b2 == '\r'
						|| b2 == '\f') {
					b2 = -1;
				}
				if (b2 != -1) {
					String s = String.valueOf((char) b1)
							+ String.valueOf((char) b2);
					int num = Integer.parseInt(s, 16);
					out.write(num);
				} else {
					String s = String.valueOf((char) b1);
					int num = Integer.parseInt(s, 16);
					out.write(num);
				}
			}
		}

		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {

		// Round-trips a map with strings and a list of nulls through marshalContext and
		// unmarshalContext, printing each stage.
		Map map = new HashMap();
		map.put("aaa", "d:/test/中文");
		List l = new ArrayList();
		l.add(null);
		l.add(null);
		l.add(null);
		l.add(null);
		map.put("l", l);
		map.put("bbb",
				"E:\\中文\\controller_4.0_bpm_20100809\\controller_4.0//base/camademo/ohmygod/01000/");
		System.out.println(map);

		String s = marshalContext(map);
		System.out.println(s);
		System.out.println(unmarshalContext(s));

	}
}
