/*
 * Plugs MIME packaging into PackagingFactory: the module registers this protocol when it
 * initializes, and detection and unpacking are delegated to JavamailMessagePartList. match returns
 * this protocol for multipart messages or types and null otherwise.
 */
package com.raldevik.messaging.packagings.mime.javamail;

import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.packagings.PackagingFactory;
import com.raldevik.messaging.packagings.PackagingProtocol;
import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;

import java.io.File;

public class JavamailMimePackagingProtocol
    implements PackagingProtocol, ModmanModule
{
    public static final String NAME = "MIME";

    public String getName()
    {
        return NAME;
    }

    public PackagingProtocol match(Message message) throws MessageException
    {
        return JavamailMessagePartList.match(message) ? this : null;
    }

    public PackagingProtocol match(MimeType type) throws MessageException
    {
        return JavamailMessagePartList.match(type) ? this : null;
    }

    public MessagePartList unpack(Message message) throws MessageException
    {
        // Parsing failures surface as MessageException from JavamailMessagePartList.create.
        return JavamailMessagePartList.create(message);
    }
    
    public static MessagePartList create(File f) throws MessageException
    {
        return JavamailMessagePartList.create(f);
    }

    public void initialize(IModmanBackplane bp)
    {
        // Registration happens during module initialization; the two later lifecycle hooks do
        // nothing.
        PackagingFactory.register(this);
    }

    public void initializationComplete(IModmanBackplane bp)
    {
    }

    public void destroy(IModmanBackplane bp)
    {
    }
}
