/*
 * Watches files for modification and caches their contents; it also parses hex text files and
 * lists files by suffix. A daemon thread started in the static initializer wakes every
 * checkInternal milliseconds and compares each registered file's lastModified with its recorded
 * value, raising a flag in checkResultMap on change. isChanged reads that flag and clears it,
 * registering unknown paths the first time it sees them. readFileContent keeps file bytes in a
 * WeakHashMap and reads the file again when isChanged reports a change. id2FileMap lets callers
 * ask by id instead of path, and the thread drops ids whose file was deleted.
 */
package cn.com.drabevia.eai.util;

import cn.com.drabevia.tools.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtil {
    private static final Log logger = LogFactory.getLog(FileUtil.class);

    /**
     * _resources and _resourceCheckTime serve only isResourceModified, holding per path the
     * recorded lastModified and the time it was last checked.
     */
    private static Map<String, Long> _resources = new ConcurrentHashMap<String, Long>();

    private static Map<String, Long> _resourceCheckTime = new ConcurrentHashMap<String, Long>();

    public static final long DEFAULT_CHECK_INTERNAL = 10000L; //10秒

    /**
     * Read both by isResourceModified and by the check thread before every sleep, so a new value
     * takes effect from the thread's next cycle.
     */
    private static long checkInternal = DEFAULT_CHECK_INTERNAL; // 间隔时间，到达预设时间后才作检查，增加效率

    /**
     * 判断文件是否有修改，同一个文件要间隔一段时间才查一次文件属性，最大程度降低文件IO次数
     * @param resourceName
     * @return
     */
    @Deprecated
    public static boolean isResourceModified(String resourceName) {
        // The first call for a path records its time and returns true. Later calls within
        // checkInternal return false without touching the file. With 10000 ms, calls at 0, 5000
        // and 12000 ms give true, false and then the result of comparing lastModified.
        if(!_resources.containsKey(resourceName)){
            // 注册
            File file = new File(resourceName);
            _resources.put(resourceName,new Long(file.lastModified()));
            _resourceCheckTime.put(resourceName,
                    new Long(System.currentTimeMillis()));
            return true;
        }

        long currentTime = System.currentTimeMillis();
        long lastCheckTime = (_resourceCheckTime.get(resourceName).longValue());
        if (currentTime - lastCheckTime >= checkInternal) {
            _resourceCheckTime.put(resourceName, new Long(currentTime));
            File file = new File(resourceName);
            Long old = _resources.get(resourceName);
            if (old == null) {
                _resources.put(resourceName, new Long(file.lastModified()));
                return true;
            }
            // Only a newer timestamp counts; a file replaced by one with an older time is reported
            // unchanged.
            if (file.lastModified() > old) {
                _resources.put(resourceName, new Long(file.lastModified()));
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 获取多长时间检查修改一次
     * @return
     */
    public static long getCheckInternal() {
        return checkInternal;
    }

    /**
     * 设置检查修改间隔时间
     * @param checkInternal
     */
    public static void setCheckInternal(long checkInternal) {
        FileUtil.checkInternal = checkInternal;
    }

    /**
     * Cached bytes by path. A WeakHashMap entry can disappear once no other strong reference to
     * the key String remains, and the next read then goes to disk.
     */
    private static Map<String, byte[]> contentMap = new WeakHashMap<String, byte[]>();

    /**
     * 读二进制文件，加入缓存机制，但当文件修改后，不需要重启客户端
     * @param filename
     * @return
     * @throws Exception
     */
    public static byte[] readFileContent(String filename) throws Exception {
        // A cache miss reads the file without calling isChanged, so the path is not registered
        // yet. The next call with a cached entry registers it, gets true and reads once more. A
        // file whose lastModified is 0 never registers, so it is read again on every call.
        byte[] contentByte = contentMap.get(filename);
        if (contentByte!=null && !isChanged(filename)) {
            return contentByte;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        File file = new File(filename);
        byte b[] = new byte[1024];
        // The stream is opened before the try, so if opening fails there is nothing to close.
        InputStream in = new FileInputStream(file);
        int n = 0;
        try {
            while ((n = in.read(b)) > -1) {
                out.write(b, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        contentByte = out.toByteArray();
        contentMap.put(filename, contentByte);
        return contentByte;
    }

    /**
     * 读取十六进制ASCII码表示的文本文件，转换后输出二进制字节数组
     * @param fileName
     * @return
     * @throws Exception
     */
    public static byte[] readHexFile(String fileName) throws Exception {
        // Characters that are not hex digits are skipped. A digit pairs with the character after
        // it, and a digit followed by whitespace or end of file stands alone, so "0a 1\n" gives
        // 0x0a, 0x01. A digit followed by some other character makes parseInt throw
        // NumberFormatException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte result[] = null;
        InputStream in = new FileInputStream(new File(fileName));
        
        try {
            while (in.available() > 0) {
                int b = in.read();
                if ( (b>='a' && b<='f') 
                        || (b>='0' && b<='9')
                        || (b>='A' && b<='F') ){
                    int b1=in.read();
                    if (b1==' ' || b1=='\t' || b1=='\n' || b1=='\r' || b1=='\f' || b1==-1) {
                        b1=-1;
                    }
                    if (b1!=-1) {
                        String s = String.valueOf((char)b) + String.valueOf((char)b1);
                        int num=Integer.parseInt(s,16);
                        out.write(num);
                    }else{
                        String s = String.valueOf((char)b);
                        int num=Integer.parseInt(s,16);
                        out.write(num);
                    }
                }
            }
            result = out.toByteArray();
            out.reset();
        } finally {
            out.close();
            in.close();
        }        
        return result;
    }

    /**
     * Returns this directory's matching files first, then each subdirectory's results depth first.
     * With containFilepostfix true, a file is kept when its name ends with any entry of
     * filepostfix, and a null or empty array keeps nothing. With false, such files are dropped,
     * and a null or empty array keeps every file. Paths are joined with "/" unless rootdir already
     * ends with it.
     */
    public static String[] findFileByPostfix(String rootdir, final String[] filepostfix, final boolean containFilepostfix) {
        File file = new File(rootdir);
        List<String> list = new ArrayList<String>();
        String[] filelist = file.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File file = new File(dir+"/"+name);
                if (file.isDirectory()) {
                    return false;
                }
                if (containFilepostfix) {
                    if (filepostfix == null || filepostfix.length == 0) {
                        return false;
                    } else {
                        for (String pf : filepostfix) {
                            if (name.endsWith(pf)) {
                                return true;
                            }
                        }
                    }
                } else {
                    if (filepostfix == null || filepostfix.length == 0) {
                        return true;
                    } else {
                        for (String pf : filepostfix) {
                            if (name.endsWith(pf)) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // list returns null when rootdir is not a readable directory; a warning is logged, and the
        // result stays empty because the directory listing below is also null.
        if (filelist != null) {
            for (String name : filelist) {
                String filename = null;
                if (rootdir.endsWith("/")) {
                    filename = rootdir + name;                    
                } else {
                    filename = rootdir + "/" + name;                    
                }
                list.add(filename);
            }
        }else{
            if (logger.isWarnEnabled()) {
                logger.warn("根文件夹异常:"+rootdir);
            }
        }
        // A second listing picks out the subdirectories, which are searched recursively with the
        // same filter settings.
        String[] dirlist = file.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File file = new File(dir+"/"+name);
                if (file.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (dirlist != null) {
            for (String name : dirlist) {
                String filename = null;
                if (rootdir.endsWith("/")) {
                    filename = rootdir + name;                    
                } else {
                    filename = rootdir + "/" + name;                    
                }
                String[] strs = findFileByPostfix(filename, filepostfix, containFilepostfix);
                list.addAll(Arrays.asList(strs));
            }
        }
        return list.toArray(new String[0]);
    }

    // 以下是后台核对文件时间实现
    static Map<String, Boolean> checkResultMap = new ConcurrentHashMap<String, Boolean>();
    /**
     * Maps caller ids to paths. Alongside it, checkResultMap holds one pending-change flag per
     * registered path: the check thread sets it TRUE and isChanged resets it.
     */
    static Map<String, String> id2FileMap = new ConcurrentHashMap<String, String>();

    static FileCheckThread checkThread = null;

    static {
        // Runs once at class load, so the thread exists before any registration. As a daemon it
        // does not keep the JVM alive, and its loop never ends on its own.
        checkThread = new FileCheckThread();
        Thread thread = new Thread(checkThread, "FILE-CHECK-THREAD");
        thread.setDaemon(true); // 设置成守候线程，JVM退出时不等待
        thread.setPriority(Thread.MIN_PRIORITY); // 最低优先级
        thread.start();
    }

    /**
     * A TRUE flag is returned once and then reset, so when several callers poll the same path only
     * the first one after a change sees it. An unknown path is registered and reported as changed.
     * If registration fails because lastModified is 0, the flag stays absent and every call
     * returns true.
     */
    public static boolean isChanged(String filename) {
        Boolean isChangedFlag = checkResultMap.get(filename);
        if (isChangedFlag == null) {// 如果未注册，则返回true
            registry(filename);
            return true;
        } else {
            if (isChangedFlag)// 如果已变，则清空返回true
                checkResultMap.put(filename, Boolean.FALSE);
            return isChangedFlag;
        }
    }
    
    /**
     * An unknown id logs a warning and reports no change, unlike an unknown path, which is
     * registered and reported changed.
     */
    public static boolean isChangedById(String id) {
        String filename = id2FileMap.get(id);
        if (filename == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("对应资源文件未注册:"+id);
            }
            return false;
        }
        return isChanged(filename);
    }

    public static void registry(String filename) {
        // The path joins the thread's queue with its current lastModified as baseline, and its
        // flag is set FALSE. Calling this again for a watched file resets both and discards a
        // pending change.
        if (checkThread.registryTODOQueue(filename)) {
            checkResultMap.put(filename, Boolean.FALSE);
        }
    }

    public static void registry(String id, String filename) {
        // The id is mapped even when the file itself cannot be registered.
        id2FileMap.put(id, filename);
        registry(filename);
    }
    
    public static String getFilenameById(String id) {
        return id2FileMap.get(id);
    }    

    public static class FileCheckThread implements Runnable {
        /**
         * Watched paths and their last seen times, shared between the registering callers and the
         * checking loop through concurrent collections.
         */
        Set<String> todo = new CopyOnWriteArraySet<String>();
        Map<String, Long> lastModifiedMap = new ConcurrentHashMap<String, Long>();

        public void run() {
            while (true) {
                try {
                    // Sleeps before each pass, so a change is noticed up to one interval after it
                    // happens, plus the time a pass takes.
                    Thread.sleep(FileUtil.getCheckInternal()); // 配置
                    if (todo.size() > 0) {
                        List<String> list = new ArrayList<String>();
                        // CopyOnWriteArraySet iterates over a snapshot, so removing a deleted file
                        // inside this loop is allowed.
                        for (Iterator<String> iter = todo.iterator(); iter.hasNext();) {
                            File file = null;
                            try {
                                String filename = iter.next();
                                Long recordTime = lastModifiedMap.get(filename);
                                file = new File(filename);
                                // A vanished file is unwatched and its flag removed, so isChanged
                                // will treat the path as new and register it again if it
                                // reappears.
                                if (!file.exists()) {
                                    if (logger.isInfoEnabled()) {
                                        logger.info(file + "资源文件被删除");
                                    }
                                    unregistryTODOQueue(filename); // 从队列移除
                                    FileUtil.checkResultMap.remove(filename);
                                    list.add(filename);
                                    continue;
                                }
                                long last = file.lastModified();
                                // A missing record or a newer time raises the flag, and the new
                                // time becomes the baseline, so one modification raises the flag
                                // once.
                                if (recordTime == null || last > recordTime){
                                    lastModifiedMap.put(filename, last);                                
                                    FileUtil.checkResultMap.put(filename, Boolean.TRUE);
                                    if (logger.isInfoEnabled()) {
                                            logger.info(file + "资源文件被修改");
                                    }    
                                }
                            } catch (Exception e) {
                                // An error on one file is logged, and the loop carries on with the
                                // next file.
                                logger.error("FileCheckThread 检查文件属性出错:" + file, e);
                            }
                        }
                        // Ids pointing at deleted files are removed, so isChangedById warns for
                        // them instead of re-registering the path; ConcurrentHashMap allows
                        // removal while iterating.
                        for (Iterator<Map.Entry<String, String>> it = id2FileMap.entrySet().iterator(); it.hasNext();) {
                            Map.Entry<String, String> entry = it.next();
                            if (list.contains(entry.getValue()))
                                id2FileMap.remove(entry.getKey());
                        }
                    }

                } catch (Throwable e) {
                    // Catching Throwable keeps the checking loop running after any error.
                    logger.error("FileCheckThread运行出错", e);
                }
            }
        }

        public boolean registryTODOQueue(String filename) { // 注册一个文件进队列
            File file = new File(filename);
            // File.lastModified returns 0 for a missing file; then nothing is recorded and false
            // is returned.
            long last = file.lastModified();
            if (last == 0) {
                return false;
            }
            lastModifiedMap.put(filename, last);
            todo.add(filename);
            return true;
        }

        private void unregistryTODOQueue(String filename) { // 从队列移除
            lastModifiedMap.remove(filename);
            todo.remove(filename);
        }
    }

    public static void main(String[] args) throws Exception {
        // Lists .java files under the working directory, then reads data/data.txt as hex text and
        // prints the bytes through StringTool.toHexTable.
        String[] strs = findFileByPostfix(".",new String[]{".java"},true);
        System.out.println(Arrays.toString(strs));
        System.out.println(strs.length);
        
        byte b[] = readHexFile("data/data.txt");
        System.out.println(StringTool.toHexTable(b));
        
    }
}
