/*
 * Checks Analyzer_Natp. It holds repeatable named values, packs them behind a trade header with a
 * CRC, and exchanges them with a local NatpHostStub. It then unpacks the reply, which carries the
 * sent values plus a return code and message. Head fields such as trade code, teller and branch
 * read back from the reply, and toXml copies everything into a given document.
 */
package cn.com.drabevia.tools.natp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.stubs.NatpHostStub;
import cn.com.drabevia.tools.CrcNatp;
import cn.com.drabevia.tools.StringTool;

import java.net.Socket;

import org.junit.Test;

public class AnalyzerNatpTest {

	@Test
	public void exchangesWithNatpHost() throws Exception {
		Analyzer_Natp a = new Analyzer_Natp();
		a.set("名称", "sampleuser");
		// Setting a name twice keeps both values. get counts from 1, so index 2 is sampleuser1.
		a.set("名称", "sampleuser1");
		a.set("地址", "sampletown");
		a.set("电话", "555010000");
		// delete removes 电话, which leaves three values under two names.
		a.delete("电话");
		assertEquals(3, a.count());
		assertEquals(2, a.count("名称"));
		assertEquals("sampleuser1", a.get("名称", 2));
		byte[] bySend = a.pack("87310", "111", "111111111", "02002", "02602", "01161");
		assertTrue(CrcNatp.crcCheck(bySend));

		NatpHostStub host = new NatpHostStub(0);
		host.start();
		Analyzer_Natp r = new Analyzer_Natp();
		r.unpack(Analyzer_Natp.exchange("127.0.0.1", host.getPort(), 5000, bySend));
		assertEquals("0000", r.get("返回代码"));
		assertEquals("sampleuser1", r.get("名称", 2));
		assertEquals("sampletown", r.get("地址"));
		assertEquals("87310", r.getTrxCode());
		assertEquals("01161", r.getTeller());

		Socket sock = new Socket("127.0.0.1", host.getPort());
		r.unpack(Analyzer_Natp.exchange(sock, 5000, bySend));
		sock.close();
		// getNames lists every value's name with repeats, then the two names the reply adds.
		assertEquals("[名称, 名称, 地址, 返回代码, 返回信息]", r.getNames().toString());

		// toXml also writes head fields: 02602, the fifth pack argument, appears as 网点号.
		XmlTool xtl = r.toXml("<Trade><Down/></Trade>", "/Trade/Down");
		assertEquals("02602", xtl.xmlQuery("/Trade/Down/网点号/@值"));
		assertEquals("sampletown", xtl.xmlQuery("/Trade/Down/地址/@值"));
	}

	@Test
	public void unpackChecksCrcAndReadsErrors() throws Exception {
		Analyzer_Natp a = new Analyzer_Natp();
		a.set("k", "v");
		byte[] byData = a.pack("87310", "111", "111111111", "02002", "02602", "01161");
		// Flipping one bit near the end makes unpack fail the CRC check with Crc校验错.
		byData[byData.length - 3] ^= 1;
		try {
			a.unpack(byData);
			fail();
		} catch (NatpException e) {
			assertEquals("Crc校验错", e.getMessage());
		}

		// The first 39 bytes of the packet are reused as a head. A body starting with ERROR yields
		// return code 9999 and the rest as the message. An empty body yields 系统错误.
		byte[] byHead = new byte[39];
		System.arraycopy(byData, 0, byHead, 0, 39);
		byte[] byError = StringTool.addBytes(byHead, "ERROR余额不足".getBytes());
		a.unpack(CrcNatp.crcAppend(byError));
		assertEquals("9999", a.get("返回代码"));
		assertEquals("余额不足", a.get("返回信息"));

		a.unpack(CrcNatp.crcAppend(byHead));
		assertEquals("系统错误", a.get("返回信息"));

		// Setting the second head byte to 1 makes unpack reject the packet as 非数据包.
		byHead[1] = 1;
		try {
			a.unpack(CrcNatp.crcAppend(byHead));
			fail();
		} catch (NatpException e) {
			assertEquals("非数据包", e.getMessage());
		}
	}
}
