/*
 * Message-only XmlToolException subtype, so getException always returns null for it.
 */
package cn.com.drabevia.fastxmltools;

/**
 * 该异常表示XML元素名无效
 */
public class ElementNameInvalidException extends XmlToolException {

	public ElementNameInvalidException(String msg) {
		super(msg);
	}

}
