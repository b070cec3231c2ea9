package cn.com.drabevia.tools.dsr;

import java.util.zip.CRC32;

/**
 * CRC-32 of a byte range.
 */
public class Crc32_Agree
{
	public int crc32( byte[] b, int off, int len )
	{
		CRC32 crc = new CRC32();
		crc.update( b, off, len );
		return (int)crc.getValue();
	}
}
