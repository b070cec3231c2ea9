/*
 * Converts trade data between XML and a DSR packet using a field definition XML. Calls follow an
 * order: loadDsrDef, then analyzeDsrDef, which groups indexed XML node names per communication
 * area into mapUp and mapDown and records area order in lsUp and lsDown, then xmlToDsr or
 * dsrToXml, which walk those structures and pass values to, or read them from, the shared
 * DsrPacker field. The static exchange methods send a packet over a socket and read one reply of
 * three ints, 20 reserved bytes, a length and a body. They write the fixed byRes block once after
 * the first 40 bytes and once after the reply.
 */
package cn.com.drabevia.tools.dsr;

import cn.com.drabevia.fastxmltools.CantCreateXmlDocException;
import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.fastxmltools.XmlToolException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DsrAnalyzer
{
	/**
	 * Direction bit flags from a field's direction attribute: BOTH is UP|DOWN (0x01|0x02 = 0x03),
	 * so such a field is added to both directions, while NONE or any other value adds it to
	 * neither.
	 */
	static final int  DERICTION_UP    = 0x01;
	static final int  DERICTION_DOWN  = 0x02;
	static final int  DERICTION_BOTH  = 0x03;
	static final int  DERICTION_NONE  = 0x00;
	/**
	 * Socket read timeout in milliseconds (60 s), used by exchange whenever the given timeout is
	 * zero or negative.
	 */
	static final int  TIMEOUT         = 60000; // 超时时间

	// 回送给对端的应答确认包
	static final byte[] byRes = new byte[] { 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x6c, 0x61, (byte) 0xdd, (byte) 0x8b, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Type handed to the packer on each xmlToDsr; stays 0 unless setDsrType is called.
	 */
	private int nDsrType   = 0;
	private String sTradeCode = "";

	private XmlTool  xCfg = new XmlTool();  // 配置xml对象
	/**
	 * dsrToXml adds its nodes to whatever document this holds at that time, for example the
	 * request loaded by the last xmlToDsr.
	 */
	private XmlTool  xData = new XmlTool(); // 数据xml对象

	/**
	 * Keys are comm_field names; values are lists of xml_node names with an occurrence suffix such
	 * as "Name[1]", in definition order.
	 */
	private Map      mapUp  = new HashMap(); // 上行
	private Map      mapDown  = new HashMap(); // 下行

	/**
	 * Counts per xml_node name across every analyzeDsrDef call on this instance; nothing resets
	 * it.
	 */
	private Map      mapCommCount  = new HashMap(); // 通讯区对应节点数量

	/**
	 * Area names in first-seen order without duplicates; the HashMaps have no order, so packing
	 * and unpacking iterate these lists instead.
	 */
	private List     lsUp   = new ArrayList();
	private List     lsDown = new ArrayList();

	private DsrPacker dp = new DsrPacker();
	private String m_sDsrName;

	public void setDsrType(int nType)
	{
		nDsrType = nType;
	}
	
	/**
	 * 加载DSR定义文件
	 * @param xmlDsrFile
	 * @throws DsrAnalyzeException
	 */
	public void loadDsrDef( File xmlDsrFile ) throws DsrAnalyzeException
    {
        try
        {
            // Must run before analyzeDsrDef, which reads only xCfg.
            xCfg.xmlDocumentCreate(xmlDsrFile );
        }
        catch ( CantCreateXmlDocException e )
        {
            // The cause survives only as text appended to the message.
            throw new DsrAnalyzeException("加载xml配置文件出错" + e );
        }
    }
	
	/**
	 * 加载DSR的xml数据
	 * @param sXmlData
	 * @throws DsrAnalyzeException
	 */
	public void loadDsrData( String sXmlData) throws DsrAnalyzeException
    {
        try
        {
            // Invoked by xmlToDsr for every request, before any node is read.
            xData.xmlDocumentCreate( sXmlData);
        }
        catch ( CantCreateXmlDocException e )
        {
            throw new DsrAnalyzeException("加载xml配置文件出错" + e);
        }
    }
	
	/**
	 * Creates the area's list on first use; a node name is appended even if already present,
	 * though analyzeDsrDef makes names unique through getNodeCount.
	 */
	public void addComm(Map mapComm, String sCommName, String sNodeName)
	{
		if ( !mapComm.containsKey(sCommName) )
             mapComm.put(sCommName, new ArrayList());
        List lsNode = (List)mapComm.get(sCommName);
        lsNode.add(sNodeName);
	}
	
	public void addCommName(List lsComm, String sCommName)
	{
		 // The contains check keeps the list duplicate-free and in insertion order.
		 if ( !lsComm.contains(sCommName) )
    		 lsComm.add( sCommName);
	}
	
	/**
	 * Returns the 1-based occurrence number of a node name: the first call for "Acct" stores and
	 * returns 1, the next returns 2.
	 */
	public int getNodeCount(String sNodeName)
	{
        if ( !mapCommCount.containsKey(sNodeName))
        {
            mapCommCount.put(sNodeName, new Integer(0)); 
        }
        int nCount = ((Integer)mapCommCount.get(sNodeName)).intValue()+1;
        mapCommCount.put(sNodeName, new Integer(nCount));
        return nCount;
	}
	
	public void analyzeDsrDef() throws DsrAnalyzeException
	{
	    try
        {
	    	
            // 通讯区定义按照上行和下行分组,上下行数据都存在的数据段放在上下行都有
	        m_sDsrName = xCfg.xmlQueryElementAttr("/dsr/@dsrname");
            List lsRepeat = xCfg.xmlQueryElement("/dsr/config/repeat");
            int n = lsRepeat.size();
            for (int i = 0 ; i < n ; i++)
            {
                // XPath indexes start at 1, hence i + 1.
                String sPath = "/dsr/config/repeat[" + ( i + 1) + "]";
                // A non-numeric times attribute throws NumberFormatException, which is not wrapped
                // into DsrAnalyzeException.
                int nRepeat = Integer.parseInt(xCfg.xmlQueryElementAttr(sPath + "/@times"));
                // Each repetition re-reads the same fields, and only the occurrence suffix keeps
                // them apart: times="2" with xml_node "Item" yields Item[1] and Item[2].
                for (int j = 0 ; j < nRepeat ; j++)
                {
                    int nField = xCfg.xmlCountElement(sPath + "/field");
                    for (int m = 0 ; m < nField ; m++)
                    {
                    	// Fields are picked by their position attribute, 1 to the field count, not
                    	// by document order.
                    	String sSubPath = sPath + "/field[@position='" + ( m + 1) + "']";
                    	int nDir = Integer.parseInt(xCfg.xmlQueryElementAttr(sSubPath + "/@direction"));
                    	String sCommName = xCfg.xmlQueryElementAttr(sSubPath + "/@comm_field");
                    	String sNodeName = xCfg.xmlQueryElementAttr(sSubPath + "/@xml_node");
  
                    	//增加计数标记，存在多次出现的情况
                    	sNodeName = sNodeName + "[" + getNodeCount(sNodeName) + "]" ;

                        if ( nDir == DERICTION_UP || nDir == DERICTION_BOTH )
                        {
                        	addComm( mapUp, sCommName, sNodeName);
                        	addCommName( lsUp, sCommName) ;
                        }
                        if (nDir == DERICTION_DOWN || nDir == DERICTION_BOTH)
                        {
                        	addComm( mapDown, sCommName, sNodeName);
                        	addCommName( lsDown, sCommName) ;
                       }
                    }
                }
            }
        }
        catch (XmlToolException e)
        {
            throw new DsrAnalyzeException("创建DSR数据段出错 : " + e);
        }		
	}
	
	/**
	 * Reads the 值 attribute of each up-direction node under /Trade/UpData in area order, then node
	 * order, and passes each value to the packer under its area name.
	 */
	public byte[] xmlToDsr(String sXml) throws DsrAnalyzeException
	{
		String sPath = "/Trade/UpData/";
		// Declared outside the try so the error message can name the node whose query failed.
		String sNodeName = "" ;
	    try
        {
	        loadDsrData( sXml );
        	Iterator iter = lsUp.iterator();
        	while (iter.hasNext())
        	{
        		String sCommName = (String)iter.next();
        		List lsNode = (List)mapUp.get(sCommName);
        		Iterator iterNode = lsNode.iterator();
        		
        		while (iterNode.hasNext())
        		{
        			 sNodeName = (String)iterNode.next();
        			String sNodeValue = xData.xmlQueryElementAttr(sPath + sNodeName + "/@值");
        			dp.add( sCommName, sNodeValue);
        		}
        	}
        	// 组包
        	dp.setDsrType(nDsrType);
        	// Status is 0 on packets built here; the trade code is the definition's dsrname, not
        	// sTradeCode.
        	dp.setDsrStatus(0);
        	dp.setTradeCode(m_sDsrName);
        	return dp.pack();
        }	
        catch (XmlToolException e)
        {
            throw new DsrAnalyzeException("创建DSR数据段'" + sNodeName + "'出错 : " + e);
        }
	}
	
	/**
	 * Unpacks the bytes and, for each down-direction area, writes every value as the 值 attribute
	 * of a new element under /Trade/DownData, returning the whole xData document as text.
	 */
	public String dsrToXml(byte[] byDsr) throws DsrAnalyzeException
	{
		String sPath = "/Trade/DownData/";
	    try
        {
			dp.unpack(byDsr);
        	Iterator iter = lsDown.iterator();
        	while (iter.hasNext())
        	{
        		String sCommName = (String)iter.next();
        		List lsNode = (List)mapDown.get(sCommName);
        		// The area must hold exactly as many values as the definition lists; otherwise no
        		// XML is returned and both counts are reported.
        		if ( lsNode.size() != dp.count(sCommName))
        			throw new DsrAnalyzeException("通讯区["+sCommName+"]数据个数("+lsNode.size()+")与配置不符(" + dp.count(sCommName) + ")");
        		Iterator iterNode = lsNode.iterator();
        		
        		while (iterNode.hasNext())
        		{
        			String sNodeName = (String)iterNode.next();
        			// Node names are unique thanks to the occurrence suffix, so indexOf gives the
        			// node's position and thus its value index; the second node in the list reads
        			// value 1.
        			String sNodeValue = dp.get(sCommName, lsNode.indexOf(sNodeName));

  	 			    xData.xmlAddElement(sPath + sNodeName) ;
  	 			    xData.xmlSetElementAttr( sPath + sNodeName + "/@值", sNodeValue ) ;
        		}
        	}
        	return xData.xmlToStream();

        }	
        catch (XmlToolException e)
        {
            throw new DsrAnalyzeException("创建DSR数据段出错 : " + e);
        }
	    
	}
	
    /**
     * Opens its own socket, runs one exchange and closes the socket in finally, even when reading
     * fails.
     */
    public static byte[] exchange(String sHost, int nPort, byte[] bySend, int nTimeOut)
    throws IOException
    {
		byte[] byRecv = new byte[0];
		int nTime = 0 ;
	    Socket sock = new Socket ( sHost, nPort ) ;
	    try {
	    if ( nTimeOut > 0 )
	    	nTime = nTimeOut ;
	    else
	    	nTime = TIMEOUT ;
	    // A silent peer makes a read throw SocketTimeoutException after nTime milliseconds.
	    sock.setSoTimeout(nTime);
	    // 超时时间为1分钟
	    DataInputStream  in = null;
	    DataOutputStream out = null ;
	    // 初始化输入输出流
		in = new DataInputStream( new BufferedInputStream(sock.getInputStream()));
		out = new DataOutputStream( new BufferedOutputStream(sock.getOutputStream()));

	    int nSend = bySend.length ;
	    out.write( bySend, 0, nSend );
	    out.flush();

        byte[] byRec = new byte[40];
        // The first 40 bytes from the peer are read and discarded; readFully throws EOFException
        // if fewer arrive.
        in.readFully(byRec);
        out.write( byRes, 0, byRes.length );
        out.flush();
    	int nDsrType   = in.readInt();
    	int nStatus    = in.readInt();
    	int lCrc32     = in.readInt();
    	byte[] byReserved = new byte[20] ;
    	in.readFully(byReserved);
    	// Length of the body that follows; readText rejects a negative value.
    	int nLen = in.readInt();
    	byte[] byText = readText(in, nLen);
        ByteArrayOutputStream byteOutAll = new ByteArrayOutputStream();
        DataOutputStream outDataAll = new DataOutputStream(byteOutAll);
        outDataAll.writeInt(nDsrType);
        outDataAll.writeInt(nStatus);
        outDataAll.writeInt(lCrc32);
        // The rebuilt packet carries zeros instead of the received reserved bytes, and its length
        // field is the body length actually read.
        outDataAll.write( new byte[20], 0, 20);
        outDataAll.writeInt(byText.length);
        outDataAll.write(byText, 0, byText.length);
        
        byRecv = byteOutAll.toByteArray();
        
        // Second acknowledgement, sent once the full reply has been read.
        out.write( byRes, 0, byRes.length );
        out.flush();
	    outDataAll.close();
	    in.close();
	    out.close();
	    return byRecv;  	
	    } finally {
	    	sock.close();
	    }
    }

    /**
     * Same protocol on a caller-supplied socket, which is closed here after success; when an
     * exception is thrown the socket is left to the caller.
     */
    public static byte[] exchange(Socket sock, byte[] bySend, int nTimeOut)
     throws IOException
    {
		byte[] byRecv = new byte[0];
		int nTime = 0 ;
	    if ( nTimeOut > 0 )
	    	nTime = nTimeOut ;
	    else
	    	nTime = TIMEOUT ;
	    sock.setSoTimeout(nTime);
	    // 超时时间为1分钟
	    DataInputStream  in = null;
	    DataOutputStream out = null ;
	    // 初始化输入输出流
		in = new DataInputStream( new BufferedInputStream(sock.getInputStream()));
		out = new DataOutputStream( new BufferedOutputStream(sock.getOutputStream()));

	    int nSend = bySend.length ;
	    out.write( bySend, 0, nSend );
	    out.flush();

        byte[] byRec = new byte[40];
        in.readFully(byRec);
        out.write( byRes, 0, byRes.length );
        out.flush();
    	int nDsrType   = in.readInt();
    	int nStatus    = in.readInt();
    	int lCrc32     = in.readInt();
    	byte[] byReserved = new byte[20] ;
    	in.readFully(byReserved);
    	int nLen = in.readInt();
    	byte[] byText = readText(in, nLen);
        ByteArrayOutputStream byteOutAll = new ByteArrayOutputStream();
        DataOutputStream outDataAll = new DataOutputStream(byteOutAll);
        outDataAll.writeInt(nDsrType);
        outDataAll.writeInt(nStatus);
        outDataAll.writeInt(lCrc32);
        outDataAll.write( new byte[20], 0, 20);
        outDataAll.writeInt(byText.length);
        outDataAll.write(byText, 0, byText.length);
        
        byRecv = byteOutAll.toByteArray();
        
        out.write( byRes, 0, byRes.length );
        out.flush();
	    outDataAll.close();
	    in.close();
	    out.close();
	    sock.close();
	    return byRecv;  	
    }

    /**
     * Reads exactly nLen bytes in chunks of up to 4096 because read may return fewer bytes than
     * asked: nLen 10000 takes at least three reads (4096, 4096, 1808), and 0 returns an empty
     * array.
     */
    private static byte[] readText(DataInputStream in, int nLen) throws IOException
    {
        if ( nLen < 0 )
            throw new IOException("报文长度非法 : " + nLen);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        byte[] byBuf = new byte[4096];
        int nRemain = nLen;
        while ( nRemain > 0 )
        {
            int nRead = in.read(byBuf, 0, Math.min(byBuf.length, nRemain));
            // The stream ended before nLen bytes arrived.
            if ( nRead < 0 )
                throw new EOFException();
            byteOut.write(byBuf, 0, nRead);
            nRemain -= nRead;
        }
        return byteOut.toByteArray();
    }

}
