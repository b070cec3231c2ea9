/*
 * Tests XmlTool's path language on small inline documents: positional, attribute and wildcard
 * queries, the exception type for each failure, creating missing levels, copying, deleting, and
 * writing a file that is read back. Each test loads its own document into xtl before using it.
 */
package cn.com.drabevia.fastxmltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlToolPathTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so every test starts with no document loaded.
	 */
	private XmlTool xtl = new XmlTool();

	@Test
	public void queriesByIndexAttributeAndWildcard() throws Exception {
		// The document has a prefixed attribute, an attribute value containing '/', and loose text
		// between elements.
		xtl.xmlDocumentCreate("<?xml version='1.0' encoding='GB2312'?><a xmlns:ss='u'><b k='x/y' ss:i='1'>t1</b>"
				+ "text<c/><b k='2'><d>t2</d></b></a>");
		assertEquals(2, xtl.xmlCountElement("/a/b"));
		// A path that matches nothing counts as zero instead of throwing.
		assertEquals(0, xtl.xmlCountElement("/a/b[3]/d"));
		assertEquals(0, xtl.xmlCountElement("/z/b"));
		// Wildcard results come in document order, and the loose "text" node is skipped.
		assertEquals(Arrays.asList(new String[] { "b", "c", "b" }), xtl.xmlQueryElement("/a/*"));
		assertEquals("c", xtl.xmlQueryElement("/a/*[2]").get(0));
		// Without a trailing @ step, xmlQuery returns the element's text, which here comes from
		// its child d.
		assertEquals("t2", xtl.xmlQuery("/a/b[@k='2']"));
		assertEquals("t2", xtl.xmlQueryElementValue("/a/b[2]/d"));
		// The double-quoted '/' stays inside one step, and ss:i is matched literally because
		// parsing is not namespace-aware.
		assertEquals("1", xtl.xmlQuery("/a/b[@k=\"x/y\"]/@ss:i"));
		assertEquals("x/y", xtl.xmlListElementAttrValue("/a/b[1]").get("k"));
		expect(PathNotFoundException.class, "/a/e");
		expect(MultiResultException.class, "/a/b");
		expect(AttrNotFoundException.class, "/a/c/@k");
	}

	@Test
	public void changesCreateWhatIsMissing() throws Exception {
		xtl.xmlDocumentCreate("<T><Up/><Down><S/></Down></T>");
		// Up has no F, so two F elements are created and n is set on the second.
		xtl.xmlAppendElementAttr("/T/Up/F[2]/@n", "second");
		xtl.xmlAppendElementAttr("/T/Up/F[2]/@p", "2");
		// No F has p='9', so a third F is created already carrying p='9'.
		xtl.xmlAppendElementAttr("/T/Up/F[@p='9']/@n", "ninth");
		assertEquals(3, xtl.xmlCountElement("/T/Up/F"));
		// Finds the second F by the p value set by the previous call.
		assertEquals("second", xtl.xmlQuery("/T/Up/F[@p='2']/@n"));
		assertEquals("ninth", xtl.xmlQuery("/T/Up/F[3]/@n"));

		// Creates both New and acct; the repeat fails because acct already exists.
		xtl.xmlAddElement("/T/New/acct[1]");
		try {
			xtl.xmlAddElement("/T/New/acct[1]");
			fail();
		} catch (ElementAlreadyExistException e) {
		}
		try {
			// The root never matches X and is never created, so this fails before anything is
			// added.
			xtl.xmlAppendElementAttr("/X/Up/@n", "v");
			fail();
		} catch (PathNotFoundException e) {
		}

		// Deep copies of all three F go under S, and they survive the delete below.
		xtl.xmlCopyElement("/T/Down/S", "/T/Up/F");
		assertEquals(3, xtl.xmlCountElement("/T/Down/S/F"));
		xtl.xmlDeleteElement("/T/Up/F");
		assertEquals(0, xtl.xmlCountElement("/T/Up/F"));
		// Markup characters in text and a quote and newline in an attribute must survive writing
		// and reading back.
		xtl.xmlSetElementValue("/T/Up", "a<&>\"");
		xtl.xmlSetElementAttr("/T/Up/@v", "b'\n");

		File file = new File(tmp.getRoot(), "out.xml");
		// The document has no declaration, so the file is written as UTF-8.
		xtl.xmlToStream(file);
		XmlTool back = new XmlTool();
		back.xmlDocumentCreate(file);
		assertEquals("a<&>\"", back.xmlQuery("/T/Up"));
		assertEquals("b'\n", back.xmlQuery("/T/Up/@v"));
		assertEquals("ninth", back.xmlQuery("/T/Down/S/F[@p='9']/@n"));

		xtl.xmlStructDestroy();
		try {
			xtl.xmlToStream();
			fail();
		} catch (DocNotExistException e) {
		}
		long nLen = file.length();
		try {
			xtl.xmlToStream(file);
			fail();
		} catch (DocNotExistException e) {
			// The file length is unchanged, which shows the file was not opened when no document
			// was loaded.
			assertEquals(nLen, file.length());
		}
	}

	private void expect(Class type, String path) {
		try {
			xtl.xmlQuery(path);
			fail(path);
		} catch (XmlToolException e) {
			// The class must match exactly, so a subclass of the expected exception also fails.
			assertEquals(type, e.getClass());
		}
	}
}
