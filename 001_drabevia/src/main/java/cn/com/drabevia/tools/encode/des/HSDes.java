/*
 * A hex front end for HsDesCipher. encrypt runs the cipher with the flag true and returns
 * uppercase hex. decrypt parses the hex back to bytes, runs the cipher with the flag false and
 * trims the resulting string.
 */
package cn.com.drabevia.tools.encode.des;

public class HSDes {
	public static final String encrypt(byte[] key, byte[] src) {
		byte[] bRet = null;
		HsDesCipher cipher = new HsDesCipher();
		bRet = cipher.encrypt(true, key, src);
		String hexStr = AsctoHexString(bRet);
		return hexStr.toUpperCase();
	}

	public static final String decrypt(byte[] key, byte[] srcHex) {
		byte[] bRet = null;
		byte[] src = HextoAscByte(new String(srcHex));
		HsDesCipher cipher = new HsDesCipher();
		bRet = cipher.encrypt(false, key, src);
		// trim also drops zero bytes and other characters up to space at both ends.
		return new String(bRet).trim();
	}

	public static String AsctoHexString(byte[] bt) {
		StringBuffer sb = new StringBuffer();
		String hex;
		for (int i = 0; i < bt.length; i++) {
			// The mask maps the byte to 0–255, so -1 becomes "ff" and 10 becomes "a", which is
			// padded to "0a".
			hex = Integer.toHexString(0x00ff & bt[i]);
			if (hex.length() == 1) {
				sb.append("0");
			}
			sb.append(hex);
		}
		hex = sb.toString().toUpperCase();
		return hex;
	}

	public static byte[] HextoAscByte(String sHex) {
		// An odd final character is ignored; "FF" parses to 255 and casts to byte -1.
		int nLen = sHex.length() / 2;
		byte[] byRet = new byte[nLen];
		String sTmp = "";
		for (int i = 0; i < nLen; i++) {
			sTmp = sHex.substring(i * 2, i * 2 + 2);
			byRet[i] = (byte) Integer.parseInt(sTmp, 16);
		}
		return byRet;
	}

	public static void main(String args[]) {
		String key = "handsome";
		String src = "ABCDEFGH12";
		String str = null;
		
		System.out.println("原文：\n" + src);
		str = encrypt(key.getBytes(), src.getBytes());
		System.out.println("加密后：\n" + str);
		str = decrypt(key.getBytes(), str.getBytes());
		System.out.println("解密后：\n" + str);
	}
}
