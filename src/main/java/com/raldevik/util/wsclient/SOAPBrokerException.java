package com.raldevik.util.wsclient;

import com.raldevik.util.ExceptionWithCause;
import com.raldevik.util.soap.FaultConvertable;
import com.raldevik.util.soap.SOAPCreator;
import com.raldevik.util.xml.QName;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.ParserFeatures;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Thrown when errors occur during SOAP broker processing.
 * Error information includes an internal int reason for
 * the type of error that occurred, a short error description,
 * an exception object (optional), and a long freeform text
 * string (optional).
 */
public class SOAPBrokerException extends ExceptionWithCause implements FaultConvertable
{

    // constants
    /**
     * A reason code for a request document that can not be turned into a DOM tree.
     */
    public static final int REQUEST_DOCUMENT_ERROR = 0;
    /**
     * A reason code for a reply document that can not be turned into a DOM tree.
     */
    public static final int REPLY_DOCUMENT_ERROR = 1;
    /**
     * A reason code for a failed attempt at sending a request.
     */
    public static final int REQUEST_SEND_FAILED = 2;
    /**
     * A reason code for an empty reply.
     */
    public static final int EMPTY_REPLY = 3;
    /**
     * A reason code for a failed attempt at reading a reply.
     */
    public static final int FAILED_READING_REPLY = 4;
    /**
     * A reason code for a failed login
     */
    public static final int UNAUTHORIZED = 5;
    /**
     * A reason code for a failed connection.
     */
    public static final int CANNOT_CONNECT = 6;
    /**
     * A reason code for a connection reset by peer.
     */
    public static final int CONNECTION_RESET = 7;
    /**
     * A reason code for an HTTP error.
     */
    public static final int HTTP_ERROR = 8;
    /**
     * A reason code for a failed credential application.
     */
    public static final int CRED_APPL_ERROR = 9;


    /**
     * Human-readable reason descriptions.
     */
    private static final String reasons[] =
    {
        "failed to convert the String request document into a DOM tree",
        "failed to convert the String reply document into a DOM tree",
        "failed sending the request",
        "received an empty reply",
        "failed reading the reply",
        "failed to authenticate using the session credentials",
        "cannot establish a connection",
        "connection reset by peer",
        "received an HTTP error code",
        "failed to apply application-level credentials",
    };

    /**
     * Fault code strings.
     */
    public static final String FAULTCODE_REQUEST_DOCUMENT_ERROR = "RequestDocumentError";
    public static final String FAULTCODE_REPLY_DOCUMENT_ERROR = "ReplyDocumentError";
    public static final String FAULTCODE_REQUEST_SEND_FAILED = "SendFailed";
    public static final String FAULTCODE_EMPTY_REPLY = "EmptyReply";
    public static final String FAULTCODE_FAILED_READING_REPLY = "FailedReadingReply";
    public static final String FAULTCODE_UNAUTHORIZED = "Unauthorized";
    public static final String FAULTCODE_CANNOT_CONNECT = "CannotConnect";
    public static final String FAULTCODE_CONNECTION_RESET = "ConnectionReset";
    public static final String FAULTCODE_HTTP_ERROR = "HTTPError";
    public static final String FAULTCODE_CRED_APPL_ERROR = "CredentialApplicationError";

    /**
     * Indexed by reason code, like reasons. Both arrays must keep the order of the constants 0 to
     * 9, and a new code needs an entry in each.
     */
    private static final String faultCodes[] =
    {
        FAULTCODE_REQUEST_DOCUMENT_ERROR,
        FAULTCODE_REPLY_DOCUMENT_ERROR,
        FAULTCODE_REQUEST_SEND_FAILED,
        FAULTCODE_EMPTY_REPLY,
        FAULTCODE_FAILED_READING_REPLY,
        FAULTCODE_UNAUTHORIZED,
        FAULTCODE_CANNOT_CONNECT,
        FAULTCODE_CONNECTION_RESET,
        FAULTCODE_HTTP_ERROR,
        FAULTCODE_CRED_APPL_ERROR,
    };

    // public constructor, reason has not text
    /**
     * Create an instance with no text, Exception object, or freeform
     * error information, and a reason value.
     *
     * @param reason a "reason" code
     */
    public SOAPBrokerException(int reason)
    {
        // Has no cause and no error information, so asFaultDetail returns null unless
        // setErrorInformation is called.
        this(null, reason);
    }

    // public constructor, with Exception object and reason
    /**
     * Create an instance with a caused exception and a reason value.
     *
     * @param e the Exception argument
     * @param reason a "reason" code
     */
    public SOAPBrokerException(Exception e, int reason)
    {
        // The empty message is never shown, since getMessage is overridden to return the reason
        // text.
        super("", e);
        this.reason = reason;
    }

    // getMessage
    /**
     * Get the human-readable reason description for the error.
     *
     * @return human readable error string
     */
    public String getMessage()
    {
        return reasonToString(reason);
    }
    
    public int getReason()
    {
        return reason;
    }

    // reasonToString
    /**
     * Convert a reason number into a String presentation.
     *
     * @param reason a "reason" code
     * @return the human-readable reason description for that code
     */
    public String reasonToString(int reason)
    {
        // Unknown codes still yield text instead of an index error; for example, reason 42 gives
        // "reason=42".
        return
            (reason >= 0 && reason < reasons.length)
                ? reasons[reason]
                : "reason=" + reason;
    }

    // setErrorInformation
    /**
     * Set additional error information
     *
     * @param input some free-form additional error information
     */
    public void setErrorInformation(String input)
    {
        errorInfo = input;
    }

    // getErrorInformation
    /**
     * Get the additional error information string.
     *
     * @return additional error information
     */
    public String getErrorInformation()
    {
        return errorInfo;
    }

    //
    // implements FaultConvertable
    //

    /**
     * Returns a fault code representation of this exception.
     *
     * @return a QName object for a fault code
     */
    public QName asFaultCode()
    {
        return getFaultCode();
    }

    // getFaultCode
    /**
     * SOAPBrokerException is always a "client" FaultCode
     */
    public QName getFaultCode()
    {
        // The code is always in the SOAP 1.1 envelope namespace with a Client prefix. Reason 3
        // gives "Client.EmptyReply", and any out-of-range code gives "Client.Invalid".
        String code = "Client.";
        if (reason >= 0 && reason < faultCodes.length)
            code += faultCodes[reason];
        else
            code += "Invalid";

        return new QName("http://schemas.xmlsoap.org/soap/envelope/", code);
    }

    /**
     * Returns a fault string representation of this exception.
     *
     * @return a human-readable String
     */
    public String asFaultReason()
    {
        return getFaultString();
    }

    // getFaultString
    /**
     * Return the human-readable String as the fault string description.
     */
    public String getFaultString()
    {
        return reasonToString(reason);
    }

    /**
     * Returns a fault detail representation of this exception:
     * the additional error information and the stack trace of the cause,
     * or null if neither is present.
     *
     * @return a human-readable String
     */
    public String asFaultDetail()
    {
        String detail = null;
        
        // errorInfo comes first, then the cause's stack trace after a newline. With neither, the
        // result is null and asSoapFault writes no detail element.
        if (errorInfo != null)
            detail = errorInfo;
        
        if (super.getCause() != null)
        {
            CharArrayWriter cc = new CharArrayWriter();
            super.getCause().printStackTrace(new PrintWriter(cc));
            
            if (detail == null)
                detail = cc.toString();
            else
                detail += "\n" + cc.toString();
        }

        return detail;
    }

    // toSoapFaultString
    /**
     * Converts itself to a SOAP fault, including the detail section
     * when there is detail information.
     *
     * @return String representing a SOAP fault
     */
    public String toSoapFaultString()
    {
        // Always asks for the fullest fault and, unlike toSoapFaultDocumentInstance, does not fall
        // back to smaller forms.
        return asSoapFault(FAULT_DETAIL).getBuffer().toString();
    }

    // toSoapFaultDocumentInstance
    /**
     * Convert to a SoapFault deconstructed DocumentInstance.
     * @return a deconstructed SOAP fault document instance
     */
    public DocumentInstance toSoapFaultDocumentInstance()
    {
        // Tries each level from fullest to barest and keeps the first one that parses. Detail or
        // reason text that breaks parsing therefore does not stop a fault being returned. If even
        // the bare Client fault fails, the result is null.
        DocumentInstance doc = toSoapFaultDocumentInstance(FAULT_DETAIL);
        if (doc == null)
        {
            doc = toSoapFaultDocumentInstance(FAULT_REASON);
            if (doc == null)
                doc = toSoapFaultDocumentInstance(FAULT_CODE);
            if (doc == null)
                doc = toSoapFaultDocumentInstance(FAULT_EMPTY);
        }
        return doc;
    }


    // toSoapFaultDocumentInstance
    /**
     * Convert to a SoapFault document.
     * @return a deconstructed SOAP fault document instance
     */
    private DocumentInstance toSoapFaultDocumentInstance(int level)
    {
        try
        {
            String fault = asSoapFault(level).getBuffer().toString();
            // The fault is built as text and parsed back. Any failure yields null so the caller
            // can drop down a level.
            return DocumentInstanceFactory.create(fault, false, ParserFeatures.AP_COMPLETE);
        }
        catch (Exception e)
        {
            return null;
        }
    }


    // asSoapFault
    /**
     * Convert to a SoapFault document.
     * @return a SOAPCreator holding the SOAP fault
     */
    private SOAPCreator asSoapFault(int level)
    {
        String detail = null;
        String reason = null;
        QName code = null;
        // The cases fall through on purpose. FAULT_DETAIL fills detail, reason and code;
        // FAULT_REASON fills reason and code; FAULT_CODE fills only the code. FAULT_EMPTY sets
        // just a plain Client code. The local reason hides the field of the same name.
        switch (level)
        {
        case FAULT_DETAIL:
            detail = asFaultDetail();
        case FAULT_REASON:
            reason = getFaultString();
        case FAULT_CODE:
            code = getFaultCode();
            break;
        case FAULT_EMPTY:
            code = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client");
            break;
        }

        SOAPCreator rval = new SOAPCreator(SOAPCreator.SOAP1_1);

        // The detail form is used only when a detail string exists.
        if (detail != null)
            rval.createFaultDetail(code, reason, detail);
        else
            rval.createFault(code, reason);

        return rval;
    }

    public void addFaultDetailInfo(SOAPCreator creator)
    {
    }

    public void addFaultDetailInfo(Node n)
    {
    }

    /**
     * The levels run from the most content to the least. They are used only by asSoapFault and
     * toSoapFaultDocumentInstance.
     */
    private static final int FAULT_DETAIL = 1;
    private static final int FAULT_REASON = 2;
    private static final int FAULT_CODE = 3;
    private static final int FAULT_EMPTY = 4;


    // instance data
        // description reason
        private int reason;

        // free-form error information
        private String errorInfo;
}
