/*
 * Checked base exception for the package's errors that can hold an underlying Throwable. When that
 * Throwable is present, printing prints its trace instead of this exception's own trace.
 */
package cn.com.drabevia.fastxmltools;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * XML工具异常的基类，可携带引发它的原始异常
 */
public class XmlToolException extends Exception {

	/**
	 * Kept apart from Throwable's own cause, and getException is its accessor.
	 */
	private Throwable _exception = null;

	public XmlToolException() {
		super();
	}

	public XmlToolException(String msg) {
		super(msg);
	}

	public XmlToolException(String msg, Throwable e) {
		this(msg);
		_exception = e;
	}

	public XmlToolException(Throwable e) {
		super();
		_exception = e;
	}

	public Throwable getException() {
		return _exception;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	public void printStackTrace(PrintStream s) {
		// Locking the stream keeps these prints together for other writers that also lock it. With
		// a cause, this class name is printed with no line break, followed only by the cause's
		// frames.
		synchronized (s) {
			if (_exception != null) {
				s.print(this.getClass().toString());
				_exception.printStackTrace(s);
			} else {
				super.printStackTrace(s);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
	 */
	public void printStackTrace(PrintWriter s) {
		synchronized (s) {
			if (_exception != null) {
				s.print(this.getClass().toString());
				_exception.printStackTrace(s);
			} else {
				super.printStackTrace(s);
			}
		}
	}

}
