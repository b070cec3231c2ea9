/*
 * Runs HostsCluster against one listening local port and one closed one, checking that random
 * picks only return the live port. Runs SubCodeInserter on a small spreadsheet XML file, sending
 * to a NatpHostStub, and checks what it prints.
 */
package cn.com.drabevia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.drabevia.stubs.NatpHostStub;
import cn.com.drabevia.tools.file.NIOFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hostsClusterDropsRefusingHost() throws Exception {
		// Port 0 asks for any free port. Closing the second socket leaves a port that refuses
		// connections.
		ServerSocket live = new ServerSocket(0);
		ServerSocket dead = new ServerSocket(0);
		dead.close();
		HostsCluster cluster = new HostsCluster();
		cluster.init();
		// The refusing host is still accepted when it is added.
		assertTrue(cluster.setHost("127.0.0.1", dead.getLocalPort(), 3));
		assertTrue(cluster.setHost("127.0.0.1", live.getLocalPort()));
		// An empty host name is rejected.
		assertFalse(cluster.setHost("", live.getLocalPort()));
		// Twenty random picks all give the live port, and the size check below confirms only one
		// host is left.
		for (int i = 0; i < 20; i++) {
			cluster.randHost();
			assertEquals(live.getLocalPort(), cluster.getPort());
		}
		assertEquals(1, cluster.getSize());
		live.close();
	}

	@Test
	public void subCodeInserterSendsOnePacketPerRowAndLevel() throws Exception {
		// The ss:Index attribute and the empty Cell elements leave gaps in the column positions
		// that the inserter has to handle.
		String row = "<Row><Cell><Data>增值税</Data></Cell><Cell><Data>101</Data></Cell><Cell><Data>88</Data></Cell>"
				+ "<Cell><Data>1</Data></Cell><Cell ss:Index=\"6\"><Data>1</Data></Cell><Cell><Data>2</Data></Cell><Cell/></Row>"
				+ "<Row><Cell><Data>营业税</Data></Cell><Cell><Data>102</Data></Cell><Cell><Data>89</Data></Cell><Cell/>"
				+ "<Cell><Data>2</Data></Cell><Cell/><Cell/><Cell><Data>3</Data></Cell><Cell/></Row>";
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
				+ " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"s\"><Table>"
				+ "<Row><Cell><Data>科目名称</Data></Cell></Row>" + row + "</Table></Worksheet></Workbook>";
		File file = tmp.newFile("subcode.xml");
		NIOFileUtil.writeToFile(file, xml.getBytes("UTF-8"));

		NatpHostStub host = new NatpHostStub(0);
		host.start();
		// These system properties point the inserter at the stub's port.
		System.setProperty("subcode_host", "127.0.0.1");
		System.setProperty("subcode_port", Integer.toString(host.getPort()));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured as UTF-8 so the Chinese text can be checked; the finally
		// block always restores it.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			assertTrue(new SubCodeInserter(file.getPath()).readData());
		} finally {
			System.setOut(stdout);
		}
		String sOut = printed.toString("UTF-8");
		// Three occurrences of the reply marker mean three packets were answered across the two
		// data rows.
		assertEquals(3, sOut.split("返回代码").length - 1);
		assertTrue(sOut.contains("滞纳金科目") && sOut.contains("000088"));
		// The level values 01, 02 and 03 must all appear in the output.
		assertTrue(sOut.contains("预算级次") && sOut.contains("01") && sOut.contains("02") && sOut.contains("03"));
		assertFalse(sOut.contains("失败"));
	}
}
