/*
 * JUnit TestCase methods that drive an XmlTool through parsing from a String, a GBK byte stream
 * and a temp file, then serialize the result with xmlToStream and print it. Other tests add an
 * element, then set its text and an attribute full of special characters before writing to a file.
 * The remaining tests query paths that use positional predicates or a namespace prefix. Each test
 * creates a document before it queries or edits one.
 */
package cn.com.drabevia.fastxmltools;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import junit.framework.TestCase;

/**
 * 新接口的XML库的测试用例
 */
public class XmlToolTest extends TestCase {

	/**
	 * JUnit builds a new test-class instance for each test method, so each test starts with its
	 * own XmlTool.
	 */
	XmlTool xtl = new XmlTool();

	/**
	 * Used for both byte conversions, so the bytes match the encoding named in the XML declaration
	 * of src.
	 */
	static final Charset GBK = Charset.forName("GBK");

	/**
	 * Two ri elements, told apart by attribute a and each holding a tt child, plus an error_MSG
	 * element. The DOCTYPE names an external DTD by a relative path.
	 */
	String src = "<?xml version=\"1.0\" encoding=\"gbk\"?>"
			+ "<!DOCTYPE Trade SYSTEM \"xmlDTD\\WcResult.dtd\">"
			+ "<WcResult>"
			+ "<ri a=\"bb\"><tt>中文</tt></ri>"
			+ "<ri a=\"cc\"><tt>英文</tt></ri>"
			+ "<error_MSG>2435</error_MSG>"
			+ "</WcResult>";

	/*
	 * Test method for 'cn.com.drabevia.fastxmltools.XmlTool.xmlDocumentCreate(String)'
	 */
	public void testXmlDocumentCreateString() throws WriteSourceException,
			DocNotExistException {

		try {
			// A creation error goes through fail with its message, while the other checked
			// exceptions are declared and surface as test errors.
			xtl.xmlDocumentCreate(src);
			System.out.println(xtl.xmlToStream());
		} catch (CantCreateXmlDocException e) {
			fail(e.toString());
		}
	}

	public void testXmlDocumentCreateStream() {
		try {
			// The bytes are encoded in gbk, as the declaration says.
			InputStream in = new ByteArrayInputStream(src.getBytes(GBK));
			xtl.xmlDocumentCreate(in);
			System.out.println(xtl.xmlToStream());
		} catch (CantCreateXmlDocException e) {
			e.printStackTrace();
			fail(e.toString());
		} catch (WriteSourceException e) {
			fail(e.toString());
		} catch (DocNotExistException e) {
			fail(e.toString());
		}
	}

	public void testXmlDocumentCreateFile() {
		try {
			File file = File.createTempFile("tmp", "xml");
			DataOutputStream out = new DataOutputStream(new FileOutputStream(
					file));
			// Closing before parsing leaves the whole file on disk when xmlDocumentCreate(File)
			// reads it.
			out.write(src.getBytes(GBK));
			out.close();
			xtl.xmlDocumentCreate(file);
			System.out.println(xtl.xmlToStream());
		} catch (CantCreateXmlDocException e) {
			e.printStackTrace();
			fail(e.toString());
		} catch (WriteSourceException e) {
			fail(e.toString());
		} catch (DocNotExistException e) {
			fail(e.toString());
		} catch (IOException e) {
			fail(e.toString());
		}
	}

	public void testXmlDocumentCreateFile2() {
		try {
			// The root element name carries the ns prefix that it binds itself.
			String str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<ns:MTR_Payment_Request xmlns:ns=\"urn:example:ebank\">" +
					"<Root><Head><Version/><TxCode/><FuncCode/><Channel/>" +
					"<SubBranchId>2550</SubBranchId><TxSerial>.322227871511132</TxSerial>" +
					"<TxMoment>20041226142117</TxMoment><AgentId>020</AgentId></Head>" +
					"<Body><RecCount>              1</RecCount><TotalAmount>2000.00-</TotalAmount>" +
					"<Record><OrderNum>25502004122425502</OrderNum><SAPVoucherId>2000000065</SAPVoucherId>" +
					"<PayMethod>U</PayMethod><EspDate>20041224</EspDate><CurCode>RMB</CurCode><HurryFlag>1</HurryFlag>" +
					"<SkipFlag/><PostMethod/><TxAmount>2000.00-</TxAmount><OutBranchId>10020000110001</OutBranchId>" +
					"<OutBranchName>示例银行测试营业部</OutBranchName><OutAcctId>6200000000000000001</OutAcctId>" +
					"<OutAcctName>示例甲有限公司</OutAcctName><InBranchId>10020000110001</InBranchId>" +
					"<InBranchName>示例银行测试营业部</InBranchName><InAcctId>6200000000000000001</InAcctId>" +
					"<InAcctName>示例乙物资中心</InAcctName><AbsCode/><AbstractStr/><Memo/>" +
					"</Record></Body> </Root>" +
					"</ns:MTR_Payment_Request>";

			File file = new File("./PKG30.XML");

			xtl.xmlDocumentCreate(str);
			System.out.println(xtl.xmlToStream());
			// The query spells the root with the same ns prefix as the document.
			System.out.println(xtl.xmlQuery("/ns:MTR_Payment_Request/Root/Head/TxSerial"));
		} catch (XmlToolException e) {
			fail(e.toString());
		}
	}

	public void testAddReturnChar() {
		try {
			xtl.xmlDocumentCreate(src);
			// The new tt sits directly under WcResult, apart from the tt children of ri.
			xtl.xmlAddElement("/WcResult/tt");
			// The text and attribute mix line breaks, tabs, quotes and the characters <, > and &,
			// so the written tmp.xml shows how the tool outputs each of them.
			xtl.xmlSetElementValue("/WcResult/tt",
					"xml\n\rskd\"jf \ts\tldjf<>&;\"'#:");
			xtl.xmlSetElementAttr("/WcResult/tt/@value", "xml\n\rskd\"jf \ts\tldjf<>&;\":#'");
			xtl.xmlToStream(new File("tmp.xml"));
		} catch (XmlToolException e) {
			fail(e.toString());
		}	
	}
	
	public void testSameNodeInPath() {
		try {
			xtl.xmlDocumentCreate(src);
			// With XPath-style 1-based indexing, [1] picks the ri with a="bb" and [2] the one with
			// a="cc".
			String tt = xtl.xmlQuery("/WcResult/ri[1]/tt");
			System.out.println(tt);
			tt = xtl.xmlQuery("/WcResult/ri[2]/tt");
			System.out.println(tt);
		} catch (XmlToolException e) {
			fail(e.toString());
		}	

	}
	
	
}
