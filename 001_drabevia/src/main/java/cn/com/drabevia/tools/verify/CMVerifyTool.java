/*
 * Appends to the data its MD5 digest as text, computed with MessageDigest and formatted by
 * HSDes.AsctoHexString.
 */
package cn.com.drabevia.tools.verify;

import cn.com.drabevia.tools.StringTool;
import cn.com.drabevia.tools.encode.des.HSDes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 校验串生成工具
 */
public class CMVerifyTool {

	/**
	 * 在数据后追加校验串: 数据MD5的32位大写十六进制
	 */
	public static byte[] generateVerifyString(byte[] src) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(src);
			// The hex text is turned into bytes with the platform default charset before it is
			// appended.
			return StringTool.addBytes(src, HSDes.AsctoHexString(digest).getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
