package com.raldevik.messaging;

import com.raldevik.protocol.MessageException;

/** This type of exception is thrown when a message cannot be converted to
 * the requested type.<p>
 *
 * <b>Threading Considerations</b><p>
 *
 * The MessageConversionException class is thread-safe.
 *
 */
public class MessageConversionException extends MessageException {
	/**
	 * Every constructor pairs this major code with a minor code of 0. MessageFormatException uses
	 * the same pair, so only the class tells the two apart.
	 */
	private static final int major = 0x0A;
	
    /**
     * Construct a new message conversion exception with null as its error detail
     * message.
     */
    public MessageConversionException() {
    	super(major, 0, null);
    }

    /**
     * Construct a new message conversion exception with the specified detail
     * message.
     *
     * @param msg  the detail message.
     */
    public MessageConversionException(String msg) {
    	super(major, 0, msg);
    }

    /**
     * Construct a new message conversion exception with the specified detail
     * message and cause.
     *
     * @param msg  the detail message.
     * @param cause the throwable that caused this
     */
    public MessageConversionException(String msg, Throwable cause) {
    	super(major, 0, msg, cause);
    }
    
    /**
     * Returns this instance so the call can be chained, for example inside a throw expression.
     */
    public MessageConversionException setSource(byte[] bytes, String encoding) {
    	return this;
    }

    /**
     * Returns this instance so the call can be chained.
     */
    public MessageConversionException setSource(String explanation) {
    	return this;
    }
}
