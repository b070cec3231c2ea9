package cn.com.drabevia.stubs;

import cn.com.drabevia.tools.nnatp.AfaTransfer;

import java.net.Socket;

/**
 * Stand-in for the AFA server (AfaTransfer.exchangeData): an AfaTransfer on the accepted socket
 * receives the packet, then sends back the data, attached data and codes it received.
 * Start: java cn.com.drabevia.stubs.AfaServerStub PORT
 */
public class AfaServerStub extends StubServer {

	public AfaServerStub(int nPort) throws Exception {
		super(nPort);
	}

	protected void answer(Socket sock) throws Exception {
		AfaTransfer t = new AfaTransfer();
		t.setInputStream(sock.getInputStream());
		t.setOutputStream(sock.getOutputStream());
		t.recvData();
		t.sendData(t.getData(), t.getAttData(), t.getAppCode(), t.getTransCode(), new byte[0]);
	}

	public static void main(String[] args) throws Exception {
		serve(new AfaServerStub(Integer.parseInt(args[0])));
	}
}
