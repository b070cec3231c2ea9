/*
 * Groups string and byte helpers: padding delegates to Analyzer and Analyzer2_ISO8583,
 * concatenation delegates to DsrPacker, and tokenizing and hex dumps are done here. The dump
 * methods build each byte's two digits through toHex, which pads with fill.
 */
package cn.com.drabevia.tools;

import cn.com.drabevia.tools.dsr.DsrPacker;
import cn.com.drabevia.tools.iso8583.Analyzer;
import cn.com.drabevia.tools.iso8583.Analyzer2_ISO8583;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具类
 */
public class StringTool {

	/** 按字符数填充到nLen, bLeft为true时填在前面; 超长时原样返回 */
	public static String fill(String sSource, char ch, int nLen, boolean bLeft) {
		return Analyzer.fillChar(sSource, ch, nLen, bLeft);
	}

	/** 按缺省字符集的字节数填充到nLen, bLeft为true时填在前面; 超长时原样返回 */
	public static String fillChar(String sSource, char ch, int nLen, boolean bLeft) {
		return Analyzer2_ISO8583.fillChar(sSource, ch, nLen, bLeft);
	}

	/** 按分隔符拆分字符串 */
	public static String[] getTokens(String sSource, String sDelim) {
		List lsToken = new ArrayList();
		int nStart = 0;
		int nPos;
		// Empty tokens are kept: "a,,b" split on "," gives "a", "" and "b"; "a," gives "a" and "";
		// text without the delimiter gives one token.
		while ((nPos = sSource.indexOf(sDelim, nStart)) >= 0) {
			lsToken.add(sSource.substring(nStart, nPos));
			nStart = nPos + sDelim.length();
		}
		lsToken.add(sSource.substring(nStart));
		return (String[]) lsToken.toArray(new String[lsToken.size()]);
	}

	/** 连接两个字节数组 */
	public static byte[] addBytes(byte[] bySrc, byte[] byAdd) {
		return DsrPacker.appendBytes(bySrc, byAdd);
	}

	/** 十六进制输出, 每行nLine个字节 */
	public static String formatInHex(byte[] byData, int nLine) {
		StringBuffer sbRet = new StringBuffer();
		for (int i = 0; i < byData.length; i++) {
			sbRet.append(toHex(byData[i]));
			// A newline follows every nLine-th byte and the last byte. Three bytes with nLine 2
			// give "01 02\n03\n"; empty input gives "".
			sbRet.append((i + 1) % nLine == 0 || i == byData.length - 1 ? '\n' : ' ');
		}
		return sbRet.toString();
	}

	/** 十六进制表, 每行16个字节: 偏移量、十六进制、可显示字符 */
	public static String toHexTable(byte[] byData) {
		StringBuffer sbRet = new StringBuffer();
		for (int nLine = 0; nLine < byData.length; nLine += 16) {
			// The offset is uppercase hex passed through fill with '0' to width 8.
			sbRet.append(fill(Integer.toHexString(nLine).toUpperCase(), '0', 8, true)).append(": ");
			StringBuffer sbChar = new StringBuffer();
			for (int i = nLine; i < nLine + 16; i++) {
				if (i < byData.length) {
					sbRet.append(toHex(byData[i])).append(' ');
					// Bytes are signed, so 0x80-0xFF are negative and shown as '.' together with
					// control bytes.
					sbChar.append(byData[i] >= 0x20 && byData[i] < 0x7f ? (char) byData[i] : '.');
				} else {
					// Each missing byte in the last short line gets three spaces, so the character
					// column stays aligned.
					sbRet.append("   ");
				}
			}
			sbRet.append(' ').append(sbChar).append('\n');
		}
		return sbRet.toString();
	}

	private static String toHex(byte b) {
		// Masking avoids sign extension: byte 0xFF gives "ff" and then "FF".
		return fill(Integer.toHexString(b & 0xff).toUpperCase(), '0', 2, true);
	}
}
