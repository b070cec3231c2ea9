/*
 * Checked XmlToolException subtype whose only constructor takes a message string.
 */
package cn.com.drabevia.fastxmltools;

public class AttrNotFoundException extends XmlToolException {

	public AttrNotFoundException(String msg) {
		super(msg);
	}
}
