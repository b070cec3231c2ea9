/*
 * Computes a CRC-16 with polynomial 0x1021 and start value 0xFFFF over the first nLen bytes.
 * crcAppend appends it high byte first; crcCheck compares it with the two trailing bytes.
 */
package cn.com.drabevia.tools;

/**
 * NATP报文的CRC16(CCITT)校验
 */
public class CrcNatp {

	/** 在数据后追加两字节CRC, 高字节在前 */
	public static byte[] crcAppend(byte[] byData) {
		int nCrc = crc16(byData, byData.length);
		return StringTool.addBytes(byData, new byte[] { (byte) (nCrc >> 8), (byte) nCrc });
	}

	/** 最后两字节是否为前面数据的CRC */
	public static boolean crcCheck(byte[] byData) {
		if (byData.length < 2)
			return false;
		int nCrc = crc16(byData, byData.length - 2);
		return byData[byData.length - 2] == (byte) (nCrc >> 8) && byData[byData.length - 1] == (byte) nCrc;
	}

	private static int crc16(byte[] byData, int nLen) {
		int nCrc = 0xFFFF;
		for (int i = 0; i < nLen; i++) {
			// The byte is masked and moved into the high bits. Each of the eight steps shifts left
			// and applies the polynomial when the top bit was set, masking back to 16 bits.
			nCrc ^= (byData[i] & 0xff) << 8;
			for (int j = 0; j < 8; j++)
				nCrc = (nCrc & 0x8000) != 0 ? ((nCrc << 1) ^ 0x1021) & 0xFFFF : (nCrc << 1) & 0xFFFF;
		}
		return nCrc;
	}
}
