/*
 * Decodes standard Base64 with the JDK basic decoder, which throws IllegalArgumentException on
 * invalid input.
 */
package cn.com.drabevia.util;

/**
 * Base64 decoding.
 */
public class Base64 {

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
