/*
 * Checks LHttpTool. It builds and parses URL-encoded name=value data and exchanges it with a local
 * HsfmsPeerStub. It also strips an HSFMS header from raw bytes after checking that header's magic
 * and version.
 */
package cn.com.drabevia.tools.lhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.stubs.HsfmsPeerStub;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

public class LHttpToolTest {

	@Test
	public void buildsParsesAndExchangesBehindHsfmsHeader() throws Exception {
		LHttpTool ht = new LHttpTool();
		ht.setByName("name", "cys");
		ht.setByName("na=me", "cy&s4%");
		String sData = ht.build();
		// Names and values are both URL-encoded: = becomes %3D, & becomes %26, and % becomes %25.
		assertTrue(sData.contains("na%3Dme=cy%26s4%25"));

		HsfmsPeerStub peer = new HsfmsPeerStub(0);
		peer.start();
		Socket sock = new Socket("127.0.0.1", peer.getPort());
		byte[] byReply = LHttpTool.exchange(sock, sData.getBytes(), 5000);
		sock.close();

		LHttpTool back = new LHttpTool();
		// Parsing the reply decodes names and values back to the originals, two names in all.
		back.analyze(new String(byReply));
		assertEquals("cy&s4%", back.getByName("na=me", 0));
		assertEquals("cys", back.getByName("name", 0));
		assertEquals(2, back.getNames().length);
		assertEquals(1, back.countByName("na=me"));
		// countByName returns 0 for a name that was never set.
		assertEquals(0, back.countByName("none"));
		assertEquals(1, ht.countByName("name"));
	}

	@Test
	public void convertDataChecksTheHeader() throws Exception {
		// The valid header leaves the two data bytes ab. Changing the tenth character from X to Y
		// fails with 魔术号. Changing the 1 after HS to 2 fails with 版本.
		assertEquals("ab", new String(LHttpTool.convertData("HSFMSXXXXXHS10000002ab".getBytes())));
		try {
			LHttpTool.convertData("HSFMSXXXXYHS10000002ab".getBytes());
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("魔术号"));
		}
		try {
			LHttpTool.convertData("HSFMSXXXXXHS20000002ab".getBytes());
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("版本"));
		}
	}
}
