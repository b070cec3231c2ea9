/*
 * Holds its own Kryo instance, so callers can register classes and serializers and set
 * registration rules before writing or reading object data. Any setup that writes or reads depend
 * on has to be done first. getKryo exposes the instance for further configuration.
 */
package cn.com.drabevia.tools.kryo.serialize;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;

import java.nio.ByteBuffer;

public class KryoTools<T> {

	private Kryo kryo;
	public KryoTools(){
		kryo = new Kryo();
	}

	public void register(Class type) {
		kryo.register(type);
	}

	public void register(Class type, Serializer serializer) {
		kryo.register(type, serializer);
	}

	public void setRegistrationOptional(boolean registrationOptional) {
		kryo.setRegistrationOptional(registrationOptional);
	}
	
	public byte[] writeObjectData(Object o) {
		// Output is limited to this fixed 400 KiB buffer (409600 bytes). After the flip,
		// remaining() gives the exact encoded length that is copied out.
		ByteBuffer buffer = ByteBuffer.allocate(400*1024);
		kryo.writeObjectData(buffer, o);
		buffer.flip();
	    byte[] result = new byte[buffer.remaining()];
	    buffer.get(result, 0, result.length);
		return result;
	}

	public T readObjectData(byte[] byData, Class<T> resClass) {
		ByteBuffer input = ByteBuffer.wrap(byData);
		return kryo.readObjectData(input , resClass);
	}

	public Kryo getKryo() {
		return kryo;
	}
}
