package com.raldevik.util.storage.impl;

import com.raldevik.util.FileUtil;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.storage.PersistentDirectory;
import com.raldevik.util.storage.PersistentFileCollection;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xml.XMLCreator;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.IdentityTransformer;
import com.raldevik.util.xmlaccess.ParserFeatures;
import com.raldevik.util.xmlaccess.XSLTFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
*   A class implementing PersistentDirectory by storing a document as a file
*   in a file based directory.  This class implements simple commit
*   semantics.
*
**/
public class FileDirectory implements PersistentDirectory
{
    /** A string containing the fully qualified name of this class. */
    static final String CLASS_NAME = "com.raldevik.util.storage.impl.FileDirectory";

    /** The Logger used to report messages associated with this class. */
    private static Logger logger = APLogManager.getLogger(CLASS_NAME);

    /** A TextManager which will retrieve messages for this situation. */
    private static TextManager errors = Package.errors;

    /** The directory file object where all the documents are stored. */
    File m_directory;

    /**
     * Directory this one was created under through getDirectory; null for a root directory.
     */
    FileDirectory m_parent;

    /**
    *   Create a file based storage mechanism using the given directory for the storage.
    *
    *   @param  dirName A String containing the directory where files are stored.
    *
    *   @throws IOException If directory is not a directory or unable to write to it.
    *
    **/
    FileDirectory(String dirName) throws IOException
    {
        initialize(null, dirName, false);
    }

    /**
     * Creates a subdirectory of parent. The name is reduced to letters, digits and underscores
     * first, and the directory is created if it is missing.
     */
    FileDirectory(FileDirectory parent, String directory) throws IOException
    {
        String realDirectoryName = getRealDirectoryName(directory);

        initialize(parent, realDirectoryName, true);
    }

    /**
     * A missing directory is created only when create is true. A failed mkdirs is only logged; the
     * isDirectory check below then throws.
     */
    protected void initialize(FileDirectory parent, String dirName, boolean create)
        throws IOException
    {

        m_parent = parent;

        if (parent != null) {
            m_directory = new File(parent.getFileDirectory(), dirName);
            // dirName is replaced with the full path so that error messages name the real
            // location.
            dirName = m_directory.toString();
        } else {
            m_directory = new File(dirName);
        }

        // The root constructor passes create as false, so a missing root directory fails with an
        // IOException instead of being made.
        if (!m_directory.exists() && create) {
            if (!m_directory.mkdirs()) {
                logger.log(Level.INFO, "Can't create storage directory {0}.", m_directory.toString());
            } else {
                logger.log(Level.FINE, "Created new storage directory {0}.", m_directory.toString());
            }
        }

        if (!m_directory.isDirectory()) {
            throw new IOException(errors.getText("File-IOException", new Object[] { dirName }));
        }

        if (!m_directory.canWrite()) {
            throw new IOException(errors.getText("File-IOException2", new Object[] { dirName }));
        }
    }

    /**
    *   Returns a string describing where this storage collection lives. this may
    *   be simply an identifier if there is not a simple concept of where the documents live.
    *
    *   @return A String describing the storage collection.
    *
    **/
    public String getLocation()
    {
        return m_directory.toString();
    }

    /**
     * Path of docName itself, without the INPROGRESS, CURRENT, PREVIOUS or INITIAL prefix used for
     * stored documents.
     */
    public String getLocation(String docName)
    {
        File f = new File(m_directory, docName);
        return f.toString();
    }

    /**
    *   Returns the file directory used to store files for this PersistentDirectory.  The path returned
    *   may not be useable directly in creating a simple java File object (if the file system
    *   is accessed using a custom file system interface for example).
    *
    *   @return String representation of the file path of the directory used.
    *
    *   @throws UnsupportedOperationException If a file system directory may not be returned.
    *
    **/
    public String getFileDirectory() throws UnsupportedOperationException
    {
        // getCanonicalPath can throw IOException; it is reported as UnsupportedOperationException
        // to match the interface.
        try {
            return m_directory.getCanonicalPath();
        } catch (IOException e) {
            throw new UnsupportedOperationException();
        }
    }

    /**
    *   Remove this directory and everything in it.
    *
    **/
    public void clear()
    {
        FileUtil.recursiveRemove(this.m_directory);
    }

    /**
    *   Clear out all docs of the specified type in this directory.
    *
    *   @param  name A String containing the "type" of documents to delete this from this directory.
    *
    **/
    public void clear(String name)
    {
        // Versions that do not exist are skipped silently, because delete just returns false.
        new File(this.m_directory, "INPROGRESS." + name).delete ();
        new File(this.m_directory, "CURRENT." + name).delete ();
        new File(this.m_directory, "PREVIOUS." + name).delete ();
        new File(this.m_directory, "INITIAL." + name).delete ();
    }

    /**
     * Each call builds a new FileDirectory object, so calls with the same name do not share a
     * lock.
     */
    public PersistentDirectory getDirectory(String name)
        throws IOException
    {
        return new FileDirectory(this, name);
    }

    /**
    *   Get the document associated with this name from this directory using the
    *   default incremental parser features.
    *
    *   @param  name A String containing the name of the document.
    *
    *   @return A DocumentInstance containing the XML document.
    *
    *   @throws IOException If unable to read the file.
    *
    *   @throws SAXException If unable to convert the file to a DocumentInstance.
    *
    **/
    public DocumentInstance getDocument(String name)
        throws IOException, SAXException
    {
        return getDocument(name, ParserFeatures.AP_INCREMENTAL);
    }

    /**
    *   Get the document associated with this name from this directory using the
    *   passed parser features.
    *
    *   @param  name A String containing the name of the document.
    *
    *   @param  features ParserFeatures used for parsing of the file
    *
    *   @return A DocumentInstance containing the XML document.
    *
    *   @throws IOException If unable to read the file.
    *
    *   @throws SAXException If unable to convert the file to a DocumentInstance.
    *
    **/
    synchronized public DocumentInstance getDocument(String name, ParserFeatures features)
        throws IOException, SAXException
    {
        File inProgress = new File(this.m_directory, "INPROGRESS." + name);
        File current = new File(this.m_directory, "CURRENT." + name);
        File previous = new File(this.m_directory, "PREVIOUS." + name);
        File initial = new File(this.m_directory, "INITIAL." + name);
        // Read order: CURRENT, then INPROGRESS (new content whose rename to CURRENT failed), then
        // PREVIOUS, then INITIAL. This class reads and deletes INITIAL but never writes it.
        File[] inOrder =
        {
            current, inProgress, previous, initial
        }

        ;

        DocumentInstance doc = null;
        ArrayList exceptions = null;
        // The first version that parses is returned. A failed read or parse is recorded, and the
        // next version is tried.
        for (int i = 0; i < inOrder.length; i++) {
            if (inOrder[i].exists()) {
                FileInputStream inStrm = null;
                try {
                    inStrm = new FileInputStream(inOrder[i]);
                    doc = DocumentInstanceFactory.create(inStrm, "UTF-8", false, features);
                    return doc;
                } catch (IOException e) {
                    if (exceptions == null) {
                        exceptions = new ArrayList();
                    }
                    exceptions.add(e);
                    doc = null;
                } catch (SAXException s) {
                    if (exceptions == null) {
                        exceptions = new ArrayList();
                    }
                    exceptions.add(s);
                    doc = null;
                } finally {
                    if (inStrm != null) {
                        // This runs even after the return above. An IOException from close
                        // propagates to the caller.
                        inStrm.close();
                    }
                }
            }
        }

        // When no version exists, exceptions stays null and null is returned. The method throws
        // only if some version existed and none could be read.
        if (doc == null && exceptions != null) {
            StringBuffer exclist = new StringBuffer();
            exclist.append("Unable to read any version of file ");
            exclist.append(name);
            exclist.append(" because of the following exceptions:\n");
            for (int i = 0; i < exceptions.size(); i++) {
                Throwable t = (Throwable) exceptions.get(i);
                exclist.append(t.getMessage());
                exclist.append("\n");
            }
            throw new IOException(exclist.toString());
        }
        return doc;
    }

    /**
    *   Stores a dom document under a given name in this directory.
    *
    *   @param  name A String to use to name the stored document.
    *
    *   @param  doc A XMLCreator providing the document.
    *
    *   @throws IOException If unable to write the file.
    *
    **/
    synchronized public void putDocument(String name, XMLCreator doc)
        throws IOException, TransformerException
    {
        // Synchronized per instance only. Two FileDirectory objects for the same directory do not
        // exclude each other.
        putDocumentInternal(name, doc);
    }

    /**
    *   Stores a dom document under a given name in this directory.
    *
    *   @param  name A String to use to name the stored document.
    *
    *   @param  doc A DocumentInstance providing the document to be stored.
    *
    *   @throws IOException If unable to write the file.
    *
    **/
    synchronized public void putDocument(String name, DocumentInstance doc)
        throws IOException, TransformerException
    {
        putDocumentInternal(name, doc.getDOM().getDocumentElement());
    }

    /**
    *   Stores a dom document under a given name in this directory.
    *
    *   @param  name A String to use to name the stored document.
    *
    *   @param  doc A Node providing the document to be stored.
    *
    *   @throws IOException If unable to write the file.
    *
    **/
    synchronized public void putDocument(String name, Node doc)
        throws IOException, TransformerException
    {
        putDocumentInternal(name, doc);
    }

    /**
    *   Internal method used by putDocument to store either a Node
    *   or an Creator.
    *
    **/
    private void putDocumentInternal(String name, Object doc)
        throws IOException, TransformerException
    {
        // Write protocol: write INPROGRESS, delete PREVIOUS, rename CURRENT to PREVIOUS, then
        // rename INPROGRESS to CURRENT. An older complete version stays on disk until the new one
        // is written.
        File inProgress = new File(this.m_directory, "INPROGRESS." + name);
        File current = new File(this.m_directory, "CURRENT." + name);
        File previous = new File(this.m_directory, "PREVIOUS." + name);

        boolean failure = false;

        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "Storing a new copy of the document {0} in {1}.",
                new Object[] { name, this.m_directory });

        // A stale INPROGRESS that cannot be deleted only sets the flag. The stream below still
        // overwrites it, and the IOException is thrown at the end.
        if (inProgress.exists() && !inProgress.delete()) {
            logger.log(Level.INFO, "Can't delete inProgress version of {0} - {1}",
                new Object[] { name, inProgress });
            failure = true;
        }

        // If opening fails, the exception propagates at once and no existing version has been
        // touched.
        FileOutputStream outFile =  new FileOutputStream(inProgress);

        try {
            // Only XMLCreator and Node reach here from the putDocument overloads. Any other type
            // leaves INPROGRESS empty.
            if (doc instanceof XMLCreator) {
                XMLCreator xc = (XMLCreator) doc;
                outFile.write(xc.toBytes());
            } else if (doc instanceof Node) {
				IdentityTransformer transform = XSLTFactory.newIdentityTransformer();
				outFile.write(transform.transformToBytes((Node) doc));
            }
        } catch (IOException i) {
            logger.log(Level.SEVERE,
                "IO Error writing to inProcess version of {0} : {1} ({2}) - {3}",
                new Object[] { name, inProgress, i, ObjectUtil.getResourceLoggingInfo()});
            // The partial INPROGRESS is removed so that getDocument does not fall back to it.
            // CURRENT and PREVIOUS are untouched.
            outFile.close();
            inProgress.delete ();
            throw i;
        } catch (TransformerException t) {
            logger.log(Level.SEVERE, "Transformer exception writing to inProcess version of {0} : {1} - {2}",
                new Object[] { name, inProgress, t });
            outFile.close();
            inProgress.delete ();
            throw t;
        }

        outFile.close ();

        // PREVIOUS has to be gone before CURRENT is renamed onto it, since File.renameTo may fail
        // when the target exists.
        if (previous.exists() && !previous.delete()) {
            logger.log(Level.INFO, "Can't delete previous version of {0} - {1}",
                new Object[] { name, previous });
            failure = true;
        }

        if (current.exists() && !current.renameTo(previous)) {
            logger.log(Level.INFO, "Can't rename current version of {0} - {1} to previous {2}",
                new Object[] { name, current, previous });
            failure = true;
        }

        // If this rename fails after CURRENT has become PREVIOUS, there is no CURRENT, so
        // getDocument reads the new content from INPROGRESS.
        if (!inProgress.renameTo(current)) {
            logger.log(Level.INFO, "Can't rename inProgress version of {0} - {1} to current {2}",
                new Object[] { name, inProgress, current });
            failure = true;
        }

        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, !failure
                ? "Done storing a new copy of the document {0} in {1}."
                : "Failures trying to store a new copy of the document {0} in {1}.",
                new Object[] { name, this.m_directory });

        // Every step is attempted even after an earlier failure, and then a single IOException
        // reports them all.
        if (failure)
            throw new IOException("Failures trying to store a new copy of the document "
                + name + " in " + this.m_directory + ".");
    }

    public PersistentFileCollection createFileCollection(String name, String subDirectory)
    {
        return new FileCollectionImpl(this, name, subDirectory);
    }

    public PersistentFileCollection openFileCollection(Element doc)
    {
        try {
            return new FileCollectionImpl(this, doc);
        } catch (Exception e) {
            // Any failure while reading the element is rethrown unchecked.
            throw new IllegalStateException(errors.getText("File-Illegal-Exception5", new Object[] { e }));
        }
    }

    /**
     * Returns the File as constructed, not its canonical path.
     */
    public File getFileObject() {
        return m_directory;
    }

    /**
     * Every character other than a letter, digit or '_' becomes '_'. For example "a/b.c" gives
     * "a_b_c", so the name cannot add separators or leave the parent.
     */
    protected String getRealDirectoryName(String dirId)
    {
        char[] name = dirId.toCharArray();
        for (int i = 0; i < name.length; i++) {
            if (!Character.isLetterOrDigit(name[i]) && name[i] != '_') {
                name[i] = '_';
            }
        }

        return new String(name);
    }
}
