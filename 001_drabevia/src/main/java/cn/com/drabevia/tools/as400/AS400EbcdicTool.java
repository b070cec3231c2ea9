/*
 * Converts between Java strings and IBM i EBCDIC bytes through the JTOpen ConvTableReader and
 * ConvTableWriter, keyed by CCSID. StringToEBCDIC splits text into runs of ASCII and non-ASCII
 * characters. It encodes ASCII runs with CCSID 37 and non-ASCII runs with CCSID 837, each
 * non-ASCII run placed between 0x0E and 0x0F markers. The fixed-length pair keeps byte counts
 * stable. The decoder adds one 0x40 byte per shift marker before handing the buffer to
 * ebcdicToUnicode, and the encoder absorbs each encoded word's growth by dropping bytes from the
 * whitespace run that follows it.
 */
package cn.com.drabevia.tools.as400;

import cn.com.drabevia.tools.StringTool;
import cn.com.drabevia.util.EciConstants;

import com.ibm.as400.access.ConvTableReader;
import com.ibm.as400.access.ConvTableWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * AS400 EBCDIC转换工具
 * 
 * 
 * 
 */
public class AS400EbcdicTool {
	private static final Log logger = LogFactory.getLog(AS400EbcdicTool.class);
	/**
	 * Charset that ebcdicToUnicode uses to turn characters above 0xFF into bytes and to decode the
	 * collected bytes at the end; because it is public and not final, reassigning it changes every
	 * later call.
	 */
	public static String ENCODING = EciConstants.G_ENCODING;

	/**
	 * 从Java String转换为中文(CCSID 837, 以0x0e/0x0f包围)/英文(CCSID 37)混合的EBCDIC编码
	 * 
	 * @param str
	 * @return
	 * @throws IOException
	 */
	public static byte[] StringToEBCDIC(String str) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("StringToEBCDIC(String) - 待转换字符串=" + str);
		}

		// 中文标志,中文为true
		boolean isCh = false;
		// p marks where the current run starts; p1 is declared outside the loop so that afterwards
		// it equals str.length() and can close the last run.
		int p = 0;
		int p1 = 0;
		char ch = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// 根据中英文标记出各个字符串
		for (p1 = 0; p1 < str.length(); p1++) {
			ch = str.charAt(p1);

			// Characters below 128 belong to a single-byte run, and switching run type flushes the
			// finished run str.substring(p, p1); for "A中B" the output is CCSID 37 of "A", 0x0E,
			// CCSID 837 of "中", 0x0F, then CCSID 37 of "B".
			if (ch < 128) {
				// 英文
				if (isCh) {
					// 输出上一个中文
					if (logger.isDebugEnabled()) {
						logger.debug("StringToEBCDIC(String) - 输出前一个中文 -" + str.substring(p, p1));
					}
					baos.write(unicodeToEBCDIC(837, str.substring(p, p1)));
					isCh = false;
					// 输出中文结束标记
					if (logger.isDebugEnabled()) {
						logger.debug("StringToEBCDIC(String) - 输出中文结束标记 0x0f");
					}
					baos.write(0x0F);
					p = p1;
				}
			} else {
				// 中文
				if (!isCh) {
					// 输出上一个英文
					if (logger.isDebugEnabled()) {
						logger.debug("StringToEBCDIC(String) - 输出前一个英文 - " + str.substring(p, p1));
					}
					// When the string starts with a non-ASCII character, p equals p1 here, so an
					// empty substring is encoded.
					baos.write(unicodeToEBCDIC(37, str.substring(p, p1)));
					isCh = true;
					// 输出中文开始标记
					if (logger.isDebugEnabled()) {
						logger.debug("StringToEBCDIC(String) - 输出中文开始标记 0x0e");
					}
					baos.write(0x0E);
					p = p1;
				}
			}
		}// end for

		// 输出中英文混合字符串的最后一段
		if (isCh) {
			// 输出上一个中文
			if (logger.isDebugEnabled()) {
				logger.debug("StringToEBCDIC(String) - 输出前一个中文 -" + str.substring(p, p1));
			}
			// No switch follows the final run, so it is flushed here, and a trailing non-ASCII run
			// still gets its closing 0x0F.
			baos.write(unicodeToEBCDIC(837, str.substring(p, p1)));
			// 输出中文结束标记
			if (logger.isDebugEnabled()) {
				logger.debug("StringToEBCDIC(String) - 输出中文结束标记 0x0f");
			}
			baos.write(0x0F);
			isCh = false;
		} else {
			// 输出上一个英文
			if (logger.isDebugEnabled()) {
				logger.debug("StringToEBCDIC(String) - 输出前一个英文 - " + str.substring(p, p1));
			}
			baos.write(unicodeToEBCDIC(37, str.substring(p, p1)));
		}

		return baos.toByteArray();
	}

	/**
	 * 从AS/400多字节EBCDIC(CCSID 935)转换为Unicode编码
	 * 
	 * @param fromByteArray
	 * @return
	 * @throws IOException
	 */
	public static String ebcdicToUnicode(byte[] fromByteArray) throws IOException {
		return ebcdicToUnicode(935, fromByteArray);
	}

	/**
	 * 从AS/400多字节EBCDIC转换为Unicode编码
	 * 
	 * @param ccsid
	 *            GBK: 935
	 * 
	 * @param fromByteArray
	 * @return
	 * @throws IOException
	 */
	public static String ebcdicToUnicode(int ccsid, byte[] fromByteArray) throws IOException {
		// Empty input returns "" without opening a reader.
		if (fromByteArray.length == 0) {
			return "";
		}

		ByteArrayInputStream inputStream = new ByteArrayInputStream(fromByteArray);
		ConvTableReader reader = new ConvTableReader(inputStream, ccsid);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(output);
		try {
			for (;;) {
				// read() yields one converted character, or -1 at the end; a character with value
				// 0x9F is replaced by '!' before the checks below.
				int ec = reader.read();
				if (ec == 0x9f)
					ec = (byte) '!';

				if (ec == -1) // 读完标志
					break;
				// Character value 15 ends decoding early, so anything after it is dropped.
				if (ec == 15) // 0x0F作为结尾
					break;
				// Characters above 0xFF are re-encoded in ENCODING, and if that gives fewer than
				// two bytes, two spaces are written instead so the width stays two; other
				// characters are written as one byte holding their low eight bits.
				if (ec > 0xff) {
					byte[] b = Character.toString((char) ec).getBytes(ENCODING);

					if (b.length < 2) {
						dos.writeByte(' ');
						dos.writeByte(' ');
					} else
						dos.write(b);
				} else {
					dos.writeByte(ec);
				}

			}
		} finally {
			inputStream.reset();
			inputStream.close();
			reader.close();
			output.close();
		}
		// All bytes are decoded together with ENCODING, so the multi-byte sequences written above
		// rejoin into their characters.
		return new String(output.toByteArray(), ENCODING);
	}

	/**
	 * 从Unicode字符串转换为AS/400多字节EBCDIC
	 * 
	 * @param ccsid
	 * @param fromString
	 * @return
	 * @throws IOException
	 */
	public static byte[] unicodeToEBCDIC(int ccsid, String fromString) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The writer converts the whole string with the given CCSID; flush and close come before
		// toByteArray so that buffered bytes reach output.
		ConvTableWriter writer = new ConvTableWriter(output, ccsid);
		writer.write(fromString);
		writer.flush();
		writer.close();
		return output.toByteArray();
	}

	/**
	 * 从Unicode字符串转换为AS/400多字节EBCDIC(CCSID 935)
	 * 
	 * @param fromString
	 * @return
	 * @throws IOException
	 */
	public static byte[] unicodeToEBCDIC(String fromString) throws IOException {
		return unicodeToEBCDIC(935, fromString);
	}

	/**
	 * 定长的Ebcdic转换成Unicode
	 * 
	 * @param ccsid
	 * @param src
	 * @return
	 * @throws IOException
	 */
	public static String ebcdicToUnicodeFixedLength(int ccsid, byte[] src) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean start = false;// 中文模式开始标志
		int startPos = 0;
		int moreByte = 0;// 每补一个空格字节，需多计算一个字节
		// An '@' byte (0x40) is inserted just before each 0x0E and just after each 0x0F, and
		// moreByte counts these insertions.
		for (int i = 0; i < src.length; i++) {
			byte temp = src[i];
			// Inside shift mode, 0x00 bytes are overwritten with 0x20 in the caller's array before
			// the span is copied; nothing is copied until a 0x0F or the last byte, and then the
			// span from the 0x0E through that byte is written in one piece.
			if (start) {
				// 中文模式开始，应该遇到0F以中文模式结束
				if (temp == 0x0f || i == src.length - 1) {// 中文结束标志
					baos.write(src, startPos, i - startPos + 1);// 写入中文
					if (temp == 0x0f) {
						moreByte++;
						// 补一个空格(0x40)
						baos.write('@');
						// 中文模式结束
						startPos = i + 1;
						start = false;// 不进入中文模式
					} else {
						// 结尾
						break;
					}
				} else if (temp == 0x00) {
					// 空格转换
					src[i] = 0x20;
				}
			} else {
				// 中文模式结束，应该遇到0E以中文模式开始
				if (temp == 0x0e || i == src.length - 1) {// 中文开始标志
					// At a 0x0E the marker is left out of the single-byte span, since it is copied
					// later with the double-byte span; at the last byte, that byte is included.
					int length = temp == 0x0e ? i - startPos : i - startPos + 1;
					baos.write(src, startPos, length);// 写入英文
					if (temp == 0x0e) {
						// 补一个空格(0x40)
						baos.write('@');
						moreByte++;
						// 进入中文模式
						startPos = i;
						start = true;
					} else {
						break;
					}
				}
			}
		}
		// For src C1 0E xx yy 0F C2 (6 bytes), the writes are C1, '@', 0E xx yy 0F, '@', C2,
		// giving 8 bytes, which equals 6 plus moreByte 2; an unclosed trailing 0x0E, as in C1 0E,
		// writes 2 of the expected 3 bytes and throws.
		if (baos.size() != src.length + moreByte) {
			throw new IOException("输入ebcdic码解析错误，请检查：\n" + StringTool.toHexTable(src));
		}
		return ebcdicToUnicode(ccsid, baos.toByteArray());
	}

	static byte[] WHITE_SPACE_CHARS = { ' ', '\t', '\r', '\n', '\f' };

	/**
	 * Linear scan over the five ASCII whitespace bytes; non-ASCII bytes never match.
	 */
	static boolean isWhiteSpace(byte b) {
		boolean yes = false;
		for (int i = 0; i < WHITE_SPACE_CHARS.length; i++) {
			if (b == WHITE_SPACE_CHARS[i]) {
				yes = true;
				break;
			}
		}
		return yes;
	}

	/**
	 * Unicode转换成Ebcdic(及定长)
	 * 
	 * @param ccsid
	 * @param string
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public static byte[] unicodeToEbcdicFixedLength(int ccsid, String string, String encoding) throws IOException {
		// The string is first turned into bytes in encoding, so word and whitespace lengths are
		// measured in that encoding's bytes.
		byte[] bytes = string.getBytes(encoding);
		return unicodeToEbcdicFixedLength(ccsid, bytes, encoding);
	}

	/**
	 * Unicode转换成Ebcdic(及定长)
	 * 
	 * @param ccsid
	 * @param bytes
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public static byte[] unicodeToEbcdicFixedLength(int ccsid, byte[] bytes, String encoding) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int startPos = 0;
		int whiteNums = 0; // 单词间连续的空格数
		int whiteSpaceMore = 0; // 单词转码后增加的字节数，需从后面的空格中扣除
		String word = "";
		boolean isWhiteNow = false;
		// Input is split into words at whitespace bytes, and each word is encoded with
		// unicodeToEBCDIC when its first following whitespace byte appears; every whitespace byte
		// becomes '@' (0x40), less the bytes the words grew by.
		for (int i = 0; i < bytes.length; i++) {
			byte now = bytes[i];
			if (isWhiteSpace(now)) {
				if (isWhiteNow) {
					whiteNums++;
				} else {
					isWhiteNow = true;
					// A leading whitespace byte makes length 0 here, so an empty word is encoded.
					int length = i - startPos;
					word = new String(bytes, startPos, length, encoding);
					byte[] ebytes = unicodeToEBCDIC(ccsid, word);
					buf.write(ebytes);

					whiteSpaceMore += (ebytes.length - length); // 字节增多，则为正值
					whiteNums = 1; // 新的连续空格
				}
			} else {
				if (isWhiteNow) {
					startPos = i;
					isWhiteNow = false;
					// Example: a 2-byte word encoded to 4 bytes sets whiteSpaceMore to 2, so a
					// following run of 3 spaces yields 1 '@'; if the run is shorter than the
					// growth, the whole run is written and whiteSpaceMore is kept, so the
					// shortfall is charged to later runs.
					int whiteNumsToAppend = whiteNums - whiteSpaceMore;
					if (whiteNumsToAppend < 0) {
						whiteNumsToAppend = whiteNums;
					} else {
						// 空格数有富余
						whiteSpaceMore = 0;
					}
					for (int j = 0; j < whiteNumsToAppend; j++) {
						buf.write('@');
					}
					whiteNums = 0;
				}
			}
		}
		// A trailing run must cover whatever growth remains, or the method throws.
		if (isWhiteNow) {
			// 最后是空格
			int whiteNumsToAppend = whiteNums - whiteSpaceMore;
			if (whiteNumsToAppend < 0) {
				throw new IOException("词[" + word + "]后留的空格不足");
			}
			for (int j = 0; j < whiteNumsToAppend; j++) {
				buf.write('@');
			}
		} else {
			int length = bytes.length - startPos;
			word = new String(bytes, startPos, length, encoding);
			byte[] ebytes = unicodeToEBCDIC(ccsid, word);
			// This word's growth and any growth carried from earlier runs must fit.
			if (ebytes.length - length + whiteSpaceMore > 0) {
				throw new IOException("词[" + word + "]后的空格不足");
			}
			buf.write(ebytes);
		}
		return buf.toByteArray();
	}

	/**
	 * Sample run that encodes a string with two-space gaps under CCSID 935 and prints the hex
	 * table and the length.
	 */
	public static void main(String args[]) throws IOException {
		String s = "中  文  中";
		byte[] bt = unicodeToEbcdicFixedLength(935, s.getBytes(), "gbk");
		System.out.println(StringTool.toHexTable(bt));
		System.out.println(bt.length);
	}
}
