/*
 * Wraps a Kryo BeanSerializer bound to one type, turning objects into byte arrays and back through
 * ByteBuffers. All instances share one static Kryo. Each write allocates a fresh buffer with the
 * configured capacity, which is 1024 bytes unless a size is given.
 */
package cn.com.drabevia.tools.kryo.serialize;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serialize.BeanSerializer;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class KryoBeanSerializer<T> {

	private BeanSerializer beanSerializer;
	private static Kryo kryo = new Kryo();
	private int size = 1024;

	public KryoBeanSerializer(Class type) {
		beanSerializer = new BeanSerializer(kryo, type);
	}

	public KryoBeanSerializer(Class type, int size) {
		beanSerializer = new BeanSerializer(kryo, type);
		this.size = size;
	}

	public T readObject(byte[] byData, Class resClass) {
		ByteBuffer input = ByteBuffer.wrap(byData);
		return (T) beanSerializer.readObject(input, resClass);
	}

	public byte[] writeObject(Object o) {
		ByteBuffer buffer = ByteBuffer.allocate(size);
		beanSerializer.writeObject(buffer, o);
		// Flip sets the limit to the number of bytes written, so the copy holds only the encoded
		// data.
		buffer.flip();
		return Arrays.copyOf(buffer.array(), buffer.limit());
	}
}
