/*
 * Exercises the DSR tools from end to end. DsrAnalyzer maps a trade XML to a DSR byte packet by a
 * definition file, and maps a reply packet back to XML. DsrPacker packs named areas behind a
 * header that carries a CRC. DsrConverter turns a text field description into XML field config.
 * For the analyzer tests, a definition is written to a temporary file, then loaded and analysed.
 * The packet is then either exchanged with a local DsrPeerStub over TCP, or repacked with a
 * changed status and fed back.
 */
package cn.com.drabevia.tools.dsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.stubs.DsrPeerStub;
import cn.com.drabevia.tools.file.NIOFileUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DsrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This is the request XML. It has code and teller once and acct twice, which matches the
	 * definition's repeat counts of one and two.
	 */
	private static final String DATA = "<?xml version='1.0' encoding='UTF-8'?><Trade><UpData><code 值='0001'/>"
			+ "<teller 值='T9'/><acct 值='A1'/><acct 值='账户2'/></UpData></Trade>";

	@Test
	public void analyzerMapsXmlToDsrAndBackOverTcp() throws Exception {
		DsrAnalyzer dsr = analyzer("3");
		byte[] byRequest = dsr.xmlToDsr(DATA);
		DsrPeerStub peer = new DsrPeerStub(0);
		peer.start();

		XmlTool xtl = new XmlTool();
		// With sTellerDir 3, the reply from the stub carries every mapped field under DownData,
		// teller included.
		xtl.xmlDocumentCreate(dsr.dsrToXml(DsrAnalyzer.exchange("127.0.0.1", peer.getPort(), byRequest, 5000)));
		assertEquals("0001", xtl.xmlQuery("/Trade/DownData/code[1]/@值"));
		assertEquals("T9", xtl.xmlQuery("/Trade/DownData/teller/@值"));
		assertEquals("账户2", xtl.xmlQuery("/Trade/DownData/acct[2]/@值"));

		// A fresh analyzer maps the request first, so dsrToXml runs on an analyzer that has
		// already seen xmlToDsr, as in the first exchange.
		dsr = analyzer("3");
		dsr.xmlToDsr(DATA);
		// This overload takes a socket the caller has already opened, instead of a host and port.
		xtl.xmlDocumentCreate(dsr.dsrToXml(DsrAnalyzer.exchange(new Socket("127.0.0.1", peer.getPort()), byRequest, 5000)));
		assertEquals("A1", xtl.xmlQuery("/Trade/DownData/acct[1]/@值"));
	}

	@Test
	public void analyzerRejectsAreaCountsThatDoNotMatch() throws Exception {
		DsrAnalyzer dsr = analyzer("1");
		DsrPacker dp = new DsrPacker();
		// The request itself is fed back as a reply. With status 0, the analyzer rejects it and
		// names the COMM area. With status -1, it fails with the byte-to-area conversion message.
		dp.unpack(dsr.xmlToDsr(DATA));
		dp.setDsrStatus(0);
		try {
			dsr.dsrToXml(dp.pack());
			fail();
		} catch (DsrAnalyzeException e) {
			assertTrue(e.getMessage().contains("COMM"));
		}
		dp.setDsrStatus(-1);
		try {
			dsr.dsrToXml(dp.pack());
			fail();
		} catch (DsrAnalyzeException e) {
			assertTrue(e.getMessage().contains("byte数组转换为通讯区出错"));
		}
	}

	/** The teller field goes up only when sTellerDir is "1". */
	private DsrAnalyzer analyzer(String sTellerDir) throws Exception {
		// The first repeat puts teller at position 2 and code at position 1, both in area COMM.
		// The second repeat maps acct twice into area 21100001.
		String def = "<dsr dsrname='1100'><config><repeat times='1'>"
				+ "<field position='2' direction='" + sTellerDir + "' comm_field='COMM' xml_node='teller'/>"
				+ "<field position='1' direction='3' comm_field='COMM' xml_node='code'/></repeat>"
				+ "<repeat times='2'><field position='1' direction='3' comm_field='21100001' xml_node='acct'/>"
				+ "</repeat></config></dsr>";
		File file = tmp.newFile();
		write(file, def);
		DsrAnalyzer dsr = new DsrAnalyzer();
		// This is the same type 4 that DsrPacker writes as the first int of its packet in the
		// packer test.
		dsr.setDsrType(4);
		dsr.loadDsrDef(file);
		dsr.analyzeDsrDef();
		return dsr;
	}

	@Test
	public void packerPacksAndUnpacksWithCrc() throws Exception {
		DsrPacker d = new DsrPacker();
		d.setDsrType(4);
		d.setTradeCode("1100");
		d.add("21100001", "00000001");
		d.add("COMM", "0");
		d.add("COMM", "示例公司");
		byte[] byDsr = d.pack();

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(byDsr));
		// The header starts with type 4, status 0 and the CRC. The CRC is computed over the bytes
		// from offset 36 to the end.
		assertEquals(4, in.readInt());
		assertEquals(0, in.readInt());
		int nCrc = in.readInt();
		CRC32 crc = new CRC32();
		crc.update(byDsr, 36, byDsr.length - 36);
		assertEquals((int) crc.getValue(), nCrc);

		DsrPacker r = new DsrPacker();
		r.unpack(byDsr);
		// The trade code reads back padded with NUL characters, which are stripped before
		// comparing.
		assertEquals("1100", r.getTradeCode().replace("\0", ""));
		// Values added under one area name keep their order. Index 0 is "0" and index 1 is 示例公司.
		assertEquals(2, r.count("COMM"));
		assertEquals("示例公司", r.get("COMM", 1));
		assertEquals("00000001", r.get("21100001", 0));
		// The send time is stamped when packing, and unpacking reads it back within a second of
		// the sender's value.
		assertTrue(Math.abs(r.getSendTime() - d.getSendTime()) < 1000);

		DsrCommField c = new DsrCommField("COMM");
		c.add("0001");
		// A single four-character value builds to 8 + 2 + 2 + 4 = 16 bytes. The last term is the
		// four bytes of 0001.
		assertEquals(8 + 2 + 2 + 4, c.build().length);
	}

	@Test
	public void converterTurnsDescriptionIntoFieldConfig() throws Exception {
		File src = tmp.newFile("6a160130.dsr");
		// The header line gives the trade code, which becomes the first UpData field. Fields are
		// split by tabs or spaces, and the blank line adds nothing, so there are three fields. The
		// third field's 备用 joins its N and D columns as N,D.
		write(src, "6A160130 对账\n1\tU C 4 z 账号\n\n2 D N 12 z 金额 元\n");
		DsrConverter converter = new DsrConverter(src.getPath());
		converter.dsrToXml();
		File out = new File(tmp.getRoot(), "out.xml");
		converter.save(out.getPath());

		XmlTool xtl = new XmlTool();
		xtl.xmlDocumentCreate(out);
		assertEquals(3, xtl.xmlCountElement("/Trade/Config/UpData/Field"));
		assertEquals("6A160130", xtl.xmlQuery("/Trade/Config/UpData/Field[1]/@名称"));
		assertEquals("金额", xtl.xmlQuery("/Trade/Config/UpData/Field[@位置='2']/@名称"));
		assertEquals("N,D", xtl.xmlQuery("/Trade/Config/UpData/Field[3]/@备用"));
		assertEquals(3, xtl.xmlCountElement("/Trade/Config/DownData/Failure/Field"));

		File target = new File(tmp.getRoot(), "all.xml");
		write(target, "<AFAP><交易 名称='16013'/></AFAP>");
		// The three-argument save stores the generated XML as the 值 attribute of a 前交易 node under
		// the matching 交易 element. The test therefore parses that attribute a second time to reach
		// the Success node.
		new DsrConverter(src.getPath()).save(target.getPath(), "/AFAP/交易[@名称='16013']/前交易", "值");
		xtl.xmlDocumentCreate(target);
		XmlTool inner = new XmlTool();
		inner.xmlDocumentCreate(xtl.xmlQuery("/AFAP/交易/前交易/@值"));
		assertEquals(1, inner.xmlCountElement("/Trade/Config/DownData/Success"));
	}

	private static void write(File file, String s) throws Exception {
		NIOFileUtil.writeToFile(file, s.getBytes("UTF-8"));
	}
}
