package cn.com.drabevia.tools.host;

/**
 * 打包异常
 */
public class HostPackException extends Exception {
  /**
   * @param msg
   *          异常信息
   */
  public HostPackException(String msg) {
    super(msg);
  }
}
