/*
 * Wraps single DES in ECB mode without padding, and builds three things on it: a chained mode
 * whose first block has no IV, a length-keeping variant for inputs that are not a multiple of 8,
 * and two-key triple DES. The constructor sets the Cipher and the instance key. encode and decode
 * reinitialise that one Cipher on every call, and every other method reaches DES only through
 * them. The triple-DES methods swap the instance key through resetKey and put it back after the
 * last step.
 */
package cn.com.drabevia.tools.encode;

import cn.com.drabevia.tools.StringTool;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Des {

	/**
	 * A single Cipher is shared by encode and decode, and each call reinitialises it, so its mode
	 * is whatever the last call set.
	 */
	private Cipher cipher;
	/**
	 * This is the key encode and decode use; resetKey and the triple-DES methods replace it.
	 */
	private SecretKey deskey;

	/**
	 * DESKeySpec reads the first 8 bytes of bKey and throws for fewer; such failures are only
	 * printed here, so the fields stay null.
	 */
	public Des(byte[] bKey) {
		try {
			DESKeySpec desKeySpec = new DESKeySpec(bKey);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			deskey = keyFactory.generateSecret(desKeySpec);
			cipher = Cipher.getInstance(NAME);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
	}

	public void resetKey(byte[] bKey) throws EncryptException {
		try {
			DESKeySpec desKeySpec = new DESKeySpec(bKey);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			deskey = keyFactory.generateSecret(desKeySpec);
		} catch (InvalidKeyException e) {
			throw new EncryptException("无此密钥", e);
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptException("无此加密规则", e);
		} catch (InvalidKeySpecException e) {
			throw new EncryptException("无此密钥", e);
		}
	}

	/**
	 * The NoPadding cipher needs bIn to be a multiple of 8 bytes; any other length fails in
	 * doFinal and comes back wrapped as EncryptException.
	 */
	public byte[] encode(byte[] bIn) throws EncryptException {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, deskey);
			return cipher.doFinal(bIn);

		} catch (Exception e) {
			throw new EncryptException("加密失败", e);
		}
	}

	public byte[] decode(byte[] bIn) throws EncryptException {
		try {
			cipher.init(Cipher.DECRYPT_MODE, deskey);
			return cipher.doFinal(bIn);

		} catch (Exception e) {
			throw new EncryptException("解密失败", e);
		}
	}

	/**
	 * Reverses desEnc. For 13 bytes, slen is 5 and dlen is 8: bytes 5–12 are decrypted into left,
	 * bytes 0–4 plus left 0–2 rebuild the chained block for desDecKey, and left 3–7 become the
	 * last 5 output bytes.
	 */
	public byte[] desDec(byte[] bIn) throws EncryptException {

		byte[] left;
		byte[] des;
		byte[] ret;

		int len = bIn.length;
		int slen = len % 8;
		int dlen = len - slen;

		if (slen == 0)
		{
			return desDecKey(bIn);
		} else
		{
			// the last 8 bytes overlap the final full block; decrypt them first
			left = new byte[8];
			System.arraycopy(bIn, len - 8, left, 0, 8);
			left = decode(left);

			des = new byte[dlen];
			System.arraycopy(bIn, 0, des, 0, dlen - 8 + slen);
			System.arraycopy(left, 0, des, dlen - 8 + slen, 8 - slen);
			des = desDecKey(des);
			ret = new byte[len];
			System.arraycopy(des, 0, ret, 0, dlen);
			System.arraycopy(left, 8 - slen, ret, dlen, slen);

			return ret;
		}
	}

	/**
	 * For 13 bytes, bytes 0–7 are chain-encrypted. Ciphertext bytes 5–7 plus input bytes 8–12 are
	 * then encrypted again as the final block, and only ciphertext bytes 0–4 precede it. A length
	 * that is not a multiple of 8 needs at least 8 bytes, because the copies reach 8 bytes back
	 * from the end.
	 */
	public byte[] desEnc(byte[] bIn) throws EncryptException {
		byte[] left;
		byte[] des;
		byte[] ret;

		int len = bIn.length;
		int slen = len % 8;
		int dlen = len - slen;

		if (slen == 0)
		{
			return desEncKey(bIn);
		} else
		{
			des = new byte[dlen];
			System.arraycopy(bIn, 0, des, 0, dlen);
			des = desEncKey(des);

			// re-encrypt the tail together with the end of the last full block so the output keeps the input length
			left = new byte[8];
			System.arraycopy(des, dlen - 8 + slen, left, 0, 8 - slen);
			System.arraycopy(bIn, len - slen, left, 8 - slen, slen);
			left = encode(left);

			ret = new byte[len];
			System.arraycopy(des, 0, ret, 0, len - 8);
			System.arraycopy(left, 0, ret, len - 8, 8);

			return ret;
		}
	}

	/**
	 * Two-key triple DES: encrypt with the first 8 key bytes, decrypt with the last 8, then
	 * encrypt with the first 8 again.
	 */
	public byte[] des3Enc(byte[] bIn, byte[] key) throws EncryptException {

		if (key.length != 16) {
			throw new EncryptException("Des3密钥长度不正确,应为16位");
		}

		byte[] key1 = new byte[8];
		byte[] key2 = new byte[8];

		System.arraycopy(key, 0, key1, 0, 8);
		System.arraycopy(key, 8, key2, 0, 8);

		byte[] bEnc = bIn;

		// zero-pad to a multiple of 8 bytes
		if (bIn.length % 8 != 0)
		{
			// For 13 bytes, n is 1 and the buffer grows to 16, with the added bytes left zero.
			int n = bIn.length / 8;
			int len = n * 8 + 8;
			bEnc = new byte[len];
			System.arraycopy(bIn, 0, bEnc, 0, bIn.length);
		}

		// the instance key is put back afterwards
		SecretKey key0 = deskey;
		resetKey(key1);
		bEnc = encode(bEnc);
		resetKey(key2);
		bEnc = decode(bEnc);
		resetKey(key1);
		bEnc = encode(bEnc);
		// The key is put back only when every step succeeds; if one throws, deskey keeps the last
		// half that was set.
		deskey = key0;
		return bEnc;
	}

	public byte[] des3Dec(byte[] bIn, byte[] key) throws EncryptException {
		if (key.length != 16) {
			throw new EncryptException("Des3密钥长度不正确,应为16位");
		}

		byte[] key1 = new byte[8];
		byte[] key2 = new byte[8];

		System.arraycopy(key, 0, key1, 0, 8);
		System.arraycopy(key, 8, key2, 0, 8);

		byte[] bEnc = bIn;

		if (bIn.length % 8 != 0) {
			throw new EncryptException("Des3数据长度非法, 应为能被8整除的长度");
		} else {
			SecretKey key0 = deskey;
			resetKey(key1);
			bEnc = decode(bEnc);
			resetKey(key2);
			bEnc = encode(bEnc);
			resetKey(key1);
			bEnc = decode(bEnc);
			deskey = key0;
		}

		// strip trailing zero padding
		int i = 0;
		// The loop stops at index 0, so at least one byte is kept; zero bytes that ended the
		// original data are removed along with the padding.
		for (i = bEnc.length - 1; i > 0 && bEnc[i] == 0; i--)
			;

		byte[] ret = new byte[i + 1];
		System.arraycopy(bEnc, 0, ret, 0, ret.length);

		return ret;
	}

	/**
	 * Walks backwards so that the previous ciphertext block, which each decrypted block is XORed
	 * with, is still untouched in dest. The first block is only decrypted.
	 */
	private byte[] desDecKey(byte[] in) throws EncryptException {
		int len = in.length;

		byte[] dest = new byte[len];
		System.arraycopy(in, 0, dest, 0, len);
		byte[] tmp;

		for (int i = len - 8; i >= 0; i -= 8) {
			tmp = new byte[8];
			System.arraycopy(dest, i, tmp, 0, 8);
			tmp = decode(tmp);
			System.arraycopy(tmp, 0, dest, i, 8);
			if (i > 0) {
				for (int j = 0; j < 8; j++) {
					dest[i + j] = (byte) (dest[i + j] ^ dest[i + j - 8]);
				}
			}
		}
		return dest;
	}

	/**
	 * The first block is encrypted as is. dest is overwritten in place, so dest[i-8] already holds
	 * ciphertext when block i is XORed.
	 */
	private byte[] desEncKey(byte[] in) throws EncryptException {
		int len = in.length;

		byte[] dest = new byte[len];
		System.arraycopy(in, 0, dest, 0, len);
		byte[] tmp;

		// each block is XORed with the previous ciphertext block before encryption
		for (int i = 0; i < len; i += 8) {
			tmp = new byte[8];
			if (i > 0) {
				for (int j = 0; j < 8; j++) {
					dest[i + j] = (byte) (dest[i + j] ^ dest[i + j - 8]);
					tmp[j] = dest[i + j];
				}
			} else {
				System.arraycopy(dest, 0, tmp, 0, 8);
			}
			tmp = encode(tmp);
			System.arraycopy(tmp, 0, dest, i, 8);
		}
		return dest;
	}

	private static final String NAME = "DES/ECB/NoPadding";

	public static void main(String[] args) throws EncryptException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException {

		Des des = new Des("0123456790".getBytes());
		String test = "abcdefghabcdefghijsd云南adflks中文444444445678a";
		byte[] key = "0123456789012345".getBytes();
		byte[] des3 = des.des3Enc(test.getBytes("UTF-8"), key);
		System.out.println(new String(des3));
		System.out.println(StringTool.toHexTable(des3));
		des3 = des.des3Dec(des3, key);
		System.out.println(new String(des3));
		byte key1[] = "012345678901234501234567".getBytes();
		try {
			SecretKey deskey = new SecretKeySpec(key1,
					"DESede");
			// The 24-byte key repeats its first 8 bytes at the end, the same layout des3Enc builds
			// from 16 bytes; the padding here is PKCS5 rather than zeros.
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, deskey);
			byte[] bRet = cipher.doFinal(test.getBytes());
			System.out.println(StringTool.toHexTable(bRet));

			cipher.init(Cipher.DECRYPT_MODE, deskey);
			bRet = cipher.doFinal(bRet);
			System.out.println(new String(bRet));
			System.out.println(StringTool.toHexTable(bRet));

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		// The text is exactly 16 bytes, so the NoPadding cipher takes it as two blocks.
		String text = "1111222255556666";

		byte[] des2 = des.encode(text.getBytes());
		System.out.println(StringTool.toHexTable(des2));
		des2 = des.decode(des2);
		System.out.println(new String(des2));
	}
}
