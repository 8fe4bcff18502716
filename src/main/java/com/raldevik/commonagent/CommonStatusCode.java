/*
 * A fixed set of status codes. Each pairs a printable description with three flags: sender side,
 * authorization and bad document. The constructor is private, so the five constants here are the
 * only instances and can be compared by identity.
 */
package com.raldevik.commonagent;

public class CommonStatusCode {
    
    /**
     * BAD_REQUEST and UNSUPPORTED_MEDIA_TYPE carry the same flags (sender and bad document) and
     * differ only in description.
     */
    public static final CommonStatusCode BAD_REQUEST = new CommonStatusCode("Bad Request", true, false, true);
    public static final CommonStatusCode AUTH_FAILURE = new CommonStatusCode("Authorization failure", true, true, false);
    public static final CommonStatusCode UNSUPPORTED_MEDIA_TYPE = new CommonStatusCode("Unsupported Media Type", true, false, true);
    /**
     * RECEIVER_ERROR is the only constant whose sender flag is false.
     */
    public static final CommonStatusCode RECEIVER_ERROR = new CommonStatusCode("General Receiver Error", false, false, false);
    public static final CommonStatusCode SENDER_ERROR = new CommonStatusCode("General Sender Error", true, false, false);
    
    private String m_description;
    private boolean m_sender;
    private boolean m_authorization;
    private boolean m_badDocument;

    private CommonStatusCode(String desc, boolean isSender, boolean isAuthorization, boolean isBadDocument) {
       m_description = desc;
       m_sender = isSender;
       m_authorization = isAuthorization;
       m_badDocument = isBadDocument;
    }

    /**
     * Return a nice printable version of this object
     */
    public String toString() {
       return m_description;
    }

    public boolean isSender() {
       return m_sender;
    }

    public boolean isAuthorization() {
       return m_authorization;
    }

    public boolean isBadDocument() {
       return m_badDocument;
    }
}
