/*
 * Wraps a Kryo CompatibleFieldSerializer for one type, converting objects to byte arrays and back.
 * All instances share one static Kryo. Each instance also keeps a single output buffer, 1024 bytes
 * unless a size is given, that every write clears and reuses.
 */
package cn.com.drabevia.tools.kryo.serialize;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serialize.CompatibleFieldSerializer;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class KryoCustomSerializer<T> {
	private CompatibleFieldSerializer comSerializer;
	private static Kryo kryo = new Kryo();
	private ByteBuffer buffer = ByteBuffer.allocate(1024);

	public KryoCustomSerializer(Class type) {
		comSerializer = new CompatibleFieldSerializer(kryo, type);
	}

	public KryoCustomSerializer(Class type, int size) {
		comSerializer = new CompatibleFieldSerializer(kryo, type);
		buffer = ByteBuffer.allocate(size);
	}

	public T readObject(byte[] byData, Class resClass) {
		buffer.clear();
		ByteBuffer input = ByteBuffer.wrap(byData);
		return (T) comSerializer.readObject(input, resClass);
	}

	public byte[] writeObject(Object o) {
		// Clearing resets the position to zero, so the new encoding starts at the front of the
		// reused buffer.
		buffer.clear();
		comSerializer.writeObject(buffer, o);
		buffer.flip();
		return Arrays.copyOf(buffer.array(), buffer.limit());
	}

}
