/*
 * Collects one communication area's values as byte arrays in add order, and build serialises the
 * area: the name padded with zero bytes to 8, a two-byte field count, then each value as a
 * two-byte length followed by its bytes. get and getInBytes read values by index, while the
 * no-argument getInBytes walks an internal cursor instead.
 */
package cn.com.drabevia.tools.dsr;

import cn.com.drabevia.tools.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DsrCommField
{
    private int _pos;
    private String sCommName   ;
    private int nFieldNum = 0 ;
    List lsFields = new ArrayList();

    public DsrCommField( String sCommName )
    {
        this.sCommName = sCommName ; 
        nFieldNum = 0 ;
        _pos = 0 ;
    }
    
    public void add( String sData  ) throws DsrAnalyzeException
    {
        nFieldNum++ ;
        // getBytes uses the platform default charset, so the stored length of text such as "汉字"
        // depends on it (6 bytes in UTF-8).
        lsFields.add( sData.getBytes() ) ;
    }
    
    public void add( byte[] data ) throws DsrAnalyzeException
    {
        nFieldNum++;
        lsFields.add(data) ;
    }
    
    public String  get( int nPos )
    {
        return new String ( (byte[])lsFields.get(nPos)) ;
    }
    
    public byte[]  getInBytes( int pos)
    {
        return (byte[])lsFields.get (pos) ;        
    }
    
    public byte[]  getInBytes()
    {
        // Each call advances the cursor by one; reading past the last value throws
        // IndexOutOfBoundsException.
        return getInBytes( _pos ++ ) ;        
    }
    
    public int count()
    {
        return lsFields.size() ;
    }
    
    public byte[] build() throws DsrAnalyzeException
    {
        byte[] byRet = new byte[1] ;

        // 初始化一些东西
        ByteArrayOutputStream byteOutAll = new ByteArrayOutputStream();
        DataOutputStream outDataAll = new DataOutputStream(byteOutAll);
        
        // 拼装业务
        try
        {
            int nCommName = sCommName.getBytes().length ;
            // writeBytes keeps only the low byte of each char while the padding count uses
            // getBytes, so the two agree only for single-byte names.
            outDataAll.writeBytes( sCommName );
            // Names of 8 or more bytes get no padding; "21100001" in main is exactly 8, so nothing
            // is added.
            int n = 8 - nCommName ;
            for (int i = 0 ; i < n ; i++)
            {
                outDataAll.writeByte( 0x00 ) ; // 通讯区名称为8位，用0补齐            
            }
            outDataAll.writeShort(nFieldNum);
            Iterator iter = lsFields.iterator();
            byte[] data;
            short nDataLen ;
            while (iter.hasNext())
            {
            	data = (byte[])iter.next();
            	// The length occupies two bytes, so each value must stay within 32767 bytes.
            	nDataLen = (short)data.length ;
                outDataAll.writeShort(nDataLen) ;
                outDataAll.write( data,0,nDataLen);
            }
            byRet = byteOutAll.toByteArray();
            // 释放资源
            outDataAll.close() ;
        }
        catch ( IOException e)
        {
            throw new DsrAnalyzeException("拼装通讯区IO错 : " + e);
        }
        return byRet ;
    }
    
    public static void main(String[] args)
    {
        try
        {
            DsrCommField c = new DsrCommField( "21100001") ;
            c.add("0001");
            c.add("汉字");
            
            byte[] byRet = c.build() ;
            
            System.out.println(StringTool.formatInHex( byRet, 8 )) ;
        }
        catch (DsrAnalyzeException e)
        {
            e.printStackTrace();
        }
    }
    
    public String toString()
    {
        // Byte arrays print as type and hash, not as their contents.
        return sCommName + " : " + lsFields.toString() ;        
    }
}
