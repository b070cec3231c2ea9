package cn.com.drabevia.util.uid.impl;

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
		String sHash = Integer.toHexString(hash.intValue());
		StringBuilder sb = new StringBuilder();
		for (int i = sHash.length(); i < 8; i++)
			sb.append('0');
		sb.append(sHash);
		sb.append(new GUID()._id.substring(8));
		_id = sb.toString();
	}

	public String toString() {
		return _id;
	}
}
