package com.raldevik.messaging.messages;

import com.raldevik.messaging.MessageConversionException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Miscellaneous static utility methods for use in conversions of message
 * bodies.
 */
public final class BytesMessageUtils extends MessageUtils {

    private BytesMessageUtils() {
	super();
    }

    /**
     * Read all future messageBytes from an input stream. Read all
     * messageBytes from its current position until the end of the input
     * stream.
     *
     * @param in the input stream to read.
     * @param len the number of bytes to read from the stream.
     * if this number is < 0 then read until the end of the stream.
     * @return a byte array containing the next value read from the stream.
     * @throws IOException if the data cannot be read from the stream.
     */
    public static byte [] readBytes(InputStream in,int len) throws IOException {
    		byte [] value;
	    	// A negative len reads to end of stream in 4096-byte chunks. A len of 0 returns an
	    	// empty array.
	    	if(len < 0) {
	        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
	        byte buf [] = new byte [4096];
	        int r = in.read(buf);
	        while ( r >= 0) {
	            out.write(buf,0,r);
	            r = in.read(buf);
	        }
	        value = out.toByteArray();
	    	}
	    	else {
	        value = new byte[len];
	        int r = BytesMessageUtils.readBytes(in,value,0,len);
	        // r is -1 when the stream ended before any byte, hence the clamp to 0 in the message.
	        if (r < len) {
	            throw new EOFException("only read " + Math.max(r, 0) + " of " + len + " bytes");
	        }
	    	}

	    	return value;
    }

    /**
     * Returns the total read, which is -1 only when the stream ended before any byte. After ten
     * consecutive zero-length reads, each followed by a 100 ms sleep (about one second), it gives
     * up and returns a short count. An interrupt becomes an IOException.
     */
    public static int readBytes(InputStream in, byte[] value, int offset, int len) throws IOException {
	    	// note: this can return less bytes than len, and -1 if the stream ended before any
	    	int r = in.read(value,offset,len);
	    	// retry up to 10 consecutive zero-length reads
	    	int total = 0;
	    	int tries = 0;
	    	while(r >= 0 && tries < 10) {
	    		total += r;
				if (total >= len) {
					break;
				}
				r = in.read(value, total + offset, len - total);
				if (r == 0) {
					try {
						// wait for a while
						Thread.sleep(100);
						tries++;
					} catch (InterruptedException ie) {
						throw new IOException("read was interrupted after " + total + " bytes");
					}
				} else {
					tries = 0;
				}
			}
	    	// For example, with len 100, a read of 60 followed by end of stream returns 60, not
	    	// -1.
	    	return (r < 0 && total == 0) ? -1 : total;
    }

    /**
     * Retrieves a copy of the current position of the given input stream
     * and places it in a byte array, which is set as the byte content of the target.
     *
     * @param target the object to which to copy the message.
     * @param in the source input stream from which to copy.
     * @param len the number of bytes to read from the stream.
     * if this number is < 0 then read until the end of the stream.
     * @throws IOException if there was a problem manipulating the input stream.
     */
    public static void setByteContentCopy(MessageContent target, InputStream in, int len) throws IOException, MessageConversionException{
    		byte[] copy = BytesMessageUtils.readBytes(in, len);
    	target.setBytesContent(copy);
    }
}
