/*
 * Turns a text listing of fields into an XML trade configuration. dsrToXml reads the file named at
 * construction: the first word of the first line becomes header Field[1], every later line with at
 * least six tokens becomes another UpData Field, and the result is printed. save then runs two
 * xmlCopyElement calls on the DownData Success and Failure paths. It then either writes the
 * document to a file or stores the whole document as text in an attribute of an existing XML file.
 */
package cn.com.drabevia.tools.dsr;

import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.fastxmltools.XmlToolException;
import cn.com.drabevia.tools.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DsrConverter
{
	private XmlTool m_xtl = new XmlTool();
	private String  m_sHead    = "" ;
	private String  m_sPos     = "" ;
	private String  m_sDirect  = "" ;
	private String  m_sType    = "" ;
	private String  m_sLen     = "" ;
	private String  m_sZone    = "" ;
	private String  m_sDesc    = "" ;
	
	private String  m_sFileName;
	/**
	 * Starting document: an empty UpData, and a DownData holding empty Success and Failure
	 * elements.
	 */
	private String m_sXml = "<?xml version='1.0' encoding='UTF-8'?><Trade><Config><UpData/><DownData><Success/><Failure/></DownData></Config></Trade>" ;
	
	public DsrConverter( String sFileName )
	{
		m_sFileName = sFileName;
		try
		{
			m_xtl.xmlDocumentCreate(m_sXml);
		    
		}
		catch ( Exception e )
		{
		    
		}
	}
	/**
	 * Splits on tab or space by taking the earliest positive delimiter index in the rest of the
	 * line and trimming what follows, so runs of blanks collapse: "1  U C 4 A name" gives 1, U, C,
	 * 4, A, name. A delimiter at index 0 is not found, so " a b" returns the single token "a b";
	 * an empty line returns no tokens.
	 */
	public String[] analyseLine( String sLine )
	{
		char[] chDeli = new char[] { 0x09, 0x20 };

		List lsToken = new ArrayList();
		
		int nIndex = sLine.length();
		
		int nStart = 0;
		String sTmp = sLine; 
		int n = sLine.length();
		for (int i = 0; i < n ; i++)
		{
			for (int j = 0, m=chDeli.length ; j < m ; j++)
			{
				int nTmp = sTmp.indexOf(chDeli[j]);
				if ( nIndex > nTmp && nTmp > 0 )
					nIndex = nTmp;
			}
			if ( nIndex == n )
			{
				lsToken.add( sTmp.trim() ) ;
				break;
			}
			lsToken.add( sTmp.substring( 0, nIndex ) ) ;
			nStart = nIndex + 1;
			nIndex = n ;
			if ( nStart >= n )
			    break ;
			sTmp = sTmp.substring( nStart).trim() ;
		}

		String[] sToken = new String[lsToken.size()];

		for (int i = 0, n1 = lsToken.size(); i < n1; i++)
		{
			sToken[i] = (String) lsToken.get(i);
		}
		return sToken;
	}
	
	public void dataToXml( String sData) throws XmlToolException
	{
		// 每行格式: 位置 方向 类型 长度 区域 描述
		String[] sToken = analyseLine( sData );
		// Lines with fewer than six tokens are skipped; tokens after the sixth are dropped, so a
		// description keeps only its first word.
		if ( sToken.length < 6 ) 
		{
		    return ;
		}
		else
		{
			m_sPos    = sToken[0] ;
			m_sDirect = sToken[1];
			m_sType   = sToken[2] ;
			m_sLen    = sToken[3] ;
			m_sZone   = sToken[4] ;
			m_sDesc   = sToken[5] ;
			// 代表一个xml 字段的内容
			
			int nSize = m_xtl.xmlCountElement("/Trade/Config/UpData/Field") ;
		    m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[" + (nSize + 1) + "]/@名称", m_sDesc ) ;
		    m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[" + (nSize + 1) + "]/@位置", m_sPos ) ;
		    m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[" + (nSize + 1) + "]/@长度", m_sLen ) ;
		    m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[" + (nSize + 1) + "]/@类型", "String" ) ;
		    m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[" + (nSize + 1) + "]/@方法", "Default" ) ;
		    m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[" + (nSize + 1) + "]/@默认", "" ) ;
		    // Type and direction are kept together as "type,direction".
		    m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[" + (nSize + 1) + "]/@备用", m_sType + "," + m_sDirect ) ;
		}
			
	}

	public void dsrToXml( ) throws XmlToolException, IOException
	{
		BufferedReader in = new BufferedReader( new FileReader( m_sFileName) );
		try {
		String   sLine ;   
		sLine = in.readLine();

		// An empty file makes readLine return null and this call throw NullPointerException; a
		// first line starting with a space is kept whole.
		if ( sLine.indexOf(" ") > 0  )
			m_sHead   = sLine.substring( 0, sLine.indexOf(" ") ) ;
		else
			m_sHead = sLine;

		m_sHead   = StringTool.fillChar( m_sHead, ' ', 8, false ) ;
		
		// The header field always gets position 0 and length 1.
		m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[1]/@名称", m_sHead ) ;
		m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[1]/@位置", "0") ;
		m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[1]/@长度", "1") ;
		m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[1]/@类型", "String" ) ;
		m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[1]/@方法", "Default" ) ;
		m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[1]/@默认", "" ) ;
		m_xtl.xmlAppendElementAttr("/Trade/Config/UpData/Field[1]/@备用", "" ) ;
		
		while ((sLine = in.readLine()) != null)
		{
			dataToXml( sLine );
		}
		
		System.out.println(m_xtl.xmlToStream());
		
		} finally {
		in.close();
		}
	}
	
	public void save( String sFileName ) throws XmlToolException
	{
		m_xtl.xmlCopyElement("/Trade/Config/DownData/Success", "/Trade/Config/UpData/Field");
		m_xtl.xmlCopyElement("/Trade/Config/DownData/Failure", "/Trade/Config/UpData/Field");
		m_xtl.xmlToStream(new File(sFileName));
	}
	
	public void save( String sFileName, String sXPath, String sAttr ) throws XmlToolException
	{
		// xfrom is the same object as m_xtl.
		XmlTool xfrom = m_xtl;
		XmlTool xto = new XmlTool();
		m_xtl.xmlCopyElement("/Trade/Config/DownData/Success", "/Trade/Config/UpData/Field");
		m_xtl.xmlCopyElement("/Trade/Config/DownData/Failure", "/Trade/Config/UpData/Field");
		// The target file must already exist as XML; it is read, changed and written back to the
		// same path.
		xto.xmlDocumentCreate((new File(sFileName)));
		// The whole configuration document, as text, becomes the value of attribute sAttr on the
		// element at sXPath.
		xto.xmlAppendElementAttr(sXPath + "/@" + sAttr, xfrom.xmlToStream());
		xto.xmlToStream(new File(sFileName));
	}
	
	/**
	 * Sample run: converts one listing and embeds it into another configuration file.
	 */
	public static void main(String[] args) throws XmlToolException, IOException
	{
		DsrConverter dsr = new DsrConverter("./tmp/6a160130.dsr");  
		dsr.dsrToXml(); 
		dsr.save("./testnewall.xml","/AFAP/前置通讯/业务配置/业务[2]/发起端[1]/交易配置/交易[@名称='16013']/前交易","值") ;
	}
}
