package cn.com.drabevia.fastxmltools;

/**
 * 该异常标志属性名无效,属性名无效包括
 * 
 * <ul>
 * <li>属性名元素中不存在相应节点(如 /a/b/@c, a/b节点不存在)</li>
 * <li>属性名中指定元素正确但是xml元素中没有相应属性节点存在</li>
 * <li>属性名包含不被XML允许的字符(或字符)</li>
 * </ul>
 */
public class AttrInvalidException extends XmlToolException {

	/**
	 * Carries only a message, so getException() returns null and the default stack trace is
	 * printed.
	 */
	public AttrInvalidException(String msg) {
		super(msg);
	}
}
