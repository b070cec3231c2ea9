/*
 * Converts bytes between Latin-1 and EBCDIC code page 037 by decoding and re-encoding through a
 * Java String. It also converts mixed-language text through AS400EbcdicTool, which is given a
 * default-charset String or code page 935 bytes. The int[] overloads are byte arrays widened to
 * 0..255 by byteToInt and narrowed back by intToByte.
 */
package cn.com.drabevia.tools;

import cn.com.drabevia.tools.as400.AS400EbcdicTool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * ASCII与主机EBCDIC的转换工具
 */
public class EbcdicTool {

	/** 单字节EBCDIC代码页037 */
	private static final String CP037 = "Cp037";

	/** 每个字节转为0..255的整数 */
	public static int[] byteToInt(byte[] byData) {
		int[] nRet = new int[byData.length];
		for (int i = 0; i < byData.length; i++)
			nRet[i] = byData[i] & 0xff;
		return nRet;
	}

	public static byte[] intToByte(int[] nData) {
		byte[] byRet = new byte[nData.length];
		for (int i = 0; i < nData.length; i++)
			byRet[i] = (byte) nData[i];
		return byRet;
	}

	/** ASCII逐字节转为EBCDIC(037) */
	public static byte[] asciiToEbcd(byte[] byData) {
		// Both charsets use one byte per character, so the output is as long as the input.
		return convert(byData, "ISO-8859-1", CP037);
	}

	public static int[] asciiToEbcd(int[] nData) {
		return byteToInt(asciiToEbcd(intToByte(nData)));
	}

	/** EBCDIC(037)逐字节转为ASCII */
	public static byte[] ebcdToAscii(byte[] byData) {
		return convert(byData, CP037, "ISO-8859-1");
	}

	/** 可含中文的缺省字符集文本转为主机中英文混合EBCDIC, 中文以0x0E/0x0F包围 */
	public static int[] asciiToEbcdic(int[] nData) {
		try {
			// The bytes are decoded with the platform default charset before conversion; an
			// IOException becomes an unchecked IllegalArgumentException.
			return byteToInt(AS400EbcdicTool.StringToEBCDIC(new String(intToByte(nData))));
		} catch (IOException e) {
			throw new IllegalArgumentException("转换EBCDIC失败:" + e);
		}
	}

	/** 前nLen个字节的主机EBCDIC(935)转为缺省字符集文本 */
	public static byte[] ebcdicToAscii5(byte[] byData, int nLen) {
		byte[] byTmp = new byte[nLen];
		// An nLen larger than the array makes arraycopy throw IndexOutOfBoundsException; the
		// result is encoded with the default charset.
		System.arraycopy(byData, 0, byTmp, 0, nLen);
		try {
			return AS400EbcdicTool.ebcdicToUnicode(935, byTmp).getBytes();
		} catch (IOException e) {
			throw new IllegalArgumentException("转换EBCDIC失败:" + e);
		}
	}

	private static byte[] convert(byte[] byData, String sFrom, String sTo) {
		try {
			return new String(byData, sFrom).getBytes(sTo);
		} catch (UnsupportedEncodingException e) {
			// Only reached when the runtime lacks one of the named charsets.
			throw new IllegalStateException(e.toString());
		}
	}
}
