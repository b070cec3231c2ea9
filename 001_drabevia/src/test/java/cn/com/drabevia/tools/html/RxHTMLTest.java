package cn.com.drabevia.tools.html;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RxHTMLTest {

	@Test
	public void buildsFormFieldsLinksHeadAndFoot() {
		RxHTML html = new RxHTML();
		html.addTopLogo();
		html.addForm("f", "./save");
		// A null value is written as an empty value attribute.
		html.addTextField("name", null);
		// Hidden values are URL-encoded: the space becomes + and & becomes %26.
		html.addHiddenField("h", "a b&c");
		// The selected value y marks the option Y, so the match ignores case.
		html.addDropDown("d", new String[] { "x", "Y" }, "y");
		html.addButton("ok", "提交");
		html.endForm();
		html.addLink("./a", "链接");
		html.addCopyright();
		String s = html.toString();
		assertTrue(s.startsWith("<table width=100%>"));
		// The logo block contains a fixed link to ./LBAdminServlet.
		assertTrue(s.contains("<A HREF=./LBAdminServlet>用户管理</A>\n"));
		assertTrue(s.contains("<form name=\"f\" action=\"./save\" method=\"POST\" >\n"
				+ "<input type=\"text\" size=\"20\" name=\"name\" value=\"\" >\n"
				+ "<input type=hidden name=\"h\" value=\"a+b%26c\" >\n"
				+ "<select name=\"d\">\n<option value=\"x\" >x</option>\n<option value=\"Y\" selected >Y</option>\n"
				+ "</select>\n<input type=\"submit\" name=\"ok\" value=\"提交\" >\n</form>\n<A HREF=./a>链接</A>\n"));
		assertTrue(s.endsWith("All rights reserved.</font>"));
	}
}
