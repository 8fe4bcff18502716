package com.raldevik.messaging.packagings.mtom;

import com.raldevik.messaging.messages.Message;

/**
 * This class represents each part of an MTOM message an implementation will include one XML Part followed by multiple binary parts.
 */
public interface MtomMessage extends Message
{

}
