/*
 * Holds one DOM document in m_doc, loaded by an xmlDocumentCreate overload, and reads or edits it
 * through absolute slash paths. splitPath cuts a path into steps. elementSteps turns every step
 * except a trailing @attribute into a Step. find walks the Steps level by level from the root
 * element, single narrows the result to exactly one element, and create walks the same Steps but
 * appends any missing elements. Every query or edit goes through getDoc and fails with
 * DocNotExistException until a document is loaded, or after xmlStructDestroy. Output goes through
 * one Transformer that uses the document's declared encoding.
 */
package cn.com.drabevia.fastxmltools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML工具类: 按路径查询、修改XML文档
 * <p>
 * 路径为绝对路径, 如 /Trade/Config/UpData/Field[@位置='3']/@备用. 每一级为元素名(含前缀)或*,
 * 可带[n](第n个匹配的子元素,从1开始)或[@属性='值']; 最后一级可为@属性.
 */
public class XmlTool {

	/**
	 * Shared by every method. A parse that fails throws before this is assigned, so the previously
	 * loaded document stays in place.
	 */
	private Document m_doc = null;

	/** 由字符串创建文档, 忽略声明中的编码 */
	public void xmlDocumentCreate(String xml) throws CantCreateXmlDocException {
		try {
			// The reader supplies characters directly, but the encoding named in the declaration
			// is still recorded, and write later uses it for output.
			m_doc = builder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new CantCreateXmlDocException("创建XML文档失败:" + e);
		}
	}

	/** 由文件创建文档 */
	public void xmlDocumentCreate(File file) throws CantCreateXmlDocException {
		try {
			m_doc = builder().parse(file);
		} catch (Exception e) {
			throw new CantCreateXmlDocException("创建XML文档失败:" + file + " " + e);
		}
	}

	/** 由输入流创建文档 */
	public void xmlDocumentCreate(InputStream in) throws CantCreateXmlDocException {
		try {
			m_doc = builder().parse(in);
		} catch (Exception e) {
			throw new CantCreateXmlDocException("创建XML文档失败:" + e);
		}
	}

	/** 释放文档 */
	public void xmlStructDestroy() {
		m_doc = null;
	}

	/** 输出整个文档 */
	public String xmlToStream() throws WriteSourceException, DocNotExistException {
		StringWriter sw = new StringWriter();
		write(new StreamResult(sw));
		return sw.toString();
	}

	/** 按文档声明的编码(缺省UTF-8)写入文件 */
	public void xmlToStream(File file) throws WriteSourceException, DocNotExistException {
		getDoc(); // 无文档时不打开(清空)文件
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				write(new StreamResult(out));
			} finally {
				// The finally block closes the stream even when write throws; an IOException from
				// close is wrapped like a write failure.
				out.close();
			}
		} catch (IOException e) {
			throw new WriteSourceException("写入XML文件失败:" + file + " " + e);
		}
	}

	/** 计算匹配的元素个数 */
	public int xmlCountElement(String path) throws XmlToolException {
		// Gives zero when nothing matches, where the single-element queries would throw
		// PathNotFoundException.
		return find(path).size();
	}

	/** 按文档顺序返回匹配元素的名称 */
	public List xmlQueryElement(String path) throws XmlToolException {
		List lsElement = find(path);
		List lsName = new ArrayList();
		for (int i = 0; i < lsElement.size(); i++)
			lsName.add(((Element) lsElement.get(i)).getTagName());
		return lsName;
	}

	/** 查询属性值, 路径以@属性结尾 */
	public String xmlQueryElementAttr(String path) throws XmlToolException {
		// attrName runs first, so a malformed path fails here; after that, single reports a
		// missing or ambiguous element before a missing @attribute step is reported.
		String sAttr = attrName(path);
		Element e = single(path);
		// hasAttribute separates an absent attribute from an empty one, because getAttribute
		// returns "" in both cases.
		if (sAttr == null || !e.hasAttribute(sAttr))
			throw new AttrNotFoundException("属性不存在:" + path);
		return e.getAttribute(sAttr);
	}

	/** 查询元素的文本 */
	public String xmlQueryElementValue(String path) throws XmlToolException {
		// getTextContent joins the text of all descendants, so <b><d>t2</d></b> gives "t2".
		return single(path).getTextContent();
	}

	/** @属性路径返回属性值, 否则返回元素的文本 */
	public String xmlQuery(String path) throws XmlToolException {
		if (attrName(path) != null)
			return xmlQueryElementAttr(path);
		return xmlQueryElementValue(path);
	}

	/** 列出元素的全部属性 */
	public Map xmlListElementAttrValue(String path) throws XmlToolException {
		// Keys are attribute names as written. HashMap keeps no order, and an element without
		// attributes gives an empty map.
		NamedNodeMap attrs = single(path).getAttributes();
		Map mapAttr = new HashMap();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			mapAttr.put(attr.getName(), attr.getValue());
		}
		return mapAttr;
	}

	/** 设置属性, 路径上不存在的元素依次创建 */
	public void xmlAppendElementAttr(String path, String value) throws XmlToolException {
		// requiredAttr is checked before create, so a path without a trailing @attribute fails
		// without adding any elements.
		String sAttr = requiredAttr(path);
		setAttr(create(path, false), sAttr, value, path);
	}

	/** 增加元素, 元素已存在时报错 */
	public void xmlAddElement(String path) throws XmlToolException {
		// Once one level is created, every level below it starts with no children and is created
		// too. So the "already exists" error only comes when nothing was created, and it never
		// leaves new elements behind.
		create(path, true);
	}

	/** 设置已有元素的属性 */
	public void xmlSetElementAttr(String path, String value) throws XmlToolException {
		String sAttr = requiredAttr(path);
		setAttr(single(path), sAttr, value, path);
	}

	/** 设置已有元素的文本 */
	public void xmlSetElementValue(String path, String value) throws XmlToolException {
		// setTextContent replaces all of the element's children with a single text node.
		single(path).setTextContent(value);
	}

	/** 删除所有匹配的元素 */
	public void xmlDeleteElement(String path) throws XmlToolException {
		// The matches are all collected before any removal, and each one is detached from its own
		// parent.
		List ls = find(path);
		for (int i = 0; i < ls.size(); i++) {
			Node node = (Node) ls.get(i);
			node.getParentNode().removeChild(node);
		}
	}

	/** 将srcPath匹配的元素复制到destPath元素之下 */
	public void xmlCopyElement(String destPath, String srcPath) throws XmlToolException {
		// The destination must resolve to exactly one element. The source list is fixed before
		// anything is appended, so the new clones are not copied again; deep copies go after the
		// existing children, in document order.
		Element dest = single(destPath);
		List ls = find(srcPath);
		for (int i = 0; i < ls.size(); i++)
			dest.appendChild(((Node) ls.get(i)).cloneNode(true));
	}

	private static DocumentBuilder builder() throws Exception {
		// A new factory is made for each parse. Without namespace awareness, prefixed names such
		// as ss:i are matched literally by Step.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		// 不加载外部DTD
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder();
	}

	private Document getDoc() throws DocNotExistException {
		if (m_doc == null)
			throw new DocNotExistException("XML文档不存在");
		return m_doc;
	}

	private void write(StreamResult result) throws WriteSourceException, DocNotExistException {
		Document doc = getDoc();
		// getXmlEncoding is null when there is no declaration or the declaration has no encoding.
		// A document declared GB2312 is written as GB2312; an undeclared one is written as UTF-8.
		String sEncoding = doc.getXmlEncoding() == null ? "UTF-8" : doc.getXmlEncoding();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// For byte streams this property sets both the bytes and the declaration; for the
			// StringWriter it only affects the declaration text.
			t.setOutputProperty(OutputKeys.ENCODING, sEncoding);
			t.transform(new DOMSource(doc), result);
		} catch (TransformerException e) {
			throw new WriteSourceException("输出XML文档失败:" + e);
		}
	}

	/** 拆分路径, 引号内的'/'不拆 */
	private static String[] splitPath(String path) throws PathNotFoundException {
		// A path must start with '/' and have something after it, so "/" alone is rejected.
		if (path == null || !path.startsWith("/") || path.length() < 2)
			throw new PathNotFoundException("路径不合法:" + path);
		List ls = new ArrayList();
		StringBuffer sb = new StringBuffer();
		char quote = 0;
		// Starts at 1 to skip the leading slash. "/a/b[@k='x/y']/@i" splits into "a",
		// "b[@k='x/y']" and "@i".
		for (int i = 1; i < path.length(); i++) {
			char ch = path.charAt(i);
			// Inside quotes every character, '/' included, is kept. The quote characters
			// themselves are appended too, so Step still sees the quoted value.
			if (quote != 0) {
				if (ch == quote)
					quote = 0;
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '/') {
				ls.add(sb.toString());
				sb.setLength(0);
				continue;
			}
			sb.append(ch);
		}
		// The text after the last '/' becomes the final step. A trailing '/' gives an empty step,
		// which Step rejects.
		ls.add(sb.toString());
		return (String[]) ls.toArray(new String[ls.size()]);
	}

	/** 路径最后一级为@属性时返回属性名, 否则返回null */
	private static String attrName(String path) throws PathNotFoundException {
		String[] steps = splitPath(path);
		String sLast = steps[steps.length - 1];
		return sLast.startsWith("@") ? sLast.substring(1) : null;
	}

	/** 路径必须以@属性结尾, 返回属性名 */
	private static String requiredAttr(String path) throws XmlToolException {
		String sAttr = attrName(path);
		if (sAttr == null)
			throw new AttrNotFoundException("路径未指定属性:" + path);
		return sAttr;
	}

	private static void setAttr(Element e, String sAttr, String value, String path) throws AttrInvalidException {
		try {
			// DOMException comes from names that are not valid XML names; it is rethrown together
			// with the whole path.
			e.setAttribute(sAttr, value);
		} catch (DOMException ex) {
			throw new AttrInvalidException("属性名无效:" + path);
		}
	}

	/** 元素部分的各级 */
	private static Step[] elementSteps(String path) throws PathNotFoundException {
		String[] steps = splitPath(path);
		// The trailing @attribute step is excluded, so "/@x" leaves no element steps and is
		// rejected.
		int n = steps[steps.length - 1].startsWith("@") ? steps.length - 1 : steps.length;
		if (n == 0)
			throw new PathNotFoundException("路径不合法:" + path);
		Step[] ret = new Step[n];
		for (int i = 0; i < n; i++)
			ret[i] = new Step(steps[i], path);
		return ret;
	}

	/** 查找路径的元素部分匹配的全部元素 */
	private List find(String path) throws XmlToolException {
		Step[] steps = elementSteps(path);
		List lsCur = new ArrayList();
		Element root = getDoc().getDocumentElement();
		// There is only one root, so a root step indexed 2 or higher matches nothing, e.g. "/a[2]"
		// gives an empty list.
		if (steps[0].matches(root) && steps[0].index <= 1)
			lsCur.add(root);
		for (int i = 1; i < steps.length && !lsCur.isEmpty(); i++) {
			List lsNext = new ArrayList();
			for (int j = 0; j < lsCur.size(); j++) {
				List ls = children((Element) lsCur.get(j), steps[i]);
				if (steps[i].index <= 0)
					lsNext.addAll(ls);
				else if (ls.size() >= steps[i].index)
					lsNext.add(ls.get(steps[i].index - 1));
			}
			lsCur = lsNext;
		}
		return lsCur;
	}

	private Element single(String path) throws XmlToolException {
		List ls = find(path);
		if (ls.isEmpty())
			throw new PathNotFoundException("路径不存在:" + path);
		if (ls.size() > 1)
			throw new MultiResultException("路径返回多个结果:" + path);
		return (Element) ls.get(0);
	}

	/** 沿路径取元素, 不存在的元素依次创建; bAdd为true时元素已存在则报错 */
	private Element create(String path, boolean bAdd) throws XmlToolException {
		Step[] steps = elementSteps(path);
		// The root is never created; its step's index is not checked here.
		Element cur = getDoc().getDocumentElement();
		if (!steps[0].matches(cur))
			throw new PathNotFoundException("根元素不符:" + path);
		boolean bNew = false;
		for (int i = 1; i < steps.length; i++) {
			List ls = children(cur, steps[i]);
			// Unindexed and attribute steps want the first match, and [n] wants the nth match.
			int nWant = steps[i].index > 0 ? steps[i].index : 1;
			// Reset at each level, so after the loop it tells whether the last step was created.
			bNew = ls.size() < nWant;
			if (!bNew) {
				cur = (Element) ls.get(nWant - 1);
				continue;
			}
			// A wildcard gives no name to create, so a missing "*" level is reported as a missing
			// path.
			if (steps[i].name.equals("*"))
				throw new PathNotFoundException("路径不存在:" + path);
			Element parent = cur;
			try {
				// Appends siblings until exactly nWant matches exist, and cur ends on the nth. For
				// F[2] under an element with no F, two F elements are created and the second is
				// returned; an attribute step gives the new element that attribute so it matches
				// next time.
				for (int j = ls.size(); j < nWant; j++) {
					cur = m_doc.createElement(steps[i].name);
					if (steps[i].attr != null)
						cur.setAttribute(steps[i].attr, steps[i].value);
					parent.appendChild(cur);
				}
			} catch (DOMException e) {
				// DOMException here means the step name is not a valid XML name.
				throw new ElementNameInvalidException("元素名无效:" + path);
			}
		}
		if (bAdd && !bNew)
			throw new ElementAlreadyExistException("元素已存在:" + path);
		return cur;
	}

	/** 匹配名称与属性条件的子元素, 文本节点不计 */
	private static List children(Element parent, Step step) {
		List ls = new ArrayList();
		// Only direct child elements count; text and comment nodes are skipped, so text between
		// siblings does not shift positions.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && step.matches((Element) node))
				ls.add(node);
		}
		return ls;
	}

	/** 路径中的一级: 名称, [n] 或 [@属性='值'] */
	private static class Step {
		String name;
		/**
		 * Zero means the step had no [n], and find and create treat it as "all" or "first".
		 */
		int index = 0;
		String attr = null;
		String value = null;

		Step(String sStep, String path) throws PathNotFoundException {
			int nPos = sStep.indexOf('[');
			if (nPos < 0) {
				name = sStep;
			} else {
				name = sStep.substring(0, nPos);
				// Without a closing ']' the condition is empty, and parseInt then fails.
				String sCond = sStep.endsWith("]") ? sStep.substring(nPos + 1, sStep.length() - 1).trim() : "";
				int nEqual = sCond.indexOf('=');
				try {
					if (sCond.startsWith("@") && nEqual > 0) {
						attr = sCond.substring(1, nEqual).trim();
						value = sCond.substring(nEqual + 1).trim();
						// Drops the first and last characters as quotes, so "@k='2'" gives attr k
						// and value 2. A value too short to strip throws
						// StringIndexOutOfBoundsException, which the catch below handles.
						value = value.substring(1, value.length() - 1);
					} else {
						// Any condition that is not @name=value must be a plain integer.
						index = Integer.parseInt(sCond);
					}
				} catch (RuntimeException e) {
					throw new PathNotFoundException("路径不合法:" + path);
				}
			}
			// Rejects steps with no name, such as "[1]" or the empty step left by "//".
			if (name.length() == 0)
				throw new PathNotFoundException("路径不合法:" + path);
		}

		boolean matches(Element e) {
			if (!name.equals("*") && !name.equals(e.getTagName()))
				return false;
			// The attribute must be present and its value must be exactly equal.
			return attr == null || (e.hasAttribute(attr) && e.getAttribute(attr).equals(value));
		}
	}
}
