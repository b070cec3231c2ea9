/*
 * Runs the Des class in one direction chosen by bEncrypt. Encryption pads zeros to whole 8-byte
 * blocks; decryption passes the data through unchanged and strips no padding.
 */
package cn.com.drabevia.tools.encode.des;

import cn.com.drabevia.tools.encode.Des;
import cn.com.drabevia.tools.encode.EncryptException;

/**
 * DES/ECB加解密, 加密时数据后补0x00到8的倍数
 */
public class HsDesCipher {
	public byte[] encrypt(boolean bEncrypt, byte[] key, byte[] src) {
		Des des = new Des(key);
		try {
			if (!bEncrypt) {
				return des.decode(src);
			}
			// Rounds up to a multiple of 8, e.g. 13 bytes become 16, while 16 stays 16.
			byte[] bData = new byte[(src.length + 7) / 8 * 8];
			System.arraycopy(src, 0, bData, 0, src.length);
			return des.encode(bData);
		} catch (EncryptException e) {
			throw new IllegalArgumentException("DES运算失败:" + e.getException());
		}
	}
}
