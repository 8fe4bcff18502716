/*
 * Represents one stored file, identified by a uri and a version, whose content comes from a cached
 * DocumentInstance, an in-memory stream, or a file named m_fileName inside m_directory. Included
 * files are kept per uri, and the inner finder resolves a uri to this file or to one of its direct
 * includes. writeFile copies the held content to disk and then closes and drops the stream, and
 * cleanup releases the cache and the stream once a collection is done with the file. moveFile
 * copies a file and all of its includes into another directory.
 */
package com.raldevik.util.storage.impl;

import com.raldevik.util.ByteOutputStream;
import com.raldevik.util.FileUtil;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.RewindableStream;
import com.raldevik.util.storage.PersistentFile;
import com.raldevik.util.storage.PersistentFileId;
import com.raldevik.util.storage.PersistentFileVersionException;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.digester.Digester;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlschema.XSUriFinder;
import com.raldevik.util.xmlschema.XSUriResource;
import com.raldevik.util.xmlschema.XSUriResourceSimple;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Element;

public class FileImpl implements PersistentFile, Cloneable
{
    private File m_directory;
    /** The input stream to be stored under the file name. */
    InputStream m_strm;
    private static TextManager errors = Package.errors;
    private PersistentFileId m_id;
    private String m_fileName;
    /**
     * Includes keyed by uri, so there is at most one file per uri and getIncludes and
     * createIncludeElement iterate in uri order.
     */
    private TreeMap m_includes = new TreeMap();
    private boolean m_bad;
    /**
     * When this has a source, getInputStream prefers it over m_strm and over the file on disk.
     */
    private DocumentInstance m_cachedDocument;

    public FileImpl(File directory, String url, int version, String docName, InputStream strm)
    {
        // Defaults to wrapping the stream in a RewindableStream, which writeFile needs in order to
        // copy the content to disk.
        this(directory, url, version, docName, strm, true);
    }

    public FileImpl(File directory, String url, int version, String docName, InputStream strm,
        boolean needsRewind)
    {
        m_id = new PersistentFileId(url, version);
        m_fileName = docName;
        m_directory = directory;
        setInputStream(strm, needsRewind);
    }

    /**
     * Rebuilds a file from an element of the form written by createElement; no stream is set, so
     * content is read from the disk file under fileName. The version stays 0 if the integer
     * attribute lookup yields null.
     */
    FileImpl(File directory, Digester digester, Element fileElm)
    {
        String uri = digester.getRequiredAttr(fileElm, null, "uri", "uri attr");
        int version = 0;
        Integer val = digester.getRequiredIntegerAttr(fileElm, null, "version", "version attr");
        if (val != null)
            version = val.intValue();
        m_id = new PersistentFileId(uri, version);
        m_fileName = digester.getRequiredAttr(fileElm, null, "fileName", "version attr");
        m_directory = directory;
    }

    /**
     * Used by moveFile: copies the id, name, stream and cached document but not the includes,
     * which moveFile adds back as copies in the new directory.
     */
    private FileImpl(File directory, FileImpl file)
    {
        m_bad  = file.m_bad;
        m_fileName  = file.m_fileName;
        m_id = file.m_id;
        m_directory = directory;
        m_strm = file.m_strm;
        m_cachedDocument = file.m_cachedDocument;
    }

    public PersistentFileId getId()
    {
        return m_id;
    }

    public String getUri()
    {
        return m_id.getUri();
    }

    public int getVersion()
    {
        return m_id.getVersion();
    }

    public Collection getIncludes()
    {
        return m_includes.values();
    }

    public void addInclude(PersistentFile file)
        throws PersistentFileVersionException
    {
        // A second file with the same uri must have the same version, or this throws; with an
        // equal version the first file is kept and the new one ignored.
        PersistentFile existing = (PersistentFile) m_includes.get(file.getUri());
        if (existing != null) {
            if (existing.getVersion() != file.getVersion()) {
                throw new PersistentFileVersionException(errors.getText("File-Persistent-Exception2",
                    new Object[] { new Integer(file.getVersion()), file.getUri(), getUri(),
                    new Integer(existing.getVersion())}));
            }
            // else - we already have the same file - don't store it again
        } else {
            m_includes.put(file.getUri(), file);
        }
    }

    public PersistentFile findInclude(String url)
    {
        return (PersistentFile) m_includes.get(url);
    }

    public XSUriFinder getFinder()
    {
        return new FileImplFinder();
    }

    public XSUriFinder getFinder(String alias)
    {
        return new FileImplFinder(alias);
    }

    public InputStream getInputStream()
        throws IOException
    {
        // Sources are tried in order: cached document source, held stream, then the disk file;
        // with none of them this throws.
        if (m_cachedDocument != null && m_cachedDocument.hasSource()) {
            return m_cachedDocument.getSourceStream();
        } else if (m_strm != null) {
             // A RewindableStream is rewound before being returned, so the same stream object is
             // handed out on every call.
             if (m_strm instanceof RewindableStream) {
                ((RewindableStream) m_strm).rewind(true);
            }
            return m_strm;
        } else if (m_fileName != null) {
            // A new stream is opened on each call here, and the caller must close it.
            return new FileInputStream(getFile());
        } else {
            throw new IOException(errors.getText("File-IOException3"));
        }
    }

    public DocumentInstance getDocumentInstance()
    {
        return m_cachedDocument;
    }

    public void setDocumentInstance(DocumentInstance doc)
    {
        m_cachedDocument = doc;
    }

    private File getFile()
    {
        return new File(m_directory, m_fileName);
    }

    InputStream setInputStream(InputStream strm, boolean needsRewind)
    {
        if (needsRewind) {
            // Close calls from readers of getInputStream are ignored, so the content stays
            // available; writeFile and cleanup turn this off before the real close.
            RewindableStream rstrm = new RewindableStream(strm, true);
            rstrm.setIgnoreClose(true);
            m_strm = rstrm;
        } else {
            m_strm = strm;
        }
        return m_strm;
    }

    String getFileName()
    {
        return m_fileName;
    }

    void writeFile()
        throws IOException
    {
        // Precondition: either a cached document or a rewindable stream must be present, else
        // IllegalStateException.
        if (m_cachedDocument == null && !(m_strm instanceof RewindableStream)) {
            throw new IllegalStateException(errors.getText("File-Illegal-Exception6"));
        }

        FileOutputStream out = new FileOutputStream(getFile());
        try {
            // Unlike getInputStream, the held stream wins over the cached document here.
            if (m_strm instanceof RewindableStream) {
                RewindableStream rstrm = (RewindableStream) m_strm;
                byte[] buf = new byte[4096];
                rstrm.rewind(false);
                rstrm.setIgnoreClose(false);
                int len;
                // Copies in 4096-byte chunks until read returns -1.
                while ((len = rstrm.read(buf, 0, 4096)) != -1) {
                    out.write(buf, 0, len);
                }
            } else if (m_cachedDocument != null) {
                ByteOutputStream.copyToStream(m_cachedDocument.getSourceStream(), out);
            }
        } finally {
            out.close ();
            // The stream is closed and dropped even if the copy failed, so later reads fall back
            // to the cached document or the disk file.
            if (m_strm != null) {
                m_strm.close();
                m_strm = null;
            }
        }
    }

    void setBad()
    {
        m_bad = true;
    }

    public void createElement(Element parent)
    {
        // Same attributes as read back by the Digester constructor.
        Element elm = DOM.createChildElement(parent, "http://namespace.raldevik.com/amf", "ap", "file");
        elm.setAttribute("uri", m_id.getUri());
        elm.setAttribute("version", "" + m_id.getVersion());
        elm.setAttribute("fileName", m_fileName);
    }

    public void createIncludeElement(Element parent)
    {
        // Writes a fileRef for this file holding refs to its direct includes only; each include
        // must be a FileImpl or the cast fails.
        Element elm = createRefElement(parent);
        elm = DOM.createChildElement(elm, "http://namespace.raldevik.com/amf", "ap", "includes");
        Iterator includes = m_includes.values().iterator();
        while (includes.hasNext()) {
            FileImpl file = (FileImpl) includes.next();
            file.createRefElement(elm);
        }
    }

    public Object clone()
    {
        try {
            // Shallow copy: the clone shares the includes map, stream and cached document with
            // this object.
            return super.clone();
        } catch (CloneNotSupportedException c) {
            throw new IllegalStateException("FileImpl.clone can not fail.");
        }
    }

    FileImpl cloneWithNewUri(String newUri)
    {
        FileImpl rval = (FileImpl) clone();
        // Only the id changes; the includes map remains shared with this file.
        rval.m_id = new PersistentFileId(newUri, m_id.getVersion());
        return rval;
    }

    private Element createRefElement(Element parent)
    {
        Element elm = DOM.createChildElement(parent, "http://namespace.raldevik.com/amf", "ap", "fileRef");
        elm.setAttribute("uri", m_id.getUri());
        elm.setAttribute("version", "" + m_id.getVersion());
        return elm;
    }

    private class FileImplFinder implements XSUriFinder {
        String m_alias;

        FileImplFinder() {
        }

        FileImplFinder(String alias) {
            m_alias = alias;
        }

        public InputStream getInputStream(String uri) throws IOException {
            // The alias lets a second uri name this same file.
            if (uri.equals(m_id.getUri()) || (m_alias != null && m_alias.equals(uri))) {
                return FileImpl.this.getInputStream();
            } else {
                // Only direct includes are resolved; a uri found only deeper in the include graph
                // gives an IOException.
                FileImpl include = (FileImpl) m_includes.get(uri);
                if (include != null) {
                    return include.getInputStream();
                } else {
                    throw new IOException(Package.errors.getFormatted("fileimpl-resource-not-found", uri));
                }
            }
        }

        public XSUriResource getResource(String uri) throws IOException {
            return new XSUriResourceSimple(uri, null, getInputStream(uri));
        }
    }

    void cleanup(FileCollectionImpl owner, boolean accepted) {
        // Files with a system uri keep their cached document but clear its source; all others drop
        // the cache entirely.
        if (m_id.isSystemUri()) {
            if (m_cachedDocument != null)
                m_cachedDocument.clearSource();
        } else {
            m_cachedDocument = null;
        }
        // An accepted file keeps its stream; otherwise the stream is really closed and dropped,
        // and a close failure is ignored.
        if (!accepted) {
            if (m_strm != null) {
                try {
                    if (m_strm instanceof RewindableStream) {
                        ((RewindableStream) m_strm).setIgnoreClose(false);
                    }
                    m_strm.close();
                    m_strm = null;
                } catch (IOException e) {
                    // give up on closing the stream - things are too far gone to continue
                    // with this PersistentFile - subsequent accesses to the underlying
                    // stream will probably cause exceptions, but we can't help that.
                }
            }
        }
    }

     public static FileImpl moveFile(File directory, FileImpl file) throws PersistentFileVersionException {
        TreeMap files = new TreeMap();
        return moveFile(directory, file, files);
    }

    private static FileImpl moveFile(File directory, FileImpl file, TreeMap files) throws PersistentFileVersionException {
        // files maps each id to its copy, so a file included from several places is copied only
        // once per move.
        FileImpl newFile = (FileImpl) files.get(file.getId());
        if (newFile == null) {
            newFile = new FileImpl(directory, file);
            try {
                // A copy failure is reported as a PersistentFileVersionException carrying both
                // paths and the cause.
                FileUtil.copy(file.getFile(), newFile.getFile());
            } catch (IOException i) {
                throw new PersistentFileVersionException(errors.getText("File-Persistent-Exception3",
                    new Object[] { file.getFile(), newFile.getFile(),  i, ObjectUtil.getResourceLoggingInfo()}));
            }

            // The copy is recorded before its includes are visited, so an include that leads back
            // to this id reuses the copy instead of recursing again.
            files.put(newFile.getId(), newFile);
            Iterator iter = file.getIncludes().iterator();
            while (iter.hasNext()) {
                FileImpl include = (FileImpl) iter.next();
                // Each include is copied into the same directory and attached by uri, so the
                // version checks of addInclude apply to the copies too.
                include = moveFile(directory, include, files);
                newFile.addInclude(include);
            }
        }
        return newFile;
    }
}
