/*
 * Checked exception carrying only a message, thrown for config, build and parse failures.
 */
package cn.com.drabevia.tools.iso8583;

/**
 *	描述：
 *	Iso8583Exception异常总归
 */
public class Iso8583Exception extends Exception
{

	/**
	 * Iso8583Exception异常总归
	 */
	public Iso8583Exception(String message)
	{
		super(message);
	}

}
