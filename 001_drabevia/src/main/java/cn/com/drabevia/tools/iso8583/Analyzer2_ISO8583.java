/*
 * Packs and unpacks ISO 8583-style messages using an XML config that gives each field position a
 * type, a length, a length-prefix size and a description. Callers fill Data_Pos by position with
 * addPack. build then produces a text message (4-char head, hex bitmap, field text), and build2
 * produces a binary one (packed bitmap bytes, fields with binary length prefixes). analyze(String)
 * and analyze(byte[]) parse those two forms back into Data_Pos. Both builders rebuild the shared
 * BitMap from the sorted positions, and every config lookup queries the XmlTool loaded by the
 * constructor.
 */
package cn.com.drabevia.tools.iso8583;

import cn.com.drabevia.fastxmltools.CantCreateXmlDocException;
import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.fastxmltools.XmlToolException;
import cn.com.drabevia.tools.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *	描述：ISO8583的解包封包类</br>
 *	依据xml配置文件的定义  </br>
 */
public class Analyzer2_ISO8583
{
	/**
	 * Codes returned by getPackType; build and build2 accept only CHAR, NUM and HEX for
	 * fixed-length fields and throw for the rest, including BCD.
	 */
	static final int TYPE_CHAR = 0;
	static final int TYPE_NUM = 1;
	static final int TYPE_HEX = 2;
	static final int TYPE_BCD = 4;
	static final int TYPE_OTHER = 3;


	/**
	 * Field values keyed by Integer position (1-based field number); analyze clears and refills
	 * it, and the builders read it.
	 */
	Map Data_Pos = new HashMap(); //数据字段
	/**
	 * Optional display names by position, read only by toXmlString, which falls back to the config
	 * description.
	 */
	Map Name_Pos = new HashMap(); //名字字段
	/**
	 * Four-character head prepended by build; analyze(String) skips the first 4 characters without
	 * checking them.
	 */
	String sHead = "MAPS"; //包头：例如MAPI
	/**
	 * One entry per nibble: each holds the bits of 4 fields (8 is the lowest-numbered field of the
	 * group), so 16 entries cover 64 fields and 32 cover 128.
	 */
	int[] BitMap = null; //位图
	/**
	 * Holds the config document that every getPack* lookup queries.
	 */
	XmlTool xtl = new XmlTool();

	/**
	 * ISO8583的解包封包类
	 * 
	 * @param xmlConfigFile  配置文件参数
	 * @exception Iso8583Exception
	 */
	public Analyzer2_ISO8583(File xmlConfigFile) throws Iso8583Exception
	{
		// The config must load before any lookup; a load failure aborts construction.
		loadBitMapDefine(xmlConfigFile); //载入xml文件
		initBitMap(); //初始化位图
	}

	/**
	 * 载入BitMap位图
	 */
	public void loadBitMapDefine(File xmlBitMapFile)
		throws Iso8583Exception
	{
		try
		{
			xtl.xmlDocumentCreate(xmlBitMapFile);
		}
		catch (CantCreateXmlDocException e)
		{
			// The cause survives only as text in the message.
			throw new Iso8583Exception(
				"加载xml配置文件出错" + e);
		}

	}
	/**
	 * 取报文类型
	 * @param nPos 域的编号
	 * @exception Iso8583Exception
	 */
	public int getPackType(int nPos) throws Iso8583Exception
	{
		try
		{
			String sType =
				xtl.xmlQueryElementAttr(
					"/ISO8583/FIELD[@position='" + nPos + "']/@type");
			// Comparison is trimmed and case-insensitive; any other value maps to TYPE_OTHER.
			if (sType.trim().toLowerCase().equals("char"))
			{
				return TYPE_CHAR;
			}
			else if (sType.trim().toLowerCase().equals("int"))
			{
				return TYPE_NUM;
			}
			else if (sType.trim().toLowerCase().equals("hex"))
			{
				return TYPE_HEX;
			}
			else if (sType.trim().toLowerCase().equals("bcd"))
			{
				return TYPE_BCD;
			}
			else
			{
				return TYPE_OTHER;
			}

		}
		catch (XmlToolException e)
		{
			throw new Iso8583Exception("查询包类型配置失败：" + e);
		}
	}
	/**
	 * 取报文头长度
	 * @param nPos 域的编号
	 * @exception Iso8583Exception
	 */
	public int getPackHeadLen(int nPos) throws Iso8583Exception
	{
		try
		{
			String sHeadLen =
				xtl.xmlQueryElementAttr(
					"/ISO8583/FIELD[@position='" + nPos + "']/@pack_len");
			// A value above 0 marks a variable-length field whose prefix is that many digits (text
			// form) or 1–2 bytes (binary form). A non-numeric attribute throws
			// NumberFormatException, which is not wrapped.
			return Integer.parseInt(sHeadLen);
		}
		catch (XmlToolException e)
		{
			throw new Iso8583Exception("查询包头配置失败：" + e);
		}
	}
	/**
	 * 取报文长度
	 *  
	 * @param nPos 域的编号
	 * @exception Iso8583Exception
	 */
	public int getPackLen(int nPos) throws Iso8583Exception
	{
		try
		{
			String sLen =
				xtl.xmlQueryElementAttr(
					"/ISO8583/FIELD[@position='" + nPos + "']/@length");
			// Upper bound for variable fields and exact padded size for fixed ones; non-numeric
			// values throw NumberFormatException unwrapped.
			return Integer.parseInt(sLen);
		}
		catch (XmlToolException e)
		{
			throw new Iso8583Exception("查询包长度配置失败：" + e);
		}
	}
	/**
	 * 取报文解释
	 * @param nPos 域的编号
	 * @exception Iso8583Exception
	 */
	public String getPackDesc(int nPos) throws Iso8583Exception
	{
		try
		{
			// Used as the element name in toXmlString when no name was set, and in console output.
			return xtl.xmlQueryElementAttr(
				"/ISO8583/FIELD[@position='" + nPos + "']/@describle");
		}
		catch (XmlToolException e)
		{
			throw new Iso8583Exception("查询包解释配置失败：" + e);
		}
	}

	/**
	 * 设定包头
	 */
	public void setPackHead(String sHead)
	{
		// Any other length is ignored and the previous head is kept; null throws
		// NullPointerException.
		if (sHead.length() == 4) //如果包头字符串长度等于4
		{
			this.sHead = sHead; //设定包头
		}
	}

	/**
	 * 初始化BitMap
	 * 把所有位图都置为0
	 */
	public void initBitMap()
	{
		// Resets to the 64-field size; setBitMap grows it to 32 entries when a position above 64
		// is set.
		BitMap = new int[16]; //位图数组定义成16位
		for (int i = 0, length = BitMap.length; i < length; i++) //遍历位图内所有位，进行置0操作
		{
			BitMap[i] = 0;
		}
	}

	/**
	 * 增加一个包
	 */
	public void addPack(int nPos, String sData)
	{
		// Replaces any value already stored at that position.
		Data_Pos.put(new Integer(nPos), sData);
	}

	/**
	* 增加包名
	*/
	public void setPackName(int nPos, String sName)
	{
		Name_Pos.put(new Integer(nPos), sName);
	}
	/**
	 * 增加一个包
	 */
	public void addPack(int nPos, String sValue, String sName)
	{
		addPack(nPos, sValue);
		setPackName(nPos, sName);
	}

	/**
	 * 转换成xml格式数据
	 */
	public String toXmlString() throws Iso8583Exception
	{
		// 声明一个XmlTool对象来存储数据
		XmlTool xmlData = new XmlTool();
		try
		{
			// Fixed skeleton; each field becomes a child of UpData with its value in the 值
			// attribute.
			String sXml =
				"<?xml version='1.0' encoding='UTF-8'?><root><UpData> </UpData><DownData><交易成功 值='true' /></DownData><Parameter></Parameter><Return></Return><Temp></Temp></root>";
			xmlData.xmlDocumentCreate(sXml);

			// Iteration follows HashMap order, so elements are not necessarily in position order.
			Iterator iter = Data_Pos.entrySet().iterator(); //iterator是个接口
			String sName = "";
			String sValue = "";
			StringBuffer sbFull = new StringBuffer("/root/UpData/");
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				Integer Pos = (Integer) entry.getKey();
				if (Name_Pos.containsKey(Pos))
				{
					sName = (String) Name_Pos.get(Pos);
				}
				else
				{
					// A failed config lookup here propagates as Iso8583Exception.
					sName = getPackDesc(Pos.intValue());
				}

				sValue = (String) Data_Pos.get(Pos);
				sbFull.append(sName);
				xmlData.xmlAddElement(sbFull.toString());
				sbFull.append("/@值");
				xmlData.xmlSetElementAttr(sbFull.toString(), sValue);
				// Reset the path so the next field is added directly under UpData instead of
				// nested inside this one.
				sbFull.replace(0, sbFull.length(), "/root/UpData/");
			}
			return xmlData.xmlToStream();
		}
		catch (XmlToolException e)
		{
			// The XmlToolException itself is dropped.
			throw new Iso8583Exception("处理交易数据XmlTool对象出错");
		}
	}
	/**
	 * 取包域
	 */
	public String getPack(int nPos) throws Iso8583Exception
	{
		Integer p = new Integer(nPos);
		//可以用 containsKey(Object i) 来判断是否含有某个元素
		if (Data_Pos.containsKey(p))
		{
			//如果包含此值，就用(String)Data_Pos.get(p)取出此值
			return (String) Data_Pos.get(p);
		}
		else
		{
			// Unlike removePack, a missing field is an error here.
			throw new Iso8583Exception("字段[" + nPos + "]不存在");
		}
	}

	/**
	 * 删除包域
	 */
	public String removePack(int nPos)
	{
		// Returns null when the position was not present.
		return (String) Data_Pos.remove(new Integer(nPos));
	}

	/**
	 * 获取包头
	 */
	public String getBitHead(String sData)
	{
		String sRet = null;

		// Input shorter than 4 characters yields null rather than an exception.
		if (sData.length() >= 4)
			sRet = sData.substring(0, 4);
		return sRet;
	}

	/**
	 * 获取位图
	 * 从原始data中得到bitmap
	 * return int数组，添加domain的编号
	 */
	public int[] getBitMaps(String sData) throws Iso8583Exception
	{
		// Turns the 0/1 bitmap into 1-based field numbers; bit index 0, the extension flag, comes
		// out as field 1. Example: bits set at indexes 0, 2 and 69 give {1, 3, 70}.
		int[] nRet = null;
		int nTotal = 0;
		//nBooleanMap中存储的是取得的bitmap的值，如果bitmap上某一个位是1，对应数组上就是1，如果是0，对应数组上也是0
		int[] nBooleanMap = getBitMap(sData);
		//计算bitmap上有几个1
		for (int i = 0, length = nBooleanMap.length; i < length; i++)
		{
			if (nBooleanMap[i] == 1)
				nTotal++;
		}
		//创建数组，大小就是位图中1的个数
		nRet = new int[nTotal];
		//初始化数组，把位图上所有等于1的位的位置选出来
		for (int i = 0, j = 0, length = nBooleanMap.length; i < length; i++)
		{
			if (nBooleanMap[i] == 1)
				nRet[j++] = i + 1;
		}
		return nRet;
	}
	/**
	 * 将byData中偏移量为nOffset开始的8个字节（第一位为1时为16个字节）转化为位图
	 */
	public int[] getBitMap(byte []byData,int nOffset)
	{
		//创建数组，初始大小是64
		int []bits=new int[64];
		//循环8次
		for(int i=0;i<8;i++)
		{
			// Bits are read most-significant first; a negative byte is shifted into 0..255.
			// Example: 0x82 gives 1,0,0,0,0,0,1,0.
			int nBit=byData[i+nOffset];
			if(nBit<0)
			{
				nBit+=256;
			}
			for(int j=0;j<8;j++)
			{
				int nTmp=1;
				int nBin=0;
				// nTmp becomes 2^(7-j), the mask for bit j counted from the left; dividing the
				// masked value by it yields 0 or 1.
				for(int k=0;k<8-j-1;k++)
				{
					nTmp*=2;
				}
				nBin=(nBit&nTmp)/nTmp;
				bits[i*8+j]=nBin;
			}
		}
		//第一位是0，直接返回
		//第一位是1，上面只是初始化前面的位图，再继续
		if(bits[0]==1)
		{
			// Extension bit set: the next 8 bytes fill indexes 64..127. The caller must supply
			// nOffset+16 bytes, or the read runs past the array and throws.
			int []extBits=new int[128];
			for(int i=0,length=bits.length;i<length;i++)
				extBits[i]=bits[i];
			for(int i=0;i<8;i++)
			{
				int nBit=byData[i+8+nOffset];
				if(nBit<0)
				{
					nBit+=256;
				}
				for(int j=0;j<8;j++)
				{
					int nTmp=1;
					int nBin=0;
					for(int k=0;k<8-j-1;k++)
					{
						nTmp*=2;
					}
					nBin=(nBit&nTmp)/nTmp;
					extBits[64+i*8+j]=nBin;
				}
			}
			bits=extBits;
			return bits;
		}
		return bits;
	}
	/**
	 * 取报文bitmap
	 * @param sData 包头加十六进制位图开头的报文字符串
	 * @return 位图，每个元素为0或1
	 */
	public int[] getBitMap(String sData) throws Iso8583Exception
	{
		//bits中存储bitmap的值，第一位为0时大小为64（16个16进制数），为1时扩展为128
		int[] bits = new int[64];
		String sBitMap = null;

		// Needs the 4 head characters plus 16 hex digits.
		if (sData.length() < 20)
			throw new Iso8583Exception("数据BITMAP长度不足");

		sBitMap = sData.substring(4, 20);

		for (int i = 0; i < 16; i++) //循环16次把BITMAP转化为二进制数,如"A" --> "1010"
		{
			// Each hex digit expands to 4 bits, zero-padded on the left: 'A' gives 1010, and '3'
			// gives 11, padded to 0011. A non-hex character throws an unchecked
			// NumberFormatException.
			String hexChar = sBitMap.substring(i, i + 1);
			String sBinValue =
				fillChar(
					Integer.toBinaryString(Integer.valueOf(hexChar, 16).intValue()),
					'0',
					4,
					true);
			int len = sBinValue.length();
			for (int j = 0; j < len; j++) //将循环转化后的二进制bitmap添加到bits中去
			{
				String sBit = sBinValue.substring(j, j + 1);
				int nBit = Integer.valueOf(sBit).intValue();
				bits[i * 4 + j] = nBit;
			}
		}
		if (bits[0] == 1) //如果bits的第一个元素是 1,取一次是不够的，bitmap就是128位
		{
			int[] extBits = new int[128];
			for (int i = 0, length = bits.length; i < length; i++)
				extBits[i] = bits[i];
			// The second 16 digits follow directly at index 20.
			if (sData.length() < 20 + 16)
				throw new Iso8583Exception("数据BITMAP长度不足");
			sBitMap = sData.substring(20, 20 + 16);
			for (int i = 0; i < 16; i++)
			{
				String hexChar = sBitMap.substring(i, i + 1);
				String sBinValue =
					fillChar(
						Integer.toBinaryString(Integer.valueOf(hexChar, 16).intValue()),
						'0',
						4,
						true);
				for (int j = 0, len = sBinValue.length(); j < len; j++)
				{
					String sBit = sBinValue.substring(j, j + 1);
					int nBit = Integer.valueOf(sBit).intValue();
					extBits[64 + i * 4 + j] = nBit;
				}
			}
			bits = extBits;
			return bits;
		}
		return bits;

	}
	/**
	 * 解包
	 */
	public void analyze(byte[] byData) throws Iso8583Exception
	{
		//取得位图
		if (byData == null || byData.length < 8
			|| ((byData[0] & 0x80) != 0 && byData.length < 16))
		{
			throw new Iso8583Exception("数据BITMAP长度不足");
		}
		// The check above guarantees the 8 or 16 bytes getBitMap reads. Data_Pos is cleared only
		// after it, so a short buffer leaves the previous data in place.
		int[] bitmap = getBitMap(byData,0);

		Data_Pos.clear(); //清空消息存储的对象

		// The binary form has no head: field data starts right after the 8- or 16-byte bitmap.
		int nStart =0;
		if(bitmap[0]==0)
		{
			nStart=8;
		}
		else
		{
			nStart=16;
		}
		//0域没有定义，从第一位开始取
		for (int i = 1, length = bitmap.length; i < length; i++)
		{
			if (bitmap[i] == 1) //如果第i位是1，取得数据段
			{
				// Bitmap index i maps to field i + 1.
				int nPos = i + 1;
				int nHeadLen = getPackHeadLen(nPos); //取得nPos对应的头数据
				int nLen = getPackLen(nPos);
				int nType = getPackType(nPos);
				String sDesc = getPackDesc(nPos);
				String sValue="";
				if(nHeadLen>0)//报文不定长，先读build2写的长度头：1字节或2字节短整数
				{
					// Prefix size mirrors build2: a header length of 1 or 2 means one unsigned
					// byte, and a larger one means a big-endian two-byte length that replaces the
					// configured length. Example: prefix bytes 0x00 0x0F give 15.
					int nPreLen=nHeadLen<=2?1:2;
					if(nPreLen>byData.length-nStart)
					{
						throw new Iso8583Exception("字段[" + nPos + "]数据长度不足");
					}
					nLen=nPreLen==1?byData[nStart]&0xFF:((byData[nStart]&0xFF)<<8)|(byData[nStart+1]&0xFF);
					nStart+=nPreLen;
				}
				//数据按长度nLen读取，定长与不定长相同
				{
					//16进制数据按半字节转成数字字符
					if(nType==TYPE_HEX)
					{
						// nLen counts digits, so the byte count rounds up: 3 digits occupy 2
						// bytes.
						int nBLen=nLen/2;
						if(nLen%2==1)
						{
							nBLen=nLen/2+1;
						}
						if(nLen<0||nBLen>byData.length-nStart)
						{
							throw new Iso8583Exception("字段[" + nPos + "]数据长度不足");
						}
						byte[] byByte=new byte[nBLen];
						int nByte;
						byte[] byDest=new byte[nLen];
						System.arraycopy(byData,nStart,byByte,0,nBLen);
						for(int j=0,destIdx=0;j<nBLen;j++)
						{
							nByte=byByte[j];
							if(nByte<0)
							{
								nByte+=256;
							}
							// The high nibble becomes an ASCII digit. The low nibble is kept only
							// when below 10, so the 0xF pad that writeHex adds for odd lengths is
							// dropped. Example: 0x12 0x3F decodes to "123".
							byDest[destIdx++]=(byte)(nByte/16+48);
							System.out.println(byDest[j]);
							if(nByte%16<10)
							{
								byDest[destIdx++]=(byte)(nByte%16+48);
								System.out.println(byDest[j]);
							}
						}
						System.out.println(StringTool.formatInHex(byDest, 16));
						sValue=new String(byDest);
						nStart+=nBLen;
					}
					else
					{
						if(nLen<0||nLen>byData.length-nStart)
						{
							throw new Iso8583Exception("字段[" + nPos + "]数据长度不足");
						}
						byte[] byDest=new byte[nLen];
						System.arraycopy(byData,nStart,byDest,0,nLen);
						// Bytes decode with the platform default charset.
						sValue=new String(byDest);
						System.out.println(sDesc+"["+nPos+"] = ["+sValue+"]");
						nStart+=nLen;
						
					}
					
				}
				// Fields decoded before a later exception stay in Data_Pos.
				Data_Pos.put(new Integer(nPos), sValue);

			}
		}

	}
	/**
	 * 解包
	 */
	public void analyze(String sData) throws Iso8583Exception
	{
		//取得位图
		int[] bitmap = getBitMap(sData);
		// Skips the 4 head characters and the 16 or 32 bitmap hex digits.
		String sPureData = sData.substring(bitmap.length == 128 ? 36 : 20);
		Data_Pos.clear(); //清空消息存储的对象
		// Index 0 is the extension flag, not a field.
		for (int i = 1, length = bitmap.length; i < length; i++)
		{
			if (bitmap[i] == 1) //如果第i位是1，取得数据段
			{
				int nPos = i + 1;
				int nHeadLen = getPackHeadLen(nPos); //取得nPos对应的头数据
				int nLen = getPackLen(nPos);
				// Results are unused, but a failing lookup still aborts the parse.
				getPackType(nPos);
				getPackDesc(nPos);

				String sValue;

				if (nHeadLen > 0) //域有不定的包头
				{
					if (sPureData.length() < nHeadLen)
					{
						throw new Iso8583Exception("字段[" + nPos + "]数据长度不足");
					}
					int nHead; //实际数据的长度
					try
					{
						// The text form stores the length as nHeadLen decimal digits: with
						// nHeadLen 2, "05HELLOx" yields "HELLO" and leaves "x".
						nHead = Integer.parseInt(sPureData.substring(0, nHeadLen));
					}
					catch (NumberFormatException e)
					{
						throw new Iso8583Exception("字段[" + nPos + "]长度格式错误");
					}
					if (nHead < 0 || nHead > sPureData.length() - nHeadLen)
					{
						throw new Iso8583Exception("字段[" + nPos + "]数据长度不足");
					}
					//取得实际数据中长度为head的数据
					sValue = sPureData.substring(nHeadLen, nHeadLen + nHead);
					sPureData = sPureData.substring(nHeadLen + nHead);
				}
				else//域没有不定的包头
				{
					// Fixed fields take exactly nLen characters; build pads them to that length.
					if (nLen < 0 || nLen > sPureData.length())
					{
						throw new Iso8583Exception("字段[" + nPos + "]数据长度不足");
					}
					sValue = sPureData.substring(0, nLen);
					sPureData = sPureData.substring(nLen);
				}
				//取得的实际数据
				Data_Pos.put(new Integer(nPos), sValue);
			}
		}

	}	
	/**
	 * 通过约定的DATA_POS里的数据域以及xml配置文件里的数据特征生成请求数据包
	 * 完成后返回数据包字节数组
	 */
	public byte[] build2() throws Iso8583Exception
	{
		byte []byHead=new byte[16];
		// BitMap is rebuilt from scratch, so fields removed since the last build are not flagged.
		initBitMap(); //位图清零
		try
		{
			//新建输出流
			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			DataOutputStream dout=new DataOutputStream(bout);

			Iterator iter = Data_Pos.entrySet().iterator(); //iterator是个接口

			List positions = new LinkedList(); //存储所有字段的位置
			while (iter.hasNext()) //ITERATOR迭代,DATA里每一个POS
			{
				Map.Entry entry = (Map.Entry) iter.next();
				Integer Pos = (Integer) entry.getKey();
				positions.add(Pos);
			}

			// Ascending order matches the order in which analyze reads fields back.
			Collections.sort(positions); //列表排序

			iter = positions.iterator();

			//为每一个存在的包设置BIT MAP位，因为原始报文的MAP是在报文一开始的，刚好与字段对应
			while (iter.hasNext())
			{
				Integer Pos = (Integer) iter.next();

				int nPos = Pos.intValue();
				setBitMap(nPos);
			}

			//每两个半字节组成一个字节写出位图
			for (int i = 0, length = BitMap.length; i < length; i++)
			{
				// Consecutive nibble entries pair into one byte (high, low), so 16 or 32 entries
				// write 8 or 16 bitmap bytes. Example: entries 8 and 2 give 0x82.
				int nBit = BitMap[i]*16;
				System.out.println(BitMap[i]);
				nBit += BitMap[++i];
				System.out.println(BitMap[i]);
				dout.write(nBit);

			}

			//组织各字段内容，生成数据段
			iter = positions.iterator();
			while (iter.hasNext())
			{
				Integer Pos = (Integer) iter.next();
				//根据计算出的POS取出数据域名
				int nPos = Pos.intValue();

				//用这个域数据名查询xml配置文件，得到数据描述，数据长度，数据类型，数据描述
				int nHeadLen = getPackHeadLen(nPos);
				// The overflow check below compares the value's char count with this configured
				// length.
				int nLen = getPackLen(nPos);
				int nType = getPackType(nPos);
				String sDesc = getPackDesc(nPos);
				//从DATA_POS中取POS对应的内容值
				String sData = (String) Data_Pos.get(Pos);
				//如果长度超过范围，抛出异常
				if (sData.length() > nLen)
				{
					throw new Iso8583Exception(
						"字段["
							+ nPos
							+ "]超长 : "
							+ sData.length()
							+ ">"
							+ nLen);
				}

				//如果字段有不定长的包头
				if (nHeadLen > 0)
				{
					System.out.println(sDesc+" = "+sData);
					//在数据前面加上一个描述长度的字段
					int nHeadLen1 = sData.getBytes().length;
					
					// A one-byte prefix keeps only the low 8 bits, so lengths above 255 wrap;
					// writeShort writes two bytes big-endian. The prefix counts getBytes bytes,
					// which for a HEX field is its digit count.
					if(nHeadLen<=2)
					{
						dout.write(nHeadLen1);
					}
					else if(nHeadLen>2)
					{
						dout.writeShort(nHeadLen1);
					}
					if(nType==TYPE_HEX)
					{
						writeHex(dout,sData);
					}
					else
					{
						// writeBytes writes only the low byte of each char.
						dout.writeBytes(sData);
						
					}
				}
				else
				{                            		//以下是各域类型设定
					if (nType == TYPE_CHAR) //字符型定长，在数据后面填充空格
					{
						sData = StringTool.fill(sData, ' ', nLen, false);
						System.out.println(sDesc+" = "+sData);
						dout.writeBytes(sData);

					}
					else if (nType == TYPE_NUM) //数字型定长，在数据前面填充0
					{
						sData = StringTool.fill(sData, '0', nLen, true);
						System.out.println(sDesc+" = "+sData);
						dout.writeBytes(sData);
					}
					else if (nType == TYPE_HEX) //十六进制定长
					{
						// HEX fields are left-padded with zeros to nLen, then packed.
						writeHex(dout,StringTool.fill(sData, '0', nLen, true));
					}
					else
					{
						// TYPE_OTHER and TYPE_BCD cannot be written as fixed-length fields.
						throw new Iso8583Exception("字段[" + nPos + "]类型错误");
					}
				}
			}	
			//返回数据
			byte []byRet=bout.toByteArray();
			dout.close();
			return byRet;
		}
		//若写入出错抛出异常
		catch (IOException e)
		{
			throw new Iso8583Exception("ISO8583封包错误");
		}
	}
	/**
	 * 将十六进制的数写进输出流dout
	 * @param dout
	 * @param sData
	 * @throws IOException
	 */
	private void writeHex(OutputStream dout,String sData) throws IOException
	{
		// Packs two digit characters per byte by subtracting 48 ('0'). Example: "123" gives 0x12,
		// then 0x3F for the odd last digit, with 15 in the low nibble. The loop stops at the even
		// length and advances i twice per byte.
		byte[] byData=sData.getBytes();
		
		int nHeadLen1= byData.length;		
		int nOdd=nHeadLen1%2;
		if(nOdd==1)
		{
			nHeadLen1--;
		}
		for(int i=0,length=nHeadLen1;i<length;i++)
		{
			int nBit=(byData[i]-48)*16;
			nBit+=byData[++i]-48;
			dout.write(nBit);
		}
		if(nOdd==1)
		{
			dout.write((byData[nHeadLen1]-48)*16+15);
		}
	}
	/**
	 * 通过约定的DATA_POS里的数据域以及xml配置文件里的数据特征生成请求数据包
	 * 完成后返回数据包字符串
	 */
	public String build() throws Iso8583Exception
	{
		// Text counterpart of build2: fields are concatenated as text first, then the head and hex
		// bitmap are put in front.
		StringBuffer sbRet = new StringBuffer(); //定义动态存储的字符串
		StringBuffer sbHead = new StringBuffer(sHead); //存储包头,例如：MABI
		initBitMap(); //位图清零

		Iterator iter = Data_Pos.entrySet().iterator(); //iterator是个接口

		List positions = new LinkedList(); //存储所有字段的位置
		while (iter.hasNext()) //ITERATOR迭代,DATA里每一个POS
		{
			Map.Entry entry = (Map.Entry) iter.next();
			Integer Pos = (Integer) entry.getKey();
			positions.add(Pos);
		}

		Collections.sort(positions); //列表排序

		//设置位图并组织各字段内容，生成数据段
		iter = positions.iterator();
		while (iter.hasNext())
		{
			Integer Pos = (Integer) iter.next();
			//根据计算出的POS取出数据域名
			int nPos = Pos.intValue();
			// Bits are set while fields are appended, so the hex bitmap can be written only after
			// the loop.
			setBitMap(nPos);

			//用这个域数据名查询xml配置文件，得到数据描述，数据长度，数据类型，数据描述
			int nHeadLen = getPackHeadLen(nPos);
			int nLen = getPackLen(nPos);
			int nType = getPackType(nPos);
			getPackDesc(nPos);

			//从DATA_POS中取POS对应的内容值
			String sData = (String) Data_Pos.get(Pos);
			//如果长度超过范围，抛出异常
			if (sData.length() > nLen)
			{
				throw new Iso8583Exception(
					"字段["
						+ nPos
						+ "]超长 : "
						+ sData.length()
						+ ">"
						+ nLen);
			}

			//如果字段有不定长的包头
			if (nHeadLen > 0)
			{
				//在数据前面加上一个描述长度的字段
				int nHeadLen1 = sData.length();
				// The prefix is the character count as zero-padded decimal: nHeadLen 3 and "HELLO"
				// give "005HELLO". A count with more digits than nHeadLen is left unpadded.
				String sHeadLen =
					fillChar(Integer.toString(nHeadLen1), '0', nHeadLen, true);
				sData = sHeadLen + sData;

			}
			else
			{
			//以下是各域类型设定
				if (nType == TYPE_CHAR) //字符型定长，在数据后面填充空格
				{
					// fillChar measures bytes, so multi-byte characters get less padding.
					sData = fillChar(sData, ' ', nLen, false);
				}
				else if (nType == TYPE_NUM) //数字型定长，在数据前面填充0
				{
					sData = fillChar(sData, '0', nLen, true);
				}
				else if (nType == TYPE_HEX) //十六进制定长，在数据前面填充0
				{
					sData = fillChar(sData, '0', nLen, true);
				}
				else
				{
					throw new Iso8583Exception("字段[" + nPos + "]类型错误");
				}
			}
			sbRet.append(sData);
		}

		//位图转成十六进制字符
		for (int i = 0, length = BitMap.length; i < length; i++)
		{
			// Each entry is 0..15, so toHexString gives one lowercase digit; entries 8 and 2 write
			// "82".
			sbHead.append(Integer.toHexString(BitMap[i]));
		}
		//拼接包头、位图和数据
		sbHead.append(sbRet);
		return (sbHead.toString());
	}

	/**
	 * 设置位图中nPos对应的位，每个元素存4位；超过64域时扩展为128位并置第1位
	 */
	public void setBitMap(int nPos)
	{
		// Each entry covers 4 positions: nNum is the entry and nVal the 1-based place inside it.
		// Example: position 4 gives 1 remainder 0, adjusted to entry 0, place 4 (mask 1); position
		// 70 gives entry 17, place 2 (mask 4).
		int nNum = nPos / 4;
		int nVal = nPos % 4;
		if (nVal == 0)
		{
			nNum = nNum - 1;
			nVal = 4;
		}

		// The first position above 64 sets position 1, the extension flag, and grows BitMap to 32
		// entries. Positions above 128 index past the array and throw
		// ArrayIndexOutOfBoundsException.
		if (nNum >= 16)
		{
			if (BitMap.length <= 16)
			{
				setBitMap(1);
				int[] BitMapNew = new int[32];
				for (int i = 0, length = BitMap.length; i < length; i++)
					BitMapNew[i] = BitMap[i];
				BitMap = BitMapNew;
			}
		}

		int nBase = BitMap[nNum];
		// Place 1 is the most significant bit of the nibble.
		if (nVal == 1)
			nBase = nBase | 8;
		else if (nVal == 2)
			nBase = nBase | 4;
		else if (nVal == 3)
			nBase = nBase | 2;
		else if (nVal == 4)
			nBase = nBase | 1;

		BitMap[nNum] = nBase;

	}

	/**
	 * 对源字符串进行填充操作
	 * @param sSource 原始字符串
	 * @param bLeft ，布尔型，为true时在左边填充，否则在右边填充
	 * @param nLen, 要填到几位
	 * @param ch,填充内容
	 * @return
	 */
	public static String fillChar(
		String sSource,
		char ch,
		int nLen,
		boolean bLeft)
	{
		// Lengths are compared in default-charset bytes, and a source already at or over nLen
		// comes back unchanged. Example: ("5", '0', 3, true) gives "005".
		int nSrcLen = sSource.getBytes().length;
		if (nSrcLen <= nLen)
		{
			if (bLeft)
			{
				for (int i = 0; i < nLen - nSrcLen; i++)
					sSource = ch + sSource;
				return sSource;
			}
			{
				// Reached when bLeft is false: pads on the right.
				for (int i = 0; i < nLen - nSrcLen; i++)
					sSource = sSource + ch;
				return sSource;
			}
		}
		else
			return sSource;
	}

	@Override
	public String toString()
	{
		// Shows only field values, in HashMap order.
		return Data_Pos.toString();
	}

	/**
	 * Demo: field 70 forces a 128-bit bitmap, and the binary message is built, then parsed back;
	 * the config path is relative to the working directory.
	 */
	public static void main(String[] args) //测试方法
	{
		try
		{
			Analyzer2_ISO8583 analyzer =
				new Analyzer2_ISO8583(new File("./map/8583map/icbc_sh.xml"));
			analyzer.setPackHead("MPAG");

			analyzer.addPack(40, "111111111111111", "公司名称");
			analyzer.addPack(3, "88010", "交易代码");
			analyzer.addPack(4, "20020512120123", "交易日期时间");
			analyzer.addPack(6, "0000000000001", "交易序号");
			analyzer.addPack(8, "3257", "网点号");
			analyzer.addPack(9, "1161", "柜员号");
			analyzer.addPack(10, "1161", "操作员号");
			analyzer.addPack(15, "10000", "交易金额");
			analyzer.addPack(17, "325720020923681", "交易账号");
			analyzer.addPack(70, "20020512", "最后交易日期");

			byte []byRet=analyzer.build2();

			System.out.println("Data = ["+StringTool.formatInHex(byRet,16)+"]");
			analyzer.analyze(byRet);
		}
		catch (Iso8583Exception e)
		{
			e.printStackTrace();
		}

	}

}
