package com.raldevik.messaging.packagings.mime;

import com.raldevik.messaging.messages.MessageUtils;

public abstract class MimeUtils
  extends MessageUtils
{
  protected MimeUtils() { }

  // Public constants are listed in alphabetical order.

  public static final String CONTENT_ID = "Content-Id";
  public static final String CONTENT_LENGTH = "Content-Length";
  public static final String CONTENT_TE = "Content-Transfer-Encoding";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String MIME_VERSION = "MIME-Version";
  public static final String VERSION_1 = "1.0";

  /**
   * A missing header and a malformed one both give -1, so callers cannot tell them apart; "12"
   * gives 12, but "12 " gives -1.
   */
  public static int getContentLength(MimeMessage msg) {
    // This method retrieves the content length given the textual
    // string representation.  If there is an exception, -1 will be
    // returned.
    //
    int len;
    String lenstr = msg.getMimeHeader(CONTENT_LENGTH);
    if (lenstr == null)
      len = -1;
    else {
      try {
	len = Integer.parseInt(lenstr);
      } catch (NumberFormatException e) {
	len = -1;
      }
    }
    return len;
  }

  public static void setContentLength(MimeMessage msg, int len) {
    String lenstr = String.valueOf(len);
    msg.setMimeHeader(CONTENT_LENGTH, lenstr);
  }

}
