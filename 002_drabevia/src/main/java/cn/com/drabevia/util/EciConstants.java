/*
 * Holds encoding, log-format and directory settings, each read from a system property once when
 * the class loads, with a fallback when the property is unset.
 */
package cn.com.drabevia.util;

public class EciConstants {
    public static final String G_ENCODING = System.getProperty("eci_encoding", "GBK");
    public static final String G_LOG_FORMAT = System.getProperty("eci_log_format", "hex");
    public static final boolean    hex        = G_LOG_FORMAT.equals("hex");
    public static final String G_LOG_CLIENT = System.getProperty("eci_log_client", "false");
    public static final boolean    logClient = G_LOG_CLIENT.equals("true");
    public static final String G_ENCODING_GBK = "GBK";
    public static final String G_ENCODING_UTF8 = "UTF-8";
    /**
     * Example: with the property unset this is "./".
     */
    public static String G_ROOT_DIR = System.getProperty("org.apache.geronimo.server.dir", ".") + '/';
    public static String G_ROOT_BASE_DIR = "base";
}
