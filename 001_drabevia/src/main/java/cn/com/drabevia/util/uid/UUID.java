package cn.com.drabevia.util.uid;

import cn.com.drabevia.util.uid.impl.UUIDGen;

import java.io.Serializable;

public class UUID implements Serializable {

	private static final long serialVersionUID = -2632846855777989452L;

	private static final UUIDGen UUIDGEN = new UUIDGen();

	private String _id;

	private String prefix = "";
	
	/**
	 * Generate a new identifier in the default scope.
	 */
	public UUID() {
		// The id is the prefix() text followed by the generated value, so a subclass overriding
		// prefix() changes the id text.
		StringBuilder sb = new StringBuilder();
		sb.append(this.prefix());
		sb.append(UUIDGEN.nextUUID());
		this._id = sb.toString();
	}

	/**
	 * Generate a new identifier in the supplied scope.
	 * 
	 * @param scope the prefix of the identifier; null means no prefix
	 */
	public UUID(String scope) {
		// A null scope becomes no prefix, so prefix.hashCode() below cannot throw.
		if (scope == null) {
			this.prefix = "";
		} else {
			this.prefix = scope;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(this.prefix());
		sb.append(UUIDGEN.nextUUID(this.prefix.hashCode()));
		this._id = sb.toString();
	}

	public boolean equals(Object o) {
		// Classes must match exactly, so a subclass instance never equals a base UUID with the
		// same id text.
		if (o != null && o.getClass() == this.getClass()
				&& ((UUID) o)._id.equals(this._id)) {
			return true;
		} else {
			return false;
		}
	}

	public int hashCode() {
		return _id.hashCode();
	}

	public static String toIdString(UUID o) {
		return o._id;
	}

	public String toString() {
		return _id;
	}
	
	protected String prefix(){
		return prefix;
	}
	
	public static void main(String[] args) {
		for(int i=0;i<1000000;i++){
			UUID u = new UUID("T");
			System.out.println(u.toString());
		}
	}
}
