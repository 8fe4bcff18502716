package com.raldevik.messaging.messages;

import java.io.IOException;
import java.io.OutputStream;

/**
 * BYTES_STREAMED is one shared zero-length array marking that no byte body is present.
 */
public interface StreamingResponseMessage {
	/** Constant to indicate no byte stream is present */
	byte[] BYTES_STREAMED = new byte[0];
	
	/** Stream any attached response body to output stream. */
	OutputStream streamResponse() throws IOException;
}
