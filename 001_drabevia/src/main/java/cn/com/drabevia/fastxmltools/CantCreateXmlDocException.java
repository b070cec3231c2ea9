/*
 * Message-only checked exception that the tests catch separately from other XmlToolException
 * kinds.
 */
package cn.com.drabevia.fastxmltools;

/**
 * 该异常标志生成XML Document出错
 */
public class CantCreateXmlDocException extends XmlToolException {

	public CantCreateXmlDocException(String msg) {
		super(msg);
	}
}
