/*
 * Packs named string fields into a name=value&name=value message and parses such messages back,
 * escaping '=', '&' and '%' as %XX hex. Fields live in m_mapData, and m_mapIndex records each name
 * with index 0. exchange prefixes a payload with a 20-byte ASCII header made of a 10-byte magic, a
 * 4-byte version and a 6-character length. It sends the result through SocketTool, and convertData
 * checks the reply header and strips it. build emits fields in HashMap iteration order, so their
 * order in the message is not fixed.
 */
package cn.com.drabevia.tools.lhttp;

import cn.com.drabevia.tools.SocketTool;
import cn.com.drabevia.tools.StringTool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tool for http的报文内容的封包和解包
 */
public class LHttpTool {
	private Map m_mapData = new HashMap();
	private Map m_mapIndex = new HashMap();
	/**
	 * Header size is 10 magic bytes, plus 4 version bytes, plus 6 length characters, giving 20.
	 */
	private static int HEAD_LENGTH = 20;
	private static String HEAD_MAGIC = "HSFMSXXXXX";
	private static String HEAD_VERSION = "HS10";

	/** 构造函数 */
	public LHttpTool() {
	}

	/** 初始化 */
	public void init() {
		m_mapData.clear();
		m_mapIndex.clear();
	}

	/** 设置字段值 */
	public void setByName(String sName, String sValue) {
		m_mapData.put(sName, sValue);
		// Setting a name again replaces its earlier value, and its index stays 0.
		m_mapIndex.put(sName, new Integer(0));
	}

	/** 根据字段名和顺序索引取值. ( 0开始 ) */
	public String getByName(String sName, int nIndex) {
		// Returns the single stored value for the name, or null when the name is absent.
		return (String) m_mapData.get(sName);
	}

	/** 根据字段名取字段的个数. */
	public int countByName(String sName) {
		if (!m_mapIndex.containsKey(sName)) {
			return 0;
		}
		// Only setByName and analyze write this map, and both store 0, so any present name counts
		// as 1.
		return ((Integer) m_mapIndex.get(sName)).intValue() + 1;
	}

	/** 取所有字段名. */
	public String[] getNames() {
		Object obs[] = m_mapData.keySet().toArray();
		String sRets[] = new String[obs.length];
		int n = sRets.length;
		for (int i = 0; i < n; i++) {
			sRets[i] = (String) obs[i];
		}
		return sRets;
	}

	/** 生成数据报文. */
	public String build() {
		StringBuffer sbRet = new StringBuffer();
		for (Iterator iter = m_mapData.entrySet().iterator(); iter.hasNext();) {
			String sName = (String) ((Map.Entry) iter.next()).getKey();
			String sValue = encESC((String) m_mapData.get(sName));
			// The separator is added only when another entry follows, so there is no trailing '&'.
			// An empty map yields an empty string.
			if (iter.hasNext()) {
				sbRet.append(encESC(sName));
				sbRet.append("=");
				sbRet.append(sValue);
				sbRet.append("&");
			} else {
				sbRet.append(encESC(sName));
				sbRet.append("=");
				sbRet.append(sValue);
			}
		}
		return sbRet.toString();
	}

	/** 解析报文数据. */
	public void analyze(String sSrc) {
		// Parsing replaces all current fields instead of merging with them.
		m_mapData.clear();
		m_mapIndex.clear();
		String[] sDatas = StringTool.getTokens(sSrc, "&");
		String sName, sValue;
		int n = sDatas.length;
		for (int i = 0; i < n; i++) {
			// Each token needs an '='. Without one, indexOf gives -1 and substring throws, while
			// "a=" gives an empty value.
			int nDeli = sDatas[i].indexOf("=");
			sName = sDatas[i].substring(0, nDeli);
			sName = decESC(sName);
			sValue = sDatas[i].substring(nDeli + 1);
			sValue = decESC(sValue);
			m_mapData.put(sName, sValue);
			m_mapIndex.put(sName, new Integer(0));
		}
	}

	/** 转换为报文格式. */
	public String toString() {
		return build();
	}

	private static String encESC(String sSrc) {
		char[] chChar = { '=', '&', '%' };
		StringBuffer sbRet = new StringBuffer();
		int n = sSrc.length();
		for (int i = 0; i < n; i++) {
			char ch = sSrc.charAt(i);
			boolean bChange = false;
			for (int j = 0, m = chChar.length; j < m; j++) {
				if (ch == chChar[j]) {
					bChange = true;
					// Example: '=' (0x3D) becomes %3D, '&' becomes %26 and '%' becomes %25.
					sbRet
							.append("%"
									+ StringTool.fill(Integer.toHexString(ch)
											.toUpperCase(), '0', 2, true));
					break;
				}
			}
			if (!bChange)
				sbRet.append(ch);
		}
		return sbRet.toString();
	}

	private static String decESC(String sSrc) {
		StringBuffer sbRet = new StringBuffer();
		int n = sSrc.length();
		for (int i = 0; i < n; i++) {
			char ch = sSrc.charAt(i);
			if (ch == '%') {
				// Takes the two hex digits after '%' and skips past them. A '%' among the last two
				// characters makes substring throw.
				String sCode = sSrc.substring(i + 1, i + 3);
				i += 2;
				sbRet.append((char) Integer.parseInt(sCode, 16));
			} else {
				sbRet.append(ch);
			}
		}
		return sbRet.toString();
	}

	// ****************************http解析封装
	/**
	 * <P>
	 * socket发送数据给服务端，并接收返回的数据。
	 * </P>
	 * 
	 * @param sock
	 *            Socket 数据通道
	 * @param bySend
	 *            byte[] 待发送数据
	 * @param nTimeOut
	 *            超时时间
	 * @return byte[] 接收到的数据
	 * @throws IOException
	 *             抛出异常
	 */
	public static byte[] exchange(Socket sock, byte[] bySend, int nTimeOut)
			throws IOException {

		byte[] byRet = new byte[1];
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			// writeBytes emits the low byte of each char, so the header is plain ASCII.
			dout.writeBytes(LHttpTool.HEAD_MAGIC);
			dout.writeBytes(LHttpTool.HEAD_VERSION);
			// The length field is padded with '0' to the 6 characters that convertData parses at
			// offset 14.
			String sLength = StringTool.fillChar(Integer.toString(bySend.length), '0', 6, true);
			dout.writeBytes(sLength);
			dout.write(bySend, 0, bySend.length);
			byRet = bout.toByteArray();
			bout.close();
			dout.close();

			// The framed bytes go out through SocketTool.exchange, and the reply then has its
			// header checked and removed.
			byRet = SocketTool.exchange(sock, byRet, nTimeOut);
			byRet = convertData(byRet);
		} catch (IOException e) {
			System.out.println("接收数据错误");
			throw e;
		}
		return byRet;
	}

	public static byte[] convertData(byte[] byIn) throws IOException {
		byte byRet[] = new byte[LHttpTool.HEAD_LENGTH];
		byte[] byData = new byte[0];

		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(byIn);
			BufferedInputStream in = new BufferedInputStream(bin);
			// Only a read count of zero or less is rejected here.
			int nRet = in.read(byRet, 0, LHttpTool.HEAD_LENGTH);
			if (nRet <= 0) {
				throw new IOException("接收包头数据错误。");
			}
			String m_sMagic = new String(byRet, 0, 10);
			String m_sVersion = new String(byRet, 10, 4);
			// Bytes 14 to 19 hold the decimal body length. Non-digits make parseInt throw
			// NumberFormatException, which is not an IOException.
			int m_nMsgLen = Integer.parseInt(new String(byRet, 14, 6));
			if (!m_sMagic.equals(LHttpTool.HEAD_MAGIC)) {
				throw new IOException("魔术号不正确错误。");
			}
			if (!m_sVersion.equals(LHttpTool.HEAD_VERSION)) {
				throw new IOException("版本不正确错误。");
			}
			// 数据
			byData = new byte[m_nMsgLen];
			nRet = in.read(byData, 0, m_nMsgLen);
			if (nRet <= 0) {
				throw new IOException("接收数据段错误。");
			}
		} catch (IOException e) {
			throw e;
		}
		return byData;
	}

	/** 单元测试. */
	public static void main(String[] args) {
		// Builds a message that includes reserved characters, parses it back, and prints each
		// value.
		LHttpTool ht = new LHttpTool();
		ht.setByName("name", "cys");
		ht.setByName("name0001", "cys1");
		ht.setByName("name0002", "cys2");
		ht.setByName("name0003", "cys3");
		ht.setByName("sex0001", "female");
		// "na=me" encodes to na%3Dme and "cy&s4" to cy%26s4.
		ht.setByName("na=me", "cy&s4");
		String sRet = ht.build();
		System.out.println(sRet);

		ht.analyze(sRet);
		System.out.println(ht.getByName("name", 0));
		System.out.println(ht.getByName("name0001", 1));
		System.out.println(ht.getByName("name0002", 2));
		System.out.println(ht.getByName("name0003", 3));
		System.out.println(ht.getByName("sex0001", 0));
		System.out.println(ht.getByName("na=me", 0));
	}
}
