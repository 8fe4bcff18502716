package com.raldevik.messaging;

import com.raldevik.protocol.MessageException;

/** This type of exception is thrown when a message contains an invalid format.<p>
 *
 * <b>Threading Considerations</b><p>
 *
 * The MessageFormatException class is thread-safe.
 *
 */
public class MessageFormatException extends MessageException {
	/**
	 * This is the same major code as MessageConversionException. Every constructor pairs it with a
	 * minor code of 0.
	 */
	private static final int major = 0x0A;

    /**
     * Construct a new message format exception with null as its error detail
     * message.
     */
    public MessageFormatException() {
    	super(major, 0, null);
    }

    /**
     * Construct a new message format exception with the specified detail
     * message.
     *
     * @param reason  the detail message.
     */
    public MessageFormatException(String reason) {
    	super(major, 0, reason);
    }

    /**
     * Construct a new message format exception with the specified detail
     * message and cause.
     *
     * @param reason  the detail message.
     * @param cause the throwable that caused this
     */
    public MessageFormatException(String reason, Throwable cause) {
    	super(major, 0, reason, cause);
    }
}
