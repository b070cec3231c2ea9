/*
 * Checked exception with a message only, so getException returns null for it.
 */
package cn.com.drabevia.fastxmltools;

public class DeleteNodeException extends XmlToolException {

	public DeleteNodeException(String msg) {
		super(msg);
	}
}
