/*
 * Reads and writes whole files or byte ranges through FileChannel. Both write methods open the
 * file read-write and take an exclusive lock for the whole write. They release the lock before
 * closing the channel. writeToFile truncates first, while appendtofile writes at the current size.
 * readAllDataFromFile reads into a heap buffer sized to the file, while readData maps just the
 * requested range and then passes the mapping to unmap to free it at once.
 */
package cn.com.drabevia.tools.file;

import cn.com.drabevia.tools.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * 文件操作utl类 ，使用Buffer文件文件读取写入方式
 */
public class NIOFileUtil {

  /**
   * 判断文件是否存在
   * 
   * @param path
   * @return
   */
  public final static boolean isFileExist(String path) {
    File file = new File(path);
    return file.exists();
  }

  /**
   * 获取文件大小
   * 
   * @param file
   * @return
   * @throws IOException
   */
  public final static long getFileSize(File file) throws IOException {
    if (file == null || !file.exists()) {
      throw new IOException("文件不存在:" + file);
    }
    return file.length();
  }

  /**
   * 覆盖写入文件
   * 
   * @param file
   * @param data
   * @throws IOException
   */
  public final static void writeToFile(File file, byte[] data) throws IOException {
    // Null data is a no-op and leaves the file untouched; a missing file is allowed because "rw"
    // mode creates it.
    if (data == null) {
      return;
    }
    // 验证file
    if (file == null || file.isDirectory()) {
      throw new IOException("文件不存在或者是目录:" + file);
    }

    FileChannel fc = null;
    FileLock fl = null;
    try {
      fc = new RandomAccessFile(file, "rw").getChannel();
      ByteBuffer bb = ByteBuffer.wrap(data);
      // 写加锁
      fl = fc.lock(); // 写加锁
      // Truncating first means shorter data leaves no old tail, so a 10-byte file rewritten with 4
      // bytes ends up 4 bytes long.
      fc.truncate(0);
      fc.write(bb);
    } finally {
      if (fl != null) {
        fl.release();
      }
      if (fc != null) {
        fc.close();
      }
    }
  }

  /**
   * 追加文件
   * 
   * @param file
   * @param data
   * @throws IOException
   */
  public final static void appendtofile(File file, byte[] data) throws IOException {
    if (data == null) {
      return;
    }
    // 验证file
    if (file == null || file.isDirectory()) {
      throw new IOException("文件不存在或者是目录:" + file);
    }
    FileChannel fc = null;
    ByteBuffer bb = ByteBuffer.wrap(data);
    FileLock fl = null;
    try {
      fc = new RandomAccessFile(file, "rw").getChannel();
      // 写加锁
      fl = fc.lock(); // 写加锁
      // The positional write goes at the current end without moving the channel position, so an
      // 8-byte file appended with 8 bytes gets them at offsets 8 to 15.
      fc.write(bb, fc.size());
    } finally {
      if (fl != null) {
        fl.release();
      }
      if (fc != null) {
        fc.close();
      }
    }
  }

  /**
   * 获取全部数据
   * 
   * @param file
   * @return
   * @throws IOException
   */
  public final static byte[] readAllDataFromFile(File file) throws IOException {
    // 验证file
    if (file == null || !file.exists()) {
      throw new IOException("文件不存在:" + file);
    }
    if (!file.isFile()) {
      throw new IOException("该路径下不是文件:" + file);
    }
    FileChannel fc = null;
    byte[] b = null;
    if (!file.exists()) {
      throw new FileNotFoundException("文件不存在:" + file);
    }

    // The whole file must fit in one int-sized array, hence the Integer.MAX_VALUE limit.
    if (file.length() > Integer.MAX_VALUE) {
      throw new IOException("文件 " + file + " 数据量过大，超过:" + Integer.MAX_VALUE);
    }
    try {
      fc = new RandomAccessFile(file, "r").getChannel();
      ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
      int n = 0;
      // Loops until read returns 0 (buffer full) or -1 (end of file); either way, the array keeps
      // the size taken at allocation.
      while ((n = fc.read(bb)) > 0) {
      }
      // 获取字节流
      b = bb.array();
    } finally {
      if (fc != null) {
        fc.close();
      }
    }
    return b;
  }

  /**
   * 从某个起始位置读取指定长度的字节
   * 
   * @param file
   * @param start 起始位置 值>=0 为读取有效地址
   * @param off 长度 读取缓存内容长度,不能小于0，否则读取错误
   * @throws IOException
   */
  public final static byte[] readData(File file, long start, long off) throws IOException {
    // 验证file
    if (file == null || !file.exists()) {
      throw new IOException("文件不存在:" + file);
    }
    if (!file.isFile()) {
      throw new IOException("该路径不是文件:" + file);
    }
    if (off > Integer.MAX_VALUE || off < 0) {
      throw new IOException("off 数据不合法:" + off);
    }
    // start must be a valid offset, and for an empty file length - 1 is -1, so every call throws.
    // A negative start is clamped to 0 only after this check.
    if (start > file.length() - 1) {
      throw new IOException("起始位置 " + start + " 超过文件大小");
    }
    if (start < 0) {
      start = 0;
    }
    RandomAccessFile raf = null;
    FileChannel fc = null;
    MappedByteBuffer mbb = null;
    byte b[] = null;
    try {
      long _off = off;
      // Clamps the length to the end of the file: with 16 bytes, start 10 and off 20 read 6 bytes.
      if (file.length() < start + off) {
        _off = file.length() - start;
      }
      raf = new RandomAccessFile(file, "r");
      fc = raf.getChannel();
      mbb = fc.map(FileChannel.MapMode.READ_ONLY, start, _off);
      b = new byte[(int) _off];
      mbb.get(b);// 获取字节流
    } finally {

      if (fc != null) {
        fc.close();
      }
      if (raf != null) {
        raf.close();
      }
      try {
        // The mapping outlives the closed channel, so it is released explicitly; failures are
        // printed, not thrown.
        unmap(mbb);// 释放映射内存
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return b;
  }

  /**
   * 将内存缓冲区释放资源
   * 
   * @param buffer
   * @throws Exception
   */
  public static void unmap(final Object buffer) throws Exception {
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        try {
          // Looks up a public no-arg cleaner method on the buffer's runtime class and calls clean
          // on what it returns. Any exception is printed and swallowed, so the caller never sees
          // it.
          Method getCleanerMethod = buffer.getClass().getMethod("cleaner");
          getCleanerMethod.setAccessible(true);
          Object cleaner = getCleanerMethod.invoke(buffer);
          cleaner.getClass().getMethod("clean").invoke(cleaner);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }
    });
  }

  /**
   * 删除文件
   * 
   * @param file
   * @return
   */
  public final static boolean deleteFile(File file) {
    // A null or missing file counts as already deleted and returns true; otherwise the result is
    // File.delete's.
    if (file == null || !file.exists()) {
      return true;
    }
    return file.delete();
  }

  public static void main(String[] args) {
    File file = new File("data/1.txt");
    byte[] b = new byte[]{0, 1, 2, 49, 50, 0, 0, 7};
    try {
      writeToFile(file, b);
      appendtofile(file, b);

      // After the write and the append the file holds 16 bytes, so offset 15 with length 1 reads
      // only the last byte.
      b = readData(file, 15, 1);
      System.out.println(StringTool.toHexTable(b));
      System.out.println(b.length);
      boolean flag = deleteFile(file);
      System.out.println(flag);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
