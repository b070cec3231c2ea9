package cn.com.drabevia.stubs;

import cn.com.drabevia.tools.dsr.DsrPacker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Stand-in for the DSR peer (DsrAnalyzer.exchange). It reads the request DSR (type, status, CRC,
 * 20 reserved bytes, length, body), sends a 40-byte block (the request's 36-byte header and its
 * body length), reads the 36-byte answer, sends back a DSR of the same areas with status 0 and its
 * CRC, and reads the last 36-byte answer. The block and the reply each go out in two segments, as
 * TCP may deliver them.
 * Start: java cn.com.drabevia.stubs.DsrPeerStub PORT
 */
public class DsrPeerStub extends StubServer {

	public DsrPeerStub(int nPort) throws Exception {
		super(nPort);
	}

	protected void answer(Socket sock) throws Exception {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		byte[] byHead = new byte[36];
		in.readFully(byHead);
		int nLen = new DataInputStream(new ByteArrayInputStream(byHead, 32, 4)).readInt();
		byte[] byBody = new byte[nLen];
		in.readFully(byBody);

		out.write(byHead);
		out.flush();
		Thread.sleep(50);
		out.writeInt(nLen);
		out.flush();
		in.readFully(new byte[36]);

		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(byHead);
		request.write(byBody);
		DsrPacker dp = new DsrPacker();
		dp.unpack(request.toByteArray());
		dp.setDsrStatus(0);
		byte[] byReply = dp.pack();
		out.write(byReply, 0, 20);
		out.flush();
		Thread.sleep(50);
		out.write(byReply, 20, byReply.length - 20);
		out.flush();
		in.readFully(new byte[36]);
	}

	public static void main(String[] args) throws Exception {
		serve(new DsrPeerStub(Integer.parseInt(args[0])));
	}
}
