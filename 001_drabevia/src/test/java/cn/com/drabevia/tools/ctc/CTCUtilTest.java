/*
 * Checks that Chinese characters and four-digit telegraph codes convert into each other, with
 * other characters passing through as they are.
 */
package cn.com.drabevia.tools.ctc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CTCUtilTest {

	@Test
	public void convertsTextToTelegraphCodesAndBack() {
		assertEquals("00220948036439348093", CTCUtil.char2Code("中国共产党"));
		assertEquals("中国共产党", CTCUtil.code2Char("00220948036439348093"));
		assertEquals("0022A1", CTCUtil.char2Code("中A1"));
		// Seven digits are not a whole number of codes, so the string comes back untouched. In the
		// next line, 9999 matches no character and stays as digits.
		assertEquals("0022094", CTCUtil.code2Char("0022094"));
		assertEquals("中9999", CTCUtil.code2Char("00229999"));
	}
}
