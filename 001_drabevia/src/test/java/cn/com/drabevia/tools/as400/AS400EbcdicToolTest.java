/*
 * Checks AS400 EBCDIC conversion in both directions. Variable-length conversion of mixed ASCII and
 * Chinese text changes the byte count. Fixed-length conversion under code page 935 must keep the
 * input's byte count, or fail.
 */
package cn.com.drabevia.tools.as400;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class AS400EbcdicToolTest {

	@Test
	public void convertsMixedTextBothWays() throws Exception {
		byte[] ebcdic = AS400EbcdicTool.StringToEBCDIC("AB中文12 x");
		// The two Chinese characters become four bytes between 0x0E and 0x0F. So 2 + 1 + 4 + 1 + 4
		// = 12 bytes come out of eight characters.
		assertArrayEquals(new byte[] { (byte) 0xC1, (byte) 0xC2, 0x0E, 0x5B, (byte) 0xCF, 0x57, (byte) 0xC3, 0x0F,
				(byte) 0xF1, (byte) 0xF2, 0x40, (byte) 0xA7 }, ebcdic);
		assertEquals("AB中文12 x", AS400EbcdicTool.ebcdicToUnicode(ebcdic));
		assertArrayEquals(new byte[] { (byte) 0xC1 }, AS400EbcdicTool.unicodeToEBCDIC("A"));
	}

	@Test
	public void fixedLengthKeepsTheByteCount() throws Exception {
		byte[] gbk = "中  文  中  ab".getBytes("GBK");
		byte[] ebcdic = AS400EbcdicTool.unicodeToEbcdicFixedLength(935, gbk, "GBK");
		assertEquals(gbk.length, ebcdic.length);
		// The round trip is compared after trimming and collapsing runs of spaces, because only
		// the words and their order are checked.
		assertEquals("中 文 中 ab", AS400EbcdicTool.ebcdicToUnicodeFixedLength(935, ebcdic).trim().replaceAll(" +", " "));
		// These inputs have fewer spaces after their Chinese characters than the passing case.
		// Each must throw an IOException whose message holds 空格不足.
		for (String s : new String[] { "中文", "中文 ab" }) {
			try {
				AS400EbcdicTool.unicodeToEbcdicFixedLength(935, s, "GBK");
				fail(s);
			} catch (IOException e) {
				assertTrue(e.getMessage().contains("空格不足"));
			}
		}
	}
}
