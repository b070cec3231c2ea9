/*
 * Checked exception built from a message alone, with no wrapped Throwable stored.
 */
package cn.com.drabevia.fastxmltools;

public class ElementAlreadyExistException extends XmlToolException {

	public ElementAlreadyExistException(String msg) {
		super(msg);
	}
}
