package cn.com.drabevia.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in server base for the hosts that are not here: listens on 127.0.0.1 at the given port
 * (0 for a free one) and answers each connection in turn.
 */
public abstract class StubServer extends Thread {

	private ServerSocket m_server;

	protected StubServer(int nPort) throws IOException {
		m_server = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	/** Answers one connection. */
	protected abstract void answer(Socket sock) throws Exception;

	public void run() {
		while (true) {
			try {
				Socket sock = m_server.accept();
				try {
					answer(sock);
				} finally {
					sock.close();
				}
			} catch (Exception e) {
				if (m_server.isClosed())
					return;
				System.out.println(getClass().getSimpleName() + ": " + e);
			}
		}
	}

	/** Starts the stand-in from the command line: the port is the first argument. */
	protected static void serve(StubServer server) {
		System.out.println(server.getClass().getSimpleName() + " listening on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
