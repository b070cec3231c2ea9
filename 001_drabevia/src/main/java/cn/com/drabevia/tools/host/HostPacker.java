/*
 * Converts between text field values and the fixed-width byte layout of a host message, and
 * carries such messages over a length-prefixed TCP exchange. An XML field definition, loaded first
 * through loadFieldDefine, gives each numbered position a length, a type character, a direction
 * and a name. build walks positions 1 to n in order and encodes the values stored by setByPos
 * after an EBCDIC head; analyse walks the same positions over a reply and stores decoded text back
 * into the same position map. coding and decoding do the per-type byte work: space padding, EBCDIC
 * text, packed and zoned decimal, a 9-byte packed pair, raw bytes and hex text. exchange wraps a
 * message in a header of two ints, 12 zero bytes and a length, then reads a reply of the same
 * shape.
 */
package cn.com.drabevia.tools.host;

import cn.com.drabevia.fastxmltools.CantCreateXmlDocException;
import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.fastxmltools.XmlToolException;
import cn.com.drabevia.tools.EbcdicTool;
import cn.com.drabevia.tools.StringTool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 主机数据包报文通用处理类<br>
 * 实现根据配置进行主机数据报文对各种数据类型的解包和组包<br>
 * 
 */
public class HostPacker{
	/** EBCDIC编码缓冲长度默认最大值 */
	final static int EDCDICBUF_LEN = 2048;

	/**
	 * Returns a new array of nLength slots, each set to ch; the coders build fields as int arrays
	 * and turn them into bytes with EbcdicTool.intToByte at the end.
	 */
	public static int[] byteSet(int nLength,int ch){
		int [] byIn = new int[nLength];
		for(int i=0;i<nLength;i++)
			byIn[i] = ch;
		return byIn;
	}
	
	/**
	 * 按数据类型压缩、解压方式初始化域数据区
	 * @param type 配置中的数据类型
	 * @param bflen 预定义的区域长度
	 * @return 初始化数据区信息
	 */
	public byte[] initBlock(char type,int bflen){
		int[] bfield = new int[0];
		// Filler for a field that is not sent, the bytes each type codes an empty value to: '4'
		// gives EBCDIC '0' bytes 0xF0, and '3' with bflen 3 gives 00 00 0C, a positive packed
		// zero. Type '8' always yields 9 bytes whatever bflen is, and an unknown type yields an
		// empty array, so nothing is written for that field.
		switch(type){
			case '1':
				bfield = byteSet(bflen,0x20);
				break;
			case '2':
				bfield = byteSet(bflen,0x40);
				break;
			case '3':
			case '9':
			case 'a':
			case 'b':
				bfield = byteSet(bflen,0);
				bfield[bflen-1] = 0x0c;
				break;
			case '4':
				bfield = byteSet(bflen,0xf0);
				break;
			case '8':
				bfield = byteSet(9,0);
				bfield[2] = 0x0c;
				bfield[8] = 0x0c;
				break;
			case '7':
			case 'd':
				// Hex types take bflen zero bytes, what a hex field of zeros codes to.
				bfield = byteSet(bflen,0);
				break;
			default:
				break;
		}
		return EbcdicTool.intToByte(bfield);
	}

	/**
	 * 数据类型解码,返回字符串格式的数据
	 * @param bfield 数据区信息
	 * @param type 数据类型
	 * @param bflen 预定义的区域长度
	 * @return 解码后的数据
	 * @throws HostPackException
	 */
	public static byte[] decoding(byte[] bfield, char type, int bflen)	throws HostPackException {
		int nret; //有效数据的长度
		int[] sfield = new int[bflen];
		int[] nbfield = EbcdicTool.byteToInt(bfield);
		switch(type){
			case '1':
				// Counts back over trailing 0x20 bytes, so an all-space field gives an empty
				// result.
				for(nret = bflen;nret>0 && nbfield[nret-1] == 0x20;--nret)
					;
				sfield = new int[nret];
				System.arraycopy(nbfield,0,sfield,0,nret);
				return EbcdicTool.intToByte(sfield);
			case '2':{ //EBCDIC转ASCII,去掉尾部空格
				// Converts bflen bytes to ASCII, then drops trailing spaces as case '1' does.
				byte[] byTmp = EbcdicTool.ebcdicToAscii5(bfield, bflen);
				int[] intTmp = EbcdicTool.byteToInt(byTmp);
				for(nret = intTmp.length;nret>0 && intTmp[nret-1] == 0x20;--nret)
					;
				sfield = new int[nret];
				System.arraycopy(intTmp,0,sfield,0,nret);
				return EbcdicTool.intToByte(sfield);
			}
			case '3':
			case '9':
			case 'a':
			case 'b':{
				sfield = byteSet(2*bflen,0);
				int i;
				//跳过前导的0字节
				for(i=0;bfield[i] == 0;i++)
					;
				// j is the next output slot; slot 0 is kept for a '-' depending on sign nibble and
				// type: types '3' and 'b' when the last byte's low nibble is 0x0d, type '9' when
				// it is not, type 'a' never.
				int j;
				if(nbfield[bflen-1]%16 == 0x0d){
					if(type=='3'||type=='b')
						j = 1;
					else
						j = 0;
				}else{
					if(type=='9')
						j = 1;
					else
						j = 0;
				}
				int nStart = j; //供判断是否需要加符号
				// The first digit-bearing byte drops a zero high nibble, the last byte gives only
				// its high nibble since its low nibble is the sign, and a last byte with nothing
				// before it gives "0". Example as type '3': 00 12 3C gives "123", and 01 2D gives
				// "-12".
				for(;i<bflen;i++)
					if(j==nStart && nbfield[i]/16 == 0){
						if(i == bflen-1){
							sfield[j] = 0x30;
							++j;
						}else{
							sfield[j] = nbfield[i]%16+0x30;
							++j;
						}
					}else{
						if(i == bflen-1){
							sfield[j] = nbfield[i]/16+0x30;
							++j;
						}else{
							sfield[j] = nbfield[i]/16+0x30;
							sfield[j+1] = nbfield[i]%16+0x30;
							j += 2;
						}
					}
				if(nStart > 0)
					sfield[0] = 0x2d;
				// Only the j slots written are returned: the sign and the digits.
				return EbcdicTool.intToByte(Arrays.copyOf(sfield,j));
			}
			case '4':{
				int nSign; //-1:负号 1:正号 2:无符号
				// The zone nibble of the last byte holds the sign; 0xD or 0xC is turned back into
				// 0xF by adding 0x20 or 0x30 so the byte converts as a plain digit. This writes
				// into the caller's bfield array. Example: F0 F1 D2 becomes F0 F1 F2, converts to
				// "012" and ends as "-12".
				if(nbfield[bflen-1]/16 == 0x0d){
					bfield[bflen-1] += 0x20;
					nSign = -1;
				}else if(nbfield[bflen-1]/16 == 0x0c){
					bfield[bflen-1] += 0x30;
					nSign = 1;
				}else
					nSign = 2;
				nbfield = EbcdicTool.byteToInt(EbcdicTool.ebcdToAscii(bfield));
				int j = 0;
				nret = bflen;
				// Leading '0' characters are skipped; an all-zero field returns "0" with no sign.
				while(j<bflen && nbfield[j] == 0x30){
					++j;
					--nret;
				}
				if(nret == 0)
				{
					return new byte[] {0x30};
				}
				// Room for the sign and the digits only.
				sfield = new int[nSign != 2 ? nret+1 : nret];
				if(nSign != 2){
					System.arraycopy(nbfield,bflen-nret,sfield,1,nret);
					if(nSign == -1)
						sfield[0] = 0x2d;
					else
						sfield[0] = 0x2b;
					return EbcdicTool.intToByte(sfield);
				}
				System.arraycopy(nbfield,bflen-nret,sfield,0,nret);
				return EbcdicTool.intToByte(sfield);
			}
			case '8':
				if(bflen != 9)
					throw new HostPackException("数据长度与配置长度不符");
				// Unpacks 9 bytes into 14 digits in the layout coding case '8' writes: a 4-digit
				// group in bytes 0 to 2 and a 10-digit group in bytes 3 to 8, each starting in a
				// low nibble and ending before a sign nibble that is dropped here.
				sfield = new int[14];
				sfield[0] = nbfield[0]%16+0x30;
				sfield[1] = nbfield[1]/16+0x30;
				sfield[2] = nbfield[1]%16+0x30;
				sfield[3] = nbfield[2]/16+0x30;
				sfield[4] = nbfield[3]%16+0x30;
				sfield[5] = nbfield[4]/16+0x30;
				sfield[6] = nbfield[4]%16+0x30;
				sfield[7] = nbfield[5]/16+0x30;
				sfield[8] = nbfield[5]%16+0x30;
				sfield[9] = nbfield[6]/16+0x30;
				sfield[10] = nbfield[6]%16+0x30;
				sfield[11] = nbfield[7]/16+0x30;
				sfield[12] = nbfield[7]%16+0x30;
				sfield[13] = nbfield[8]/16+0x30;
				return EbcdicTool.intToByte(sfield);
			case '7':
				// Copies bflen bytes unchanged; bfield must hold at least bflen bytes.
				System.arraycopy(nbfield,0,sfield,0,bflen);
				return EbcdicTool.intToByte(sfield);
			case 'd'://二进制转十六进制文本
				nret = 2*bflen;
				sfield = byteSet(2*bflen,0);
				// Each byte becomes two uppercase hex characters, high nibble first; a nibble over
				// 9 gets 0x37 added, so 10 becomes 0x41 'A', and byte 0x3F gives "3F".
				for(int i=0;i<bflen;i++){
					sfield[2*i] = nbfield[i]/16;
					if(sfield[2*i]>9)
						sfield[2*i]+=0x37;
					else
						sfield[2*i]+=0x30;

					sfield[2*i+1] = nbfield[i]%16;
					if(sfield[2*i+1]>9)
						sfield[2*i+1]+=0x37;
					else
						sfield[2*i+1]+=0x30;
				}
				return EbcdicTool.intToByte(sfield);
			default:
				throw new HostPackException("数据类型非法");
		}
	}

	/**
	 * 数据类型编码
	 * @param sfield 数据区信息
	 * @param type 数据类型
	 * @param bflen 预定义的区域长度
	 * @return 编码后的二进制数据
	 * @throws HostPackException
	 */
	public static byte[] coding(byte[] sfield, char type, int bflen) throws HostPackException {
		int sflen = sfield.length;//数据区数据长度
		int[] bfield = new int[0];
		int[] nsfield = EbcdicTool.byteToInt(sfield);
		switch(type){
			case '1':
				// Longer input is refused; shorter input is padded on the right with 0x20 up to
				// bflen.
				if(sflen > bflen)
					throw new HostPackException("数据长度与配置长度不符");
				bfield = byteSet(bflen,0x20);
				System.arraycopy(nsfield,0,bfield,0,sflen);
				return EbcdicTool.intToByte(bfield);
			case '2':{//ASCII转EBCDIC,后补0x40
				bfield = byteSet(bflen,0x40);
				// The length check is made on the converted bytes, and the rest of the field stays
				// 0x40.
				int[] ttt = EbcdicTool.asciiToEbcdic(nsfield);
				if(ttt.length > bflen)
					throw new HostPackException("数据长度与配置长度不符");
				System.arraycopy(ttt,0,bfield,0,ttt.length);
				return EbcdicTool.intToByte(bfield);
			}
			case '3':
			case '9':
			case 'a':
			case 'b':{
				int i,nstemp; //nstemp:需要转换数字长度
				bfield = byteSet(bflen,0);
				// An empty value becomes a positive packed zero, the same bytes initBlock gives.
				if(sflen==0){
					bfield[bflen-1] += 0x0c;
					return EbcdicTool.intToByte(bfield);
				}
				// A leading '+' or '-' is skipped, and nstemp counts only the digits after it.
				if(nsfield[0] == 0x2b||nsfield[0] == 0x2d){
					i = 1;
					nstemp = sflen-1;
				}else{
					i = 0;
					nstemp = sflen;
				}
				// n digits plus one sign nibble need n+1 nibbles, that is 1+n/2 bytes in integer
				// division: 3 digits take 2 bytes, 4 digits take 3 with a zero nibble in front.
				int j = 1+nstemp/2;    //长度大于预定义,报错
				if(j > bflen) throw new HostPackException("数据长度与配置长度不符");
				if(nstemp%2>0)    //由于数据的有效位与16进制高低位的对应关系,奇数与偶数时数字位对应不同.
				{
				  // Bytes are filled right-aligned from bflen-j; with an odd count each byte takes
				  // two digits and the last takes one in its high nibble, so "-123" in 3 bytes
				  // gives 00 12 3D.
				  for(int k=0;k<j;k++){
					 if(k == j-1){
						bfield[bflen-j+k] = (nsfield[i]-0x30)*16; //最后一位不加,符号放在这里.
					 }else{
						bfield[bflen-j+k] = (nsfield[i]-0x30)*16;
						bfield[bflen-j+k] += (nsfield[i+1]-0x30);
						i += 2;
					 }
				  }
				}else{         //otherwise nstemp%2==0
					// With an even count the first byte takes one digit in its low nibble, leaving
					// a zero high nibble: "1234" in 3 bytes gives 01 23 4C.
					for(int k=0;k<j;k++){
						 if(k == j-1)
							 bfield[bflen-j+k] = (nsfield[i]-0x30)*16;
						 else if(k==0){
							 bfield[bflen-j+k] = (nsfield[i]-0x30);
							 i += 1;
						 }else{
							bfield[bflen-j+k] = (nsfield[i]-0x30)*16;
							bfield[bflen-j+k] += (nsfield[i+1]-0x30);
							i += 2;
						 }
					}
				}
				// Any value not starting with '-' gets the positive sign 0x0c, the same for all
				// four types.
				if(nsfield[0] == 0x2d)
					bfield[bflen-1] += 0x0d;//符号放在最后
				else
					bfield[bflen-1] += 0x0c;
				return EbcdicTool.intToByte(bfield);
			}
			case '4':
				// The ASCII digits are right-aligned over '0' fill, so "12" in 4 bytes becomes
				// "0012" before the EBCDIC conversion.
				bfield = byteSet(bflen,0x30);
				if(sflen > 0){
					if(nsfield[0] == 0x2b||nsfield[0] == 0x2d){
						// The sign takes no byte of its own, so a signed value may be one
						// character longer than bflen.
						if(sflen > bflen+1)
							throw new HostPackException("数据长度与配置长度不符");
						System.arraycopy(nsfield,1,bfield,bflen-sflen+1,sflen-1);
						bfield = EbcdicTool.asciiToEbcd(bfield);
						// The last byte's zone is rewritten: & 0xCF turns 0xF2 into 0xC2 for '+',
						// and & 0xDF turns it into 0xD2 for '-', which is what decoding case '4'
						// reads back.
						if(nsfield[0] == 0x2b)
							bfield[bflen-1] &= 0xcf;
						else
							bfield[bflen-1] &= 0xdf;
					}else{
						if(sflen > bflen)
							throw new HostPackException("数据长度与配置长度不符");
						System.arraycopy(nsfield,0,bfield,bflen-sflen,sflen);
						bfield = EbcdicTool.asciiToEbcd(bfield);
					}
				}else
					bfield = EbcdicTool.asciiToEbcd(bfield);
				return EbcdicTool.intToByte(bfield);
			case '7':
				// Raw bytes must match bflen exactly; no padding is done.
				if(sflen != bflen)
					throw new HostPackException("数据长度与配置长度不符");
				bfield = new int[sflen];
				System.arraycopy(nsfield,0,bfield,0,sflen);
				return EbcdicTool.intToByte(bfield);
			case '8':
				if(bflen != 9)
					throw new HostPackException("数据长度与配置长度不符");
				// An empty value gives the same zero block as initBlock; any other value must be
				// exactly 14 digit characters, packed as decoding case '8' reads them.
				if(sflen == 0){
					bfield = byteSet(9,0);
					bfield[2] = 0x0c;
					bfield[8] = 0x0c;
					return EbcdicTool.intToByte(bfield);
				}
				if(sflen != 14)
					throw new HostPackException("数据长度与配置长度不符");
				bfield = byteSet(9,0);
				// Bytes 0 and 3 hold one digit in their low nibble, and bytes 2 and 8 end in the
				// 0x0c sign nibble after their single digit.
				bfield[0] = nsfield[0]-0x30;
				bfield[1] = (nsfield[1]-0x30)*16;
				bfield[1] += nsfield[2]-0x30;
				bfield[2] = (nsfield[3]-0x30)*16;
				bfield[2] += 0x0c;
				bfield[3] = nsfield[4]-0x30;
				bfield[4] = (nsfield[5]-0x30)*16;
				bfield[4] += nsfield[6]-0x30;
				bfield[5] = (nsfield[7]-0x30)*16;
				bfield[5] += nsfield[8]-0x30;
				bfield[6] = (nsfield[9]-0x30)*16;
				bfield[6] += nsfield[10]-0x30;
				bfield[7] = (nsfield[11]-0x30)*16;
				bfield[7] += nsfield[12]-0x30;
				bfield[8] = (nsfield[13]-0x30)*16;
				bfield[8] += 0x0c;
				return EbcdicTool.intToByte(bfield);
			case 'd'://十六进制文本转二进制,不足部分后补'0'
				// Hex text must be of even length and fit in 2*bflen characters; shorter text is
				// padded on the right with '0', so "a1" in 2 bytes gives A1 00.
				if(sflen/2 > bflen || sflen%2 != 0)
					throw new HostPackException("数据长度与配置长度不符");
				if(sflen < 2*bflen){
					nsfield = new int[2*bflen];
					int []nTmp = byteSet(2*bflen-sflen,0x30);
					System.arraycopy(EbcdicTool.byteToInt(sfield),0,nsfield,0,sflen);
					System.arraycopy(nTmp,0,nsfield,sflen,2*bflen-sflen);
				}
				bfield = byteSet(bflen,0);
				for(int i=0;i<bflen;i++){
					// Each character pair forms one byte: lowercase letters subtract 0x57,
					// uppercase 0x37 and digits 0x30, so 'a' and 'A' both give 10.
					if(nsfield[2*i]>=0x61)
						bfield[i] = (nsfield[2*i]-0x57)*16;
					else if(nsfield[2*i]>=0x41)
						bfield[i] = (nsfield[2*i]-0x37)*16;
					else
						bfield[i] = (nsfield[2*i]-0x30)*16;

					if(nsfield[2*i+1]>=0x61)
						bfield[i] += nsfield[2*i+1]-0x57;
					else if(nsfield[2*i+1]>=0x41)
						bfield[i] += nsfield[2*i+1]-0x37;
					else
						bfield[i] += nsfield[2*i+1]-0x30;
				}

				return EbcdicTool.intToByte(bfield);
			default:
				throw new HostPackException("数据类型非法");
		}
	}
	
	/**
	 * 按位置获取主机包数据类型
	 * @param nPos 域数据的位置
	 * @return 域的数据类型
	 * @throws HostPackException
	 */
	public char getPackType(int nPos) throws HostPackException {
		// Field elements are picked by their 位置 attribute under the base path, and the first
		// character of the 备用 attribute is the type.
		String sBaseDir = m_sBasePath + "[@位置='"+nPos+"']";
		try {
			String sType = xtl.xmlQueryElementAttr(sBaseDir+"/@备用");
			return sType.charAt(0);
		} catch(XmlToolException e) {
			throw new HostPackException("查询包类型配置失败："+e);
		}
	}

	/**
	 * 按位置获取主机包数据的收发方向
	 * @param nPos 域数据的位置
	 * @return 域的收发方向
	 * @throws HostPackException
	 */
	public int getPackDir(int nPos) throws HostPackException {
		String sBaseDir = m_sBasePath + "[@位置='"+nPos+"']";
		try {
			// The same 备用 attribute carries the direction as its second comma-separated token; a
			// value that is not a number throws NumberFormatException, which is not wrapped.
			String sType = xtl.xmlQueryElementAttr(sBaseDir+"/@备用");
			String[]sToken = StringTool.getTokens(sType,",");
			return Integer.parseInt(sToken[1]);
		} catch(XmlToolException e) {
			throw new HostPackException("查询包类型配置失败："+e);
		}
	}
	
	/**
	 * 按位置获取主机包长度
	 * @param nPos 域数据的位置
	 * @return 域信息的长度
	 * @throws HostPackException
	 */
	public int getPackLen(int nPos) throws HostPackException {
		String sBaseDir = m_sBasePath + "[@位置='"+nPos+"']";
		try {
			String  sLen = xtl.xmlQueryElementAttr(sBaseDir+"/@长度");
			return Integer.parseInt(sLen);
		} catch(XmlToolException e) {
			throw new HostPackException("查询包长度配置失败："+e);
		}
	}

	/**
	 * 按位置获取主机包域的名称
	 * @param nPos 域数据的位置
	 * @return 域的功能描述
	 * @throws HostPackException
	 */
	public String getPackDesc(int nPos) throws HostPackException {
		String sBaseDir = m_sBasePath + "[@位置='"+nPos+"']";
		try {
			return xtl.xmlQueryElementAttr(sBaseDir+"/@名称");
		} catch(XmlToolException e) {
			throw new HostPackException("查询包解释配置失败："+e);
		}
	}

	/**
	 * 获取位置0处配置的名称
	 * @return 位置0处配置的名称
	 * @throws HostPackException
	 */
	public String getDsrName() throws HostPackException {
		String sBaseDir = m_sBasePath + "[@位置='0']";
		try {
			return xtl.xmlQueryElementAttr(sBaseDir+"/@名称");
		} catch(XmlToolException e) {
			throw new HostPackException("查询包解释配置失败："+e);
		}
	}

	/**
	 * 获取数据域的个数
	 * @return 数据域的个数
	 * @throws HostPackException
	 */
	public int getPackSize() throws HostPackException {
		try {
			// The element at position 0 names the message rather than a field, so it is left out
			// of the count; the loops then read fields at positions 1 to n.
			return xtl.xmlCountElement(m_sBasePath)-1;
		} catch(XmlToolException e) {
			throw new HostPackException("查询包个数错误："+e);
		}
	}
	
	/**
	 * 计算所有数据域长度与尾部长度之和,格式化为4位字符串
	 * @return 重新计算得到的总长度
	 * @throws HostPackException
	 */
	public String getPackTotalLen() throws HostPackException {
		int nTotalLen = 0;
		int n = getPackSize();
		for(int i=0;i<n;i++)
			nTotalLen += getPackLen(i+1);
		// Sums every field length, adds the 12-byte tail and pads the result with '0' to four
		// characters; fields of 20 and 30 bytes give 62.
		return StringTool.fillChar(Integer.toString(nTotalLen+HOSTDATA_UPTAIL),'0',4,true);
	}
	
	/**
	 * 按位置设置数据内容
	 * @param nPos 域的位置
	 * @param sData 数据域信息
	 */
	public void setByPos(int nPos, String sData) {
		// A later call for the same position replaces the earlier value; values stay text until
		// build encodes them.
		Data_Pos.put(new Integer(nPos),sData);
	}
	
	/**
	 * 建立主机主机往来的数据包
	 * @throws HostPackException
	 */
	public byte[] build() throws HostPackException {
		byte[] byRet = new byte[0];
		try {
			ByteArrayOutputStream byteout = new ByteArrayOutputStream();
			BufferedOutputStream bufferout = new BufferedOutputStream(byteout);
			
			// The position-0 name and the total length are read first because both go into the
			// head.
			m_sDsrName = getDsrName();
			//byHead由包头、名称和总长度组成
			byte[] byHead = new byte[0];
			
			int nTotal = Data_Pos.size();
			// The field count comes from the configuration, not from how many values were set, so
			// every configured field is written.
			nTotal = getPackSize();

			String sData = "";
			char nType = '0';
			m_sTotalLen = getPackTotalLen();
			int nLen = 0;
			String sDesc = "";
			int nDir = 0;
			int nTLen = 0;
			// Head layout before EBCDIC conversion: "EMUL" at bytes 0 to 3, the name from byte 4,
			// the four-character total length at byte 12; unused bytes stay zero.
			byHead = new byte[HOSTDATA_UPHEAD];
			System.arraycopy(m_sPackHead.getBytes(),0,byHead,0,m_sPackHead.getBytes().length);
			System.arraycopy(m_sDsrName.getBytes(),0,byHead,4,m_sDsrName.getBytes().length);
			System.arraycopy(m_sTotalLen.getBytes(),0,byHead,12,m_sTotalLen.getBytes().length);
			bufferout.write(EbcdicTool.asciiToEbcd(byHead));
			
			//取所有域数据打包
			for(int i=0;i<nTotal;i++){
				Integer Index = new Integer(i+1);
				nLen = getPackLen(i+1);
				nType = getPackType(i+1);
				sDesc = getPackDesc(i+1);
				nDir = getPackDir(i+1);

				// Directions 1 and 3 send the stored value and fail if none was set for the
				// position; 0 and 2 send the type's filler so later field offsets stay fixed.
				if (nDir==1||nDir==3){ // 发送
					sData = (String)Data_Pos.get(Index);
					if (sData==null){
						throw new HostPackException("读入数据为空：Pos["+(i+1)+"]");
					}
					byRet = coding(sData.getBytes(),nType,nLen);
					
				}else if (nDir==0||nDir==2 ){ // 不发送（接收）
					byRet = initBlock(nType,nLen);
				}
				bufferout.write(byRet);
				// nTLen only feeds the log line below, to compare with the configured total.
				nTLen += nLen;
			}
			System.out.println("TotalLen = "+nTLen+", m_sTotalLen="+m_sTotalLen);
			// The flush moves bytes still held in the buffer into byteout; without it toByteArray
			// would miss them.
			bufferout.flush();
			byRet = byteout.toByteArray();
			byteout.close();
			bufferout.close();
			
		} catch(IOException e) {
			throw new HostPackException("创建主机数据流失败 : "+e);
		}
		return byRet;
	}
	
	/**
	 * 将主机数据转换为Xml格式
	 * @param xtl 写入数据的xml文档
	 * @param sBasePath 写入数据的基路径
	 * @return 转换后的xml文档
	 * @throws HostPackException
	 */
	public XmlTool dataToXml(XmlTool xtl, String sBasePath) throws HostPackException {
		try {
			// Each stored position becomes an element named by its 名称 attribute with the value in
			// @值; HashMap order means elements are not appended by position order.
			Iterator iter = Data_Pos.entrySet().iterator();
			while (iter.hasNext()) {
				Object entry = iter.next();
				Object ind = ((Map.Entry) entry).getKey();
				int nIndex = ((Integer) ind).intValue();
				String sName = getPackDesc(nIndex);
				String sValue = (String)Data_Pos.get(ind);
				System.out.println(sName+" = ["+sValue+"]");
				xtl.xmlAppendElementAttr(sBasePath+"/"+sName+"/@值",sValue);
			}
			return xtl;

		} catch(Exception e) {
			throw new HostPackException("主机数据转换为Xml错误:"+e);
		}
	}
	
	/**
	 * 拆包数据
	 * @param byHost 主机返回的数据包
	 * @throws HostPackException
	 */
	public void analyse(byte[] byHost) throws HostPackException {
		// Values from an earlier build or analyse are dropped first.
		Data_Pos.clear();
		try {
			// Reading starts after the first four bytes of the reply.
			ByteArrayInputStream bin = new ByteArrayInputStream(byHost,4,byHost.length-4);

			int nTotal = getPackSize();

			String sData = "";
			char nType = '0';
			int nLen = 0;
			String sDesc = "";
			int nDir = 0;
			// Every configured field is read in order, even one not stored, so later fields start
			// at the right offset; if the reply runs short, the rest of byTmp stays zero.
			for(int i=0;i<nTotal;i++){
				Integer Index = new Integer(i+1);
				nLen = getPackLen(i+1);
				nType = getPackType(i+1);
				sDesc = getPackDesc(i+1);
				nDir = getPackDir(i+1);
				byte [] byTmp = new byte[nLen];
				bin.read(byTmp,0,nLen);
				// Only directions 2 and 3 are decoded and stored, so after analyse the map holds
				// received values keyed by position.
				if(nDir == 2 ||nDir == 3){
					byTmp = decoding(byTmp,nType,nLen);
					//将主机来的字符串前后空格去掉
					String sTmp = new String(byTmp);
					// Only type '3' is trimmed.
					if(nType=='3')
						sTmp = sTmp.trim();
					Data_Pos.put(Index,sTmp);
					System.out.println("data["+(i+1)+"] = ["+sTmp+"], desc = "+sDesc);
				}
			}
			bin.close();
		} catch(IOException e) {
			throw new HostPackException("分析主机数据流失败 : "+e);
		}
	}
	
	/**
	 * 加载xml配置文件,文件信息为文件列表
	 * @param sXml xml文件全路径名
	 * @param sBasePath 文档结构定义标志
	 * @throws HostPackException
	 */
	public void loadFieldDefine(String sXml, String sBasePath) throws HostPackException {
		try {
			// Drops any document this packer held, then loads the new one; the base path must name
			// the repeated field element that the getters filter by 位置.
			xtl.xmlStructDestroy();
			xtl.xmlDocumentCreate(sXml);
			m_sBasePath = sBasePath;
		} catch(CantCreateXmlDocException e) {
			throw new HostPackException("加载xml配置文件出错" + e);
		}
	}
	
	/**
	 * 加载xml配置文件
	 * @param xtl 已加载配置的xml文档
	 * @param sBasePath 域定义的基路径
	 * @throws HostPackException
	 */
	public void loadFieldDefine(XmlTool xtl, String sBasePath) throws HostPackException {
		// Shares the caller's XmlTool instead of loading a file, so later changes to that object
		// are seen here.
		this.xtl = xtl;
		m_sBasePath = sBasePath;
	}
	
	/** 主机报文包头 */
	private static String m_sPackHead = "EMUL";
	
	/** 主机数据包尾部固定长度 */
	private int HOSTDATA_UPTAIL = 12;
	/** 主机数据包头部长度（16） */
	private int HOSTDATA_UPHEAD = 16;
	
	/** 主机数据包总长度 */
	private String m_sTotalLen = "";
	/** 位置0处配置的名称 */
	private String m_sDsrName = "";
	
	/** 域定义的xml配置 */
	private XmlTool xtl = new XmlTool();
	
	/** 域定义的配置文件入口 */
	private String m_sBasePath;
	/** 按位置保存的域数据 */
	private Map Data_Pos = new HashMap();

	/**
	 * 通过TCP连接发送主机数据
	 * @param byUp 需要发送的数据内容
	 * @param sIp 主机侧ip地址
	 * @param nPort 主机侧端口地址
	 * @param nTimeOut 通讯的时间控制
	 * @param nSendType 发送的数据标识信息
	 * @return 发送后返回的响应信息
	 * @throws IOException
	 */
	public static byte[] exchange(byte[] byUp,String sIp,int nPort,int nTimeOut,int nSendType) throws IOException{
		byte[] byRet = new byte[0];
		// 建立连接
		Socket sock = new Socket(sIp,nPort);
		try {
		// The timeout is in milliseconds and applies to each read; a read that runs out of time
		// throws SocketTimeoutException, an IOException.
		sock.setSoTimeout(nTimeOut);
		
		// 缓冲区
		DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		
		//发送
		out.writeInt(nSendType);
		out.writeInt(0);
		out.write(new byte[12]);
		out.writeInt(byUp.length);
		out.write(byUp,0,byUp.length);
		out.flush();
		
		//接收
		int nType = in.readInt();
		int nStatus = in.readInt();
		in.skipBytes(12);
		int nLength = in.readInt();
		System.out.println("nType = "+nType);
		System.out.println("nStatus = "+nStatus);
		System.out.println("nLength = "+nLength);
		byRet = readBody(in, nLength);
		in.close();
		out.close();
		
		return byRet;
		} finally {
			// 关闭连接
			sock.close();
		}
	}
	
	/**
	 * 通过已建立的TCP连接发送主机数据
	 * @param byUp 需要发送的主机数据
	 * @param sock 发送所需要的TCP连接对象
	 * @param nTimeOut 响应的超时时间
	 * @param nSendType 发送的数据标识信息
	 * @return 发送后主机返回的数据包
	 * @throws IOException
	 */
	public static byte[] exchange(byte[] byUp,Socket sock,int nTimeOut,int nSendType) throws IOException{
		byte[] byRet = new byte[0];
		// Uses the caller's socket and closes it after a completed exchange, so one socket serves
		// one exchange.
		sock.setSoTimeout(nTimeOut);
		// 缓冲区
		DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		//发送
		out.writeInt(nSendType);
		out.writeInt(0);
		out.write(new byte[12]);
		out.writeInt(byUp.length);
		out.write(byUp,0,byUp.length);
		out.flush();
		//接收
		int nType = in.readInt();
		int nStatus = in.readInt();
		in.skipBytes(12);
		int nLength = in.readInt();
		System.out.println("nType = "+nType);
		System.out.println("nStatus = "+nStatus);
		System.out.println("nLength = "+nLength);
		byRet = readBody(in, nLength);
		in.close();
		out.close();
		// 关闭连接
		sock.close();
		return byRet;
	}

	/**
	 * 按报文头给出的长度读取响应数据,随数据到达逐块读入
	 * @param in 输入流
	 * @param nLength 报文头给出的数据长度
	 * @return 读取到的数据
	 * @throws IOException
	 */
	private static byte[] readBody(DataInputStream in, int nLength) throws IOException {
		// A negative length is refused; zero returns an empty array without reading.
		if (nLength < 0)
			throw new IOException("数据长度非法: " + nLength);
		ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(nLength, EDCDICBUF_LEN));
		byte[] buf = new byte[EDCDICBUF_LEN];
		int nRemain = nLength;
		while (nRemain > 0) {
			// Asks for at most what is still owed, up to 2048 bytes at a time, so bytes past the
			// body are not taken; 5000 bytes arriving at once are read as 2048, 2048 and 904.
			int n = in.read(buf, 0, Math.min(buf.length, nRemain));
			// A stream that ends before nLength bytes arrive throws EOFException instead of
			// returning a short body.
			if (n < 0)
				throw new EOFException();
			body.write(buf, 0, n);
			nRemain -= n;
		}
		return body.toByteArray();
	}

	/**
	 * 测试程序
	 * @param args 命令行参数
	 */
	public static void main(String[] args) throws HostPackException{
		try {
			// Loads a field definition file, sets values for some positions, builds and prints the
			// message in hex, sends it and decodes the reply.
			XmlTool xtl = new XmlTool();
			xtl.xmlDocumentCreate(new File("./tmp/16013.xml"));
			
			HostPacker host = new HostPacker();
			host.loadFieldDefine(xtl,"/Trade/Config/UpData/Field");
			
			// Any position configured as sent but not set here makes build throw.
			host.setByPos(1,"0");
			host.setByPos(2,"0000");
			host.setByPos(5,"9");
			host.setByPos(6,"16013");
			host.setByPos(8,"1");
			host.setByPos(9,"0");
			host.setByPos(19,"");
			host.setByPos(22,"01001");
			host.setByPos(23,"02155");
			host.setByPos(24,"155");
			host.setByPos(25,"1613");
			host.setByPos(32,"1");
			host.setByPos(34,"");
			host.setByPos(36,"ttya01");
			host.setByPos(39,"00001");
			host.setByPos(40,"");
			host.setByPos(41,"2003-04-25");
			host.setByPos(43,"");
			host.setByPos(44,"");
			host.setByPos(47,"1");
			host.setByPos(48,"4580603481376250");
			host.setByPos(49,"");
			
			byte[] byRet = host.build();
			System.out.println("Len = "+byRet.length);
			
			
			System.out.println(StringTool.formatInHex(byRet, 16));
			
			// Waits up to 60000 ms per read and sends request type 1.
			byRet = exchange(byRet,"10.128.160.55",6000,60000,1);
			System.out.println("Len = "+byRet.length);
			System.out.println(StringTool.formatInHex(byRet, 16));

			host.analyse(byRet);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
