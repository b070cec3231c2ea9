/*
 * Runs a blocking request and reply on a connected socket that the caller owns. exchange reads the
 * reply until the peer closes; exchangeFix frames both directions with a 4-byte big-endian length.
 * Neither method closes the socket.
 */
package cn.com.drabevia.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Socket收发工具
 */
public class SocketTool {

	/** 发送数据, 接收应答直到对端关闭连接 */
	public static byte[] exchange(Socket sock, byte[] bySend, int nTimeOut) throws IOException {
		// The timeout is in milliseconds for each blocking read, and 0 waits forever. Expiry
		// surfaces as SocketTimeoutException.
		sock.setSoTimeout(nTimeOut);
		OutputStream out = sock.getOutputStream();
		out.write(bySend);
		out.flush();
		InputStream in = sock.getInputStream();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] byBuf = new byte[4096];
		int n;
		// read returns -1 at end of stream, which ends the loop; a peer that never closes runs
		// into the timeout.
		while ((n = in.read(byBuf)) > 0)
			bout.write(byBuf, 0, n);
		return bout.toByteArray();
	}

	/** 一次定长交换: 发送4字节长度(大端)及数据, 接收4字节长度及相应的数据 */
	public static byte[] exchangeFix(Socket sock, byte[] bySend, int nTimeOut) throws IOException {
		sock.setSoTimeout(nTimeOut);
		DataOutputStream dout = new DataOutputStream(sock.getOutputStream());
		dout.writeInt(bySend.length);
		dout.write(bySend);
		dout.flush();
		DataInputStream din = new DataInputStream(sock.getInputStream());
		int nLen = din.readInt();
		if (nLen < 0)
			throw new IOException("报文长度非法:" + nLen);
		byte[] byRecv = new byte[nLen];
		// readFully throws EOFException if the peer closes before nLen bytes arrive.
		din.readFully(byRecv);
		return byRecv;
	}
}
