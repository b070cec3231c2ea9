/*
 * Moves one file over a pair of streams using a fixed-size binary header, then the raw bytes, then
 * a SHA-1 check. Callers set the streams and header fields through the setters, then call fileSend
 * on one side and fileReceive on the other. The sender writes the header and content, waits for a
 * 200 byte, sends the 20-byte digest and waits for a second 200. The receiver mirrors each step
 * and answers 100 when the digests differ. A received file is written under a temporary ".ftp!"
 * name and renamed to its own name only after the check passes.
 */
package cn.com.drabevia.tools.nnatp;

import cn.com.drabevia.util.EciConstants;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SafeFileTransfer {
	
	/**
	 * With the default field sizes the header sums to 380: 4 (pack length) + 2 (mask) + 1
	 * (reserved) + 1 (status) + 24 + 24 + 128 + 128 + 64 + 4 (file length); the pack length is
	 * this value plus the content length.
	 */
	public  static  int LENGTH_HEAD = 380;
	private boolean hasRelativePath =true ;
	/**
	 * Static and changed by the instance setters below, so a new size applies to every instance,
	 * and both sides must use the same size for the header fields to line up.
	 */
	public  static  int LENGTH_FILENAME = 128 ;
	public  static  int LENGTH_FILEPATH = 128 ;
	public final static int LENGTH_APPCODE = 24;
	public final static int LENGTH_TRANDCODE = 24 ;
	public final static int LENGTH_ATATCHDATA = 64;
	private static final Log logger = LogFactory.getLog(SafeFileTransfer.class);

	private String dirpath ;
	private OutputStream outputStream ;
	private InputStream inputStream ;
	private boolean flag = true ;
	private boolean hasRetFile = false ;
	private byte[] appCode , transCode , data , filename , fpath ;
	private  byte[] actionType;
	/**
	 * Reads one header, checks its length fields and path, stores the content and returns the
	 * header's status byte; the header parts are kept in the fields, so the getters report what
	 * was received.
	 */
	public int fileReceive() throws Exception{
		DataInputStream dis = new DataInputStream(inputStream);
		DataOutputStream dos = new DataOutputStream(outputStream);
		int recvPackLen = dis.readInt();//包长度
		byte[] mask = new byte[2];
		dis.read(mask);//掩码码
		
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		dis.read();//保留字段
		int status = dis.read();
		appCode = new byte[LENGTH_APPCODE];
		dis.readFully(appCode);//appCode
		transCode = new byte[LENGTH_TRANDCODE];
		dis.readFully(transCode);//trancode
		byte[] btfile = new byte[this.LENGTH_FILENAME];//接收文件名
		dis.readFully(btfile);
		setFilename(btfile);
		int nlen = btfile.length;
		// The name ends at the first zero byte of the padded field, or at its end.
		for (int i = 0; i < btfile.length; i++) {
			if(btfile[i] == 0){
				nlen = i;
				break;
			}
		}
		String fileName = new String(btfile , 0 , nlen , EciConstants.G_ENCODING);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("AFA文件传输组件 @ 接收到文件:").append(fileName).toString());
		}
		byte[] tfpath = new byte[LENGTH_FILEPATH];//接收文件相对路径
		dis.readFully(tfpath);
		nlen = tfpath.length;
		for (int i = 0; i < tfpath.length; i++) {
			if(tfpath[i] == 0){
				nlen = i;
				break;
			}
		}
		// Keeps only the bytes before the first zero, so the stored path carries no padding.
		byte[] tmp = new byte[nlen];//去除无效字节
		System.arraycopy(tfpath, 0, tmp, 0, tmp.length);
		setFpath(tmp);
		
		byte[] tdata = new byte[LENGTH_ATATCHDATA];
		dis.readFully(tdata);
		setData(tdata);//附带数据
		int recvFileLen = dis.readInt();//文件长度,与总长度比较
		int wholeFileLen = recvFileLen;  
		// Example: a 1000-byte file must arrive with pack length 1380; any other pair is refused
		// before anything is written.
		if(!(recvFileLen == (recvPackLen - this.LENGTH_HEAD))){
			throw new Exception("文件长度与总长度不符");
		}
		String relPath = hasRelativePath ? new String(tmp) : "";
		// Checked before the directory is built, so a name or path with a ".." part never reaches
		// the file system.
		if(!isContained(this.dirpath, relPath + fileName)){
			throw new Exception("非法的文件路径");
		}
		FileOutputStream fos = null;
		File file = null ;
		if(hasRelativePath){
			/*在存储目录后追加接收到的相对路径*/
			String dirpath = this.dirpath;
			// The field itself is replaced, so getDirpath and any later call on this instance
			// start from the extended directory.
			this.dirpath = new StringBuilder().append(dirpath).append(new String(tmp)).toString();
		}
	
		file = new File(new StringBuilder().append(this.dirpath).append("/").append(fileName).append(".ftp!").toString());
		try {
			if(recvFileLen > 0){
				hasRetFile = true ;
				fos = new FileOutputStream(file);
				int len =0;
				// Reads at most 8096 bytes per step; e.g. 20000 bytes take reads of 8096, 8096 and
				// 3808 when each read fills its request.
				while(recvFileLen>0){
					byte[] recvData = new byte[8096] ;
					len=dis.read(recvData, 0, Math.min(recvData.length, recvFileLen));
					digest.update(recvData, 0, len);
					fos.write(recvData, 0, len);
					recvFileLen -= len ;
				}
				
				// Tells the sender that every content byte arrived, so it can send its digest.
				dos.write(200);
				byte[] transferDigest = new byte[20];
				dis.readFully(transferDigest);
				byte[] caculated = digest.digest();
				
				if(!Arrays.equals(transferDigest, caculated)){
					dos.write(100);
					throw new Exception("文件内容完整性校验不通过");
				}else {
					dos.write(200);
				}
			}else if(recvFileLen == 0){
				// An empty file needs no digest exchange: it is created directly, with no
				// temporary file and no reply to the sender.
				new File(new StringBuilder().append(this.dirpath).append("/").append(fileName).toString()).createNewFile();
			}
		} finally{
			if(fos != null) {
				fos.close();
			}
		}
		
		/*
		 * 文件接收完整后，将临时文件重命名为目标文件
		 */
		if(wholeFileLen>0 && recvFileLen == 0 && hasRetFile){
			// Reached only after the digest matched, so a partial or mismatched transfer stays
			// under the ".ftp!" name; an existing target is deleted before the rename.
			if(!file.exists()){
				throw new Exception("the file does not exist");				
			}
			File objfile = new File(new StringBuilder().append(this.dirpath).append("/").append(fileName).toString());
			/*如果存在文件，删除*/
			if(objfile.exists()){
				objfile.delete();
			}
			if(!file.renameTo(objfile)){
				throw new Exception("rename failed");	
			}
		}
		return status ;
	}
	
	/**
	 * With flag false only the header is sent, with length 0; then, as for an empty file, no
	 * acknowledgement is awaited.
	 */
	public void fileSend(File file) throws Exception{
		int packLen = LENGTH_HEAD;
		int fileLen =0;
		if(flag){
			fileLen = (int)file.length();
			packLen = LENGTH_HEAD + fileLen;
		}
		DataInputStream din = new DataInputStream(inputStream);
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(outputStream));
		dos.writeInt(packLen);//报文长度
		dos.writeByte(0xce);//掩码
		
		// These bytes replace the single 0xec byte, so any length other than one shifts every
		// later header field.
		if(this.actionType!=null && this.actionType.length > 0) {
			dos.write(actionType);
		}else{
			dos.writeByte(0xec);//指令类型
		}

		dos.writeByte(0x00);//保留字段
		dos.writeByte(0x00);//状态码
		// appCode, transCode and data are written as they are, so they must be 24, 24 and 64 bytes
		// long to keep the receiver's offsets.
		dos.write(appCode);//调用方节点
		dos.write(transCode);//调用方交易码
		byte b[] = new byte[LENGTH_FILENAME];
		// The name is zero-padded to the field size; a name longer than LENGTH_FILENAME makes
		// arraycopy throw.
		System.arraycopy(filename, 0, b, 0, filename.length);
		dos.write(b);//文件名
		b = new byte[LENGTH_FILEPATH];
		if(fpath != null){
			System.arraycopy(fpath, 0, b, 0, fpath.length);
		}
		dos.write(b);//文件路径
		dos.write(data);//附带数据
		dos.writeInt(fileLen);//文件长度
		// Flushed so the whole header reaches the receiver before any content.
		dos.flush();
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		if(fileLen > 0){
			FileInputStream fis = new FileInputStream(file);
			try{
			int len = 0 ;
			// Reads until the stream reports no more bytes; the len bound always holds because a
			// read returns at most 8096.
			while(len<=8096 && fis.available() > 0 ){
				byte[] src = new byte[8096];
				len= fis.read(src);
				digest.update(src, 0, len);
				dos.write(src,0,len);	
				dos.flush();
			}
			}finally{
				if(fis != null) {
					fis.close();
				}
			}
			// Blocks until the receiver confirms it has read every content byte.
			int retCode = din.read();
			if(retCode != 200){
				throw new Exception("文件字节接收异常");
			}
			dos.write(digest.digest());
			dos.flush();
			retCode = din.read();
			if(retCode != 200){
				throw new Exception("文件完整性校验失败");
			}
			dos.flush();
		}	
	}
	
	/**
	 * Accepts a path only if no segment, split on "/" or "\", is ".."; e.g. "a/../b" is refused
	 * and "a/b" accepted. When base is null or empty, a path that starts with a separator or is
	 * absolute is refused too.
	 */
	private static boolean isContained(String base, String relative) {
		if ((base == null || base.length() == 0)
				&& (relative.startsWith("/") || relative.startsWith("\\") || new File(relative).isAbsolute())) {
			return false;
		}
		for (String part : relative.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	public OutputStream getOutputStream() {
		return outputStream;
	}
	public InputStream getInputStream() {
		return inputStream;
	}
	public String getDirpath() {
		return dirpath;
	}
	public void setDirpath(String dirpath) {
		this.dirpath = dirpath;
	}
	
	/*
	 * 设置输出流
	 */
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}
	
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public byte[] getAppCode() {
		return appCode;
	}

	public byte[] getTransCode() {
		return transCode;
	}

	public byte[] getData() {
		return data;
	}
	
	public void setAppCode(byte[] appCode) {
		this.appCode = appCode;
	}

	public void setTransCode(byte[] transCode) {
		this.transCode = transCode;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getFilename() {
		return filename;
	}

	public void setFilename(byte[] filename) {
		this.filename = filename;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * True once this instance has received a non-empty file.
	 */
	public boolean hasRetFile()
	{
		return hasRetFile;
	}

	public byte[] getFpath() {
		return fpath;
	}

	public void setFpath(byte[] fpath) {
		this.fpath = fpath;
	}

	public boolean isHasRelativePath() {
		return hasRelativePath;
	}

	public void setHasRelativePath(boolean hasRelativePath) {
		this.hasRelativePath = hasRelativePath;
	}

	public int getLENGTH_FILENAME() {
		return LENGTH_FILENAME;
	}

	public void setLENGTH_FILENAME(int lengthFilename) {
		LENGTH_FILENAME = lengthFilename;
	}

	public int getLENGTH_FILEPATH() {
		return LENGTH_FILEPATH;
	}

	public void setLENGTH_FILEPATH(int lengthFilepath) {
		LENGTH_FILEPATH = lengthFilepath;
	}


	public byte[] getActionType() {
		return actionType;
	}

	public void setActionType(byte[] actionType) {
		this.actionType = actionType;
	}
	
	
}
