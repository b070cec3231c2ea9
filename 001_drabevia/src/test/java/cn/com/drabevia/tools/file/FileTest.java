/*
 * Checks the file helpers. JarFileUtil packs a folder into a jar whose entries start with the
 * folder's own name, and extracts it again. NIOFileUtil writes, appends, reads slices, sizes and
 * deletes files.
 */
package cn.com.drabevia.tools.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jarIsMadeFromFolderAndExtracted() throws Exception {
		File src = tmp.newFolder("classes");
		new File(src, "pkg").mkdir();
		NIOFileUtil.writeToFile(new File(src, "pkg/A.txt"), "alpha".getBytes());
		NIOFileUtil.writeToFile(new File(src, "B.txt"), "beta".getBytes());
		String jar = new File(tmp.getRoot(), "t.jar").getPath();
		JarFileUtil.generateJar(src.getPath(), jar);
		JarFile jarFile = new JarFile(jar);
		// Entries carry the source folder's name, classes/, as their first path element, and keep
		// the file size.
		assertEquals("alpha".length(), jarFile.getEntry("classes/pkg/A.txt").getSize());
		jarFile.close();
		File out = new File(tmp.getRoot(), "out");
		JarFileUtil.extractJar(jar, out.getPath());
		assertArrayEquals("alpha".getBytes(), NIOFileUtil.readAllDataFromFile(new File(out, "classes/pkg/A.txt")));
		assertArrayEquals("beta".getBytes(), NIOFileUtil.readAllDataFromFile(new File(out, "classes/B.txt")));
		try {
			// Extracting a jar that does not exist throws IOException.
			JarFileUtil.extractJar(new File(tmp.getRoot(), "none.jar").getPath(), out.getPath());
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void nioWritesAppendsReadsAndDeletes() throws Exception {
		File file = new File(tmp.getRoot(), "1.txt");
		byte[] b = new byte[] { 0, 1, 2, 49, 50, 0, 0, 7 };
		NIOFileUtil.writeToFile(file, b);
		// The second write replaces the first rather than adding to it. Only the append extends
		// the file, so it ends at 16 bytes, not 24.
		NIOFileUtil.writeToFile(file, b);
		NIOFileUtil.appendtofile(file, b);
		assertEquals(16, NIOFileUtil.getFileSize(file));
		// Offset 11 is byte 3 of the second copy, which holds 49 and 50.
		assertArrayEquals(new byte[] { 49, 50 }, NIOFileUtil.readData(file, 11, 2));
		// A 10-byte read at offset 15 returns only the one byte left, 7. An offset equal to the
		// size throws, with 超过文件大小 in the message.
		assertArrayEquals(new byte[] { 7 }, NIOFileUtil.readData(file, 15, 10));
		try {
			NIOFileUtil.readData(file, 16, 1);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("超过文件大小"));
		}
		assertTrue(NIOFileUtil.deleteFile(file));
		assertFalse(NIOFileUtil.isFileExist(file.getPath()));
	}
}
