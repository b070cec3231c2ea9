package cn.com.drabevia.stubs;

import cn.com.drabevia.tools.CrcNatp;
import cn.com.drabevia.tools.natp.Analyzer_Natp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;

/**
 * Stand-in for the NATP host (SubCodeInserter, Analyzer_Natp.exchange). Frames are a 4-byte
 * length and the packet, as SocketTool.exchangeFix writes them. A data packet is kept and answered
 * with a control packet; the end packet is answered with a NATP data packet carrying the request's
 * header and fields plus 返回代码 0000 and 返回信息; the success packet with a control packet.
 * Start: java cn.com.drabevia.stubs.NatpHostStub PORT
 */
public class NatpHostStub extends StubServer {

	public NatpHostStub(int nPort) throws Exception {
		super(nPort);
	}

	protected void answer(Socket sock) throws Exception {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		DataOutputStream out = new DataOutputStream(sock.getOutputStream());
		byte[] byRequest = null;
		while (true) {
			byte[] byFrame;
			try {
				byFrame = new byte[in.readInt()];
			} catch (EOFException e) {
				return;
			}
			in.readFully(byFrame);
			byte[] byReply;
			if (byFrame.length > 5 && byFrame[1] == 0) {
				byRequest = byFrame;
				byReply = control(byFrame[5]);
			} else if (byFrame.length > 5 && byFrame[5] == 3 && byRequest != null) {
				byReply = reply(byRequest);
			} else {
				byReply = control(byFrame.length > 5 ? byFrame[5] : 0);
			}
			out.writeInt(byReply.length);
			out.write(byReply);
			out.flush();
		}
	}

	/** A control packet that acknowledges the packet of the given kind. */
	private static byte[] control(byte byKind) {
		return CrcNatp.crcAppend(new byte[] { 1, 1, 0, 0, 0, byKind, 0, 0, 0, 0 });
	}

	/** The request's header and fields, plus the return code and message. */
	static byte[] reply(byte[] byRequest) throws Exception {
		Analyzer_Natp a = new Analyzer_Natp();
		a.unpack(byRequest);
		a.set("返回代码", "0000");
		a.set("返回信息", "交易" + a.getTrxCode() + "成功");
		return a.pack(a.getTrxCode(), a.getTrxType(), a.getTrxAgentType(), a.getZone(), a.getBranch(),
				a.getTeller());
	}

	public static void main(String[] args) throws Exception {
		serve(new NatpHostStub(Integer.parseInt(args[0])));
	}
}
