/*
 * Exception that XmlTool throws when turning a document into text fails or when writing its file
 * fails.
 */
package cn.com.drabevia.fastxmltools;

/**
 * 该异常标志XML Document输出出错
 */
public class WriteSourceException extends XmlToolException {

	public WriteSourceException(String msg) {
		super(msg);
	}
}
