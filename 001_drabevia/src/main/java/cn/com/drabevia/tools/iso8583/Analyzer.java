/*
 * Builds and parses ISO 8583 style messages. Each message is a 4-character header, a hex bitmap
 * and the field values joined together, and each field's length rules and type are looked up by
 * position in an XML configuration file. Values live in a map keyed by position: addPack fills it
 * before build, and analyze refills it from a received string so getPack can read the values back.
 * build sorts the positions, sets one bitmap bit per field and pads or length-prefixes each value.
 * getBitMap and analyze reverse this by decoding the hex bitmap and slicing the remaining text in
 * ascending position order.
 */
package cn.com.drabevia.tools.iso8583;

import cn.com.drabevia.fastxmltools.CantCreateXmlDocException;
import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.fastxmltools.XmlToolException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Analyzer
{
    /**
     * Codes returned by getPackType for the configured type attribute; a type it does not
     * recognise maps to TYPE_OTHER.
     */
    static final int TYPE_CHAR = 0;
    static final int TYPE_NUM = 1;
    static final int TYPE_HEX = 2;
    static final int TYPE_OTHER = 3;
    static final int TYPE_BCD = 4;

    /**
     * Both maps are keyed by the Integer field position, starting at 1; analyze clears only the
     * data map, so names set earlier survive a parse.
     */
    Map   Data_Pos;            //字段数据map
    Map   Name_Pos;            //字段中文名称map

    String sHead;              //交易包头
    /**
     * Holds 16 entries for a 64-bit map, or 32 once setBitMap extends it; build prints each entry
     * as one hex digit.
     */
    int[]  BitMap;             //交易的位图，每个元素为一个4位半字节的值

    XmlTool xtl;

    /**
     * The configuration is loaded before any field lookup can run; the header defaults to "MAPS"
     * and the bitmap starts all zero.
     */
    public Analyzer(File xmlConfigFile) throws Iso8583Exception
    {
        this.Data_Pos = new HashMap();
        this.Name_Pos = new HashMap();

        this.sHead = "MAPS";
        this.BitMap = null;
        this.xtl = new XmlTool();

        loadBitMapDefine(xmlConfigFile);
        initBitMap();
    }

    /**
     * Replaces the document that the XPath lookups below read from; a load failure is rethrown as
     * Iso8583Exception with the cause text appended.
     */
    public void loadBitMapDefine(File xmlBitMapFile) throws Iso8583Exception
    {
        try
        {
            xtl.xmlDocumentCreate(xmlBitMapFile);
        }
        catch (CantCreateXmlDocException e)
        {
            throw new Iso8583Exception("加载xml配置文件出错"+e);
        }
    }

    /**
     * Matching ignores case and surrounding spaces, so " Char " gives TYPE_CHAR; anything other
     * than char, int, hex or bcd gives TYPE_OTHER.
     */
    public int getPackType(int nPos) throws Iso8583Exception
    {
        try
        {
            String sType = xtl.xmlQueryElementAttr("/ISO8583/FIELD[@position='"+nPos+"']/@type");
            if (sType.trim().toLowerCase().equals("char"))
                return TYPE_CHAR;
            if (sType.trim().toLowerCase().equals("int"))
                return TYPE_NUM;
            if (sType.trim().toLowerCase().equals("hex"))
                return TYPE_HEX;
            if (sType.trim().toLowerCase().equals("bcd"))
                	return TYPE_BCD;
            return TYPE_OTHER;
        }
        catch (XmlToolException e)
        {
            throw new Iso8583Exception("查询包类型配置失败："+e);
        }
    }

    /**
     * pack_len is the number of decimal digits that prefix a variable-length value; build and
     * analyze treat 0 as a fixed-length field.
     */
    public int getPackHeadLen(int nPos) throws Iso8583Exception
    {
        try
        {
        	System.out.println("路径：[/ISO8583/FIELD[@position='"+nPos+"']/@pack_len]");
            String sHeadLen = xtl.xmlQueryElementAttr("/ISO8583/FIELD[@position='"+nPos+"']/@pack_len");
            return Integer.parseInt(sHeadLen);
        }
        catch (XmlToolException e)
        {
            throw new Iso8583Exception("查询包头配置失败："+e);
        }
    }

    /**
     * The length attribute is the exact width of a fixed field and the largest length build
     * accepts for a variable one.
     */
    public int getPackLen(int nPos) throws Iso8583Exception
    {
        try
        {
            String sLen = xtl.xmlQueryElementAttr("/ISO8583/FIELD[@position='"+nPos+"']/@length");
            return Integer.parseInt(sLen);
        }
        catch (XmlToolException e)
        {
            throw new Iso8583Exception("查询包长度配置失败："+e);
        }
    }

    /**
     * The describle attribute becomes the element name in toXmlString when no name was set for the
     * position.
     */
    public String getPackDesc(int nPos) throws Iso8583Exception
    {
        try
        {
            return xtl.xmlQueryElementAttr("/ISO8583/FIELD[@position='"+nPos+"']/@describle");
        }
        catch (XmlToolException e)
        {
            throw new Iso8583Exception("查询包解释配置失败："+e);
        }
    }

    public void setPackHead(String sHead)
    {
        // Any other length is ignored without error, which keeps the header at the 4 characters
        // that getBitMap and getBitHead skip or take.
        if (sHead.length() == 4)
        {
            this.sHead = sHead;
        }
    }

    /**
     * build calls this first so bits from an earlier build don't carry over; it also replaces an
     * extended 32-entry map with a fresh 16-entry one.
     */
    public void initBitMap()
    {
        BitMap = new int[16];//初始64位，扩展后128位

        for (int i = 0; i < BitMap.length; i++)
        {
            BitMap[i] = 0;
        }
    }

    /**
     * A second call for the same position replaces the earlier value.
     */
    public void addPack(int nPos, String sData)
    {
        Data_Pos.put(new Integer(nPos), sData);
    }

    public void setPackName(int nPos, String sName)
    {
        Name_Pos.put(new Integer(nPos), sName);
    }

    /**
     * The name only affects toXmlString.
     */
    public void addPack(int nPos, String sValue, String sName)
    {
        addPack(nPos, sValue);
        setPackName(nPos, sName);
    }

    /**
     * Fills a fixed XML skeleton: each stored field becomes one child of UpData, with its value in
     * a 值 attribute. Children appear in HashMap iteration order, not by position.
     */
    public String toXmlString() throws Iso8583Exception
    {
        XmlTool xmlData = new XmlTool();
        try
        {
            String sXml = "<?xml version='1.0' encoding='UTF-8'?><root><UpData> </UpData><DownData><交易成功 值='true' /></DownData><Parameter></Parameter><Return></Return><Temp></Temp></root>";
            xmlData.xmlDocumentCreate(sXml);
            Iterator iter = Data_Pos.entrySet().iterator();
            String sName = "";
            String sValue = "";
            StringBuffer sbFull = new StringBuffer("/root/UpData/");
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                Integer Pos = (Integer) entry.getKey();
                // A name set through setPackName wins over the configured description.
                if (Name_Pos.containsKey(Pos))
                {
                    //名称在列表中
                    sName = (String) Name_Pos.get(Pos);
                }
                else
                {
                    //名称在配置中
                    sName = getPackDesc(Pos.intValue());
                }
                sValue = (String) Data_Pos.get(Pos);
                sbFull.append(sName);
                xmlData.xmlAddElement(sbFull.toString());
                sbFull.append("/@值");
                xmlData.xmlSetElementAttr(sbFull.toString(),sValue);
                // Resets the path to the UpData prefix so the next field's name is not appended to
                // this one.
                sbFull.replace(0, sbFull.length(), "/root/UpData/");
            }
            return xmlData.xmlToStream();
        }
        catch(XmlToolException e){
            throw new Iso8583Exception("处理交易数据XmlTool对象出错");
        }
    }

    /**
     * Unlike removePack, a missing position throws instead of returning null.
     */
    public String getPack(int nPos) throws Iso8583Exception
    {
        Integer p = new Integer(nPos);
        if (Data_Pos.containsKey(p))
        {
            return (String) Data_Pos.get(p);
        }
        else
        {
            throw new Iso8583Exception("字段[" + nPos + "]不存在");
        }
    }

    /**
     * Returns the removed value, or null when the position held none; any name set for it stays in
     * the name map.
     */
    public String removePack(int nPos)
    {
        return (String) Data_Pos.remove(new Integer(nPos));
    }

    /**
     * Returns the 4-character header, or null for strings shorter than 4.
     */
    public String getBitHead(String sData)
    {
        String sRet = null;
        if (sData.length() >= 4)
            sRet = sData.substring(0, 4);
        return sRet;

    }

    /**
     * 返回报文中存在的字段序号
     */
    public int[] getBitMaps(String sData)throws Iso8583Exception{
      // Turns the 0/1 array into field numbers counted from 1, in ascending order, using two
      // passes: one to size the result and one to fill it. For example, bits 1,0,1,1 in the first
      // nibble give [1, 3, 4]. Field 1 is listed whenever the extended bitmap is present.
      int[] nBooleanMap = getBitMap(sData);
     
      int nTotal = 0;
      for(int i = 0; i < nBooleanMap.length; i++)
      {
          if (nBooleanMap[i] == 1)
              nTotal++;
      }
      int[] nRet = new int[nTotal];
      
      for(int i = 0, j = 0; i < nBooleanMap.length; i++)
      {
          if (nBooleanMap[i] == 1)
              nRet[j++] = i+1;
      }
      return nRet;
    }

    /**
     * 返回各位是否置位(0/1)的数组，含扩展位图时长度为128
     */
    public int[] getBitMap(String sData) throws Iso8583Exception
    {
        int[] bits = new int[64];
        String sBitMap = null;
        // Characters 4 to 19 hold the primary bitmap as 16 hex digits after the header, so 20 is
        // the shortest length accepted.
        if (sData.length() < 20)
        {
            throw new Iso8583Exception("数据BITMAP长度不足");
        }
        sBitMap = sData.substring(4, 20);

        for (int i = 0; i < 16; i++)
        {
            String hexChar = sBitMap.substring(i, i + 1);
            // Each hex digit expands to 4 bits, most significant first; '3' gives binary "11",
            // padded on the left to "0011", so the third and fourth fields of that nibble are set.
            String sBinValue = Analyzer.fillChar(Integer.toBinaryString(Integer.valueOf(hexChar, 16).intValue()), '0', 4, true);
            int n = sBinValue.length();
            for (int j = 0; j < n; j++)
            {
                String sBit = sBinValue.substring(j, j + 1);
                int nBit = Integer.valueOf(sBit).intValue();
                bits[i * 4 + j] = nBit;
            }
        }
        // Field 1 set means a second 16-digit bitmap follows at characters 20 to 35, covering
        // fields 65 to 128.
        if (bits[0] == 1)
        {
            int[] extendedBits = new int[128];
            for (int i = 0, n = bits.length; i < n; i++)
            {
                extendedBits[i] = bits[i];
            }
            sBitMap = sData.substring(20, 36);
            for (int i = 0; i < 16; i++)
            {
                String hexChar = sBitMap.substring(i, i + 1);
                String sBinValue = Analyzer.fillChar(Integer.toBinaryString(Integer.valueOf(hexChar, 16).intValue()), '0', 4, true);
                for (int j = 0, n1 = sBinValue.length(); j < n1; j++)
                {
                    String sBit = sBinValue.substring(j, j + 1);
                    int nBit = Integer.valueOf(sBit).intValue();
                    extendedBits[64+ i * 4 + j] = nBit;
                }
            }
            bits = extendedBits;
        }

        return bits;
    }

    public void analyze(String sData) throws Iso8583Exception
    {
        int[] bitmap = getBitMap(sData);		//位图拆解出业务数据值的存在情况
        // Drops the header and the 16 or 32 bitmap digits so that field data starts at index 0.
        String sPureData = sData.substring(bitmap.length == 128 ? 36 : 20);	//去掉报文头和位图（含扩展位图）

        // Clearing first keeps fields that are absent from this message from lingering after an
        // earlier build or parse.
        Data_Pos.clear();
        // Index 0 is field 1, the extended bitmap flag, not data.
        for (int i = 1, n = bitmap.length; i < n; i++)
        {
            if (bitmap[i] == 1)
            {
                int nPos = i + 1;
                // Fields must be read in ascending position, because each field's length decides
                // where the next one begins.
                int nHeadLen = getPackHeadLen(nPos);	//变长报文长度域长度
                int nLen = getPackLen(nPos);			//字段最大长度
                getPackType(nPos);
                getPackDesc(nPos);
                String sValue;

                if (nHeadLen > 0)
                {
                   // The prefix is decimal; with pack_len 2 and remaining text "043257...", the
                   // value "3257" is taken and 6 characters are dropped.
                   int nHead = Integer.parseInt(sPureData.substring(0, nHeadLen));	//load报文长度
                   sValue = sPureData.substring(nHeadLen, nHeadLen+nHead);		//截取业务数据值
                   sPureData = sPureData.substring(nHeadLen+nHead);				//rm掉报文长度域和业务数据值
                }
                else
                {
                    // A fixed field takes exactly the configured length, padding included; the
                    // padding added by build is not stripped here.
                    sValue = sPureData.substring(0, nLen);
                    sPureData = sPureData.substring(nLen);
                }
                Data_Pos.put(new Integer(nPos), sValue);
            }
        }
    }

    public String build() throws Iso8583Exception
    {
        StringBuffer sbRet = new StringBuffer();
        StringBuffer sbHead = new StringBuffer(sHead);

        initBitMap();
        Iterator iter = Data_Pos.entrySet().iterator();
        List l = new LinkedList();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Integer Pos = (Integer) entry.getKey();
            l.add(Pos);
        }
        // Sorting the positions ascending lays the values out in the order analyze reads them
        // back.
        Collections.sort(l);

        for (iter = l.iterator(); iter.hasNext();)
        {
            Integer Pos = (Integer) iter.next();
            int nPos = Pos.intValue();
            setBitMap(nPos);
            int nHeadLen = getPackHeadLen(nPos);
            int nLen = getPackLen(nPos);
            int nType = getPackType(nPos);
            getPackDesc(nPos);
            String sData = (String) Data_Pos.get(Pos);
            // The length attribute caps both fixed and variable values; one value that is too long
            // aborts the whole build.
            if (sData.length() > nLen)
            {
                throw new Iso8583Exception("字段[" + nPos + "]超长 : " + sData.length() + ">" + nLen);
            }
            else
            {
                if (nHeadLen > 0)
                {
                    int nHeadLen1 = sData.length();
                    // Prefixes the value's character count, padded to pack_len digits; "3257" with
                    // pack_len 2 becomes "043257".
                    String sHeadLen = Analyzer.fillChar(Integer.toString(nHeadLen1), '0', nHeadLen, true);
                    sData = sHeadLen + sData;
                }
                else
                {
                    // Fixed fields: char is right-padded with spaces, int and hex are left-padded
                    // with zeros, and any other type, bcd included, is rejected.
                    if (nType == TYPE_CHAR)
                    {
                        sData = Analyzer.fillChar(sData, ' ', nLen, false);
                    }
                    else if (nType == TYPE_NUM)
                    {
                        // A value of "10000" in an int field of length 12 becomes "000000010000".
                        sData = Analyzer.fillChar(sData, '0', nLen, true);
                    }
                    else if (nType == TYPE_HEX)
                    {
                        sData = Analyzer.fillChar(sData, '0', nLen, true);
                    }
                    else
                    {
                        throw new Iso8583Exception("字段[" + nPos + "]类型错误");
                    }
                }
            }
            sbRet.append(sData);
        }

        // Each entry is between 0 and 15, so toHexString yields exactly one lowercase digit,
        // giving 16 or 32 digits that getBitMap parses back in base 16.
        for (int i = 0, n = BitMap.length; i < n; i++)
        {
            sbHead.append(Integer.toHexString(BitMap[i]));
        }
        // Result layout: header, then bitmap digits, then field values in position order.
        sbHead.append(sbRet.toString());
        return sbHead.toString();
    }

    public void setBitMap(int nPos)
    {
        // nNum is the nibble index and nVal the bit within that nibble, where 1 is the high bit,
        // 8.
        int nNum = nPos / 4;
        int nVal = nPos % 4;

        // A remainder of 0 means the last bit of the previous nibble; nPos 4 gives nibble 0 with
        // mask 1, while nPos 70 gives nibble 17 with nVal 2, mask 4.
        if (nVal == 0)
        {
            --nNum;
            nVal = 4;
        }

        // The first field above 64 grows the map to 32 nibbles once; the recursive call for field
        // 1 stays in nibble 0, so it never re-enters this branch.
        if (nNum >= 16 && BitMap.length <= 16)
        {
            int[] BitMapNew;
            // Setting field 1 is what tells getBitMap to read the second group of 16 digits.
            setBitMap(1);		//置第1位，表示存在扩展位图
            BitMapNew = new int[32];
            for (int i = 0, n = BitMap.length; i < n; i++)
            {
                BitMapNew[i] = BitMap[i];
            }
            BitMap = BitMapNew;

        }

        int nBase = BitMap[nNum];
        if (nVal == 1)
        {
            nBase |= 8;
        }
        else if (nVal == 2)
        {
            nBase |= 4;
        }
        else if (nVal == 3)
        {
            nBase |= 2;
        }
        else if (nVal == 4)
        {
            nBase |= 1;
        }

        BitMap[nNum] = nBase;
    }

    /**
     * Pads sSource with ch up to nLen characters, on the left when bLeft is true and on the right
     * otherwise; ("5", '0', 3, true) gives "005". A string already nLen long or longer comes back
     * unchanged.
     */
    public static String fillChar(String sSource, char ch, int nLen, boolean bLeft)
    {
        int nSrcLen = sSource.length();
        if (nSrcLen <= nLen)
        {
            if (bLeft)
            {
                for (int i = 0; i < nLen - nSrcLen; i++)
                    sSource = ch + sSource;
            }
            else
            {
                for (int i = 0; i < nLen - nSrcLen; i++)
                    sSource += ch;
            }
        }
        return sSource;
    }

    /**
     * Shows only the values keyed by position, not the names.
     */
    public String toString()
    {
        return Data_Pos.toString();
    }

    /**
     * Runs a round trip: builds a message from sample fields, prints it and its XML form, parses
     * it back and prints each field. Field 70 pushes the message onto the 128-bit extended bitmap.
     */
    public static void main(String[] args)
    {
        try
        {
        	Analyzer analyzer = new Analyzer(new File("./map/8583map/demo_bank.xml"));

            // "MPAG" is 4 characters long, so setPackHead accepts it.
            analyzer.setPackHead("MPAG");
            analyzer.addPack(40, "示例商贸集团", "公司名称");
            analyzer.addPack(3,  "88010",      "交易代码");
            analyzer.addPack(4,  "20020512120123",   "交易日期时间");
            analyzer.addPack(6,  "0000000000001", "交易序号");
            analyzer.addPack(8,  "3257",      "网点号");
            analyzer.addPack(9,  "1161",      "柜员号");
            analyzer.addPack(10, "1161",      "操作员号");
            analyzer.addPack(15, "10000",     "交易金额");
            analyzer.addPack(17, "325720020923681", "交易账号");
            analyzer.addPack(70, "20020512", "最后交易日期");
            String sRet = analyzer.build();
            System.out.println("Data = [" + sRet + "]");
            System.out.println("xml = [" + analyzer.toXmlString() + "]");
            analyzer.analyze(sRet);
            System.out.println("Field[3] = [" + analyzer.getPack(3) + "]");
            System.out.println("Field[4] = [" + analyzer.getPack(4) + "]");
            System.out.println("Field[6] = [" + analyzer.getPack(6) + "]");
            System.out.println("Field[8] = [" + analyzer.getPack(8) + "]");
            System.out.println("Field[9] = [" + analyzer.getPack(9) + "]");
            System.out.println("Field[10] = [" + analyzer.getPack(10) + "]");
            System.out.println("Field[15] = [" + analyzer.getPack(15) + "]");
            System.out.println("Field[17] = [" + analyzer.getPack(17) + "]");
            System.out.println("Field[40] = [" + analyzer.getPack(40) + "]");
            System.out.println("Field[70] = [" + analyzer.getPack(70) + "]");
        }
        catch (Iso8583Exception e)
        {
            e.printStackTrace();
        }

    }
}
