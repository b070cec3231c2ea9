/*
 * Exchanges one request and one reply over a pair of streams in a fixed big-endian frame. The
 * frame holds a length, two mask bytes, a version, 32-byte app and trade codes, two 32-byte key
 * blocks each followed by a length written twice, the attached data, the main data and an 8-byte
 * zero trailer. exchangeData sends and then blocks in recvData, which checks mask, version and
 * lengths and stores the reply in data, attData, appCode and transCode for the getters. The
 * streams must be set before any call.
 */
package cn.com.drabevia.tools.nnatp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AFA交易组件，按定长报头收发数据，报头中的整数为大端模式
 */
public class AfaTransfer {

	/**
	 * Replies whose length field is 10485760 or more are rejected before any body is read.
	 */
	private static int MAX_LEN = 10 * 1024 * 1024; // max data length

	/**
	 * The fixed part of the frame counts the 4-byte length itself and the 8-byte trailer: 4 + 2 +
	 * 1 + 32 + 32 + 1 + 32 + 4 + 4 + 1 + 32 + 4 + 4 + 8 = 161.
	 */
	private final int PACKLEN = 161;

	private final byte[] mask = new byte[] { (byte) 0xCE, (byte) 0xEC };

	private final byte version = 0x10;

	private OutputStream outputStream;

	private InputStream inputStream;

	private byte[] appCode;

	private byte[] transCode;

	private byte[] data;

	private byte[] attData;

	public void exchangeData(byte[] data, byte[] attached, byte[] btAppCode,
			byte[] btTransCode, byte[] pwd) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		this.exchangeData(bais, attached, btAppCode, btTransCode, pwd);
	}

	public void exchangeData(InputStream is, byte[] attached, byte[] btAppCode,
			byte[] btTransCode, byte[] pwd) throws Exception {
		// The data length is taken from available(), which for a ByteArrayInputStream is the count
		// of remaining bytes.
		this.sendData(is.available(), is, attached, btAppCode, btTransCode,
				pwd);
		this.recvData();
	}

	public void sendData(byte[] sendData, byte[] attached, byte[] btAppCode,
			byte[] btTransCode, byte[] pwd) throws Exception {
		int length = sendData.length;
		ByteArrayInputStream bin = new ByteArrayInputStream(sendData);
		this.sendData(length, bin, attached, btAppCode, btTransCode, pwd);
	}

	public void sendData(int dataLen, InputStream is, byte[] attached,
			byte[] btAppCode, byte[] btTransCode, byte[] pwd) throws Exception {
		// 客户端向服务器发送信息
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
				outputStream));
		int attachLength = attached.length;
		int totalLength = dataLen + attachLength;
		// For example, 100 data bytes and 20 attached bytes give a length field of 281.
		dos.writeInt(PACKLEN + totalLength); // 发送报文总长度
		dos.write(mask); // write 2 bytes mask
		dos.writeByte(version); // write one byte version
		// Each code and the key are zero-padded to 32 bytes, and a value longer than 32 bytes
		// throws.
		dos.write(addBlank(btAppCode, 32));
		dos.write(addBlank(btTransCode, 32));
		dos.writeByte(0);
		dos.write(addBlank(pwd, 32));
		dos.writeInt(attachLength); // 发送附加数据长度
		dos.writeInt(attachLength);
		dos.writeByte(0);
		dos.write(addBlank(pwd, 32));
		dos.writeInt(dataLen); // 发送数据报文长度
		dos.writeInt(dataLen);
		dos.write(attached);
		byte[] sendData = new byte[8096];
		int sendLen = 0;
		// Keeps reading until dataLen bytes are sent, so the stream must hold at least that many.
		while (sendLen < dataLen) {
			int len = is.read(sendData);
			dos.write(sendData, 0, len);
			sendLen += len;
			dos.flush();
		}
		byte[] distribute = new byte[8];
		dos.write(distribute);
		dos.flush();
	}

	/**
	 * Copies data into a zero-filled array of exactly len bytes.
	 */
	private byte[] addBlank(byte[] data, int len) throws Exception {
		if (data.length > len) {
			throw new Exception("数据长度超长:" + len);
		}
		byte[] ret = new byte[len];
		System.arraycopy(data, 0, ret, 0, data.length);
		return ret;
	}

	/**
	 * Returns the bytes before the first zero, or a copy of the whole array if it has no zero.
	 */
	private byte[] removeBlank(byte[] data) {
		int len = data.length;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0) {
				len = i;
				break;
			}
		}
		byte[] ret = new byte[len];
		System.arraycopy(data, 0, ret, 0, len);
		return ret;
	}

	public void recvData() throws Exception {
		// 接收服务器信息
		DataInputStream dis = new DataInputStream(new BufferedInputStream(
				inputStream));

		int len = dis.readInt();
		if (len >= MAX_LEN) {
			throw new Exception("接收数据超长,必须小于:" + MAX_LEN);
		}
		byte[] rMask = new byte[2];
		dis.readFully(rMask);
		if ((rMask[0] != mask[0]) || (rMask[1] != mask[1])) {
			throw new Exception("接收数据非法,mask不正确");
		}
		// 版本号
		byte nver = (byte) dis.read();
		if (nver != version) {
			throw new Exception("版本不正确");
		}

		byte[] appCode = new byte[32];
		dis.readFully(appCode);
		setAppCode(removeBlank(appCode));

		byte[] transCode = new byte[32];
		dis.readFully(transCode);
		setTransCode(removeBlank(transCode));

		dis.read(); // OPF
		byte[] key1 = new byte[32];
		dis.readFully(key1);
		int attaLength = dis.readInt(); // attach data length
		dis.readInt(); // repeated

		dis.read();
		byte[] key2 = new byte[32];
		dis.readFully(key2);
		int dataLength = dis.readInt(); // data length
		dis.readInt(); // repeated

		// Both lengths are read before the body, so the frame is checked first. Length 281 with 20
		// attached bytes and 100 data bytes leaves 161 and passes.
		if (len - dataLength - attaLength != PACKLEN) {
			throw new Exception("数据长度不正确:" + (dataLength + attaLength));
		}

		attData = new byte[attaLength];
		dis.readFully(attData); // receive additional data

		data = new byte[dataLength];
		dis.readFully(data);

		// The 8-byte trailer is read so the stream is left at the start of the next frame.
		byte[] distribute = new byte[8];
		dis.readFully(distribute);
	}

	/**
	 * 接受数据包
	 * 
	 * @return 接收的数据
	 */
	public byte[] getData() {
		return data;
	}

	public byte[] getAttData() {
		return attData;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public byte[] getAppCode() {
		return appCode;
	}

	public void setAppCode(byte[] appCode) {
		this.appCode = appCode;
	}

	public byte[] getTransCode() {
		return transCode;
	}

	public void setTransCode(byte[] transCode) {
		this.transCode = transCode;
	}

}
