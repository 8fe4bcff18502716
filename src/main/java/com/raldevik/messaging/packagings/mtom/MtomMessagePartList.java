/*
 * Marks a part list as belonging to an MTOM package.
 */
package com.raldevik.messaging.packagings.mtom;

import com.raldevik.messaging.messages.MessagePartList;

public interface MtomMessagePartList
        extends  MessagePartList
{
}
