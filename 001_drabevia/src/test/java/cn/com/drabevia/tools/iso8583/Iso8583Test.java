/*
 * Checks three ISO 8583 style packers that share a field map, written to a temporary XML file
 * before each test. Analyzer builds and parses text messages made of a head, a hex bitmap and
 * fields. Analyzer2_ISO8583 adds a binary form. N8583Tool handles BCD fields defined in code. Each
 * FIELD gives bit position, type, pack_len for the digits of a length prefix (0 for fixed), and
 * the maximum length. Building writes head, bitmap, then each set field in bit order. Analysing
 * reads the bitmap and splits the rest back into fields.
 */
package cn.com.drabevia.tools.iso8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.tools.file.NIOFileUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Iso8583Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File map;

	@Before
	public void writeMap() throws Exception {
		// int fields are left-padded with zeros and char fields with trailing spaces. Fields with
		// a pack_len get a length prefix of that many digits.
		String xml = "<?xml version='1.0' encoding='UTF-8'?><ISO8583>"
				+ field(3, "int", 0, 6, "交易代码")
				+ field(8, "char", 0, 6, "网点号") + field(17, "char", 2, 20, "交易账号")
				+ field(35, "hex", 2, 37, "二磁道") + field(40, "char", 3, 30, "公司名称") + field(52, "hex", 0, 4, "密码")
				+ field(70, "int", 0, 8, "最后交易日期") + "</ISO8583>";
		map = tmp.newFile("map.xml");
		NIOFileUtil.writeToFile(map, xml.getBytes("UTF-8"));
	}

	private static String field(int nPos, String sType, int nHeadLen, int nLen, String sDesc) {
		return "<FIELD position='" + nPos + "' type='" + sType + "' pack_len='" + nHeadLen + "' length='" + nLen
				+ "' describle='" + sDesc + "'/>";
	}

	@Test
	public void analyzerBuildsAndAnalyzesText() throws Exception {
		Analyzer a = new Analyzer(map);
		a.setPackHead("MPAG");
		a.addPack(3, "88010", "交易代码");
		a.addPack(8, "3257");
		a.addPack(17, "325720020923681");
		a.addPack(52, "12");
		String sData = a.build();
		// After MPAG comes the bitmap 2100800000001000, which sets bits 3, 8, 17 and 52. Field 3
		// is 88010 zero-padded to six. Field 8 is 3257 space-padded to six. Field 17 has the
		// two-digit length 15. Field 52 is 12 zero-padded to four.
		assertEquals("MPAG2100800000001000" + "088010" + "3257  " + "15325720020923681" + "0012", sData);
		assertArrayEquals(new int[] { 3, 8, 17, 52 }, a.getBitMaps(sData));

		XmlTool xml = new XmlTool();
		xml.xmlDocumentCreate(a.toXmlString());
		// toXmlString holds values as they were added, 88010 without the padding, under each
		// field's description from the map.
		assertEquals("088010".substring(1), xml.xmlQuery("/root/UpData/交易代码/@值"));
		assertEquals("3257", xml.xmlQuery("/root/UpData/网点号/@值"));

		a.analyze(sData);
		// analyze keeps the padded forms: 088010, and 3257 with two spaces.
		assertEquals("088010", a.getPack(3));
		assertEquals("3257  ", a.getPack(8));
		assertEquals("325720020923681", a.getPack(17));
		assertEquals("0012", a.getPack(52));
	}

	@Test
	public void analyzerExtendedBitmapAndOverlongField() throws Exception {
		Analyzer a = new Analyzer(map);
		a.addPack(40, "示例商贸集团");
		a.addPack(70, "20020512");
		String sData = a.build();
		// With field 70 set, the default head MAPS is followed by two bitmaps. In the first, the
		// leading 8 sets bit 1 for the second bitmap and 0000000001 marks bit 40. In the second,
		// 04 marks bit 70.
		assertEquals("MAPS" + "8000000001000000" + "0400000000000000", sData.substring(0, 36));
		a.analyze(sData);
		assertEquals("示例商贸集团", a.getPack(40));
		assertEquals("20020512", a.getPack(70));
		// getBitMaps lists bit 1 as well when the second bitmap is present.
		assertArrayEquals(new int[] { 1, 40, 70 }, a.getBitMaps(sData));

		// Seven characters in the six-wide field 8 make build throw with 超长. A message cut off
		// inside the bitmap makes analyze throw, naming BITMAP.
		a.addPack(8, "1234567");
		try {
			a.build();
			fail();
		} catch (Iso8583Exception e) {
			assertTrue(e.getMessage().contains("超长"));
		}
		try {
			a.analyze("MAPS80");
			fail();
		} catch (Iso8583Exception e) {
			assertTrue(e.getMessage().contains("BITMAP"));
		}
	}

	@Test
	public void analyzer2BuildsTextAndBinary() throws Exception {
		Analyzer2_ISO8583 a = new Analyzer2_ISO8583(map);
		a.addPack(3, "88010");
		a.addPack(17, "325720020923681");
		String sData = a.build();
		// The default head MAPS is followed by the bitmap 2000800000000000, which marks bits 3 and
		// 17.
		assertEquals("MAPS2000800000000000" + "088010" + "15325720020923681", sData);
		a.analyze(sData);
		assertEquals("325720020923681", a.getPack(17));

		a.removePack(17);
		a.addPack(8, "3257");
		a.addPack(70, "512");
		a.addPack(52, "12");
		a.analyze(a.build());
		assertEquals("088010", a.getPack(3));
		assertEquals("0012", a.getPack(52));
		// Field 70 is an eight-digit int, so 512 reads back as 00000512. Removed fields drop out
		// of the message.
		assertEquals("00000512", a.getPack(70));
		a.removePack(52);
		// build2 writes binary bitmaps, 16 bytes for two, then fields 3, 8 and 70 at their text
		// widths of 6, 6 and 8. The first byte 0xA1 sets bits 1, 3 and 8. Byte 8 opens the second
		// bitmap, and 0x04 marks bit 70.
		byte[] byData = a.build2();
		assertEquals(16 + 6 + 6 + 8, byData.length);
		assertEquals((byte) 0xA1, byData[0]);
		assertEquals(0x04, byData[8]);
		a.analyze(byData);
		assertEquals("088010", a.getPack(3));
		assertEquals("3257  ", a.getPack(8));
		assertEquals("00000512", a.getPack(70));

		a.addPack(17, "325720020923681");
		a.addPack(35, "62220212345");
		a.addPack(40, "ACME");
		a.addPack(52, "12");
		byData = a.build2();
		// In binary form, pack_len 2 becomes one length byte and pack_len 3 becomes two. Field 17
		// is 1 + 15 bytes. Field 35 is 1 + 6 for 11 hex digits. Field 40 is 2 + 4 for ACME. Field
		// 52 packs four hex digits into 2 bytes.
		assertEquals(16 + 6 + 6 + 1 + 15 + 1 + 6 + 2 + 4 + 2 + 8, byData.length);
		a.analyze(byData);
		assertEquals("325720020923681", a.getPack(17));
		assertEquals("62220212345", a.getPack(35));
		assertEquals("ACME", a.getPack(40));
		assertEquals("0012", a.getPack(52));
		assertEquals("00000512", a.getPack(70));
		try {
			// Cutting 12 bytes removes field 70's 8 bytes, field 52's 2 bytes and the last 2 bytes
			// of field 40, so the error names [40].
			a.analyze(java.util.Arrays.copyOf(byData, byData.length - 12));
			fail();
		} catch (Iso8583Exception e) {
			assertTrue(e.getMessage().contains("[40]"));
		}
		try {
			// Bit 1 in the first byte calls for a second bitmap, but only eight bytes are given.
			a.analyze(new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0 });
			fail();
		} catch (Iso8583Exception e) {
			assertTrue(e.getMessage().contains("BITMAP"));
		}
	}

	@Test
	public void n8583BuildsAndAnalyzesBcd() throws Exception {
		N8583Tool ntl = new N8583Tool();
		ntl.init();
		ntl.setBcdFillCfg(true, 15, true, 13);
		ntl.loadBitMapDefine("<Trade><Config><UpData/></Config></Trade>", "/Trade/Config/UpData/Field");
		ntl.set8583Def("F2", 2, 4, "Int", 0);
		ntl.set8583Def("F5", 5, 5, "Int", 0);
		ntl.set8583Def("F7", 7, 5, "Int", 3);
		ntl.set8583Def("F10", 10, 14, "String", 0);
		ntl.set8583Def("F11", 11, 12, "String", 3);
		ntl.setBcdLenFillType(false);
		ntl.set8583Def("F12", 12, 9, "Int", 3);
		ntl.set8583Def("F128", 128, 7, "String", 0);
		// The head 200 comes out as the bytes 0x02 and 0x00, and analyzeHead reads it back as
		// 0200.
		ntl.setPackHead("200".getBytes());
		ntl.setByPos(2, "6".getBytes());
		ntl.setByPos(5, "888".getBytes());
		ntl.setByPos(7, "7777".getBytes());
		ntl.setByPos(10, "hhhhhhhhhhhhhh".getBytes());
		ntl.setByPos(11, "111111111".getBytes());
		ntl.setByPos(12, "123".getBytes());
		ntl.setByPos(128, "jjjjjjj".getBytes());
		byte[] byData = ntl.build();
		assertEquals(0x02, byData[0]);
		assertEquals(0x00, byData[1]);
		// 0xCA is the first bitmap byte and sets bits 1, 2, 5 and 7. Bit 1 is set because bit 128
		// needs the second bitmap.
		assertEquals((byte) 0xCA, byData[2]);

		ntl.analyze(byData);
		// Fixed Int fields read back zero-padded to their length: 6 as 0006 and 888 as 00888.
		assertEquals("0006", new String(ntl.getByPos(2)));
		assertEquals("00888", new String(ntl.getByPos(5)));
		assertEquals("7777", new String(ntl.getByPos(7)));
		assertEquals("hhhhhhhhhhhhhh", new String(ntl.getByPos(10)));
		assertEquals("111111111", new String(ntl.getByPos(11)));
		assertEquals("123", new String(ntl.getByPos(12)));
		assertEquals("jjjjjjj", new String(ntl.getByPos(128)));
		ntl.analyzeHead(byData);
		assertEquals("0200", ntl.getBitHead());

		// Six digits exceed F2's length of 4, so build throws with 超长.
		ntl.setByPos(2, "123456".getBytes());
		try {
			ntl.build();
			fail();
		} catch (Iso8583Exception e) {
			assertTrue(e.getMessage().contains("超长"));
		}
	}
}
