/*
 * Checked exception whose only state is the message handed to Exception.
 */
package cn.com.drabevia.tools;

public class BcdToolException extends Exception {

    /** 
     * <p><b>BcdToolException.java的构造函数</b></p>
     * @param message 
     */
    public BcdToolException(String message) {
        super(message);
    }

}
