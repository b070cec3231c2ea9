/*
 * Checked exception raised by the NATP analyzer for packing, parsing, CRC, XML and socket
 * failures.
 */
package cn.com.drabevia.tools.natp;

/**
 * Natp异常类
 */
public class NatpException extends Exception //Natp异常类 
{
	/** 以异常信息构造 */
	public NatpException(String message)
	{
		super(message);
	}
	
	public NatpException()
	{
		super();
	}
	
	public NatpException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public NatpException (Throwable cause)
	{
		super(cause);
	}

}
