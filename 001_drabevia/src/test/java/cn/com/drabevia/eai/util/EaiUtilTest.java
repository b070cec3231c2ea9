/*
 * Checks two static helpers. ContextHelper turns a nested map into an ECIV0-tagged string and
 * back, keeping value types, nulls and byte arrays, and rejects other tags. FileUtil finds files
 * by suffix, parses hex text files, caches file contents, and picks up changes to a registered
 * file in the background.
 */
package cn.com.drabevia.eai.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.tools.file.NIOFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EaiUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void contextMarshalsAndUnmarshals() throws Exception {
		// LinkedHashMap keeps insertion order, so the expected prefix of the marshalled text is
		// predictable.
		Map map = new LinkedHashMap();
		// The value contains ", ", '}' and ']' so that separators inside values are exercised.
		map.put("s", "a, b}c]");
		map.put("i", Integer.valueOf(12));
		map.put("l", Long.valueOf(5));
		map.put("d", Double.valueOf(1.5));
		map.put("b", Boolean.TRUE);
		map.put("sh", Short.valueOf((short) 3));
		map.put("n", null);
		Map sub = new LinkedHashMap();
		sub.put("deep", new HashMap(map));
		map.put("sub", sub);
		map.put("bytes", new byte[] { 1, (byte) 0xff, 10 });
		List list = new ArrayList();
		list.add(sub);
		list.add(Arrays.asList(new Object[] { "q", null }));
		list.add(Float.valueOf(2.5f));
		map.put("list", list);
		map.put("last", "z");

		String s = ContextHelper.marshalContext(map);
		// Pins the output format: the value of s appears in the prefix with its separators as
		// written.
		assertTrue(s.startsWith("ECIV0{s=017 a, b}c], i=112 12"));
		Map back = ContextHelper.unmarshalContext(s);
		// Arrays compare by identity in Map.equals, so the byte values are compared separately and
		// removed from both maps.
		assertArrayEquals((byte[]) map.get("bytes"), (byte[]) back.remove("bytes"));
		map.remove("bytes");
		// Map.equals compares nested values with equals, and Integer 12 does not equal Long 12, so
		// this also proves each numeric type comes back unchanged.
		assertEquals(map, back);
		assertTrue(back.containsKey("n"));
		assertNull(back.get("n"));
	}

	@Test
	public void contextRejectsOtherVersions() throws Exception {
		try {
			ContextHelper.unmarshalContext("ECIV1{a=011 b}");
			fail();
		} catch (Exception e) {
			// The message names the expected tag ECIV0.
			assertTrue(e.getMessage().contains("ECIV0"));
		}
		try {
			// A bare tag with no body must also fail.
			ContextHelper.unmarshalContext("ECIV0");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("不合法"));
		}
	}

	@Test
	public void fileUtilReadsCachesFindsAndRegisters() throws Exception {
		File dir = tmp.newFolder("root");
		File sub = new File(dir, "sub");
		sub.mkdir();
		File a = write(new File(dir, "a.txt"), "0a ff/1\n3");
		write(new File(sub, "b.txt"), "x");
		write(new File(dir, "c.log"), "y");

		String[] found = FileUtil.findFileByPostfix(dir.getPath(), new String[] { ".txt" }, true);
		// With true the result is the files ending in the suffix, including those in subfolders,
		// as '/'-joined paths.
		assertEquals(Arrays.asList(new String[] { dir.getPath() + "/a.txt", dir.getPath() + "/sub/b.txt" }),
				Arrays.asList(found));
		// With false the result is the files without the suffix, here only c.log.
		assertEquals(Arrays.asList(new String[] { dir.getPath() + "/c.log" }),
				Arrays.asList(FileUtil.findFileByPostfix(dir.getPath(), new String[] { ".txt" }, false)));

		// Spaces, '/' and newlines separate the values, so "0a ff/1\n3" reads as 0x0a, 0xff, 1, 3.
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff, 1, 3 }, FileUtil.readHexFile(a.getPath()));

		byte[] first = FileUtil.readFileContent(a.getPath());
		assertEquals("0a ff/1\n3", new String(first));
		FileUtil.readFileContent(a.getPath());
		// Repeated reads return the same array instance, which shows the contents are cached.
		assertSame(FileUtil.readFileContent(a.getPath()), FileUtil.readFileContent(a.getPath()));

		// The shorter check interval lets the change below be noticed within the polling loop.
		FileUtil.setCheckInternal(50);
		FileUtil.registry("cfg", a.getPath());
		// A file that was just registered does not count as changed.
		assertFalse(FileUtil.isChangedById("cfg"));
		write(a, "changed");
		// Moves the timestamp 10 seconds ahead so that it differs from the cached one even on file
		// systems with coarse time resolution.
		a.setLastModified(System.currentTimeMillis() + 10000);
		long end = System.currentTimeMillis() + 15000;
		// Polls for up to 15 seconds until the cache gives back the new content.
		while (!"changed".equals(new String(FileUtil.readFileContent(a.getPath()))) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(System.currentTimeMillis() < end);
		assertFalse(FileUtil.isChangedById("unknown"));
		// The interval is static state, so it is restored for other tests.
		FileUtil.setCheckInternal(FileUtil.DEFAULT_CHECK_INTERNAL);
	}

	private static File write(File file, String s) throws Exception {
		NIOFileUtil.writeToFile(file, s.getBytes());
		return file;
	}
}
