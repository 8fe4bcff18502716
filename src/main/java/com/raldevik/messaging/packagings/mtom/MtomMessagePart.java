/*
 * Joins the MTOM message and message part contracts into one part type.
 */
package com.raldevik.messaging.packagings.mtom;

import com.raldevik.messaging.messages.MessagePart;

public interface MtomMessagePart
        extends MtomMessage, MessagePart
{
}
