/*
 * Plugs .NET MTOM packaging into PackagingFactory. As a module, it registers itself on initialize,
 * then answers match queries for messages or media types by delegating to
 * DotNetMtomMessagePartList. unpack turns a matching message into that single-part list.
 */
package com.raldevik.messaging.packagings.mtom.dotnet;

import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.packagings.PackagingFactory;
import com.raldevik.messaging.packagings.PackagingProtocol;
import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;

import java.io.File;

public class DotNetMtomPackagingProtocol implements PackagingProtocol, ModmanModule
{
    public static final String NAME = "MTOM";

    public String getName() { return NAME; }

    /**
     * Returns this protocol on a match and null otherwise.
     */
    public PackagingProtocol match(Message message) throws MessageException
    {
        return DotNetMtomMessagePartList.match(message) ? this : null;
    }

    public PackagingProtocol match(MimeType mediaType) throws MessageException
    {
        return DotNetMtomMessagePartList.match(mediaType) ? this : null;
    }

    public MessagePartList unpack(Message message) throws MessageException
    {
        return DotNetMtomMessagePartList.create(message);
    }

    /**
     * Passes no content type, so the boundary is taken from the body and the first part is used as
     * the root.
     */
    public static MessagePartList create( File f) throws MessageException {
        return DotNetMtomMessagePartList.create( f, null);
    }

    public void initialize(IModmanBackplane backplane)
    {
        PackagingFactory.register(this);
    }

    public void initializationComplete(IModmanBackplane backplane)
    {
        // nothing to do here
    }

    public void destroy(IModmanBackplane backplane)
    {
        // nothing to do here
    }
}
