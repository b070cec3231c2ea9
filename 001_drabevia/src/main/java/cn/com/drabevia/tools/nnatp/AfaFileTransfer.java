/*
 * Receives and sends one file over a pair of streams using a fixed 380-byte big-endian header
 * followed by the raw file bytes. fileReceive parses the header into the code, name, path and
 * attached-data fields, rejects paths with ".." segments, writes the body into a temporary ".ftp!"
 * file under dirpath and then renames it into place. fileSend writes the same layout from those
 * fields, so values stored by fileReceive can be written back by fileSend. The streams, dirpath
 * and byte fields must be set through the setters before either call.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AFA文件传输组件，按定长报头收发文件，报头中的整数为大端模式
 */

public class AfaFileTransfer {
    /**
     * Header size as read by fileReceive is 4 pack length + 2 mask + 1 skipped + 1 status + 24 +
     * 24 + 128 + 128 + 64 + 4 file length = 380, and the pack length minus this must equal the
     * file length.
     */
    public static int LENGTH_HEAD = 380;

    /**
     * Static and changeable through setLENGTH_FILENAME, so a change affects every instance and
     * moves the later header fields, while LENGTH_HEAD keeps its value.
     */
    public static int LENGTH_FILENAME = 128;

    public static int LENGTH_FILEPATH = 128;

    public static final int LENGTH_APPCODE = 24;

    public static final int LENGTH_TRANDCODE = 24;

    public static final int LENGTH_ATATCHDATA = 64;

    private static final Log logger = LogFactory.getLog(AfaFileTransfer.class);

    private String dirpath;

    private OutputStream outputStream;

    private InputStream inputStream;

    /**
     * When false, fileSend writes only the header with a file length of zero and never opens the
     * file.
     */
    private boolean flag = true;

    /**
     * Set once a non-empty body is received and never reset, so it stays true on a reused
     * instance.
     */
    private boolean hasRetFile = false;

    /**
     * When true, the path field from the header is appended to dirpath before the file is written.
     */
    private boolean hasRelativePath = true;

    private byte[] appCode;

    private byte[] transCode;

    private byte[] data;

    private byte[] filename;

    private byte[] fpath;

    private byte[] actionType;

    /**
     * Reads one header and body from inputStream and returns the status byte. Pack length 1380
     * with file length 1000 passes, and any other pair whose difference is not 380 throws before a
     * file is touched.
     */
    public int fileReceive() throws Exception {
        DataInputStream dis = new DataInputStream(inputStream);
        int recvPackLen = dis.readInt();
        byte[] mask = new byte[2];
        dis.read(mask);
        dis.read(); // skip one byte
        int status = dis.read();
        appCode = new byte[LENGTH_APPCODE];
        dis.readFully(appCode); // read the LENGTH_APPCODE byte application code
        transCode = new byte[LENGTH_TRANDCODE];
        dis.readFully(transCode); // read the LENGTH_TRANDCODE byte trade code

        byte[] btfile = new byte[LENGTH_FILENAME];
        dis.readFully(btfile);
        // The whole 128-byte field is kept, trailing zeros included, so fileSend can write it back
        // unchanged.
        this.setFilename(btfile);
        // The name ends at the first zero byte, or spans all 128 bytes if there is none.
        int nlen = btfile.length;
        for (int i = 0; i < btfile.length; i++) {
            if (btfile[i] == (byte) 0) {
                nlen = i;
                break;
            }
        }
        String fileName = new String(btfile, 0, nlen, EciConstants.G_ENCODING); // get the file name
        if (logger.isDebugEnabled()) {
            logger.debug("AFA文件传输组件 @ 接收到文件:" + fileName);
        }
        byte[] tfpath = new byte[LENGTH_FILEPATH];
        dis.readFully(tfpath);
        nlen = tfpath.length;
        for (int i = 0; i < tfpath.length; i++) {
            if (tfpath[i] == (byte) 0) {
                nlen = i;
                break;
            }
        }
        // Only the path bytes before the first zero are kept.
        byte[] tmp = new byte[nlen];
        System.arraycopy(tfpath, 0, tmp, 0, tmp.length);
        this.setFpath(tmp);
        byte[] tdata = new byte[LENGTH_ATATCHDATA];
        dis.readFully(tdata);
        this.setData(tdata);
        // read 4 byte file length
        int recvFileLen = dis.readInt();
        int wholeFileLen = recvFileLen;
        if (recvFileLen != recvPackLen - LENGTH_HEAD) {
            throw new Exception("文件长度与总长度不符");
        }

        FileOutputStream fos = null;

        File file = null;
        // The path bytes are decoded with the platform default charset, while the name uses
        // EciConstants.G_ENCODING.
        String relPath = this.hasRelativePath ? new String(tmp) : "";
        // Checked both joined directly and with a separator, because a path without a trailing
        // slash can hide a ".." segment: relPath ".." with name "f" gives "..f", which passes, and
        // "../f", which is rejected.
        checkRelativePath(relPath + fileName);
        checkRelativePath(relPath + "/" + fileName);
        if (this.hasRelativePath) {
            // dirpath itself is extended, so a second call on the same instance starts from the
            // already appended directory.
            dirpath = dirpath + new String(tmp);
        }

        // The body goes to a temporary ".ftp!" file first and gets its real name only after all
        // bytes are written.
        file = new File(dirpath + "/" + fileName + ".ftp!");
        try {
            if (recvFileLen > 0) {
                hasRetFile = true;
                fos = new FileOutputStream(file);
                while (recvFileLen > 0) {
                    byte[] recvData = new byte[8096];
                    // Reads at most the remaining count, so bytes after the body stay in the
                    // stream.
                    int len = dis.read(recvData, 0, Math.min(recvData.length, recvFileLen));
                    fos.write(recvData, 0, len);
                    recvFileLen -= len;
                }
            } else if (recvFileLen == 0) {
                File file1 = new File(dirpath + "/" + fileName);
                file1.createNewFile();
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        // Renames only after the body was counted down to zero, and an existing target is deleted
        // first so renameTo can take its name.
        if (wholeFileLen > 0 && recvFileLen == 0) {
            if (hasRetFile) {
                if (!file.exists()) {
                    throw new Exception("the file does not exist");
                }
                File objfile = new File(dirpath + "/" + fileName);
                if (objfile.exists()) {
                    objfile.delete();
                }
                if (!file.renameTo(objfile)) {
                    throw new Exception("rename failed");
                }
            }
        }
        return status;
    }

    /**
     * Splits on forward or back slashes and rejects any segment equal to "..". Other segments,
     * including the empty one from a leading slash, pass.
     */
    private static void checkRelativePath(String path) throws Exception {
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                throw new Exception("文件路径不合法:" + path);
            }
        }
    }

    // write the file to server
    public void fileSend(File file) throws Exception {
        // Writes the header and, when flag is true, the file body to outputStream. The header
        // totals 380 bytes only when appCode and transCode are 24 bytes, data is 64 bytes and
        // actionType is one byte or unset. filename and fpath are zero-padded to their field
        // widths and must not be longer.
        int packLen = LENGTH_HEAD;
        int fileLen = 0;
        if (this.flag) {
            fileLen = (int) file.length();
            packLen = LENGTH_HEAD + fileLen;
        }
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(outputStream));
        dos.writeInt(packLen);
        dos.writeByte(0xCE);
        // A null or empty actionType falls back to the default second mask byte.
        if (this.actionType == null || this.actionType.length <= 0) {
            dos.writeByte(0xEC);
        } else {
            dos.write(this.actionType);
        }
        // Two zero bytes fill the positions that fileReceive skips and reads as status.
        dos.writeByte(0);
        dos.writeByte(0);
        dos.write(this.appCode);
        dos.write(this.transCode);
        byte[] b = new byte[LENGTH_FILENAME];
        System.arraycopy(filename, 0, b, 0, filename.length);
        dos.write(b);
        b = new byte[LENGTH_FILEPATH];
        // A null path is sent as 128 zero bytes.
        if (fpath != null)
            System.arraycopy(fpath, 0, b, 0, fpath.length);
        dos.write(b);
        dos.write(this.data);
        // With flag false this is zero, which matches the header-only pack length.
        dos.writeInt(fileLen);
        dos.flush();
        if (this.flag) {
            FileInputStream fis = new FileInputStream(file);
            try {
                int len = 0;
                // Copies the file in chunks of up to 8096 bytes and flushes after each chunk,
                // until available reports nothing left.
                while (len <= 8096 && fis.available() > 0) {
                    byte[] src = new byte[8096];
                    len = fis.read(src);
                    dos.write(src, 0, len);
                    dos.flush();
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }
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

    public boolean hasRetFile() {
        return this.hasRetFile;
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

    public void setLENGTH_FILENAME(int lENGTHFILENAME) {
        LENGTH_FILENAME = lENGTHFILENAME;
    }

    public int getLENGTH_FILEPATH() {
        return LENGTH_FILEPATH;
    }

    public void setLENGTH_FILEPATH(int lENGTHFILEPATH) {
        LENGTH_FILEPATH = lENGTHFILEPATH;
    }

    public byte[] getActionType() {
        return actionType;
    }

    public void setActionType(byte[] actionType) {
        this.actionType = actionType;
    }
}
