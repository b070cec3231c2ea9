/*
 * Checks the encryption helpers against each other and against the JCE DES cipher. It covers Aha
 * marker-based encryption of strings and files, Des in block mode, any-length mode and triple DES,
 * Des3's single-block output, and HSDes hex output. jceDes is the reference: DES in ECB mode with
 * no padding under KEY. Anything compared with it must therefore be whole 8-byte blocks.
 */
package cn.com.drabevia.tools.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import cn.com.drabevia.tools.encode.des.HSDes;
import cn.com.drabevia.tools.file.NIOFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncodeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Eight bytes, the DES key size, shared by Des, Des3 and the JCE reference.
	 */
	private static final byte[] KEY = "01234567".getBytes();

	@Test
	public void ahaEncryptsStringsAndFilesOnce() throws Exception {
		AhaAlgorithm aha = new AhaAlgorithm();
		byte[] plain = "1800007831113910008485 中文".getBytes();
		byte[] enc = aha.encryptString(AhaAlgorithm.ENCRYPTION_ACTION, plain);
		// Encryption adds nine bytes, and the result starts with 'y'. Encrypting that result again
		// returns it unchanged. Decrypting plain text also returns it unchanged, so each action
		// takes effect at most once.
		assertEquals(plain.length + 9, enc.length);
		assertEquals('y', enc[0]);
		assertArrayEquals(enc, aha.encryptString(AhaAlgorithm.ENCRYPTION_ACTION, enc));
		assertArrayEquals(plain, aha.encryptString(AhaAlgorithm.DECRYPTION_ACTION, enc));
		assertArrayEquals(plain, aha.encryptString(AhaAlgorithm.DECRYPTION_ACTION, plain));

		File src = tmp.newFile("src.log");
		File enced = tmp.newFile("enc.log");
		File back = tmp.newFile("back.log");
		byte[] data = new byte[4000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		NIOFileUtil.writeToFile(src, data);
		// encryptFile returns 0 on success. It returns 2 when the source is already encrypted. It
		// returns 1 when decrypting a file that is not encrypted, when the source does not exist,
		// or when the target lies under a regular file.
		assertEquals(0, aha.encryptFile(AhaAlgorithm.ENCRYPTION_ACTION, src, enced));
		assertEquals(2, aha.encryptFile(AhaAlgorithm.ENCRYPTION_ACTION, enced, back));
		assertEquals(1, aha.encryptFile(AhaAlgorithm.DECRYPTION_ACTION, src, back));
		assertEquals(0, aha.encryptFile(AhaAlgorithm.DECRYPTION_ACTION, enced, back));
		assertArrayEquals(data, NIOFileUtil.readAllDataFromFile(back));
		assertEquals(1, aha.encryptFile(AhaAlgorithm.ENCRYPTION_ACTION, new File(back.getParentFile(), "none"), back));
		assertEquals(1, aha.encryptFile(AhaAlgorithm.ENCRYPTION_ACTION, src, new File(back, "x")));
	}

	@Test
	public void desEncodesBlocksAndAnyLength() throws Exception {
		Des des = new Des(KEY);
		byte[] block = "1111222255556666".getBytes();
		// encode on whole blocks gives exactly the JCE ECB output, and decode inverts it.
		assertArrayEquals(jceDes(block), des.encode(block));
		assertArrayEquals(block, des.decode(des.encode(block)));

		byte[] odd = "abcdefghijklm".getBytes();
		// desEnc keeps any length, 13 bytes in and 13 out. Even on a whole block its output
		// differs from encode.
		byte[] enc = des.desEnc(odd);
		assertEquals(odd.length, enc.length);
		assertArrayEquals(odd, des.desDec(enc));
		assertArrayEquals(block, des.desDec(des.desEnc(block)));
		assertFalse(Arrays.equals(des.encode(block), des.desEnc(block)));
		try {
			// encode rejects 13 bytes, which is not a multiple of eight.
			des.encode(odd);
			fail();
		} catch (EncryptException e) {
		}

		byte[] key16 = "7654321089012345".getBytes();
		byte[] text = "abcdefghabcdefghijsd云南".getBytes("UTF-8");
		// Triple DES with a 16-byte key turns the 26-byte UTF-8 text into 32 bytes. An 8-byte key
		// is rejected, and so is decrypting the raw 26-byte text.
		byte[] enc3 = des.des3Enc(text, key16);
		assertEquals(32, enc3.length);
		assertArrayEquals(text, des.des3Dec(enc3, key16));
		// After the triple DES calls, encode still matches the JCE output under KEY, so those
		// calls leave this object's key as it was.
		assertArrayEquals(jceDes(block), des.encode(block));
		try {
			des.des3Enc(text, KEY);
			fail();
		} catch (EncryptException e) {
		}
		try {
			des.des3Dec(text, key16);
			fail();
		} catch (EncryptException e) {
		}
	}

	@Test
	public void des3EncryptsOneBlockInJava() throws Exception {
		byte[] text = "abcdefgh".getBytes();
		// System.out is captured to check that Des3.DES prints nothing. The finally block restores
		// it even when the assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			assertArrayEquals(jceDes(text), new Des3().DES(text, KEY));
		} finally {
			System.setOut(out);
		}
		assertEquals(0, printed.size());
	}

	@Test
	public void hsDesEncryptsToHexAndBack() throws Exception {
		// Ten bytes of data are padded with NUL to 16, encrypted under the 8-byte key, and shown
		// as 32 hex characters. decrypt drops the padding again.
		String sHex = HSDes.encrypt("handsome".getBytes(), "ABCDEFGH12".getBytes());
		assertEquals(32, sHex.length());
		assertEquals(sHex, HSDes.AsctoHexString(new Des("handsome".getBytes()).encode("ABCDEFGH12\0\0\0\0\0\0".getBytes())));
		assertEquals("ABCDEFGH12", HSDes.decrypt("handsome".getBytes(), sHex.getBytes()));
	}

	private static byte[] jceDes(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"));
		return cipher.doFinal(data);
	}
}
