/*
 * Checks the NNATP transfers over local sockets and in-memory streams. AfaFileTransfer sends a
 * file behind a header of app code, trade code, data, file name and path. SafeFileTransfer also
 * exchanges replies with the sender and runs an integrity check, and it refuses paths that climb
 * out of its folder. AfaTransfer exchanges data and an attachment with AfaServerStub. NatpHelper
 * packs named byte values in formats 2.0 and 3.0 and fills beans from them. Receivers run on a
 * single-thread executor, and the test reads their status or exception from the Future.
 */
package cn.com.drabevia.tools.nnatp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.stubs.AfaServerStub;
import cn.com.drabevia.tools.file.NIOFileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NnatpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes "content of" plus the name into a new temporary file, so the received copy can be
	 * compared byte for byte.
	 */
	private File send(String sName) throws Exception {
		File file = tmp.newFile(sName);
		NIOFileUtil.writeToFile(file, ("content of " + sName).getBytes());
		return file;
	}

	/**
	 * Sets zeroed app code, trade code and data buffers of 24, 24 and 64 bytes, plus the file name
	 * and path given.
	 */
	private static void header(AfaFileTransfer t, String sName, String sPath) {
		t.setAppCode(new byte[24]);
		t.setTransCode(new byte[24]);
		t.setData(new byte[64]);
		t.setFilename(sName.getBytes());
		t.setFpath(sPath.getBytes());
	}

	/** Accepts one connection and receives one file into dir with a SafeFileTransfer. */
	private static Future<Integer> safeReceive(final ServerSocket server, final File dir) {
		return Executors.newSingleThreadExecutor().submit(() -> {
			Socket sock = server.accept();
			try {
				SafeFileTransfer r = new SafeFileTransfer();
				// The folder is given with a trailing slash here. The in-memory receive below
				// passes it without one and still writes into the folder.
				r.setDirpath(dir.getPath() + "/");
				r.setInputStream(sock.getInputStream());
				r.setOutputStream(sock.getOutputStream());
				return r.fileReceive();
			} finally {
				// The socket is closed even when fileReceive throws. The exception then reaches
				// the test through the Future.
				sock.close();
			}
		});
	}

	@Test
	public void afaFileTransferSendsAndReceives() throws Exception {
		final File dir = tmp.newFolder("in");
		final ServerSocket server = new ServerSocket(0);
		// This plain receiver only reads, so only its input stream is set.
		Future<Integer> received = Executors.newSingleThreadExecutor().submit(() -> {
			Socket sock = server.accept();
			AfaFileTransfer r = new AfaFileTransfer();
			r.setDirpath(dir.getPath() + "/");
			r.setInputStream(sock.getInputStream());
			int nStatus = r.fileReceive();
			sock.close();
			return nStatus;
		});
		Socket sock = new Socket("127.0.0.1", server.getLocalPort());
		AfaFileTransfer s = new AfaFileTransfer();
		s.setOutputStream(sock.getOutputStream());
		header(s, "a.txt", "");
		s.fileSend(send("a.txt"));
		// Waiting on the Future before reading the file keeps the check from running ahead of the
		// receiver.
		assertEquals(0, received.get().intValue());
		sock.close();
		assertArrayEquals("content of a.txt".getBytes(), NIOFileUtil.readAllDataFromFile(new File(dir, "a.txt")));

		// The same sender now writes into memory. The bytes appended after the file do not end up
		// in e.txt, so fileReceive stops at the file's end.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.setOutputStream(out);
		header(s, "e.txt", "");
		s.fileSend(send("e.txt"));
		out.write("after".getBytes());
		AfaFileTransfer r = new AfaFileTransfer();
		r.setDirpath(dir.getPath());
		r.setInputStream(new ByteArrayInputStream(out.toByteArray()));
		r.fileReceive();
		assertArrayEquals("content of e.txt".getBytes(), NIOFileUtil.readAllDataFromFile(new File(dir, "e.txt")));
	}

	@Test
	public void safeFileTransferChecksDigestAndPath() throws Exception {
		File dir = tmp.newFolder("safe");
		ServerSocket server = new ServerSocket(0);
		Future<Integer> received = safeReceive(server, dir);
		Socket sock = new Socket("127.0.0.1", server.getLocalPort());
		SafeFileTransfer s = new SafeFileTransfer();
		s.setInputStream(sock.getInputStream());
		s.setOutputStream(sock.getOutputStream());
		// The Safe sender gets both streams, since it reads the receiver's replies as well as
		// writing.
		s.setAppCode(new byte[24]);
		s.setTransCode(new byte[24]);
		s.setData(new byte[64]);
		s.setFilename("b.txt".getBytes());
		s.fileSend(send("b.txt"));
		assertEquals(0, received.get().intValue());
		sock.close();
		assertArrayEquals("content of b.txt".getBytes(), NIOFileUtil.readAllDataFromFile(new File(dir, "b.txt")));

		received = safeReceive(server, dir);
		sock = new Socket("127.0.0.1", server.getLocalPort());
		s.setInputStream(sock.getInputStream());
		s.setOutputStream(sock.getOutputStream());
		s.setFilename("empty.txt".getBytes());
		// An empty source still produces an empty file at the receiver.
		s.fileSend(tmp.newFile("empty.txt"));
		assertEquals(0, received.get().intValue());
		sock.close();
		assertEquals(0, new File(dir, "empty.txt").length());
		assertTrue(new File(dir, "empty.txt").exists());

		received = safeReceive(server, dir);
		sock = new Socket("127.0.0.1", server.getLocalPort());
		// A plain AfaFileTransfer sends to a Safe receiver, and the test answers by hand. It reads
		// the receiver's 200, writes 20 zero bytes and reads 100. The receiver then fails with
		// 完整性校验不通过 and leaves no c.txt.
		AfaFileTransfer plain = new AfaFileTransfer();
		plain.setOutputStream(sock.getOutputStream());
		header(plain, "c.txt", "");
		plain.fileSend(send("c.txt"));
		DataInputStream in = new DataInputStream(sock.getInputStream());
		assertEquals(200, in.read());
		sock.getOutputStream().write(new byte[20]);
		assertEquals(100, in.read());
		expectFailure(received, "完整性校验不通过");
		sock.close();
		assertFalse(new File(dir, "c.txt").exists());

		received = safeReceive(server, dir);
		sock = new Socket("127.0.0.1", server.getLocalPort());
		plain.setOutputStream(sock.getOutputStream());
		// A path of ../ is refused with 非法的文件路径, and no d.txt.ftp! appears in the parent folder.
		header(plain, "d.txt", "../");
		plain.fileSend(send("d.txt"));
		expectFailure(received, "非法的文件路径");
		sock.close();
		assertFalse(new File(dir.getParentFile(), "d.txt.ftp!").exists());
	}

	/**
	 * The receiver's exception arrives wrapped in ExecutionException, and its cause's message must
	 * contain sMessage.
	 */
	private static void expectFailure(Future<Integer> received, String sMessage) throws Exception {
		try {
			received.get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(sMessage));
		}
	}

	@Test
	public void afaTransferExchangesDataWithAttachment() throws Exception {
		AfaServerStub server = new AfaServerStub(0);
		server.start();
		Socket sock = new Socket("127.0.0.1", server.getPort());
		AfaTransfer t = new AfaTransfer();
		t.setInputStream(sock.getInputStream());
		t.setOutputStream(sock.getOutputStream());
		// After one exchange, data, attachment, app code and trade code read back from t equal the
		// values sent. The password is not checked.
		t.exchangeData("交易数据".getBytes(), "att".getBytes(), "app01".getBytes(), "tr02".getBytes(), "pwd".getBytes());
		sock.close();
		assertArrayEquals("交易数据".getBytes(), t.getData());
		assertArrayEquals("att".getBytes(), t.getAttData());
		assertEquals("app01", new String(t.getAppCode()));
		assertEquals("tr02", new String(t.getTransCode()));
	}

	/**
	 * Target for NatpBeanConvertor, with String, int and boolean properties filled from text
	 * values.
	 */
	public static class Bean {
		private String name;
		private int count;
		private boolean flag;

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public int getCount() {
			return count;
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		public boolean isFlag() {
			return flag;
		}
	}

	@Test
	public void natpHelperPacksRepeatedNamesAndFillsBeans() throws Exception {
		NatpHelper h = new NatpHelper();
		// A repeated name keeps each value. get(name, 2) and name[1] address them by index counted
		// from 1.
		h.set("name", "张三".getBytes());
		h.set("no", "7".getBytes());
		h.set("name", "李四".getBytes());
		assertArrayEquals("李四".getBytes(), h.get("name", 2));
		assertArrayEquals("张三".getBytes(), h.get("name[1]"));
		byte[] by2 = h.packData();

		NatpHelper back = new NatpHelper();
		back.unpackData(by2, 0, 0, "2.0");
		// Unpacking format 2.0 names repeats name[1] and name[2] and keeps the order of setting.
		assertEquals("[name[1], no, name[2]]", java.util.Arrays.asList(back.getNames()).toString());
		h.init();
		h.set("k", "v".getBytes());
		// After init only k is left. Format 3.0 gives a one-byte name length 1, then k, then a
		// four-byte value length 1, then v.
		byte[] by3 = h.packData("3.0");
		assertArrayEquals(new byte[] { 1, 'k', 0, 0, 0, 1, 'v' }, by3);
		back.unpackData(by3, 0, 0, "3.0");
		assertArrayEquals("v".getBytes(), back.get("k"));

		// With (true, false), getWhenList returns the repeated name as a List of two values,
		// starting with 张三.
		NatpHelper list = new NatpHelper(true, false);
		list.unpackData(by2);
		assertEquals("张三", ((List) list.getWhenList("name")).get(0));
		assertEquals(2, ((List) list.getWhenList("name")).size());

		NatpHelper data = new NatpHelper();
		data.set("name", "王五".getBytes());
		data.set("count", "12".getBytes());
		data.set("flag", "true".getBytes());
		data.set("other", "x".getBytes());
		Bean bean = new Bean();
		// Values are matched to setters by name and converted to int and boolean. other has no
		// setter and causes no failure.
		new NatpBeanConvertor().unmarshall(data.packData(), bean);
		assertEquals("王五", bean.getName());
		assertEquals(12, bean.getCount());
		assertTrue(bean.isFlag());
		try {
			// Asking for an unknown name throws, and the message contains that name.
			back.get("none");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("none"));
		}
	}
}
