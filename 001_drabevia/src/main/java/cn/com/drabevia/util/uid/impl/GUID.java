package cn.com.drabevia.util.uid.impl;

import cn.com.drabevia.tools.StringTool;

/**
 * A unique id of 32 hex digits.
 */
public class GUID {

	private String _id;

	/**
	 * A new id in the default scope.
	 */
	public GUID() {
		_id = java.util.UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * A new id whose first 8 hex digits are the scope's hash.
	 */
	public GUID(Integer hash) {
		_id = StringTool.fill(Integer.toHexString(hash.intValue()), '0', 8, true) + new GUID()._id.substring(8);
	}

	public String toString() {
		return _id;
	}
}
