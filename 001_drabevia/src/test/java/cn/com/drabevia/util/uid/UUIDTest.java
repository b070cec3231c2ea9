/*
 * Checks over 1000 rounds that ids with and without a scope prefix are 32 lowercase hex characters
 * and never repeat, and that toIdString matches toString.
 */
package cn.com.drabevia.util.uid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class UUIDTest {

	@Test
	public void idsAreUniqueWithAndWithoutScope() {
		Set ids = new HashSet();
		for (int i = 0; i < 1000; i++) {
			String plain = new UUID().toString();
			String scoped = new UUID("T").toString();
			assertTrue(plain.matches("[0-9a-f]{32}"));
			assertTrue(scoped.matches("T[0-9a-f]{32}"));
			assertTrue(ids.add(plain));
			// Stripping the prefix puts both kinds in one set, so a scoped id equal to a plain one
			// also fails.
			assertTrue(ids.add(scoped.substring(1)));
		}
		assertTrue(new UUID(null).toString().matches("[0-9a-f]{32}"));
		UUID u = new UUID("S");
		assertEquals(u.toString(), UUID.toIdString(u));
	}
}
