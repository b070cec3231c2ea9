package cn.com.drabevia.tools.verify;

import cn.com.drabevia.tools.StringTool;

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
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
				sb.append(StringTool.fill(Integer.toHexString(digest[i] & 0xff).toUpperCase(), '0', 2, true));
			return StringTool.addBytes(src, sb.toString().getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
