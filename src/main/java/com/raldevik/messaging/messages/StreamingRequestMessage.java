package com.raldevik.messaging.messages;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Interface to be implemented by transports that support streaming 
 *  access to the ingress request data.
 */
public interface StreamingRequestMessage {
  /**
   * Get the incoming request transport content as a stream which must be EXPLICITLY closed.
   * <p>
   * NB: Typically, the ingress transport may impose a read timeout on the incoming streamed 
   * data. Hence, the ingress-handling thread should not be held up doing arbitrary processing 
   * on the stream.  One recipe to do this is to open the stream, create a (Pipe)OutputStream
   * and then launch a work-thread to process the data physically retrieved from the InputStream.
   *  
   * @return A stream from which the data may be read.
   */
  InputStream getRequestStream() throws IOException;
}
