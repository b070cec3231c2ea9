package cn.com.drabevia.util.uid.impl;

/**
 * An id generator.
 */
public class UUIDGen {
	/**
	 * Generate a new UUID.
	 */
	public String nextUUID() {
		return new GUID().toString();
	}

	public String nextUUID(int hash) {
		// The caller's hash is passed to GUID boxed as an Integer.
		return new GUID(new Integer(hash)).toString();
	}
}
