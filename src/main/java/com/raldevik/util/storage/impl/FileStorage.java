package com.raldevik.util.storage.impl;

import com.raldevik.util.storage.PersistentStorage;
import com.raldevik.util.tracelogging.APLogManager;

import java.io.IOException;
import java.util.logging.Logger;

/**
*   A class implementing PersistentStorage by storing a document as a file
*   in a file based directory.  This class implements simple commit
*   semantics.
*
**/
public class FileStorage extends FileDirectory implements PersistentStorage
{
   /** The name of this class. */
    static final String CLASS_NAME = "com.raldevik.util.storage.impl.FileStorage";

    /** The Logger used to report messages associated with this class. */
    private static Logger logger = APLogManager.getLogger(CLASS_NAME);

    /**
    *   Create a file based storage mechanism using the given directory for the storage.
    *
    *   @param  dirName A String containing the directory where files are stored.
    *
    *   @throws IOException If directory is not a directory or unable to write to it.
    *
    **/
    public FileStorage (String dirName) throws IOException
    {
        // The directory must already exist and be writable. It is not created here.
        super(dirName);
    }

	/**
	 * Always true for file based storage.
	 */
	public boolean supportsFileCollections()
	{
		return true;
	}
}
