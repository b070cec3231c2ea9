/*
 * Computes an 8-digit check value over ASCII digit data using an ASCII digit key. key_change
 * combines two digit strings byte by byte. calculate first copies the data and replaces every
 * non-digit byte with '1'. Then, for each of the 8 column positions, it multiplies data digit by
 * key digit across all 8-byte blocks and keeps the sum modulo 10. The key alternates between its
 * first and second 8 bytes by block, so data longer than 8 bytes needs a key of at least 16 bytes.
 */
package cn.com.drabevia.tools.mactools;

import java.util.Calendar;

/**
 * <p>Description:通过该工具类进行MAC计算和校验，数据格式为纯数字</p>
 *
 */
public class MacTool {
    /**
     * 需要计算MAC的原始数据
     */
    byte[] m_data;
    /**
     * 计算MAC用到的密钥
     */
    byte[] m_key;
    /**
     * 构造函数
     * @param data 需要计算MAC的原始数据
     * @param key 计算MAC用到的密钥
     */
    public MacTool(byte[] data, byte[] key) {
        // Both arrays are stored as given, and calculate later replaces m_data with a cleaned
        // copy.
        this.m_data = data;
        this.m_key = key;
    }

    /**
     * 数据计算初始化
     * @return byte[]
     ******************************************************************************/
    public byte[] calculate() {
        //数据校验
        this.m_data = convertData(this.m_data);
        //分块数据总组数
        int i = this.m_data.length / 8;
        //mac数据结果
        byte[] mac = new byte[8];
        //循环每块的八位数据
        for (int j = 1; j < 9; j++) {
            int sum = 0;
            //逐个计算8位中的每一位数据值
            for (int k = 0; k <= (this.m_data.length - 1) / 8; k++) {
                // The last block may be short, and this check skips positions past the end of the
                // data.
                if ( (8 * k + j - 1) < this.m_data.length) {
                    // Example with the sample inputs: in column 1 of block 0, data '3' (51) and
                    // key '1' (49) add (51-48)*(49-48) = 3.
                    sum += ( (int) this.m_data[8 * k + j - 1] - 48) * ( (int)this.m_key[8 * (k % 2) + j - 1] -  48);
                }
            }
            // The sum's last decimal digit is turned into an ASCII digit; for example, a sum of 47
            // gives 7 and the byte '7'.
            mac[j - 1] = (byte) (48 + sum % 10);
        }
        return mac;
    }

    /**
     * <P>数据类型转换.
     * </P>
     * @param byIn byte[] 待处理数据
     * @return byte[] 处理数据
     ******************************************************************************/
    private byte[] convertData(byte[] byIn) {
        // Cloning leaves the caller's array unchanged.
        byIn = byIn.clone();
        for (int i = 0; i < byIn.length; i++) {
            // Any byte outside '0'..'9' (48..57) becomes '1' (49).
            if (byIn[i] < 48 || byIn[i] > 57) {
                byIn[i] = 49;
            }
        }
        return byIn;
    }

    /**
     * 密钥更换
     * @param zmk
     * @param src
     * @return
     */
    public static byte[] key_change(byte[] zmk,byte[] src){
        byte[] result = new byte[zmk.length];
        for(int i=0;i<zmk.length;i++){
           // Because + binds tighter than ^, each byte is the zmk digit value XOR src[i]. For
           // example, zmk '3' and src '1' give 3 ^ 0x31 = 0x32, which is '2'. src must be at least
           // as long as zmk.
           result[i]=(byte)((zmk[i]-0x30)^(src[i]-0x30)+0x30);
        }
        return result;
    }

    /**
     * 单元测试
     * @param args String[]
     ******************************************************************************/
    public static void main(String args[]) {
        //MAC 数据
        byte[] data =
                "360201360103000799100000000001011111100000034239188200001625810"
                .getBytes();
        //密钥
        byte[] key = "1122334412345678".getBytes();
        //MAC数据对象
        MacTool m_mac = new MacTool(data, key);
        //MAC数据计算
        byte[] result = m_mac.calculate();
        String sRes=new String(result);
        System.out.println("res is :["+sRes+"]");
        short a=0x0041;
        short b=0x0082;
        int c=a^b;
        System.out.println("a^b = "+c);

        byte[] zmk={(byte)0x3b,(byte)0x3a,(byte)0x39,(byte)0x38,(byte)0x37,(byte)0x3d,(byte)0x34,(byte)0x30,
                    (byte)0x3b,(byte)0x3a,(byte)0x39,(byte)0x38,(byte)0x37,(byte)0x3d,(byte)0x34,(byte)0x30};
        byte[] tpk={(byte)0x31,(byte)0x31,(byte)0x32,(byte)0x32,(byte)0x33,(byte)0x33,(byte)0x34,(byte)0x34,
                    (byte)0x31,(byte)0x32,(byte)0x33,(byte)0x34,(byte)0x35,(byte)0x36,(byte)0x37,(byte)0x38};
        key_change(zmk,tpk);
        Calendar cal=null;
        String sTmps = "62458065873803741500000001687398862000009286611400029004625810";
        byte[] tmpStr=sTmps.getBytes();
        //公用的密钥
        byte[] mykey={(byte) 0x31, (byte) 0x31, (byte) 0x31, (byte) 0x31, (byte) 0x31, (byte) 0x31,
		(byte) 0x31, (byte) 0x31, (byte) 0x31, (byte) 0x31, (byte) 0x31, (byte) 0x31,
		(byte) 0x31, (byte) 0x31, (byte) 0x31, (byte) 0x31 };
        System.out.println("上送校验值:[43262658]计算出的校验值:[21200052]");
        m_mac = new MacTool(tmpStr, mykey);
        byte[] myresult = m_mac.calculate();
        System.out.println("校验的结果:[" + new String(myresult) + "]");

        String fujia="226=337<70=390;1;71>";
        byte[] sync = "226=".getBytes();
        byte[] jkey = "337<70=390;1;71>".getBytes();
        // sync has 4 bytes, so only the first 4 bytes of jkey take part.
        byte[] res1 = MacTool.key_change(sync, jkey);
        System.out.println("结果:["+new String(res1)+"]");
    }

}
