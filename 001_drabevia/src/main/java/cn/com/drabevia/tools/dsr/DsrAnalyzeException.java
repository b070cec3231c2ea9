/*
 * Checked exception that carries only a message text for DSR failures.
 */
package cn.com.drabevia.tools.dsr;

public class DsrAnalyzeException extends Exception
{
	public DsrAnalyzeException(String message)
	{
		super(message);
	}
}
