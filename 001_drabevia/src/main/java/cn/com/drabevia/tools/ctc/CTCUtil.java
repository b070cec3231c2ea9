/*
 * Maps single characters to code strings and back, using a table that the static initializer reads
 * once from the ctc.txt resource on the class path. char2Code replaces each mapped character with
 * its code and keeps the rest. code2Char reads its input in 4-character chunks and reverses the
 * lookup, so a round trip restores only text whose codes are all 4 characters long. Both methods
 * only read the two static maps.
 */
package cn.com.drabevia.tools.ctc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 中文编码转换工具类
 * 
 * 
 * 
 */
public class CTCUtil {
	private static final Log logger = LogFactory.getLog(CTCUtil.class);

	/**
	 * Filled only by the static initializer; this map and num2ch are built from the same tokens,
	 * and a later duplicate character or code overwrites the earlier entry.
	 */
	private static Map<Character, String> ch2num = new HashMap<Character, String>();

	private static Map<String, Character> num2ch = new HashMap<String, Character>();

	static {
		// 读取编码映射文件到内存
		File file = new File(CTCUtil.class.getClassLoader().getResource("cn/com/drabevia/tools/ctc/ctc.txt").getPath());

		BufferedReader reader = null;
		try {
			// Each line is split at single spaces; a token's first character is the character, and
			// the rest of the token is its code.
			reader = new BufferedReader(new InputStreamReader(CTCUtil.class.getClassLoader().getResourceAsStream("cn/com/drabevia/tools/ctc/ctc.txt"), "UTF-8"));
			String line = null;
			int n = 0;
			while ((line = reader.readLine()) != null) {
				String strs[] = line.split("[ ]");
				for (String str : strs) {
					n++;
					char ch = str.charAt(0);
					String code = str.substring(1);
					ch2num.put(ch, code);
					num2ch.put(code, ch);
				}
			}
			// Prints the number of tokens loaded.
			System.out.println(n);
		} catch (FileNotFoundException e) {
			// file serves only to name the resource in these messages; a missing or unreadable
			// table is logged, leaving the maps empty or partly filled.
			logger.error(file + "文件不存在", e);
		} catch (IOException e) {
			logger.error(file + "读取文件异常", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public static String char2Code(String str) {
		StringBuilder sb = new StringBuilder(64);
		int len = str.length();
		for (int i = 0; i < len; i++) {
			Character c = str.charAt(i);
			// Characters absent from the table pass through unchanged.
			String code = ch2num.get(c);
			if (code != null) {
				sb.append(code);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String code2Char(String coded) {
		if (coded == null || coded.length() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder(64);

		int len = coded.length();
		int n = len / 4;
		// Input whose length is not a multiple of 4 is returned as is; for example, a 10-character
		// string is treated as not encoded.
		if (len % 4 > 0) {
			// 非字符编码
			return coded;
		}
		for (int i = 0; i < n; i++) {
			String code = coded.substring(i * 4, i * 4 + 4);

			Character ch = num2ch.get(code);
			if (ch != null) {
				sb.append(ch);
			} else {
				// An unknown 4-character chunk is copied unchanged.
				sb.append(code);
			}
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		String str = "中国共产党";
		String coded = char2Code(str);
		System.out.println(coded);
		System.out.println(code2Char(coded));
	}

}
