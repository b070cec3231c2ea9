/*
 * Checks three Kryo-based serializers on a small bean with a String and an int. KryoTools
 * serializes a registered class. KryoBeanSerializer is tried with its default buffer and with 8192
 * bytes. KryoCustomSerializer uses a 256-byte buffer. Each must read back the values it wrote.
 */
package cn.com.drabevia.tools.kryo.serialize;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KryoTest {

	public static class Account {
		private String name;
		private int amount;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getAmount() {
			return amount;
		}

		public void setAmount(int amount) {
			this.amount = amount;
		}
	}

	private static Account account() {
		Account a = new Account();
		a.setName("示例账户");
		a.setAmount(1200);
		return a;
	}

	@Test
	public void serialisesBeansAndObjects() {
		KryoTools tools = new KryoTools();
		tools.register(Account.class);
		Account back = (Account) tools.readObjectData(tools.writeObjectData(account()), Account.class);
		assertEquals("示例账户", back.getName());
		assertEquals(1200, back.getAmount());

		KryoBeanSerializer bean = new KryoBeanSerializer(Account.class);
		back = (Account) bean.readObject(bean.writeObject(account()), Account.class);
		assertEquals("示例账户", back.getName());
		Account big = account();
		// The name is 3000 characters long, and the serializer built with an 8192-byte buffer
		// handles it.
		big.setName(new String(new char[3000]).replace('\0', 'x'));
		bean = new KryoBeanSerializer(Account.class, 8192);
		back = (Account) bean.readObject(bean.writeObject(big), Account.class);
		assertEquals(big.getName(), back.getName());

		KryoCustomSerializer custom = new KryoCustomSerializer(Account.class, 256);
		// The first result is read only after a second write on the same serializer. The bytes
		// from writeObject must therefore stay intact across later writes.
		byte[] first = custom.writeObject(account());
		big.setName("second");
		custom.writeObject(big);
		back = (Account) custom.readObject(first, Account.class);
		assertEquals(1200, back.getAmount());
		assertEquals("示例账户", back.getName());
	}
}
