/*
 * Message-only XmlToolException subtype, which the tests either catch or declare as a separate
 * case.
 */
package cn.com.drabevia.fastxmltools;

/**
 * 该异常标志XML Document不存在
 */
public class DocNotExistException extends XmlToolException {

	public DocNotExistException(String msg) {
		super(msg);
	}
}
