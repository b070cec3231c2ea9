/*
 * Builds and parses ISO 8583 style messages: a head, a primary bitmap with an optional secondary
 * one, then fields 2 to 128 in ascending order. Each field's layout is read on every use from XML
 * held in xtl. A field's entry is found under m_sBasePath by its 位置 attribute; 类型 picks the
 * encoding, 长度 the fixed width, and 备用 the fill and length-header settings. Field values live in
 * Data_Pos keyed by position, while m_nBitmaps tracks which positions are present; setByPos and
 * removeByPos keep both in step. Call init and loadBitMapDefine (and optionally set8583Def) before
 * setByPos and build; analyze clears both stores and refills them from a byte stream.
 */
package cn.com.drabevia.tools.iso8583;

import cn.com.drabevia.fastxmltools.CantCreateXmlDocException;
import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.fastxmltools.XmlToolException;
import cn.com.drabevia.tools.BcdTool;
import cn.com.drabevia.tools.BcdToolException;
import cn.com.drabevia.tools.StringTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <p>Title: ISO8583分析生成工具  </p>
 */

public class N8583Tool 
{
    //****************
    //以下是数据项分类
    //以字符一项一项进行拼装
    static final int TYPE_CHAR      = 0;   //以字符存储及进行转换
                       //对于数字，则以一字节存放，每字节高4位无用
    static final int TYPE_NUM       = 1;   
         //把数字，以16进制表示,长度是原数字在16进制下长度的一半,且没有补位
    static final int TYPE_HEX       = 2;
    //其它
    static final int TYPE_OTHER     = 3;        
    /**
     * TYPE_BCD is returned for 类型 "bcd", but neither setBuildData nor getAnalyzeData has a branch
     * for it: build writes such a value raw and analyze raises Iso8583Exception for it.
     */
    static final int TYPE_BCD       = 4;   //BCD类型
    /**
     * The before and after variants differ mainly in the fill-side flag passed to BcdTool: true
     * for before, false for after.
     */
    static final int TYPE_N_BEFORE_BCD      = 5;   //BCD类型-前补位
    static final int TYPE_N_AFTER_BCD     = 6;   //BCD类型-后补位    
    //****************
    /**
     * 初始化工具,使用默认设置
     */
    public void init()
    {
        // Restores the BCD fill defaults: data filled with 15 and flag false, length headers
        // filled with 15 and flag true. Head text, head BCD flag, base path and xtl are left as
        // they are.
        m_bBcdDataFillType  = false;
        m_bBcdLenFillType   = true;
        m_nBcdDataFillNum   = 15;
        m_nBcdLenFillNum    = 15;
        // Clearing the bitmap and Data_Pos together keeps them aligned; a bit left set without a
        // value makes build fail through getByPos.
        initBitMap();
        Data_Pos.clear();
    }
    /**
     * 内置标记，如设为正，则报文头采取bcd的方式解析
     * @param bcdFlag  true-bcd解析，false-正常字符
     */
    public void  setHeadBcdFlag(boolean bcdFlag){
        // Read by build, analyze and analyzeHead(byte[], int); the field starts as true, so heads
        // are packed as BCD unless this is called with false.
        m_HeadBcdFlag = bcdFlag;
    }
    /**
     * 设置BCD数据的补齐方式
     * @param bDataFillType  BCD数据本身前补齐true，默认false
     * @param nDataFillNum   BCD本身前/后补齐数,默认15
     * @param bLenFillType   长度BCD前补齐true，默认true
     * @param nLenFillNum    长度BCD前/后补齐数,默认15
     */
    public void setBcdFillCfg(boolean bDataFillType,int nDataFillNum,boolean bLenFillType,int nLenFillNum)
    {
        // set8583Def copies the data fill number, length fill side and length fill number into
        // each new 备用 attribute at call time, and getAnalyzeData also reads the length fill
        // number; definitions already appended keep their old settings.
        m_bBcdDataFillType  = bDataFillType;
        m_bBcdLenFillType   = bLenFillType;
        m_nBcdDataFillNum   = nDataFillNum;
        m_nBcdLenFillNum    = nLenFillNum;
    }    
    /**
     * 设置BCD数据的补齐方式
     * @param bLeft true-前补齐，默认false
     */
    public void setBcdDataFillType(boolean bLeft){m_bBcdDataFillType = bLeft;}
    /**
     * 设置BCD数据的补齐方式
     * @param bLeft true-前补齐，默认false
     */    
    public void setBcdLenFillType(boolean bLeft){m_bBcdLenFillType = bLeft;}
    /**
     * 设置BCD数据本身前补齐数
     * @param nFill 前补齐数,默认15
     */
    public void setBcdDataFillNum(int nFill){m_nBcdDataFillNum = nFill;}
    /**
     * 设置长度BCD前/后补齐数
     * @param nFill 前/后补齐数,默认15
     */
    public void setBcdLenFillNum(int nFill){m_nBcdLenFillNum = nFill;}    
    /**
     * 装载xml格式的bitmap定义结构
     * @param xtl xml工具包对象
     * @param sBasePath bitmap定义根目录
     * @throws Iso8583Exception 加载xml数据出错
     */
    public void loadBitMapDefine(XmlTool xtl,String sBasePath)throws Iso8583Exception
    {
        // Replaces the XmlTool instance outright and loads nothing, so the given tool must already
        // hold the definitions. Each lookup extends sBasePath with [@位置='n'].
        this.xtl = xtl;
        m_sBasePath = sBasePath;
    }
    /**
     * 装载xml格式的bitmap定义结构
     * @param sXml xml定义
     * @param sBasePath bitmap定义根目录
     * @throws Iso8583Exception 加载xml数据出错
     */
    public void loadBitMapDefine(String sXml,String sBasePath)throws Iso8583Exception
    {
        try
        {
            // Destroys whatever xtl currently holds before parsing sXml, so definitions appended
            // earlier through set8583Def are lost.
            xtl.xmlStructDestroy();
            xtl.xmlDocumentCreate(sXml);
            m_sBasePath = sBasePath;
        }
        catch(CantCreateXmlDocException e)
        {
             throw new Iso8583Exception("加载xml配置文件出错"+e);
        }
    }    
    
    /**
     * 获取参数类型
     * @param nPos 字段位置
     * @return [0-char,1-num,2-hex]
     * @throws Iso8583Exception 查询包类型配置失败
     */
    public int getPackType(int nPos)throws Iso8583Exception
    {
        // For nPos 10 and base path /Trade/Config/UpData/Field this queries
        // /Trade/Config/UpData/Field[@位置='10']/@类型.
        String sBaseDir = m_sBasePath + "[@位置='" + nPos + "']";
        String sType = null;
        try
        {
            sType = xtl.xmlQueryElementAttr(sBaseDir + "/@类型");
            // Matching ignores case and surrounding spaces, so "Int" and " int " both give
            // TYPE_NUM; any value not listed, an empty one included, falls through to TYPE_OTHER.
            if (sType.trim().toLowerCase().equals("string"))
                return TYPE_CHAR;
            else if (sType.trim().toLowerCase().equals("int"))
                return TYPE_NUM;
            else if (sType.trim().toLowerCase().equals("hex"))
                return TYPE_HEX;
            else if (sType.trim().toLowerCase().equals("bcd"))
                return TYPE_BCD;
            else if (sType.trim().toLowerCase().equals("n_before_bcd"))
                return TYPE_N_BEFORE_BCD;  
             else if (sType.trim().toLowerCase().equals("n_after_bcd"))
                 return TYPE_N_AFTER_BCD; 
            else
                return TYPE_OTHER;
        }
        catch(XmlToolException e)
        {
            throw new Iso8583Exception("查询包类型配置失败："+e);
        }
    }

  /**
   * 获取参数包头配置
   * @param nPos 字段位置
   * @return [补齐方式|头长度|补齐头方式(L,R)|补齐头字符]
   * @throws Iso8583Exception 查询包头配置失败
   */
   public String getPackHeadLen(int nPos)throws Iso8583Exception
   {
     String sBaseDir = m_sBasePath + "[@位置='" + nPos + "']";
     String sHeadLen = null;
     try{
        // Returns the raw 备用 text, which callers split on '|': token 0 data fill number, token 1
        // length-header digit count (0 means fixed width), token 2 L or R for the header fill
        // side, token 3 header fill number, and an optional token 4 "c" read by setByPos.
        // "15|3|L|13" describes a 3-digit header.
        sHeadLen = xtl.xmlQueryElementAttr(sBaseDir + "/@备用");
        return sHeadLen;
      }
      catch (XmlToolException e){
         throw new Iso8583Exception("查询包头配置失败："+e);
      }
    }
    /**
     * 获取参数长度
     * @param nPos 字段位置
     * @return 包长度
     * @throws Iso8583Exception 查询包长度配置失败
     */
    public int getPackLen(int nPos)throws Iso8583Exception
    {
        String sBaseDir = m_sBasePath + "[@位置='" + nPos + "']";
        String sLen     = null;
        try
        {
            sLen     = xtl.xmlQueryElementAttr(sBaseDir + "/@长度");
            // A non-numeric 长度 makes Integer.parseInt throw NumberFormatException, which this
            // catch does not wrap; build and analyze convert it to Iso8583Exception in their own
            // catch blocks.
            return Integer.parseInt(sLen);
        }
        catch(XmlToolException e)
        {
            throw new Iso8583Exception("查询包长度配置失败："+e);
        }
    }
    /**
     * Same lookup pattern as getPackType, reading the 名称 attribute.
     */
    public String getPackDesc(int nPos)throws Iso8583Exception
    {
        String sBaseDir = m_sBasePath + "[@位置='" + nPos + "']";
        
        try
        {
            return xtl.xmlQueryElementAttr(sBaseDir + "/@名称");
        }
        catch(XmlToolException e)
        {
            throw new Iso8583Exception("查询包解释配置失败："+e);
        }
    }
    
    /**
     * 获取参数方法
     * @param nPos 字段位置
     * @return 方法名
     * @throws Iso8583Exception 查询包解释配置失败
     */
    public String getMethodName(int nPos)throws Iso8583Exception
    {
        String sBaseDir = m_sBasePath + "[@位置='" + nPos + "']";
        
        try
        {
            // Reads the 方法 attribute; set8583Def never writes it, so it exists only in definitions
            // loaded from XML.
            return xtl.xmlQueryElementAttr(sBaseDir + "/@方法");
        }
        catch(XmlToolException e)
        {
            throw new Iso8583Exception("查询包解释配置失败："+e);
        }
    }    
    /**
     * 设置字段值
     * @param nPos 字段位置
     * @param bData 数据
     */
    public void setByPos(int nPos,byte[] bData)
    {
      	// The text form serves only the empty-value test below; the array passed in is what gets
      	// stored.
      	String sData = new String(bData);
      	boolean addFlg = true;
      	try{ 
    		// The 备用 definition decides whether empty values are dropped: with a fifth token of c
    		// (any case), text "null" or "" stores nothing and leaves the bit unset, so build
    		// omits the field. Otherwise any value, empty included, is stored and flagged.
    		String headInfo = getPackHeadLen(nPos);
    		String[] sTmps = StringTool.getTokens(headInfo,"|");
    		if(sTmps.length>4 && sTmps[4].equalsIgnoreCase("c")){
    			if(sData.equals("null") || sData.equals("")||sData==null)
    				addFlg = false;
    			else
    				Data_Pos.put(new Integer(nPos),bData);
    		}else 
    			Data_Pos.put(new Integer(nPos),bData);
      	} catch(Iso8583Exception e){}
        // addBit also sets bit 1 when nPos exceeds 64.
        if(addFlg)
			addBit(nPos);
    }
    /**
     * 获取字段值
     * @param nPos 字段位置
     * @return 数据
     * @throws Iso8583Exception 字段不存在
     */
    public byte[] getByPos(int nPos)throws Iso8583Exception
    {
        // Throws when nothing is stored, so a bit set without data, for example through addBit
        // directly, makes build fail.
        Integer p = new Integer(nPos);
        if (Data_Pos.containsKey(p))
            return (byte[])Data_Pos.get(p);
        else
            throw new Iso8583Exception("字段[" +nPos + "]不存在");
    }
    /**
     * 移除字段值
     * @param nPos 字段位置
     * @return 移除此字段
     */
    public String removeByPos(int nPos)
    {
        // Clears only this field's bit; bit 1 stays set even when no position above 64 remains, so
        // build still emits the 16-byte bitmap.
        removeBit(nPos);
        byte[] bRemoved = (byte[])Data_Pos.remove(new Integer(nPos));
        // Returns null when the position held no value, otherwise the bytes decoded with the
        // default charset.
        return bRemoved == null ? null : new String(bRemoved);
    }
    /**
     * 查看包头内容
     * @return 包头内容
     */
    public String getBitHead()
    {
        return m_sHead;
    }
    /**
     * 设定包头
     * @param bHead 包头内容
     */
    public void setPackHead(byte[] bHead)
    {
        // Stored as text with the default charset; build turns it back into bytes with getBytes,
        // packing them as BCD when the head BCD flag is true.
        m_sHead = new String(bHead);
    }
    
    /**
     * 创建数据流
     * @return 数据块
     * @throws Iso8583Exception  创建数据流失败
     */
    public byte[] build()throws Iso8583Exception
    {
        try
        {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                //生成
    			byte[] byHead = new byte[0];
    			// With the BCD flag the head text, such as "200", is packed by BcdTool.ascToBcd;
    			// otherwise its bytes go out as they are, such as the default "MAPS" as 4 bytes.
    			if (m_HeadBcdFlag){
    			      byte[] byTmp = BcdTool.ascToBcd(m_sHead.getBytes(), 0, true);
    			      byHead = new byte[byTmp.length];
    			      byHead = byTmp;
    			}else{
    			      byte[] byTmp= m_sHead.getBytes();
    			      byHead = new byte[byTmp.length];
    			      byHead = byTmp;
    			}

    		    dout.write(byHead, 0, byHead.length);            
                // Bit 1 marks the secondary bitmap: 8 bytes are written without it and 16 with it.
                // DataOutputStream.write(int) keeps the low 8 bits of each 0-255 entry.
                int nBitMapLen = 8;
                if (isBitExsit(1))
                    nBitMapLen = 16;
                for (int i = 0; i < nBitMapLen; i++)
                {
                    dout.write(m_nBitmaps[i]);
                }
                
                // Walks positions 2 through 128 in ascending order, the same order analyze reads
                // them back; position 1 is skipped because it is the bitmap flag, not a field.
                for (int i = 1; i < 128; i++)
                {
                    if (isBitExsit(i + 1))
                    {
                        byte[] bData = getByPos(i + 1);
                        // A null stored value is written as an empty field rather than failing.
                        if(bData==null)
                           bData = "".getBytes();
                        setBuildData(dout,bData,i+1);
                    }
                }
                byte[] byRet = bout.toByteArray();
                bout.close();
                return byRet;
            }
        catch(Exception e)
	    {
	        // Any failure, such as a missing value for a set bit or a malformed definition, is
	        // rethrown as Iso8583Exception carrying only the cause's text.
	        throw new Iso8583Exception("创建8583数据流失败 : "+e);
	    }
    }
    
    
    /**
     * 分析数据流头部
     * @param byData 数据流
     * @param nLen 包头长度
     * @throws Iso8583Exception 解析放回错误
     */
    public void analyzeHead(byte[] byData, int nLen)throws Iso8583Exception 
    {
        try
        {
                ByteArrayInputStream bin = new ByteArrayInputStream(byData);
                DataInputStream din = new DataInputStream(bin);
                //读头
                if (m_HeadBcdFlag){
                    // BCD packs two digits per byte, so nLen digits take (nLen + nLen % 2) / 2
                    // bytes: nLen 3 gives 2 bytes, and nLen 4 also gives 2. The digits are decoded
                    // with fill 15 and flag false.
                    byte[] byHead = new byte[(nLen + nLen % 2) / 2];
                    din.read(byHead);
                    m_sHead =new String(BcdTool.bcdToAsc(byHead, 15, false));
                    din.close();
                }else{
                	// Without BCD the head is taken as nLen raw bytes.
                	byte[] byHead = new byte[nLen];
                	din.read(byHead);
                	m_sHead = new String(byHead);
                	din.close();
                }
        }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	        throw new Iso8583Exception("分析8583数据流包头失败 : "+e);
	    }
    }
    /**
     * 分析数据流
     * @param byData 数据流
     * @throws Iso8583Exception 解析放回错误
     */
    public void analyze(byte[] byData)throws Iso8583Exception
    {
        try
        {
                ByteArrayInputStream bin = new ByteArrayInputStream(byData);
                DataInputStream din = new DataInputStream(bin);
			
                //读头
                initBitMap();
                // Both stores are reset first so values from an earlier build or parse cannot
                // carry over; setByPos refills them below.
                Data_Pos.clear();
                byte[] byHead = null;
                // The head width here is fixed at 2 bytes with the BCD flag and 4 without,
                // whatever m_sHead holds. The bytes are discarded and m_sHead is left unchanged,
                // so call analyzeHead to read it.
                if (m_HeadBcdFlag)
                {
                    byHead = new byte[2];
                }
                else
                    byHead = new byte[4];
                din.read(byHead);
                //读位图
                m_nBitmaps[0] = din.readByte();
                // readByte returns a signed value; adding 256 to negatives maps it into 0-255. For
                // example, -128 becomes 128 (0x80, bit 1), the form isBitExsit expects.
                m_nBitmaps[0] = (m_nBitmaps[0] < 0? 256 + m_nBitmaps[0]: m_nBitmaps[0]);
                // Bit 1 of the first byte decides how many bitmap bytes follow: 7 more for 64
                // positions, 15 more for 128.
                int nNum = 7;
                if (isBitExsit(m_nBitmaps[0],1))
                    nNum = 15;
                
                for (int i = 0; i < nNum; i++)
                {
                    m_nBitmaps[i + 1] = din.readByte();
                    m_nBitmaps[i + 1] = (m_nBitmaps[i + 1] < 0? 256 + m_nBitmaps[i + 1]: m_nBitmaps[i + 1]);
                }
                // Fields must be decoded in ascending order because variable-length ones are
                // consumed one after another from the same stream. Each value is stored through
                // setByPos, which applies the c rule for empty values.
                for (int i = 1; i < 128; i++)
                {
                    if (isBitExsit(i + 1))
                    {
                        byte[] bData = getAnalyzeData(din,i+1);
                        setByPos(i + 1, bData);
                    }
                }
                din.close();
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	        throw new Iso8583Exception("分析8583数据流失败 : "+e);
	    }
    }

    /**
     * Decodes one field at the current stream position. When token 1 of 备用 is above 0, a BCD
     * length header of that many digits is read first; otherwise the width comes from 长度. Only
     * char, num, n_before_bcd and n_after_bcd types are accepted; others raise Iso8583Exception.
     */
    protected byte[] getAnalyzeData(DataInputStream din, int nPos)throws Iso8583Exception,BcdToolException,IOException
    {
        int nType = getPackType(nPos);
        String sPackHeadInfomation = getPackHeadLen(nPos);
        int nPackLen = getPackLen(nPos);
        String sDesc = getPackDesc(nPos);
        String[] sPackHeadInfo = StringTool.getTokens(sPackHeadInfomation,"|");
        // Tokens 0 and 1 are parsed for every field, so each 备用 needs at least two numeric tokens;
        // tokens 2 and 3 are read only for length-prefixed fields.
        int nPackFillNum = Integer.parseInt(sPackHeadInfo[0]);
        int nPackHeadLen = Integer.parseInt(sPackHeadInfo[1]);
        if (nPackHeadLen > 0)
        {
            boolean bPackHeadFillType = false;
            if (sPackHeadInfo[2].equalsIgnoreCase("L"))
                bPackHeadFillType = true;
            int nPackHeadFillNum = Integer.parseInt(sPackHeadInfo[3]);
            
            

           
            //如果有lens式BCD的话
            int nRealHeadLen = (nPackHeadLen + nPackHeadLen % 2) / 2;
            // The header takes half its digit count rounded up: a 3-digit header is (3+1)/2 = 2
            // bytes, and a 2-digit header is 1 byte.
            byte[] byHeadLen = new byte[nRealHeadLen];

            din.read(byHeadLen);
           
           
            // The header is decoded with the tool-wide m_nBcdLenFillNum, not token 3, and with the
            // fill side from token 2. Its digits are parsed as the value's length, so digits 009
            // give 9.
            int nDataLen = Integer.parseInt(new String(BcdTool.bcdToAsc(byHeadLen,m_nBcdLenFillNum,bPackHeadFillType, nPackHeadLen)));
              
            if (nType == TYPE_CHAR)
            {          
                // Char data is nDataLen raw bytes; readFieldData rejects a length beyond the
                // remaining input.
                return readFieldData(din, nDataLen);
            }
            else if(nType==TYPE_NUM)
            {
                // Numeric values travel as packed digits, so nDataLen digits occupy
                // ceil(nDataLen/2) bytes: 4 digits take 2 bytes, 5 digits take 3. BcdTool turns
                // them back into nDataLen digits, with token 0 as the fill number.
                int nRealDataLen = (nDataLen + nDataLen % 2) / 2;
                byte[] byData = readFieldData(din, nRealDataLen);
                int nLen = 0;
                if (nDataLen % 2 == 1)
                    nLen = nDataLen+1;
                else
                    nLen = nDataLen;
                byte[] tmpData = new byte[nDataLen];
                tmpData = BcdTool.bcdToAsc(byData,nPackFillNum,false, nDataLen);
                return tmpData;
            }
            else if (nType == TYPE_N_BEFORE_BCD)
            {
                // Same widths as the num case, decoded with the fill flag true.
                int nRealDataLen = (nDataLen + nDataLen % 2) / 2;
                byte[] byData = readFieldData(din, nRealDataLen);
                int nLen = 0;
                if (nDataLen % 2 == 1)
                    nLen = nDataLen+1;
                else
                    nLen = nDataLen;
                byte[] tmpData = new byte[nDataLen];
                tmpData = BcdTool.bcdToAsc(byData,nPackFillNum,true, nDataLen);
                return tmpData;
            }
            else if (nType == TYPE_N_AFTER_BCD)
            {
				int nRealDataLen = (nDataLen + nDataLen % 2) / 2;
				byte[] byData  = readFieldData(din, nRealDataLen);
				int nLen = 0;
				if(nDataLen%2 == 1)
					nLen = nDataLen+1;
				else
					nLen = nDataLen;
				byte[] tmpData =new byte[nDataLen];
				tmpData = BcdTool.bcdToAsc(byData,nPackFillNum,false,nDataLen);
				byte[] byData2 = new byte[nDataLen];
				System.arraycopy(tmpData,0,byData2,0,nDataLen);
            	return tmpData;
            }
            else
                    throw new Iso8583Exception("非法数据类型");        
        }
        else
        {   
             if (nType == TYPE_CHAR)
            {
                // Fixed char fields are exactly 长度 bytes; setBuildData pads shorter values with
                // spaces, and that padding stays in the returned value.
                byte[] byData = new byte[nPackLen];
                din.read(byData);
                String sData = new String(byData);
                return byData;
            }
            else if(nType==TYPE_NUM)
            {
                // Fixed numeric width is 长度 digits in ceil(长度/2) bytes, decoded with the fill flag
                // true.
                int nRealDataLen = (nPackLen + nPackLen % 2) / 2;
                byte[] byData = new byte[nRealDataLen];
                din.read(byData);
                int nLen = 0;
                if (nPackLen % 2 == 1)
                    nLen = nPackLen+1;
                else
                    nLen = nPackLen;
                byte[] tmpData = new byte[nLen];
                tmpData = BcdTool.bcdToAsc(byData,nPackFillNum, true, nPackLen);
                byte[] byData2 = new byte[nPackLen];
                // Copying from tmpData.length - nPackLen keeps the trailing nPackLen characters;
                // for 长度 4 and a 4-character decoded text the offset is 0.
                System.arraycopy(tmpData, tmpData.length - nPackLen, byData2, 0, nPackLen);
                return byData2;
            }
            else if (nType == TYPE_N_BEFORE_BCD)
            {
                int nRealDataLen = (nPackLen + nPackLen % 2) / 2;
                byte[] byData = new byte[nRealDataLen];
                din.read(byData);
                int nLen = 0;
                if (nPackLen % 2 == 1)
                    nLen = nPackLen+1;
                else
                    nLen = nPackLen;
                byte[] tmpData = new byte[nPackLen];
                tmpData = BcdTool.bcdToAsc(byData,nPackFillNum,true, nPackLen);
                return tmpData;
            }
            else if (nType == TYPE_N_AFTER_BCD)
            {
				int nRealDataLen = (nPackLen + nPackLen % 2) / 2;
				byte[] byData  = new byte[nRealDataLen];
				din.read(byData);
				int nLen = 0;
				if(nPackLen%2 == 1)
					nLen = nPackLen+1;
				else
					nLen = nPackLen;
				byte[] tmpData =new byte[nLen];
				// Decoded without a length, so an odd 长度 yields one extra character from the fill
				// nibble; keeping the first nPackLen characters drops it. For example, 长度 5 reads
				// 3 bytes, which hold 6 digits, and keeps 5.
				tmpData = BcdTool.bcdToAsc(byData,nPackFillNum,false);
				byte[] byData2 = new byte[nPackLen];
				System.arraycopy(tmpData,0,byData2,0,nPackLen);
            	return byData2;
            }
            else
                    throw new Iso8583Exception("非法数据类型");        
        }
       
    }

    /**
     * Checks lengths taken from the stream: a negative count, or one larger than the bytes left in
     * the backing ByteArrayInputStream, raises Iso8583Exception before allocation. readFully then
     * reads exactly nLen bytes.
     */
    private static byte[] readFieldData(DataInputStream din, int nLen)throws Iso8583Exception,IOException
    {
        if (nLen < 0 || nLen > din.available())
            throw new Iso8583Exception("字段数据长度非法 : " + nLen);
        byte[] byData = new byte[nLen];
        din.readFully(byData);
        return byData;
    }

    /**
     * Encodes one field as the mirror of getAnalyzeData. Length-prefixed fields get a BCD header
     * holding the value's byte count, then the value; fixed fields are padded or packed to 长度.
     * Types other than the four handled are written raw in both branches.
     */
    protected void setBuildData(DataOutputStream dout,byte[] bData,int nPos)throws Iso8583Exception,BcdToolException,IOException
    {
        int nType = getPackType(nPos);
        String sPackHeadInfomation = getPackHeadLen(nPos);
        int    nPackLen            = getPackLen(nPos);
        String sDesc               = getPackDesc(nPos);
        byte[] byData=bData;
        // The header counts bytes of the unpacked value, which for numeric types is the number of
        // digits, not packed bytes; getAnalyzeData relies on this when it reads ceil(n/2) bytes.
        // "7777" gives "4".
        String sDataLen=Integer.toString(byData.length);
        String[] sPackHeadInfo = StringTool.getTokens(sPackHeadInfomation,"|");
        int nPackFillNum = Integer.parseInt(sPackHeadInfo[0]);
        int nPackHeadLen = Integer.parseInt(sPackHeadInfo[1]);
        if (nPackHeadLen > 0)
        {
            boolean bPackHeadFillType = false;
            if (sPackHeadInfo[2].equalsIgnoreCase("L"))
                bPackHeadFillType = true;
            int nPackHeadFillNum = Integer.parseInt(sPackHeadInfo[3]);
            
            int nRealHeadLen = (nPackHeadLen + nPackHeadLen % 2) / 2;
            // Here the header fill number and side come from tokens 3 and 2 of 备用. With
            // "15|3|L|13", "4" goes into a 3-digit header, which getAnalyzeData reads back as
            // (3+1)/2 = 2 bytes.
            byte[] byBcdLen  = BcdTool.ascToBcd(sDataLen.getBytes(),nPackHeadFillNum,bPackHeadFillType,nPackHeadLen);
            dout.write(byBcdLen,0,byBcdLen.length);
            if (nType == TYPE_CHAR)
            {
                dout.write(bData);
            }
            else if(nType==TYPE_NUM)
            {
                // Variable numeric data is packed with fill token 0 and flag false, the same flag
                // used to decode it.
                byte[] byBcdData = BcdTool.ascToBcd(bData,nPackFillNum,false);
                dout.write(byBcdData,0,byBcdData.length);
            }
            else if(nType==TYPE_N_BEFORE_BCD)
            {
                byte[] byBcdData = BcdTool.ascToBcd(bData,nPackFillNum,true);
                dout.write(byBcdData,0,byBcdData.length);
            }
            else if(nType==TYPE_N_AFTER_BCD)
            {
				byte[] byBcdData = BcdTool.ascToBcd(bData,nPackFillNum,false);
				dout.write(byBcdData,0,byBcdData.length);
            }
            else
                    dout.write(bData);
        }
        else
        {
			if(nType == TYPE_CHAR)
			{
			    // Char values are padded with spaces to 长度 by StringTool.fillChar before writing.
			    bData = StringTool.fillChar(new String(bData),' ',nPackLen,false).getBytes();
	            dout.write(bData);
			}
			else if(nType==TYPE_NUM)
	                {
	                    //不够位也补齐
	                    byte[] byBcdData = BcdTool.ascToBcd(bData,nPackFillNum,true,nPackLen);
	                    dout.write(byBcdData,0,byBcdData.length);
	                }
			else if(nType==TYPE_N_AFTER_BCD)
			{
				// n_after passes false where num and n_before pass true. Passing 长度 as the digit
				// count makes short values, such as "6" in the 4-digit F2 of main, still fill the
				// full width.
				byte[] byBcdData = BcdTool.ascToBcd(bData,nPackFillNum,false,nPackLen);
				dout.write(byBcdData,0,byBcdData.length);
			}
			else if(nType==TYPE_N_BEFORE_BCD)
	        {
	            byte[] byBcdData = BcdTool.ascToBcd(bData,nPackFillNum,true,nPackLen);
	            dout.write(byBcdData,0,byBcdData.length);
	        }
			else
				dout.write(bData);
        }
    }
    
    /**
     * 位图初始化
     */
    public void initBitMap()
    {
        // Zeroes all 16 bitmap entries and leaves Data_Pos alone, so callers starting over clear
        // it too.
        int n = m_nBitmaps.length;
        for (int i = 0; i < n; i++)
            m_nBitmaps[i] = 0;
    }
    /**
     * 增加位图值
     * @param nPos 增加位图值
     */
    public void addBit(int nPos)
    {
        // Positions 0 and below are ignored, and nPos must not exceed 128 because m_nBitmaps has
        // 16 entries. Positions 1-8 map to entry 0 and 9-16 to entry 1, with bit 1 as the entry's
        // highest bit: nPos 10 gives entry 1, bit 2, mask 0x40.
        if (nPos <= 0)
            return;
        //位图号
        int nBitId  = (nPos - 1) / 8;
        //位图的哪一位
        int nBitPos = (nPos % 8 == 0? 8: nPos % 8);
        m_nBitmaps[nBitId] = addBit(m_nBitmaps[nBitId],nBitPos);
        // Any position above 64 needs the secondary bitmap, so bit 1 is raised with it: nPos 128
        // sets mask 0x01 in entry 15 and mask 0x80 in entry 0.
        if (nPos > 64 && !isBitExsit(1))
            addBit(1);
    }
    /**
     * 移除位图值
     * @param nPos 位图值
     */
    public void removeBit(int nPos)
    {
        //位图号
        int nBitId  = (nPos - 1) / 8;
        //位图的哪一位
        int nBitPos = (nPos % 8 == 0? 8: nPos % 8);
        m_nBitmaps[nBitId] = removeBit(m_nBitmaps[nBitId],nBitPos);
    }
    /**
     * 是否存在位图值
     * @param nPos 位图值
     * @return true 为存在 false 不存在
     */
    public boolean isBitExsit(int nPos)
    {
        //位图号
        int nBitId = (nPos - 1) / 8;
        //位图的哪一位
        int nBitPos = (nPos % 8 == 0? 8: nPos % 8);
        // Reads one bit through the static form; nPos must lie in 1-128 for the index to fit.
        return isBitExsit(m_nBitmaps[nBitId],nBitPos);
    }    
    /**
     * 增加位图值
     * @param nBit 位图
     * @param nPos 增加位
     * @return 加入位图
     */
    public static int addBit(int nBit, int nPos)
    {
        // The mask comes from shifting 1 left 8 - nPos times, so nPos 1 gives 0x80 and nPos 8
        // gives 0x01; for nPos above 8 no shift happens and the mask is 1.
        if (nPos <= 0)
        	return nBit;
        int nAdd = 1;
        for (int i = 0; i < 8 - nPos; i++)
            nAdd <<= 1;
        return (nBit | nAdd);
    }
    /**
     * 移除位图值
     * @param nBit 位图
     * @param nPos 移除位
     * @return 移除后位图
     */
    public static int removeBit(int nBit, int nPos)
    {
        if (nPos <= 0)
            return nBit;
        int nAdd = 1;
        for (int i = 0; i < 8 - nPos; i++)
            nAdd <<= 1;
        // XOR with all ones inverts the mask, turning 0x40 into 0xFFFFFFBF, so the AND clears only
        // that bit.
        nAdd ^= 0xFFFFFFFF;
        return (nBit & nAdd);
    }
    /**
     * 是否存在位图值
     * @param nBit 位图
     * @param nPos 移除位
     * @return ture 存在
     */
    public static boolean isBitExsit(int nBit, int nPos)
    {
        if (nPos <= 0)
            return false;
        int nAdd = 1;
        for (int i = 0; i < 8 - nPos; i++)
            nAdd <<= 1;
        // Entries hold 0-255, so any set bit makes the AND positive.
        return ((nBit & nAdd) > 0);
    }   
    /**
     * Appends one field definition to the loaded XML: nLen becomes 长度, and nPackLen becomes the
     * length-header digit count, with 0 meaning fixed width. The BCD fill settings are read at
     * call time, so set them first. XmlTool failures are only printed, not thrown.
     */
    public void set8583Def(String sName, int nPos, int nLen, String sType, int nPackLen)
    {
        try
        {
            int nCount = xtl.xmlCountElement(m_sBasePath);
            // The new element is appended after the existing ones, at index count+1. 备用 is written
            // as data fill|nPackLen|L or R|length fill, from the BCD fill settings.
            String sCfgPath = m_sBasePath + "[" + (nCount+1) + "]";
            xtl.xmlAppendElementAttr(sCfgPath + "/@名称", sName);
            xtl.xmlAppendElementAttr(sCfgPath + "/@位置", nPos + "");
            xtl.xmlAppendElementAttr(sCfgPath + "/@长度", nLen + "");
            xtl.xmlAppendElementAttr(sCfgPath + "/@类型", sType);
            xtl.xmlAppendElementAttr(sCfgPath + "/@备用", m_nBcdDataFillNum + "|" + nPackLen + "|"
                    + (m_bBcdLenFillType ? "L" : "R") + "|" + m_nBcdLenFillNum);            
        }
        catch(XmlToolException e)
        {
            System.out.println("build failed");
        }
    }
    
    /**
     * Demo that defines seven fields, builds a message, prints it in hex and parses it back with
     * the same tool.
     */
    public static void main(String[] args)throws Iso8583Exception, XmlToolException
    {
        String sCfgInit = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                           + "<Trade><Config><UpData /><DownData><Success /><Failure /></DownData></Config></Trade>";
        N8583Tool ntl = new N8583Tool();
        ntl.init();
        // Sets data fill 15, length headers filled L with 13; set8583Def copies these into each
        // 备用.
        ntl.setBcdFillCfg(true,15,true,13);
        ntl.loadBitMapDefine(sCfgInit,"/Trade/Config/UpData/Field");
        // Int maps to TYPE_NUM, and a last argument of 0 makes F2 and F5 fixed 4-digit fields; F7
        // and the definition at position 8 get 3- and 2-digit length headers.
        ntl.set8583Def("F2", 2, 4, "Int", 0);
        ntl.set8583Def("F5", 5, 4, "Int", 0);
        ntl.set8583Def("F7",7,5,"Int",3);
        ntl.set8583Def("F7",8,6,"Int",2);
        // F10 is a fixed 14-byte string, and F11 is a string with a 3-digit length header.
        ntl.set8583Def("F10", 10, 14, "String", 0);
        ntl.set8583Def("F11", 11, 12, "String", 3);        
        // Position 128 is above 64, so setting it later also sets bit 1 and build emits a 16-byte
        // bitmap.
        ntl.set8583Def("F118", 128, 7, "String",0);        
        // The head BCD flag is still true here, so build packs "200" as BCD and analyze skips 2
        // head bytes.
        ntl.setPackHead("200".getBytes());
        ntl.setByPos(2,"6".getBytes());
        ntl.setByPos(5,"888".getBytes());
        ntl.setByPos(7,"7777".getBytes());
        ntl.setByPos(8,"555".getBytes());
        ntl.setByPos(10,"hhhhhhhhhhhhhh".getBytes());
        ntl.setByPos(11,"111111111".getBytes());
        ntl.setByPos(128,"jjjjjjj".getBytes());
        byte[] byRet = ntl.build();
        System.out.println(StringTool.formatInHex(byRet, 16));
        // analyze resets this tool's bitmap and values and refills them from the built bytes.
        ntl.analyze(byRet);
    }

    /**
     * Head text written by build; analyzeHead overwrites it, analyze does not.
     */
    private String m_sHead = "MAPS";
    
    private boolean m_bBcdDataFillType;	//true-前补,false-后补
    /**
     * set8583Def writes this as L when true and R when false.
     */
    private boolean m_bBcdLenFillType;
    private int     m_nBcdDataFillNum;
    private int     m_nBcdLenFillNum;
    /**
     * Maps a position (Integer) to its raw field bytes; the Map is untyped, so values are cast on
     * read.
     */
    private Map     Data_Pos = new HashMap();
    /**
     * One entry per bitmap byte, each 0-255: entries 0-7 form the primary bitmap and 8-15 the
     * secondary, and bit 1 of entry 0 flags the secondary.
     */
    private int[]   m_nBitmaps = new int[16];
    /**
     * Package-visible and replaced by loadBitMapDefine(XmlTool, String); every definition lookup
     * goes through it.
     */
    XmlTool xtl = new XmlTool();
    private String  m_sBasePath;
    private boolean m_HeadBcdFlag = true;

    /**
     * 分析数据流头部(固定2字节BCD包头)
     * @param byData 数据流
     * @throws Iso8583Exception 解析放回错误
     */
    public void analyzeHead(byte[] byData)throws Iso8583Exception
    {
        try
        {
                ByteArrayInputStream bin = new ByteArrayInputStream(byData);
                DataInputStream din = new DataInputStream(bin);
                // Always reads 2 bytes and decodes them as BCD with fill 0 and flag true, whatever
                // m_HeadBcdFlag holds; unlike analyzeHead(byte[], int), the width here is fixed.
                byte[] byHead = new byte[2];
                din.read(byHead);
                m_sHead = new String(BcdTool.bcdToAsc(byHead, 0, true));
                din.close();
        }
	    catch(Exception e)
	    {
	        throw new Iso8583Exception("分析8583数据流包头失败 : "+e);
	    }
    }
}
