/*
 * Builds, serializes and parses NATP frames. Name/value pairs are kept as repeated elements under
 * /Natp/Data of an internal XML document, and six header strings are held in fields. Callers add
 * values with set, turn them into a frame with pack (a 39-byte header, length-prefixed pairs, then
 * CrcNatp.crcAppend) and send it with exchange. The reply goes through unpack, which resets state
 * via init, reads the header fields and refills the document with the returned pairs for get.
 * packData and unpackData handle only the pair section, with no header or CRC.
 */
package cn.com.drabevia.tools.natp;

import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.fastxmltools.XmlToolException;
import cn.com.drabevia.tools.CrcNatp;
import cn.com.drabevia.tools.SocketTool;
import cn.com.drabevia.tools.StringTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

/** 
 * NATP数据解析与赋值类
 * 利用NATP定义的规范，对数据进行拼接和分析，提供多类设置参数的方法
 */
public class Analyzer_Natp {
	
    /**
     * Header fields are reset by init and overwritten from frame bytes 7 to 38 by unpack and
     * unpackHead; pack takes its header strings as arguments and does not read these fields.
     */
    private int _nVersion; //协议版本,固定为1 
	private String _sTrxCode; //交易代码,5
	private String _sTrxType; //交易类型,如:089 
	private String _sTrxAgentType; //业务代理种类编码,如:00000000001 
	private String _sZone; //地区号,如:00000
	private String _sBranch; //网点号,如:00000
	private String _sTeller; //柜员号,如:00000 
	
    /** 计算Natp节点个数 */
    public int count() throws NatpException //计算节点个数
    { 
		try {
			// The wildcard counts every child of Data, so a repeated name counts once per
			// occurrence.
			String sPath = "/Natp/Data/*";
			return m_xtl.xmlCountElement(sPath);
		} catch (XmlToolException e) {
			throw new NatpException("计算NATP数据总个数失败"+e);
		}
	}
    
	/** 计算属性名下属性值个数 */
	public int count(String sName) throws NatpException //属性值个数
	{
		try {
			// Only elements with exactly this name are counted; set uses this count to pick the
			// next index.
			String sPath = "/Natp/Data/" + sName;
			return m_xtl.xmlCountElement(sPath);
		} catch (XmlToolException e) {
			throw new NatpException("计算NATP数据个数失败" + e);
		}
	}
    
	/** 删除节点 */
	public void delete(String sName) throws NatpException //删除指定名称节点
	{
		try {
			String sPath = "/Natp/Data/" + sName;
			m_xtl.xmlDeleteElement(sPath);
		} catch (XmlToolException e) {
			throw new NatpException("删除NATP数据失败" + e);
		}
	}
    
	/** 获得第一对名为sName的值 */
	public String get(String sName) throws NatpException//获取指定名称节点值
	{
		// Index 1 is the first value stored under the name.
		return get(sName, 1);
	}
	
	/** 获得nId对名为sName的值 */
    public String get(String sName, int nId) throws NatpException //获取指定名称节点值 
    {
		try {
			// Positions are 1-based: after set("名称","a") and set("名称","b"), get("名称",2) returns
			// "b". The value is held in the attribute 值, not in element text.
			String sPath = "/Natp/Data/" + sName + "[" + nId + "]/@值";
			return m_xtl.xmlQueryElementAttr(sPath);
		} catch (XmlToolException e) {
			throw new NatpException("获取NATP数据失败" + e);
		}
	}
    
	/** 获得所有Natp节点名称 */
    public List getNames() throws NatpException //获取所有节点名称
    {
		try {
			String sPath = "/Natp/Data/*";
			return m_xtl.xmlQueryElement(sPath);
		} catch (XmlToolException e) {
			throw new NatpException("计算NATP数据个数失败" + e);
		}
	}
    
	/** 缺省构造函数，初始化创建内部结构 */
	public Analyzer_Natp() //构造函数
	{
		// m_xtl is created by its field initializer, which runs before this body, so init can
		// already use it.
		init();
	}
    
	/** 重新初始化，用来重新创建内部变量结构 */
	public void init() //初始化 
	{
		_nVersion = 1;
		_sTrxCode = "00000";
		_sTrxType = "000";
		_sTrxAgentType = "00000000000";
		_sZone = "00000";
		_sBranch = "00000";
		_sTeller = "00000";
		try {
			// Recreating the document drops every pair set before, which is how unpack clears old
			// data. A failure here is only printed and not thrown.
			m_xtl.xmlStructDestroy();
			m_xtl.xmlDocumentCreate(NATP_XML); //创建初始NATP_XML doc 
		} catch (XmlToolException e) {
			System.out.println("创建NATP分析类内部数据结构失败");
		}
	}
    
	/** 打包 */
    public byte[] pack(String sTrxCode, String sTrxType, String sTrxAgentType, String sZone, String sBranch, String sTeller) throws NatpException //NATP数据打包
    { 
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream(); //定义bo 
			DataOutputStream dout = new DataOutputStream(bo);  // 定义dout  
			
			List lstNode = m_xtl.xmlQueryElement("/Natp/Data/*");  //取节点list  
			int nSize = lstNode.size();//节点list->nSize 
			
			// Seven fixed bytes come first: four flag bytes, a 2-byte big-endian serial and a
			// reply-type byte. Then come the six strings, which unpack reads at offsets 7, 12, 15,
			// 24, 29 and 34, so their lengths must be 5, 3, 9, 5, 5 and 5 to give a 39-byte
			// header.
			dout.write(1);	// NATP协义版本 
			dout.write(0);	// CDP/CDPMODIFY标识 
			dout.write(0);	// 接续标识 
			dout.write(0);	// 压缩标识
			dout.writeShort(1); // 客户端分配的业务流水号
			dout.write(1);	 // 1 字节应用回送报文标识( 0: 普通报  1: 第一报  2: 中间报 3: 末报 )
			// writeBytes keeps only the low byte of each char, so these header strings are
			// expected to be single-byte text.
			dout.writeBytes(sTrxCode);
			dout.writeBytes(sTrxType);
			dout.writeBytes(sTrxAgentType);
			dout.writeBytes(sZone);
			dout.writeBytes(sBranch);
			dout.writeBytes(sTeller);
			
			for (int i = 0; i < nSize; i++) { 
				String  sNodeName  = (String)lstNode.get(i); 
				int nLenName = sNodeName.getBytes().length;
				// Child i+1 of Data is the same element as entry i of lstNode, so each name is
				// paired with its own value even when names repeat.
				String sValue = m_xtl.xmlQueryElementAttr("/Natp/Data/*["+(i+1)+"]/@值");
				int nValLen = sValue.getBytes().length;
				// Each pair is written as name length (2 bytes), name bytes, value length (2
				// bytes), value bytes. Lengths above 65535 do not fit the two-byte field that
				// unpack reads with readUnsignedShort. Both sides use the platform default
				// charset.
				dout.writeShort((short)nLenName);//标记长度二字节 
				dout.write(sNodeName.getBytes(),0,nLenName);
				dout.writeShort((short)nValLen);//值长度二字节 
				dout.write(sValue.getBytes(),0,nValLen);
			}
			byte [] bb = bo.toByteArray();
			dout.close();
			bo.close();
			// unpack checks this appended data with CrcNatp.crcCheck before reading any field.
			return CrcNatp.crcAppend(bb);  //add crc  
		} catch (XmlToolException e) {
			throw new NatpException("NATP数据封包失败"+e);
		} catch (IOException e) {
			throw new NatpException("NATP数据封包失败"+e);
		}
	}
	
    /** 仅打包NATP数据 */
    public byte[] packData() throws XmlToolException, IOException //打包自定义数据
    {
		// Uses the same pair encoding as pack but writes no header and appends no CRC, so its
		// output is exactly what unpackData reads.
		ByteArrayOutputStream bo = new ByteArrayOutputStream(); 
		DataOutputStream dout = new DataOutputStream(bo);
		List lstNode = m_xtl.xmlQueryElement("/Natp/Data/*");
		int nSize = lstNode.size();
		for (int i = 0; i < nSize; i++) {
			String  sNodeName  = (String)lstNode.get(i);
			int nLenName = sNodeName.getBytes().length;
			String sValue = m_xtl.xmlQueryElementAttr("/Natp/Data/*["
					+ (i + 1) + "]/@值");
			int nValLen = sValue.getBytes().length;
			dout.writeShort((short) nLenName);
			dout.write(sNodeName.getBytes(), 0, nLenName);
			dout.writeShort((short) nValLen);
			dout.write(sValue.getBytes(), 0, nValLen);
		}
		byte[] bb = bo.toByteArray();
		dout.close();
		bo.close();
		return bb;
	}

	/** 追加到Natp数据中 */
    public void set(String sName, String sValue) throws NatpException //添加指定节点
    { 
		try {
			String sPath = "/Natp/Data/" + sName; 
			// Writing at index count+1 appends a new occurrence instead of overwriting, so a
			// repeated name keeps all its values in call order.
			int nNode = m_xtl.xmlCountElement(sPath);
			m_xtl.xmlAppendElementAttr(sPath+"[" + (nNode + 1) + "]/@值",sValue);
		} catch (XmlToolException e) {
			throw new NatpException("添加NATP数据失败" + e);
		}
	}
    
	/** 将Natp数据系列化为xml流 */
    public String toString() //将XML转换成字符流 
    {
		try {
			// On failure this returns fixed text instead of throwing, so callers cannot tell an
			// empty document from a serialization error.
			return m_xtl.xmlToStream();
		} catch (XmlToolException e) {
			return "Natp数据为空";
		}
	}
    
	/** 将Natp数据赋值给指定xml */
    public XmlTool toXml(String sXml, String sBasePath) throws NatpException //将XML转换为XMLTool对象 
    {
		XmlTool xtl = new XmlTool();
		try {
			// Header fields go in first, then each pair under sBasePath in document order. Any
			// failure, including malformed sXml, is rethrown as NatpException carrying only the
			// message text.
			xtl.xmlDocumentCreate(sXml);
			xtl.xmlAppendElementAttr(sBasePath + "/交易代码/@值", _sTrxCode);
			xtl.xmlAppendElementAttr(sBasePath + "/业务类型/@值", _sTrxType);
			xtl.xmlAppendElementAttr(sBasePath + "/代理业务编号/@值", _sTrxAgentType);
			xtl.xmlAppendElementAttr(sBasePath + "/地区号/@值", _sZone);
			xtl.xmlAppendElementAttr(sBasePath + "/网点号/@值", _sBranch);
			xtl.xmlAppendElementAttr(sBasePath + "/柜员号/@值", _sTeller);
			List lstNode = m_xtl.xmlQueryElement("/Natp/Data/*");
			int nSize = lstNode.size();
			for (int i = 0; i < nSize; i++) {
				String  sNodeName  = (String)lstNode.get(i);
				String sValue = m_xtl.xmlQueryElementAttr("/Natp/Data/*["
						+ (i + 1) + "]/@值");
				xtl.xmlAppendElementAttr(sBasePath + "/" + sNodeName + "/@值",
						sValue);
			}
		} catch (Exception e) {
			throw new NatpException(e.toString());
		}
		
		return xtl;
	}
	
    /** 解析NATP数据包 */
    public void unpack(byte[] byNatp) throws NatpException //解包
    {
		// Frames shorter than the 39-byte header are rejected before any fixed-offset read.
		if (byNatp.length < 39)
			throw new NatpException("报文长度不足！");
		// The CRC is checked over the whole frame before any field is trusted.
		if (!CrcNatp.crcCheck(byNatp))
		{
			throw new NatpException("Crc校验错");
		}

		
		int len = byNatp.length;
		if (len <= 0)
			throw new NatpException("字节数组长度为零！");
		int dataLength = len - 41;
		
		// Byte 0 must be 1 and byte 1 must be 0, the same values pack writes first.
		int version = byNatp[0];
		
		if (version != 1) {
			throw new NatpException("版本不符！");
		}
		
		int bagType = byNatp[1];
		if (bagType != 0) {
			throw new NatpException("非数据包");
		}
		
		int continueFlag = byNatp[2];   
		int codeFlag = byNatp[3];
		byte[] bagNo = new byte[2];
		bagNo[0] = byNatp[4];
		bagNo[1] = byNatp[5];
		int version1 = byNatp[6]; //解析报文中的版本信息 
		byte[] tradeCode = new byte[5]; 
		tradeCode[0] = byNatp[7];
		tradeCode[1] = byNatp[8];
		tradeCode[2] = byNatp[9];
		tradeCode[3] = byNatp[10];
		tradeCode[4] = byNatp[11];
		
		byte[] businessType = new byte[3];
		businessType[0] = byNatp[12];
		businessType[1] = byNatp[13];
		businessType[2] = byNatp[14];
		
		byte[] agentNo = new byte[9];
		agentNo[0] = byNatp[15];
		agentNo[1] = byNatp[16];
		agentNo[2] = byNatp[17];
		agentNo[3] = byNatp[18];
		agentNo[4] = byNatp[19];
		agentNo[5] = byNatp[20];
		agentNo[6] = byNatp[21];
		agentNo[7] = byNatp[22];
		agentNo[8] = byNatp[23];
		
		byte[] areaNo = new byte[5];
		areaNo[0] = byNatp[24];
		areaNo[1] = byNatp[25];
		areaNo[2] = byNatp[26];
		areaNo[3] = byNatp[27];
		areaNo[4] = byNatp[28];

		byte[] bankNo = new byte[5];
		bankNo[0] = byNatp[29];
		bankNo[1] = byNatp[30];
		bankNo[2] = byNatp[31];
		bankNo[3] = byNatp[32];
		bankNo[4] = byNatp[33];
		
		byte[] tellerNo = new byte[5];
		tellerNo[0] = byNatp[34];
		tellerNo[1] = byNatp[35];
		tellerNo[2] = byNatp[36];
		tellerNo[3] = byNatp[37];
		tellerNo[4] = byNatp[38];
		
		// init runs only after every check has passed. A rejected frame leaves existing state
		// untouched, while an accepted one replaces every header field and pair.
		init();
		// trim strips padding inside each fixed-width field.
		_sTrxCode = new String(tradeCode).trim();
		_sTrxType = new String(businessType).trim();
		_sTrxAgentType = new String(agentNo).trim();
		_sZone = new String(areaNo).trim();
		_sBranch = new String(bankNo).trim();
		_sTeller = new String(tellerNo).trim();
		
		
		// Frames of 39 to 42 bytes carry no parsable body and are reported as return code 9999
		// with a system-error message.
		if (byNatp.length < 43) {
			set("返回代码", "9999");
			set("返回信息", "系统错误");
		}

		else {
			byte[] byErr = new byte[5];
			// Bytes 39 to 43 are compared with ERROR, ignoring case. If they match, the text from
			// byte 44 up to the last two bytes becomes 返回信息. For a 50-byte frame, byInfo is
			// 50-5-39-2 = 4 bytes, copied from bytes 44 to 47.
			System.arraycopy(byNatp, 39, byErr, 0, byErr.length);
			if (new String(byErr).trim().equalsIgnoreCase("ERROR")) {
				// 读取错误信息
				byte[] byInfo = new byte[Math.max(0, byNatp.length - byErr.length - 39 - 2)];
				if (byInfo.length > 0)
					System.arraycopy(byNatp, 44, byInfo, 0, byInfo.length);
				
				set("返回代码", "9999");
				set("返回信息", new String(byInfo).trim());
			} else {
				try {
					// The pair section starts at offset 39 and spans length-41 bytes, leaving out
					// the header and the last two bytes. A length field that runs past it makes
					// readFully throw EOFException, which surfaces as NatpException.
					ByteArrayInputStream bin = new ByteArrayInputStream(byNatp,
							39, byNatp.length - 41);
					DataInputStream din = new DataInputStream(bin);
					while (din.available() > 0) {
						int nLen;
						nLen = din.readUnsignedShort();
						byte[] byName = new byte[nLen];
						din.readFully(byName);
						String sName = new String(byName);
						
						nLen = din.readUnsignedShort();
						byte[] byValue = new byte[nLen];
						din.readFully(byValue);
						String sValue = new String(byValue);
						set(sName, sValue);
					}
					bin.close();
					din.close();
				} catch (IOException e) {
					 throw new NatpException(e.getMessage());
				}
			}

		}
	}
    
	/** 仅解析NATP数据 */
    public void unpackData(byte[] byData) throws NatpException //解析自定义数据包
    {
		// Reads the whole array as pairs and appends them to the current document without calling
		// init, so earlier values stay and new ones follow them.
		ByteArrayInputStream bin = new ByteArrayInputStream(byData);
		DataInputStream din = new DataInputStream(bin);
		try {
			while (din.available() > 0) {
				int nLen;
				nLen = din.readUnsignedShort();
				byte[] byName = new byte[nLen];
				din.readFully(byName);
				String sName = new String(byName);
				nLen = din.readUnsignedShort();
				byte[] byValue = new byte[nLen];
				din.readFully(byValue);
				String sValue = new String(byValue);
				set(sName, sValue);
			}
			bin.close();
			din.close();
		} catch (IOException e) {
			throw new NatpException(e);
		}
	}
    
	/** 仅解析NATP数据包包头 */
    public void unpackHead(byte[] byNatp) throws NatpException //解包
    {
		// Does the same checks and header decoding as unpack but never parses a normal body. Only
		// short or ERROR frames add 返回代码 and 返回信息; otherwise the document is left empty after
		// init.
		if (byNatp.length < 39)
			throw new NatpException("报文长度不足！");
		if (!CrcNatp.crcCheck(byNatp))
		{
			throw new NatpException("Crc校验错");
		}
		
		int len = byNatp.length;
		if (len <= 0)
			throw new NatpException("字节数组长度为零！");
		int dataLength = len - 41;
		
		int version = byNatp[0];
		if (version != 1) {
			throw new NatpException("版本不符！");
		}
		
		int bagType = byNatp[1];
		if (bagType != 0) {
			throw new NatpException("非数据包");
		}
		
		int continueFlag = byNatp[2];   
		int codeFlag = byNatp[3];
		byte[] bagNo = new byte[2];
		bagNo[0] = byNatp[4];
		bagNo[1] = byNatp[5];
		
		int version1 = byNatp[6];
		
		byte[] tradeCode = new byte[5]; 
		tradeCode[0] = byNatp[7];
		tradeCode[1] = byNatp[8];
		tradeCode[2] = byNatp[9];
		tradeCode[3] = byNatp[10];
		tradeCode[4] = byNatp[11];
		
		byte[] businessType = new byte[3];
		businessType[0] = byNatp[12];
		businessType[1] = byNatp[13];
		businessType[2] = byNatp[14];
		
		byte[] agentNo = new byte[9];
		agentNo[0] = byNatp[15];
		agentNo[1] = byNatp[16];
		agentNo[2] = byNatp[17];
		agentNo[3] = byNatp[18];
		agentNo[4] = byNatp[19];
		agentNo[5] = byNatp[20];
		agentNo[6] = byNatp[21];
		agentNo[7] = byNatp[22];
		agentNo[8] = byNatp[23];
		
		byte[] areaNo = new byte[5];
		areaNo[0] = byNatp[24];
		areaNo[1] = byNatp[25];
		areaNo[2] = byNatp[26];
		areaNo[3] = byNatp[27];
		areaNo[4] = byNatp[28];
		
		byte[] bankNo = new byte[5];
		bankNo[0] = byNatp[29];
		bankNo[1] = byNatp[30];
		bankNo[2] = byNatp[31];
		bankNo[3] = byNatp[32];
		bankNo[4] = byNatp[33];
		
		byte[] tellerNo = new byte[5];
		tellerNo[0] = byNatp[34];
		tellerNo[1] = byNatp[35];
		tellerNo[2] = byNatp[36];
		tellerNo[3] = byNatp[37];
		tellerNo[4] = byNatp[38];
		init();
		
		_sTrxCode = new String(tradeCode).trim();
		_sTrxType = new String(businessType).trim();
		_sTrxAgentType = new String(agentNo).trim();
		_sZone = new String(areaNo).trim();
		_sBranch = new String(bankNo).trim();
		_sTeller = new String(tellerNo).trim();
		
		
		if (byNatp.length < 43) {
			set("返回代码", "9999");
			set("返回信息", "系统错误");
		}

		else {
			byte[] byErr = new byte[5];
			System.arraycopy(byNatp, 39, byErr, 0, byErr.length);
			if (new String(byErr).trim().equalsIgnoreCase("ERROR")) {
				byte[] byInfo = new byte[Math.max(0, byNatp.length - byErr.length - 39 - 2)];
				if (byInfo.length > 0)
					System.arraycopy(byNatp, 44, byInfo, 0, byInfo.length);
				set("返回代码", "9999");
				set("返回信息", new String(byInfo).trim());
			} 
		}
	}

	/**
	 * Holds every pair; every instance method except the header getters reads or rewrites it.
	 */
	private XmlTool m_xtl = new XmlTool(); 
	/**
	 * Fixed control frames, each sent with CrcNatp.crcAppend after the data frame in exchange.
	 */
	static byte[] m_byEnd = {0x1,0x1,0,0,0,0x3,0x2,0,0,0};   
	static byte[] m_bySucc = {0x1,0x1,0,0,0,0x2,0,0,0,0};   
	
	/**
	 * Template recreated by init; every path used in this class is under /Natp/Data.
	 */
	private static String NATP_XML = "<?xml version='1.0' encoding=\"GB2312\"?>"
		+"<Natp><Attr></Attr><Data></Data></Natp>";  
    
	/** 发送并接收Natp数据包 */	
	public static byte[] exchange(Socket sock, int nTimeOut, byte[] bySend) throws NatpException //socket发送NATP数据并接收 
	{
		byte[] byRet; 
		try {
			// Makes three round trips in order: the data frame, then the end frame whose reply is
			// returned, then the success frame whose reply is discarded. The socket stays open for
			// the caller.
			SocketTool.exchangeFix(sock, bySend, nTimeOut);//发送数据
			byRet = SocketTool.exchangeFix(sock,CrcNatp.crcAppend(m_byEnd),nTimeOut);//发结束报文
			SocketTool.exchangeFix(sock,CrcNatp.crcAppend(m_bySucc),nTimeOut);//返成功
			
			return byRet; 
		} catch (IOException e) {
			throw new NatpException("Natp数据交换异常："+e);
		}
	}
	
	/** 发送并接收Natp数据包 */
	public static byte[] exchange(String sHostName, int nPort, 
			int nTimeOut, byte[] bySend) throws NatpException //socket发送NATP数据并接收 
	{
		byte[] byRet; 
		// try-with-resources closes the connection both on return and on exception.
		try (Socket sock = new Socket(sHostName,nPort)) { //生成连接 
			SocketTool.exchangeFix(sock,bySend,nTimeOut); //发送业务数据  
			byRet = SocketTool.exchangeFix(sock,CrcNatp.crcAppend(m_byEnd),nTimeOut);//发送结束报文  
			SocketTool.exchangeFix(sock,CrcNatp.crcAppend(m_bySucc),nTimeOut);// 返回成功
			return byRet;  
		} catch (IOException e) {
			throw new NatpException("Natp数据交换异常："+e);
		}
	}
	/**
	 * Stores two 名称 values to show that repeats are kept, then packs, exchanges, prints the reply
	 * in hex, unpacks it and reads back the return code and message.
	 */
	public static void main(String[] args) {  
		try {
			Analyzer_Natp a = new Analyzer_Natp();
			a.set("名称", "sampleuser");
			a.set("名称", "sampleuser1");
			a.set("地址", "sampletown");
			a.set("电话", "555010000");
			byte[] byRet = a.pack("87310","111","111111111", "02002", "02602", "01161");
			byRet = Analyzer_Natp.exchange("203.0.113.10",7001,30000,byRet);
			System.out.println(StringTool.formatInHex(byRet, 16)); 
			a.unpack(byRet);
			System.out.println(a.get("返回代码",1));
			System.out.println(a.get("返回信息"));
		} catch (NatpException e) {
			e.printStackTrace();
		}   
	}

	/**
	 * Getters return the values from the last init, unpack or unpackHead.
	 */
	public String getBranch() {
		return _sBranch;
	}
 
	public String getTeller() {
		return _sTeller;
	}

	public String getTrxAgentType() {
		return _sTrxAgentType;
	}

	public String getTrxCode() {
		return _sTrxCode;
	}

	public String getTrxType() {
		return _sTrxType;
	}

	public String getZone() {
		return _sZone;
	}

}
