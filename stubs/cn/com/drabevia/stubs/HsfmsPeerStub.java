package cn.com.drabevia.stubs;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Stand-in for the HSFMS peer (LHttpTool.exchange). It reads the 20-byte HSFMS header (magic,
 * version, 6-digit length) and the data, answers with the same header and the data, and closes.
 * Start: java cn.com.drabevia.stubs.HsfmsPeerStub PORT
 */
public class HsfmsPeerStub extends StubServer {

	public HsfmsPeerStub(int nPort) throws Exception {
		super(nPort);
	}

	protected void answer(Socket sock) throws Exception {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		byte[] byHead = new byte[20];
		in.readFully(byHead);
		byte[] byData = new byte[Integer.parseInt(new String(byHead, 14, 6))];
		in.readFully(byData);
		OutputStream out = sock.getOutputStream();
		out.write(byHead);
		out.write(byData);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		serve(new HsfmsPeerStub(Integer.parseInt(args[0])));
	}
}
