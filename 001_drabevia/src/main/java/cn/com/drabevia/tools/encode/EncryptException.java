/*
 * A checked exception for the encode package that keeps its cause in its own field instead of
 * handing it to Throwable, so getException returns the cause but getCause does not.
 */
package cn.com.drabevia.tools.encode;

import java.io.PrintStream;
import java.io.PrintWriter;

public class EncryptException extends Exception {
    public
    EncryptException() {
        super();
    }

    public
    EncryptException(String message) {
        super(message);
    }

    public
    EncryptException(String message, Throwable cause) {
        this(message);
        _exception = cause;
    }

    public
    EncryptException(Throwable cause) {
        super();
        _exception = cause;
    }

    public Throwable
    getException() {
        return _exception;
    }

    public void
    printStackTrace(PrintStream s) {
        // When a cause is set, prints this class name followed by the cause's trace, leaving out
        // this exception's message and its own frames; locking the stream keeps the output
        // together.
        synchronized (s) {
            if (_exception != null) {
                         s.print(this.getClass().toString());
                _exception.printStackTrace(s);
            } else {
                super.printStackTrace(s);
            }
        }
    }

    public void
    printStackTrace(PrintWriter s) {
        synchronized (s) {
            if (_exception != null) {
                        s.print(this.getClass().toString());
                _exception.printStackTrace(s);
            } else {
                super.printStackTrace(s);
            }
        }

    }

    private Throwable _exception;

}
