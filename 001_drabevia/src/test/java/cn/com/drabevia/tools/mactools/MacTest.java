/*
 * Checks two MAC helpers: MacTool's digit MAC and key_change, and MacToolDes. MacToolDes must
 * equal DES of the XOR of the data's 8-byte blocks.
 */
package cn.com.drabevia.tools.mactools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.drabevia.tools.encode.Des;

import org.junit.Test;

public class MacTest {

	@Test
	public void numericMacAndKeyChange() {
		byte[] mac = new MacTool("1234567a9".getBytes(), "2222222211111111".getBytes()).calculate();
		assertEquals("14680242", new String(mac));
		assertEquals("1111", new String(MacTool.key_change("226=".getBytes(), "337<".getBytes())));
	}

	@Test
	public void desMacOfXoredBlocks() throws Exception {
		byte[] key = "12345678".getBytes();
		MacToolDes mac = new MacToolDes();
		mac.resetKey(key);
		byte[] xor = new byte[8];
		byte[] data = "ABCDEFGHIJ".getBytes();
		// Folds ABCDEFGHIJ into eight bytes: xor[0] is A^I, xor[1] is B^J, and the rest keep C to
		// H.
		for (int i = 0; i < data.length; i++)
			xor[i % 8] ^= data[i];
		assertArrayEquals(new Des(key).encode(xor), mac.createMac(data));
	}
}
