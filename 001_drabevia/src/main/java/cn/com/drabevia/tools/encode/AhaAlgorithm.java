/*
 * Encrypts and decrypts files and byte arrays with an XOR keystream from CrypticKey, and marks
 * encrypted data with a 9-byte header that records the plaintext length. Both entry points first
 * test for a valid header: encryption refuses data that already has one, and decryption refuses
 * data that lacks one. Decryption checks the header against the data length minus 9, strips the
 * header and XORs the rest. Every call creates its own CrypticKey, so the keystream always starts
 * from the beginning and is never shared between calls.
 */
package cn.com.drabevia.tools.encode;

import cn.com.drabevia.tools.StringTool;
import cn.com.drabevia.tools.verify.CMVerifyTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 加解密 文件和字符类
 */
public class AhaAlgorithm {
	private static final Log logger = LogFactory.getLog(AhaAlgorithm.class);
	/**
	 * 默认一次读取Buffer的大小
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1518;

	/**
	 * 操作类型：加密、解密
	 */
	public static final String ENCRYPTION_ACTION = "encryption";
	public static final String DECRYPTION_ACTION = "decryption";
	/**
	 * Ninth and last header byte, which buildHead writes and isAhaHead requires.
	 */
	private static final byte VALUE_OF_EIGHT_POSITION = (byte) 0x09;

	/**
	 * 文件加密
	 * 
	 * @param action
	 *            操作：加密或解密
	 * @param srcFile
	 *            源文件
	 * @param destFile
	 *            目的文件
	 * @return 0:执行成功, 1:执行失败,加解密错误, 2:执行失败,重复加密;
	 */
	public int encryptFile(String action, File srcFile, File destFile) {
		byte[] head = new byte[9];
		if (!srcFile.exists()) {
			if (action.equals(ENCRYPTION_ACTION)) {
				logger.error("AhaAlgorithm文件加解密组件 @ 所要加密的文件不存在,文件名：" + srcFile.getPath());
			} else if (action.equals(DECRYPTION_ACTION)) {
				logger.error("AhaAlgorithm文件加解密组件 @ 所要解密的文件不存在，文件名：" + srcFile.getPath());
			}
		}
		// Length the header would record if the file already carries one, which is the data after
		// the 9 header bytes; for example, a 5009-byte encrypted file gives 5000.
		long size = srcFile.length() - 9;
		FileInputStream fis = null;
		int len = 0;
		try {
			fis = new FileInputStream(srcFile);
			// 读取文件头，用于标记 是否已加密
			len = fis.read(head);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Without a valid header the file is reopened, so its first 9 bytes, which are plain data,
		// are read again and encrypted, and size becomes the full file length; decrypting such a
		// file returns 1.
		if (len < 9 || !isAhaHead(head, size)) {
			try {
				fis.close();
				fis = new FileInputStream(srcFile);
				// 保存文件大小;
				size = size + 9;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (action.equals(DECRYPTION_ACTION)) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return 1;
			}
		}
		// A file that already has a header returns 2 when encryption is asked; when decrypting,
		// the stream is already past the header, so the header is not copied to the output.
		if (isAhaHead(head, size)) {
			if (action.equals(ENCRYPTION_ACTION)) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return 2;
			}
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(destFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return 1;
		}
		if (action.equals(ENCRYPTION_ACTION)) {
			try {
				// The header records the full plaintext length, so the encrypted file is 9 bytes
				// longer and its length minus 9 matches the header on decryption.
				out.write(buildHead(size), 0, 9);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 有状态的变量,保存下一个本地密钥的索引
		CrypticKey key = new CrypticKey();
		byte[] line = new byte[DEFAULT_BUFFER_SIZE];
		int nRet = 0;
		try {
			// The key keeps its position across buffer-sized chunks, so the result equals a single
			// XOR pass over the whole file; the same keystream both encrypts and decrypts.
			while ((len = fis.read(line, 0, DEFAULT_BUFFER_SIZE)) != -1) {
				for (int i = 0; i < len; i++) {
					line[i] ^= key.getNextByte();
				}
				out.write(line, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			nRet = 1;
		}
		try {
			fis.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		key.reset();
		return nRet;

	}

	/**
	 * 字符串加密
	 * 
	 * @param action
	 *            操作：加密或解密
	 * @param srcOrigin
	 *            源字符串（byte[]）
	 * @return 结果字符串（byte[]）
	 */
	public byte[] encryptString(String action, byte[] srcOrigin) {
		// Null or empty input is returned as is, and no header is added.
		if (srcOrigin == null || srcOrigin.length == 0) {
			logger.warn("待加解密的字符为空，或者长度为零，" + action + "操作忽略");
			return srcOrigin;
		}
		// 拷贝字节，为了脱离操作的栈
		byte[] src = new byte[srcOrigin.length];
		int len = src.length;
		System.arraycopy(srcOrigin, 0, src, 0, len);
		// 用于存放返回结果
		byte[] sb = {};
		int pos = 0;
		byte[] head = new byte[9];
		// 保存字符串大小
		int size = len - 9;
		if (size >= 0) {
			System.arraycopy(src, 0, head, 0, 9);
		}
		// Input shorter than 9 bytes or without a matching header counts as plain, and size
		// becomes its full length; decryption then returns the input unchanged.
		if (size < 0 || !isAhaHead(head, size)) {
			size += 9;
			if (action.equals(DECRYPTION_ACTION)) {
				return srcOrigin;
			}
		}
		// Encrypting input that already has a header returns it unchanged; decryption starts at
		// offset 9, so the header is left out of the result.
		if (isAhaHead(head, size)) {
			// 跳过文件头
			pos += 9;
			if (action.equals(ENCRYPTION_ACTION)) {
				return srcOrigin;
			}
		}
		// 有状态的变量,保存下一个本地密钥的索引
		CrypticKey key = new CrypticKey();

		if (action.equals(ENCRYPTION_ACTION)) {
			sb = StringTool.addBytes(sb, buildHead(size));
		}

		int i = 0;
		byte[] b = new byte[src.length - pos];
		// XORs the private copy in place, so the caller's array is not changed.
		while (pos < src.length) {
			src[pos] ^= key.getNextByte();
			b[i] = src[pos];
			pos++;
			i++;
		}
		sb = StringTool.addBytes(sb, b);
		key.reset();
		return sb;
	}

	/**
	 * 判断文件是否已加密
	 * 
	 * @param head
	 *            文件头
	 * @param size
	 *            文件大小
	 * @return 如果已加密，返回TRUE 如果未加密，返回FALSE
	 */
	private boolean isAhaHead(byte[] head, long size) {
		boolean bRet = false;
		if (head.length != 9)
			return bRet;
		// Matches only the layout from buildHead with the same size; for size 5000, bytes 3, 4, 6
		// and 7 must be 0x01, 0x13, 0x38 and 0x88.
		if (head[0] == 'y' && head[1] == 'Q' && head[2] == 2 && head[3] == new Long(size >> 12).byteValue()
				&& head[4] == new Long(size >> 8).byteValue() && head[5] == new Integer('u').byteValue()
				&& head[6] == new Long(size >> 4).byteValue() && head[7] == new Long(size).byteValue()
				&& head[8] == VALUE_OF_EIGHT_POSITION) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 构建文件头
	 * 
	 * @param size
	 *            文件大小
	 * @return 返回文件头byte数组
	 */
	private byte[] buildHead(long size) {
		// 定义前缀头
		byte[] b = new byte[9];
		b[0] = 'y';
		b[1] = 'Q';
		b[2] = 0x02;
		// Only the low byte of each shift is kept: for 5000 (0x1388), shifting by 12, 8 and 4 and
		// taking no shift give 0x01, 0x13, 0x38 and 0x88.
		b[3] = new Long(size >> 12).byteValue();// 这是LONG型的文件大小，转成BYTE
		b[4] = new Long(size >> 8).byteValue();
		b[5] = new Integer('u').byteValue();
		b[6] = new Long(size >> 4).byteValue();
		b[7] = new Long(size).byteValue();
		b[8] = VALUE_OF_EIGHT_POSITION;
		return b;
	}

	/**
	 * 测试之
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		File file1 = new File("./data/22.log");
		File file2 = new File("./data/33.log");
		AhaAlgorithm aha = new AhaAlgorithm();
		aha.encryptFile(DECRYPTION_ACTION, file1, file2);

		String str = "1800007831113910008485 233036250000059783        ";
		byte[] src = str.getBytes();
		System.out.println(StringTool.toHexTable(src));
		System.out.println(src.length);
		byte[] s;
		s = CMVerifyTool.generateVerifyString(src);
		System.out.println(StringTool.toHexTable(s));
		s = aha.encryptString(ENCRYPTION_ACTION, s);
		System.out.println(StringTool.toHexTable(s));
		System.out.println(s.length);
		System.out.println(new String(s));

		s = aha.encryptString(DECRYPTION_ACTION, s);
		System.out.println(StringTool.toHexTable(s));
		System.out.println(s.length);
	}
}
