/*
 * Message-only subtype that prints its standard stack trace, since it wraps no Throwable.
 */
package cn.com.drabevia.fastxmltools;

/**
 * 该异常标志指定的路径不存在
 */
public class PathNotFoundException extends XmlToolException {

	public PathNotFoundException(String msg) {
		super(msg);
	}

}
