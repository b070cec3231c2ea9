/*
 * Gives a repeating keystream, each byte the XOR of the next bytes of two cyclic sequences: the
 * string's bytes in the default charset, and the values 1 to 12. The stream repeats after the
 * least common multiple of the two lengths, and reset restarts it.
 */
package cn.com.drabevia.tools.encode;

/**
 * 密文和密钥本
 *
 */
class CrypticKey {
	private static String cypher1String = "CIPHER_KEY_PLACEHOLDER";
	private byte[] cypher1;
	private byte[] cypher2;
	private int pos1;
	private int pos2;
	
	public CrypticKey(){
		cypher2 = new byte[]{1,2,3,4,5,6,7,8,9,10,11,12};
		cypher1 = new String(cypher1String).getBytes();
		reset();
	}
	/**
	 * 重设位置
	 */
	public void reset(){
		pos1 = 0;
		pos2 = 0;
	}
	/**
	 * 获取密文的下一个字节
	 * 
	 * @return 密文的下一个字节
	 */
	private byte getCypher1NextByte() {
		byte b = cypher1[pos1];
		pos1++;
		if (pos1 == cypher1.length)
			pos1 = 0;
		return b;
	}

	/**
	 * 获取密钥本的下一个字节
	 * 
	 * @return 密钥本的下一个字节
	 */
	private byte getCypher2NextByte() {
		byte b = cypher2[pos2];
		pos2++;
		if (pos2 == cypher2.length)
			pos2 = 0;
		return b;
	}

	/**
	 * 获取下一个字节
	 * 
	 * @return 下一个字节
	 */
	public byte getNextByte() {
		byte b1 = getCypher1NextByte();
		byte b2 = getCypher2NextByte();
		return (byte) (b1 ^ b2);
	}
}
