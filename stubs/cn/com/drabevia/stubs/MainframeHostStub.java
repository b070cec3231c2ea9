package cn.com.drabevia.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Stand-in for the mainframe host (HostPacker.exchange). It reads the 24-byte header (type,
 * status, 12 bytes, length) and the body, and answers with the same kind of header and a body that
 * HostPacker.analyse reads: the request's first 4 bytes, then its field area (the body after the
 * 16-byte head), so fields come back as they were sent.
 * Start: java cn.com.drabevia.stubs.MainframeHostStub PORT
 */
public class MainframeHostStub extends StubServer {

	public MainframeHostStub(int nPort) throws Exception {
		super(nPort);
	}

	protected void answer(Socket sock) throws Exception {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		int nType = in.readInt();
		in.readInt();
		byte[] byReserved = new byte[12];
		in.readFully(byReserved);
		byte[] byBody = new byte[in.readInt()];
		in.readFully(byBody);

		int nFields = Math.max(0, byBody.length - 16);
		DataOutputStream out = new DataOutputStream(sock.getOutputStream());
		out.writeInt(nType);
		out.writeInt(0);
		out.write(byReserved);
		out.writeInt(4 + nFields);
		out.write(byBody, 0, Math.min(4, byBody.length));
		out.write(new byte[Math.max(0, 4 - byBody.length)]);
		out.write(byBody, byBody.length - nFields, nFields);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		serve(new MainframeHostStub(Integer.parseInt(args[0])));
	}
}
