/*
 * Checked exception taking a message, so a catch on XmlToolException also catches it.
 */
package cn.com.drabevia.fastxmltools;

/**
 * 该异常标志路径查询返回值超过1个
 */
public class MultiResultException extends XmlToolException {

	public MultiResultException(String msg) {
		super(msg);
	}

}
