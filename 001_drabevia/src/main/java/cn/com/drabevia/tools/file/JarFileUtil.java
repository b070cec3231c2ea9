/*
 * Packs a file or directory tree into a jar and unpacks a jar into a directory, using
 * java.util.jar streams and a 1024-byte copy buffer. generateJar calls listDir to walk the tree in
 * pre-order and writes one entry per regular file, named relative to the parent of the given path.
 * extractJar recreates each entry under the output directory after checking that its canonical
 * path stays inside that directory. The methods share no state, and main chains generateJar and
 * extractJar as a round trip.
 */
package cn.com.drabevia.tools.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * jar包读取写入工具类
 */
public class JarFileUtil {
  /**
   * 将jar文件解压到指定目录下
   * 
   * @param jarName 需要解压的jar包
   * @param outputPath 解压到的目录
   * @throws Exception
   */
  public static void extractJar(String jarName, String outputPath) throws Exception {
    // A trailing slash lets the entry name be appended directly, so "out" plus "a/B.class" becomes
    // "out/a/B.class".
    if (!outputPath.endsWith(File.separator) && !outputPath.endsWith("/")) {
      outputPath += "/";
    }
    File outputDir = new File(outputPath);
    File jarFileObj = new File(jarName);
    if (!jarFileObj.exists()) {
      throw new FileNotFoundException("jar源文件不存在:" + jarFileObj);
    }
    if (!outputDir.exists()) {
      // mkdir creates only the last level; if a parent is missing it fails, and the isDirectory
      // check below then throws.
      outputDir.mkdir();
    }
    if (!outputDir.isDirectory()) {
      throw new Exception("目的文件不是文件夹:" + outputPath);
    }

    String outputDirPath = outputDir.getCanonicalPath();
    // The separator suffix stops a sibling such as "/x/outer" from passing the prefix test for
    // "/x/out".
    String outputDirPrefix = outputDirPath.endsWith(File.separator) ? outputDirPath : outputDirPath + File.separator;

    byte[] b = new byte[1024];
    JarFile jarFile = new JarFile(jarName);
    Enumeration<JarEntry> entryList = jarFile.entries();
    try {
    while (entryList.hasMoreElements()) {
      JarEntry entry = entryList.nextElement();
      String newFilename = entry.getName();
      String outFilename = outputPath + newFilename;
      outFilename = outFilename.replace(File.separator, "/");
      File f = new File(outFilename);
      String entryPath = f.getCanonicalPath();
      // Rejects any entry whose resolved path leaves the output directory, for example a name like
      // "../a.txt"; the equals case admits an entry that resolves to the directory itself.
      if (!entryPath.equals(outputDirPath) && !entryPath.startsWith(outputDirPrefix)) {
        throw new Exception("jar条目超出目的目录:" + newFilename);
      }
      // Directory entries end in "/" in the jar, so such names only create a directory and copy no
      // data.
      if (outFilename.endsWith("/") || outFilename.endsWith("\\") || outFilename.endsWith(File.separator)) {
        f.mkdir();
      } else {
        File parentFile = f.getParentFile();
        // Parents are created here because a file entry may come before its directory entry, or
        // have none.
        if (!parentFile.exists()) {
          parentFile.mkdirs();
        }
        InputStream inputStream = null;
        OutputStream fos = null;
        try {
          inputStream = jarFile.getInputStream(entry);
          fos = new BufferedOutputStream(new FileOutputStream(f));
          int n;
          while ((n = inputStream.read(b)) > 0) {
            fos.write(b, 0, n);
          }
          fos.flush();
        } finally {
          if (null != inputStream) {
            inputStream.close();
          }
          if (null != fos) {
            fos.close();
          }
        }
      }
    }
    } finally {
      jarFile.close();
    }
  }

  /**
   * 创建jar文件
   * 
   * @param filepath 需要压缩的文件或目录
   * @param jarName 压缩后的jar包名
   * @throws Exception
   */
  public static void generateJar(String filepath, String jarName) throws Exception {
    byte[] b = new byte[1024];
    Manifest manifest = new Manifest();
    FileOutputStream fos = new FileOutputStream(jarName);
    JarOutputStream out = new JarOutputStream(fos, manifest);
    try {

    String[] strs = listDir(filepath).toArray(new String[0]);
    // Names are relative to the parent of filepath, so they start with its last segment: "/d/app"
    // holding "/d/app/a/B.class" gives the entry "app/a/B.class".
    File root = new File(filepath).getAbsoluteFile().getParentFile();
    for (String filename : strs) {
      File f = new File(filename);
      // Only non-directories get entries, so empty directories are not stored in the jar.
      if (!f.isDirectory()) {
        String name = root.toPath().relativize(f.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
        JarEntry jarEntry = new JarEntry(name);
        out.putNextEntry(jarEntry);
        if (f.isFile()) {
          FileInputStream in = new FileInputStream(filename);
          try {
          int n = 0;
          while ((n = in.read(b)) > -1) {
            out.write(b, 0, n);
          }
          } finally {
            in.close();
          }
        }
        out.closeEntry();
      }
    }
    } finally {
      out.close();
    }
  }

  /**
   * 列出文件或目录下的所有文件
   * 
   * @param dir
   * @return
   * @throws Exception
   */
  public static List<String> listDir(String dir) throws Exception {
    List<String> list = new ArrayList<String>();
    File file = new File(dir);
    if (!file.exists()) {
      return list;
    }
    list.add(file.getPath());
    if (file.isFile() || !file.isDirectory()) {
      return list;
    } else {
      String[] strs = file.list();
      for (String str : strs) {
        // Each child's listing is appended after the parent's own path, which gives a pre-order
        // list.
        list.addAll(listDir(dir + "/" + str));
      }
    }
    return list;
  }

  public static void main(String[] args) throws Exception {
    // 解压的目录
    String srcName = "D:/ddd";
    // 生成的jar包名称
    String destName = "d:/ttt.jar";
    // class所在的目录
    String jarName = "D:/test.jar";
    generateJar("D:\\testtest", destName);
    extractJar(destName, srcName);
  }
}
