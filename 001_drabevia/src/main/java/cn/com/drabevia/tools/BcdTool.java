/*
 * Packs hex digit characters two to a byte, and unpacks bytes back into uppercase digit
 * characters. The length-taking overloads wrap the basic ones: ascToBcd pads on the left with '0'
 * before packing, and bcdToAsc trims after unpacking.
 */
package cn.com.drabevia.tools;

/**
 * BCD压缩与解压工具
 */
public class BcdTool {

	/**
	 * The position of a digit in this string is its nibble value.
	 */
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * 每两个数字压缩为一个字节, 奇数个时补一个值为nFill的半字节
	 * @param byAsc 数字('0'-'9','A'-'F','a'-'f')
	 * @param nFill 补位值
	 * @param bLeft true-前补, false-后补
	 */
	public static byte[] ascToBcd(byte[] byAsc, int nFill, boolean bLeft) throws BcdToolException {
		int nOdd = byAsc.length % 2;
		int[] nNibble = new int[byAsc.length + nOdd];
		// With an odd count, the nFill nibble goes first or last. "123" with nFill 0 and bLeft
		// true gives nibbles 0,1,2,3, which become 0x01 0x23; with bLeft false and nFill 15 it
		// gives 0x12 0x3F.
		int nStart = (nOdd == 1 && bLeft) ? 1 : 0;
		if (nOdd == 1)
			nNibble[bLeft ? 0 : byAsc.length] = nFill;
		for (int i = 0; i < byAsc.length; i++) {
			// Uppercasing lets 'a'-'f' through. Bytes of 0x80 and above become chars that are not
			// in HEX, so they are rejected.
			int n = HEX.indexOf(Character.toUpperCase((char) byAsc[i]));
			if (n < 0)
				throw new BcdToolException("非法的BCD字符:" + (char) byAsc[i]);
			nNibble[nStart + i] = n;
		}
		byte[] byRet = new byte[nNibble.length / 2];
		for (int i = 0; i < byRet.length; i++)
			byRet[i] = (byte) (nNibble[2 * i] * 16 + nNibble[2 * i + 1]);
		return byRet;
	}

	/** 先前补'0'到nLen位再压缩 */
	public static byte[] ascToBcd(byte[] byAsc, int nFill, boolean bLeft, int nLen) throws BcdToolException {
		if (byAsc.length > nLen)
			throw new BcdToolException("数据超长:" + byAsc.length + ">" + nLen);
		byte[] byTmp = new byte[nLen];
		// The '0' padding always goes in front whatever bLeft is. "12" with nLen 5 becomes
		// "00012", then nibbles 0,0,0,0,1,2 with nFill 0 and bLeft true, giving 00 00 12.
		int nPad = nLen - byAsc.length;
		for (int i = 0; i < nPad; i++)
			byTmp[i] = '0';
		System.arraycopy(byAsc, 0, byTmp, nPad, byAsc.length);
		return ascToBcd(byTmp, nFill, bLeft);
	}

	/** 每个半字节解为一个字符 */
	public static byte[] bcdToAsc(byte[] byBcd, int nFill, boolean bLeft) throws BcdToolException {
		byte[] byRet = new byte[byBcd.length * 2];
		for (int i = 0; i < byBcd.length; i++) {
			// Masking after the shift removes sign extension, so 0xF3 gives 'F' and '3'.
			byRet[2 * i] = (byte) HEX.charAt((byBcd[i] >> 4) & 0x0f);
			byRet[2 * i + 1] = (byte) HEX.charAt(byBcd[i] & 0x0f);
		}
		return byRet;
	}

	/** 解压后保留nLen个字符, 多余的半字节bLeft为true时去掉前面的, 否则去掉后面的 */
	public static byte[] bcdToAsc(byte[] byBcd, int nFill, boolean bLeft, int nLen) throws BcdToolException {
		byte[] byAsc = bcdToAsc(byBcd, nFill, bLeft);
		if (nLen > byAsc.length || nLen < 0)
			throw new BcdToolException("数据长度不足:" + byAsc.length + "<" + nLen);
		byte[] byRet = new byte[nLen];
		// Example: bytes 01 23 with nLen 3 unpack to "0123". bLeft true keeps "123"; false keeps
		// "012".
		System.arraycopy(byAsc, bLeft ? byAsc.length - nLen : 0, byRet, 0, nLen);
		return byRet;
	}
}
