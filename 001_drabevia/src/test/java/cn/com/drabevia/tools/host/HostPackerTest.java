/*
 * Checks HostPacker. It builds a mainframe record from a field table loaded out of XML, exchanges
 * it with a local MainframeHostStub, and maps the reply back into XML. Each field's 备用 holds a
 * type code and a second value. Only fields whose second value is 2 or 3 reach the reply XML.
 * Values are set by position. build writes a 16-byte EBCDIC header and then each field's bytes in
 * order. The static coding and decoding convert one value to or from a fixed byte length per type.
 */
package cn.com.drabevia.tools.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.stubs.MainframeHostStub;
import cn.com.drabevia.tools.EbcdicTool;

import java.net.Socket;

import org.junit.Test;

public class HostPackerTest {

	private static final String CFG = "<?xml version='1.0' encoding='UTF-8'?><Trade><Config><UpData>"
			+ "<Field 名称='HOSTTRAN' 位置='0' 长度='1' 备用=''/>"
			+ "<Field 名称='账号' 位置='1' 长度='6' 备用='1,1'/>"
			+ "<Field 名称='户名' 位置='2' 长度='12' 备用='2,3'/>"
			+ "<Field 名称='金额' 位置='3' 长度='4' 备用='3,3'/>"
			+ "<Field 名称='余额' 位置='4' 长度='5' 备用='4,2'/>"
			+ "<Field 名称='标志' 位置='5' 长度='2' 备用='d,1'/>"
			+ "<Field 名称='密钥' 位置='6' 长度='2' 备用='7,0'/>"
			+ "<Field 名称='校验' 位置='7' 长度='2' 备用='d,2'/>"
			+ "<Field 名称='积分' 位置='8' 长度='4' 备用='a,3'/>"
			+ "<Field 名称='次数' 位置='9' 长度='3' 备用='4,3'/>"
			+ "</UpData></Config></Trade>";

	@Test
	public void buildsExchangesAndAnalyses() throws Exception {
		HostPacker host = new HostPacker();
		host.loadFieldDefine(CFG, "/Trade/Config/UpData/Field");
		host.setByPos(1, "620001");
		host.setByPos(2, "张三abc");
		host.setByPos(3, "-12345");
		host.setByPos(5, "0A1b");
		host.setByPos(8, "+123");
		host.setByPos(9, "-123");
		byte[] byUp = host.build();
		// Position 0 only names the transaction for the header. The nine other fields add 40 bytes
		// to the 16-byte header, 56 in all, and the header's 0052 equals that total less four.
		assertEquals(16 + 6 + 12 + 4 + 5 + 2 + 2 + 2 + 4 + 3, byUp.length);
		assertEquals("EMULHOSTTRAN0052", new String(EbcdicTool.ebcdToAscii(subArray(byUp, 0, 16))));
		// 金额 starts at offset 16 + 6 + 12 = 34. As type 3, -12345 is packed decimal, two digits
		// per byte, with the last nibble D for the minus sign.
		assertArrayEquals(new byte[] { 0x00, 0x12, 0x34, 0x5D }, subArray(byUp, 34, 4));
		// 标志 starts at offset 34 + 4 + 5 = 43. As type d, the hex text 0A1b becomes the two bytes
		// 0x0A and 0x1B.
		assertArrayEquals(new byte[] { 0x0A, 0x1B }, subArray(byUp, 43, 2));

		MainframeHostStub stub = new MainframeHostStub(0);
		stub.start();
		host.analyse(HostPacker.exchange(byUp, "127.0.0.1", stub.getPort(), 5000, 1));
		XmlTool xtl = new XmlTool();
		xtl.xmlDocumentCreate("<Trade><DownData/></Trade>");
		host.dataToXml(xtl, "/Trade/DownData");
		assertEquals("张三abc", xtl.xmlQuery("/Trade/DownData/户名/@值"));
		assertEquals("-12345", xtl.xmlQuery("/Trade/DownData/金额/@值"));
		// 余额 was never set and reads back as 0. 账号 has the second value 1 and is left out.
		assertEquals("0", xtl.xmlQuery("/Trade/DownData/余额/@值"));
		assertEquals(0, xtl.xmlCountElement("/Trade/DownData/账号"));
		// 校验 was never set either, so its two zero bytes read back as hex 0000.
		assertEquals("0000", xtl.xmlQuery("/Trade/DownData/校验/@值"));
		// Type a drops the sign, so +123 comes back as 123. Type 4 keeps -123.
		assertEquals("123", xtl.xmlQuery("/Trade/DownData/积分/@值"));
		assertEquals("-123", xtl.xmlQuery("/Trade/DownData/次数/@值"));
		// The filled document must serialise and parse again.
		new XmlTool().xmlDocumentCreate(xtl.xmlToStream());

		Socket sock = new Socket("127.0.0.1", stub.getPort());
		host.analyse(HostPacker.exchange(byUp, sock, 5000, 1));
		// xtl was filled once, with one element for each of the six fields whose second 备用 value
		// is 2 or 3.
		assertEquals(6, xtl.xmlCountElement("/Trade/DownData/*"));
	}

	@Test
	public void codingAndDecodingKeepEveryType() throws Exception {
		// Each row gives type, value, byte length and expected decoding. Type 3 fits four digits
		// into three bytes, and type b fits -123 into two. Type 9 decodes 123 as -123, type a
		// drops the sign, and type 4 keeps an explicit plus. Type 8 fits 14 digits into 9 bytes.
		// Type d reads text as hex, so AB fills one byte plus a zero byte and decodes as AB00.
		roundTrip('1', "abc", 5, "abc");
		roundTrip('2', "AB中文12 x", 14, "AB中文12 x");
		roundTrip('3', "-123", 3, "-123");
		roundTrip('3', "1234", 3, "1234");
		roundTrip('b', "-123", 2, "-123");
		roundTrip('9', "123", 3, "-123");
		roundTrip('a', "-12345", 4, "12345");
		roundTrip('4', "-123", 3, "-123");
		roundTrip('4', "+45", 4, "+45");
		roundTrip('4', "45", 4, "45");
		roundTrip('4', "0", 3, "0");
		roundTrip('7', "xyz", 3, "xyz");
		roundTrip('8', "12345678901234", 9, "12345678901234");
		roundTrip('d', "AB", 2, "AB00");
	}

	@Test
	public void codingRejectsWrongLengthsAndTypes() {
		// Each case is too long for its length or uses the unknown type x. Types 7 and 8 also
		// reject values shorter than the length.
		expectError('1', "abcdef", 5);
		expectError('2', "中文中文", 5);
		expectError('3', "12345", 2);
		expectError('4', "-12345", 4);
		expectError('4', "12345", 4);
		expectError('7', "xy", 3);
		expectError('8', "123", 9);
		expectError('d', "ABC", 2);
		expectError('x', "1", 1);
	}

	/**
	 * The coded length must equal len, and decoding must give expected. The type and value label
	 * any failure.
	 */
	private static void roundTrip(char type, String value, int len, String expected) throws Exception {
		byte[] coded = HostPacker.coding(value.getBytes(), type, len);
		assertEquals(type + value, len, coded.length);
		assertEquals(type + value, expected, new String(HostPacker.decoding(coded, type, len)));
	}

	private static void expectError(char type, String value, int len) {
		try {
			HostPacker.coding(value.getBytes(), type, len);
			fail(type + value);
		} catch (HostPackException e) {
		}
	}

	private static byte[] subArray(byte[] b, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}
}
