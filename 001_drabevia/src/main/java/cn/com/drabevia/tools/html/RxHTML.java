/*
 * Builds an HTML page as text in one StringBuffer: each add or append method adds a fragment at
 * the end, and toString returns everything so far. Values go into the markup verbatim, except
 * hidden-field values, which are URL-encoded. Markup is closed only where a method writes both
 * ends, so addForm needs a later endForm. addTopLogo and addCopyright append a fixed page header
 * and footer.
 */
package cn.com.drabevia.tools.html;

import java.net.URLEncoder;

public class RxHTML {

  // --------------------------------------------------------------------------
  // member variables
  // --------------------------------------------------------------------------
  private StringBuffer m_buf = new StringBuffer();

  // --------------------------------------------------------------------------
  // constructor
  // --------------------------------------------------------------------------

  public RxHTML() {

  }

  public RxHTML(int size) {

  }

  // --------------------------------------------------------------------------
  // Function: append
  // Description: append a html line to the buffer
  // --------------------------------------------------------------------------
  public void append(String str) {
    // Only the String overload adds a newline; the char, long and int overloads append the bare
    // value.
    m_buf.append(str + '\n');
  }

  public void append(char c) {
    m_buf.append(c);
  }

  public void append(long l) {
    m_buf.append(l);
  }

  public void append(int i) {
    m_buf.append(i);
  }

  public void addLink(String href, String linkName) {
    // The href is written without quotes, and linkName is inserted as given.
    m_buf.append("<A HREF=" + href + ">" + linkName + "</A>\n");
  }

  // --------------------------------------------------------------------------
  // Function: addForm
  // --------------------------------------------------------------------------
  public void addForm(String name, String action) {
    // Forms always submit with POST.
    m_buf.append("<form name=\"" + name + "\" action=\"" + action
        + "\" method=\"POST\" >\n");
  }

  // --------------------------------------------------------------------------
  // Function: endForm
  // --------------------------------------------------------------------------
  public void endForm() {
    m_buf.append("</form>\n");
  }

  // --------------------------------------------------------------------------
  // Function: addTextField
  // --------------------------------------------------------------------------
  public void addTextField(String name, String val) {
    // Defaults to a 20-character text input; the four-argument form lets type be another input
    // type, for example password.
    addTextField(name, val, 20, "text");
  }

  public void addTextField(String name, String val, int len) {
    addTextField(name, val, len, "text");
  }

  public void addTextField(String name, String val, int len, String type) {
    // A null value becomes an empty value attribute instead of the text "null".
    if (val == null) {
      val = "";
    }
    m_buf.append("<input type=\"" + type + "\" size=\"" + len + "\" name=\""
        + name + "\" ");
    m_buf.append("value=\"" + val + "\" >\n");
  }

  // --------------------------------------------------------------------------
  // Function: addHiddenField
  // --------------------------------------------------------------------------
  public void addHiddenField(String name, String val) {
    if (val == null) {
      val = "";
    }
    // The single-argument encode uses the platform default charset and form encoding, so "a b&c"
    // becomes "a+b%26c"; whoever reads the field must decode it.
    String encode = URLEncoder.encode(val);
    m_buf.append("<input type=hidden name=\"" + name + "\" value=\"" + encode
        + "\" >\n");
  }

  // --------------------------------------------------------------------------
  // Function: addDropDown
  // --------------------------------------------------------------------------
  public void addDropDown(String name, String vals[], String selVal) {
    m_buf.append("<select name=\"" + name + "\">\n");

    for (int i = 0; i < vals.length; i++) {
      m_buf.append("<option value=\"" + vals[i] + "\" ");

      // Matching ignores case and is tried for every option, so with vals {"a","B"} and selVal "b"
      // the second option is selected; a null selVal selects none.
      if (vals[i].equalsIgnoreCase(selVal)) {
        m_buf.append("selected ");
      }

      m_buf.append(">" + vals[i] + "</option>\n");
    }

    m_buf.append("</select>\n");
  }

  // --------------------------------------------------------------------------
  // Function: addButton
  // --------------------------------------------------------------------------
  public void addButton(String name, String val) {
    m_buf.append("<input type=\"submit\" name=\"" + name + "\" value=\"" + val
        + "\" >\n");
  }

  // --------------------------------------------------------------------------
  // Function: toString
  // Description: get the whole buffer as a string
  // --------------------------------------------------------------------------
  @Override
  public String toString() {
    // The buffer is not cleared, so later calls keep extending the same page.
    return m_buf.toString();
  }

  /**
   * common head for the web pages
   */
  public void addTopLogo() {

    // *
    // * add the top logo
    m_buf.append("<table width=100%>");

    // Header row: a linked logo image, a horizontal rule and an empty spacer cell.
    m_buf.append("<tr>");
    m_buf
        .append("<td width=180><a href=\"http://www.vendor.example\"><img src=\"../html/agree.gif\" border=0 height=50 width=200></a></td>");
    m_buf.append("<td valign=bottom><hr noshade size=1 width=100%></td>");
    m_buf
        .append("<td width=180> </td>");
    m_buf.append("</tr>");
    m_buf.append("</table><p>");

    // *
    // * add the menu bar
    m_buf
        .append("<table cellspacing=\"0\" cellpadding=\"0\" width=100%><tr bgcolor=\"#4b66bb\">");

        // Menu bar: four cells, each wrapping an addLink call to a relative page.
        m_buf.append("<td width=15%><b>");
        addLink("./LBDisplayPorts", "代理管理");
        m_buf.append("</td>");

        m_buf.append("<td width=15%><b>");
        addLink("./LBAdminServlet", "用户管理");
        m_buf.append("</td>");

        m_buf.append("<td width=15%><b>");
        addLink("./LBLogServlet", "日志管理");
        m_buf.append("</td>");

        m_buf.append("<td width=15%><b>");
        addLink("../html/help.html", "帮助");
        m_buf.append("</td>");


    m_buf.append("<td width=72%><b>");

    m_buf.append("</td>");
    // Closes the menu table and leaves a paragraph open for the page body.
    m_buf.append("</tr></table></p><p>");

  }

  /**
   * add copyright information at the end of the webpage
   */
  public void addCopyright() {
    m_buf.append("<hr noshade size=1 width=640><p align=center><font size=\"2\">");
    m_buf.append("Copyright 2002 Example Vendor Inc. All rights reserved.</font>");

  }
}
