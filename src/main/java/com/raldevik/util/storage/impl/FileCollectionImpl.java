/*
 * Keeps a versioned collection of stored files, each identified by URI and version, grouped under
 * top-level files that carry their includes, and can save itself to an XML index document and
 * rebuild itself from one. A committed collection cannot be changed; newVersion gives an
 * uncommitted successor linked to it. Files enter that successor by import or through collectors
 * that resolve URIs while documents are read. commit builds the index and locks the collection,
 * and reclaimFiles then deletes files on disk that the other version no longer needs. m_filesInUse
 * holds on-disk names so that new names clash with neither this version nor the previous one.
 */
package com.raldevik.util.storage.impl;

import com.raldevik.util.ObjectUtil;
import com.raldevik.util.StringUtil;
import com.raldevik.util.storage.PersistentFile;
import com.raldevik.util.storage.PersistentFileCollection;
import com.raldevik.util.storage.PersistentFileCollector;
import com.raldevik.util.storage.PersistentFileId;
import com.raldevik.util.storage.PersistentFileVersionException;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.wsdl.WSDLReader;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.digester.Digester;
import com.raldevik.util.xml.digester.StandardDigester;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.ParserFeatures;
import com.raldevik.util.xmlaccess.utils.ErrorList;
import com.raldevik.util.xmlschema.XSSchemaFactory;
import com.raldevik.util.xmlschema.XSUriFinder;
import com.raldevik.util.xmlschema.XSUriResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FileCollectionImpl
  implements PersistentFileCollection
{
  /**
   * Also forms the system property key read in the static block for the iteration limit.
   */
  private static final String        CLASS_NAME = "com.raldevik.util.storage.impl.FileCollectionImpl";
  private static final Logger        logger     = APLogManager.getLogger(CLASS_NAME);
  private static TextManager errors = Package.errors;
  private FileDirectory       m_pDirectory;
  private String              m_name;
  private String              m_subDir;
  private File                m_directory;
  /**
   * Top-level files keyed by URI; their includes live only in m_files.
   */
  private TreeMap m_toplevel = new TreeMap();
  /**
   * Every file, top-level or included, keyed by PersistentFileId (URI plus version), so one URI
   * can appear at several versions.
   */
  private TreeMap m_files    = new TreeMap();
  /**
   * Stays 0 unless read from an index; a successor gets its predecessor's value plus one.
   */
  private int                 m_version;
  /**
   * Maximum number of candidate names getNextFileName tries before giving up.
   */
  private static final int    ITERATION_LIMIT;

  /**
   * Previous version, set only in an uncommitted successor and cleared by reclaimFiles.
   */
  private FileCollectionImpl  m_oldVersion;
  /**
   * URI-to-file map of what collectors have resolved in this version; created only by the
   * successor constructor and dropped on commit.
   */
  private TreeMap             m_currentFiles;
  private TreeSet             m_filesInUse = new TreeSet();
  /**
   * Counter appended to m_name for new file names; it only grows, so rejected numbers are never
   * retried.
   */
  private int                 m_fileIndex;
  private ArrayList           m_collectors;
  /**
   * True from the public constructors and after commit; mutators throw IllegalStateException when
   * it is set and successor-only operations when it is not.
   */
  private boolean             m_committed;

  static final String          INDEX_TAG          = "index";
  static final String          NAME_TAG           = "name";
  static final String          SUBDIR_TAG         = "subDirectory";
  static final String          FILES_TAG          = "files";
  static final String          FILE_TAG           = "file";
  static final String          FILE_REF_TAG       = "fileRef";
  static final String          TOP_LEVEL_TAG      = "topLevelFiles";
  static final String          INCLUDES_TAG       = "includes";
  static final String          URI_TAG            = "uri";
  static final String          VERSION_TAG        = "version";
  static final String          FILENAME_TAG       = "fileName";

  /**
   * Reads the limit from the system property; a missing, empty or non-numeric value keeps 100000,
   * while "500" gives 500.
   */
  static
  {
    int limit = 100000;
    String limitProperty =
      System.getProperty(CLASS_NAME +
        ".ITERATION_LIMIT");

    if (limitProperty != null && limitProperty.length() != 0)
    {
      try
      {
        limit = Integer.parseInt(limitProperty);
      }
      catch (Exception e)
      {
      }
    }
    ITERATION_LIMIT = limit;
  }

  /**
   * Creates an empty committed collection at version 0; m_currentFiles and m_collectors stay null
   * here.
   */
  public FileCollectionImpl(FileDirectory directory, String name,
      String subDirectory) throws UnsupportedOperationException
  {
    m_pDirectory = directory;
    m_subDir = subDirectory;
    m_name = name;
    initializeDirInfo();
    m_committed = true;
  }

  /**
   * Builds an uncommitted successor one version above oldVersion, sharing the same parent
   * directory.
   */
  private FileCollectionImpl(FileDirectory directory, String name,
      String subDirectory, FileCollectionImpl oldVersion)
  {
    m_pDirectory = directory;
    m_name = name;
    m_subDir = subDirectory;
    m_version = oldVersion.m_version + 1;
    m_oldVersion = oldVersion;
    m_currentFiles = new TreeMap();
    m_collectors = new ArrayList();
    initializeDirInfo();
  }

  /**
   * Rebuilds a committed collection from a saved index element, throwing DocumentException if it
   * is malformed.
   */
  public FileCollectionImpl(FileDirectory directory, Element doc)
      throws UnsupportedOperationException, DocumentException
  {
    m_pDirectory = directory;
    readIndexDocument(doc);
    m_committed = true;
  }

  /**
   * The sub-directory is resolved inside the directory's base path and created if absent; mkdir
   * creates only the last level.
   */
  private void initializeDirInfo()
  {
    m_directory = new File(m_pDirectory.getFileDirectory());
    if (m_subDir != null)
    {
      m_directory = new File(m_directory, m_subDir);
      m_directory.mkdir();
    }
  }
  public PersistentFile getTopLevelFile(String url)
  {
    return (PersistentFile) m_toplevel.get(url);
  }
  /**
   * Returns the map's live values view, ordered by URI.
   */
  public Collection getAllTopLevelFiles()
  {
    return m_toplevel.values();
  }
  public PersistentFile importTopLevelFile(PersistentFile pFile)
      throws PersistentFileVersionException
  {
    return doImportTopLevelFile(pFile, null);
  }
  public PersistentFile importRenameTopLevelFile(PersistentFile pFile,
      String newUri) throws PersistentFileVersionException
  {
    return doImportTopLevelFile(pFile, newUri);
  }
  /**
   * The version check runs before any move, so a conflicting file is rejected before it is
   * touched. When uri is given, the rest of the import works on the clone returned by
   * cloneWithNewUri.
   */
  private PersistentFile doImportTopLevelFile(PersistentFile pFile,
      String uri) throws PersistentFileVersionException
  {
    if (m_committed)
      throw new IllegalStateException("importTopLevelFile called on committed collection");

    // True only in a successor whose sub-directory differs from its predecessor's, for example "a"
    // versus "b".
    boolean moveFiles = m_oldVersion != null &&
      !StringUtil.compareStrings(m_subDir, m_oldVersion.m_subDir);
    FileImpl file = (FileImpl) pFile;

    if (uri != null)
    {
      file = file.cloneWithNewUri(uri);
    }

    PersistentFile existing = getTopLevelFile(file.getUri());

    // A URI may be imported again only at the same version, in which case the map entry is
    // replaced.
    if (existing != null && existing.getVersion() != file.getVersion())
    {
      throw new PersistentFileVersionException(errors.getText(
          "File-Persistent-Exception", new Object[]
          {
              new Integer(file.getVersion()),
              file.getUri(),
              file.getUri(),
              new Integer(existing.getVersion())
          }));
    }
    if (moveFiles)
    {
      file = FileImpl.moveFile(m_directory, file);
    }
    m_toplevel.put(file.getUri(), file);
    addFile(file);
    // Includes are registered as files but not as top-level entries.
    Iterator includes = file.getIncludes().iterator();
    while (includes.hasNext())
    {
      FileImpl include = (FileImpl) includes.next();

      addFile(include);
    }
    return file;
  }
  /**
   * Recording the file name keeps getNextFileName from reusing it and tells reclaimFiles what this
   * version occupies.
   */
  private void addFile(FileImpl file)
  {
    m_files.put(file.getId(), file);
    m_filesInUse.add(file.getFileName());
  }
  /**
   * Each collector gathers one top-level file and its includes; it is kept so reclaimFiles can
   * clean it up.
   */
  public PersistentFileCollector getCollector(XSUriFinder defaultFinder)
  {
    if (m_committed)
      throw new IllegalStateException(errors
          .getText("File-Illegal-Exception"));

    CollectorImpl rval = new CollectorImpl(defaultFinder);

    m_collectors.add(rval);
    return rval;
  }
  /**
   * The successor keeps this name; a different sub-directory makes later imports move files.
   */
  public PersistentFileCollection newVersion(String subDirectory)
  {
    if (!m_committed)
    {
      throw new IllegalStateException(errors
          .getText("File-Illegal-Exception2"));
    }
    return new FileCollectionImpl(m_pDirectory, m_name, subDirectory, this);
  }
  /**
   * The index is built before locking. Each file is then cleaned with the accepted flag set, and
   * m_collectors is kept for reclaimFiles.
   */
  public DocumentInstance commit() throws IOException, TransformerException
  {
    if (m_committed)
    {
      throw new IllegalStateException(errors
          .getText("File-Illegal-Exception3"));
    }
    DocumentInstance doc = getIndexDocument();

    m_committed = true;

    // Clean up what state we can.
    Iterator files = m_files.values().iterator();

    while (files.hasNext())
    {
      FileImpl file = (FileImpl) files.next();

      file.cleanup(this, true);
    }
    m_currentFiles = null;
    return doc;
  }
  /**
   * Expected layout: an index root with name, version and optional subDirectory attributes; first
   * child files holding file elements; next sibling topLevelFiles holding fileRef elements, each
   * optionally wrapping includes. Files must be read before references, because processFileRef
   * looks them up in m_files. The digester collects errors and they are thrown together at the
   * end.
   */
  private void readIndexDocument(Element root) throws DocumentException
  {
    Digester digester = new StandardDigester();

    if (!DOM.isNodeNamed(root, "http://namespace.raldevik.com/amf", INDEX_TAG))
    {
      throw new DocumentException("Starting element if named " + root.getNodeName()
        + ". Expecting ap:" + INDEX_TAG);
    }
    m_name = digester.getRequiredAttr(root, null, NAME_TAG, "index name");
    Integer verValue = digester.getRequiredIntegerAttr(root, 
      null, VERSION_TAG, "index version");
    String subDir = root.getAttribute(SUBDIR_TAG);

    m_subDir = subDir;
    // DOM getAttribute returns an empty string for a missing attribute, so both cases mean no
    // sub-directory.
    if (m_subDir == null || m_subDir.length() == 0)
    {
      m_subDir = null;
    }
    // Must follow setting m_subDir, because the file elements below are resolved against
    // m_directory.
    initializeDirInfo();
    // A missing or invalid version is recorded as a digester error and leaves the version at 0.
    if (verValue != null)
    {
      m_version = verValue.intValue();
    }
    Element filesElm = DOM.getFirstChildElement(root);

    if (digester.checkRequiredChildElement(root, filesElm,
      "http://namespace.raldevik.com/amf", FILES_TAG, "file collection"))
    {
      Element fElm;

      for (fElm = DOM.getFirstChildElement(filesElm); fElm != null; fElm = DOM
          .getNextElement(fElm))
      {
        if (digester.checkRequiredChildElement(filesElm, fElm,
          "http://namespace.raldevik.com/amf", FILE_TAG, "file element"))
        {
          FileImpl file = new FileImpl(m_directory, digester, fElm);

          addFile(file);
        }
      }
      // The topLevelFiles element must be the sibling directly after files, and it is only looked
      // for when files is present.
      Element topLevelElm = DOM.getNextElement(filesElm);

      if (digester.checkRequiredChildElement(root, topLevelElm,
        "http://namespace.raldevik.com/amf", TOP_LEVEL_TAG, "top level files"))
      {
        for (fElm = DOM.getFirstChildElement(topLevelElm); fElm != null; fElm = DOM
            .getNextElement(fElm))
        {
          if (digester.checkRequiredChildElement(topLevelElm, fElm,
            "http://namespace.raldevik.com/amf", FILE_REF_TAG,
            "top level file reference"))
          {
            FileImpl file = processFileRef(digester, fElm);

            if (file != null)
            {
              m_toplevel.put(file.getUri(), file);
              processIncludes(digester, fElm, file);
            }
          }
        }
      }
    }
    if (digester.hasErrors())
    {
      throw new DocumentException(digester.getErrorList().toString());
    }
  }

  /**
   * Only the first child of a fileRef is examined, and it must be an includes element.
   */
  private void processIncludes(Digester digester, Element elm,
      FileImpl file)
  {
    Element includeElm = DOM.getFirstChildElement(elm);

    if (includeElm != null)
    {
      if (digester.checkRequiredChildElement(elm, includeElm,
        "http://namespace.raldevik.com/amf", INCLUDES_TAG, "include tag"))
      {
        Element fElm;

        for (fElm = DOM.getFirstChildElement(includeElm); fElm != null; fElm = DOM
            .getNextElement(fElm))
        {
          if (digester.checkRequiredChildElement(includeElm, fElm,
            "http://namespace.raldevik.com/amf", FILE_REF_TAG,
            "included file reference"))
          {
            FileImpl includeFile = processFileRef(digester, fElm);

            if (includeFile != null)
            {
              // A failing addInclude is reported as a digester error instead of thrown, so parsing
              // continues and the error surfaces at the end.
              try
              {
                file.addInclude(includeFile);

              }
              catch (Exception e)
              {
                digester.reportError(ErrorList.ERROR, fElm, e, errors
                    .getText("File-digester-reportError"),
                  new Object[]
                    { file.getUri(), includeFile.getUri() });
              }
            }
          }
        }
      }

    }
  }
  /**
   * Matches URI and version exactly: uri="a.xsd" version="2" finds only the file stored with id
   * (a.xsd, 2). Returns null and records an error when no such file was declared in the files
   * section.
   */
  private FileImpl processFileRef(Digester digester, Element fileElm)
  {
    String uri = digester.getRequiredAttr(fileElm,
      null, URI_TAG, "uri");
    Integer val = digester.getRequiredIntegerAttr(fileElm,
      null, VERSION_TAG, "version");
    int version = 0;

    if (val != null)
    {
      version = val.intValue();
    }

    PersistentFileId id = new PersistentFileId(uri, version);
    FileImpl rval = (FileImpl) m_files.get(id);

    if (rval == null)
    {
      digester.reportError(ErrorList.ERROR, fileElm, null, errors
          .getText("File-digester-reportError2"),
        new Object[]
          { uri, "" + version });
    }
    return rval;
  }
  /**
   * Writes the same structure readIndexDocument expects, files in id order and then top-level
   * references in URI order, so the result can be read back.
   */
  public DocumentInstance getIndexDocument()
  {
    Document doc = DocumentInstanceFactory
        .newDocument(ParserFeatures.AP_COMPLETE);

    Element indexElm = DOM.createElement(doc, "http://namespace.raldevik.com/amf", 
      "ap", INDEX_TAG);

    DOM
        .addNamespaceAttr(indexElm, "ap",
          "http://namespace.raldevik.com/amf");
    doc.appendChild(indexElm);
    indexElm.setAttribute(VERSION_TAG, "" + m_version);
    indexElm.setAttribute(NAME_TAG, m_name);
    if (m_subDir != null)
    {
      indexElm.setAttribute(SUBDIR_TAG, m_subDir);
    }
    Element elm = DOM.createChildElement(indexElm,
      "http://namespace.raldevik.com/amf", "ap", FILES_TAG);
    Iterator files = m_files.values().iterator();

    while (files.hasNext())
    {
      FileImpl file = (FileImpl) files.next();

      file.createElement(elm);
    }
    elm = DOM.createChildElement(indexElm, "http://namespace.raldevik.com/amf", 
      "ap", TOP_LEVEL_TAG);
    Iterator topFiles = m_toplevel.values().iterator();

    while (topFiles.hasNext())
    {
      FileImpl file = (FileImpl) topFiles.next();

      file.createIncludeElement(elm);
    }
    return DocumentInstanceFactory.create(doc, false);
  }

  /**
   * Works in two modes. Once committed, it deletes the old version's files that this version does
   * not use, or all of them if the sub-directory changed. Before commit, it rolls back by deleting
   * the files this version's collectors wrote. Collectors are then cleaned and both links cleared,
   * so a second call throws.
   */
  public void reclaimFiles()
  {
    if (m_oldVersion == null)
      throw new IllegalStateException(errors
          .getText("File-Illegal-Exception4"));
    if (m_committed)
    {
      boolean filesMoved = !StringUtil.compareStrings(m_oldVersion.m_subDir,
        m_subDir);
      Iterator files = m_oldVersion.m_filesInUse.iterator();

      while (files.hasNext())
      {
        String fileName = (String) files.next();

        // Example in one directory: old names {c0, c1} and new {c1, c2} delete only c0.
        if (filesMoved || !m_filesInUse.contains(fileName))
        {
          File f = new File(m_oldVersion.m_directory, fileName);

          try
          {
            // File.delete returns false on failure rather than throwing; the catch covers
            // exceptions such as SecurityException.
            f.delete();
          }
          catch (Exception e)
          {
            logger.info(Package.errors.getText("error-deleting-file", new Object[] {f, ObjectUtil.getMessage(e)}));
          }
        }
      }
    }
    else
    {
      Iterator files = m_currentFiles.values().iterator();

      while (files.hasNext())
      {
        FileImpl file = (FileImpl) files.next();

        // Only files created at this version are deleted; files reused from an older version keep
        // their older version and stay on disk.
        if (file.getVersion() == m_version)
        {
          File f = new File(m_directory, file.getFileName());

          try
          {
            f.delete();
          }
          catch (Exception e)
          {
            logger.info(Package.errors.getText("error-deleting-file", new Object[] {f, ObjectUtil.getMessage(e)}));
          }
          file.cleanup(null, false);
        }
      }
    }
    Iterator i = m_collectors.iterator();

    while (i.hasNext())
    {
      CollectorImpl collector = ((CollectorImpl) i.next());

      collector.cleanup();
    }
    m_collectors = null;
    m_oldVersion = null;
  }
  /**
   * Returns null for a URI not yet resolved in this version.
   */
  private FileImpl getCurrentFile(String uri)
  {
    return (FileImpl) m_currentFiles.get(uri);
  }
  /**
   * Reuses a previous top-level file when it has a system URI and an already loaded document.
   * Importing it brings it into this version, moving it if needed, and its includes are put in
   * m_currentFiles so later lookups find them. A version conflict returns null, making the caller
   * fetch a fresh copy.
   */
  private FileImpl getOldFileVersion(String uri)
  {
    if (m_oldVersion == null)
      return null;

    FileImpl oldFile = (FileImpl) m_oldVersion.getTopLevelFile(uri);

    // Grab it locally so we can get any of the includes.
    if (oldFile != null && oldFile.getId().isSystemUri()
        && oldFile.getDocumentInstance() != null)
    {
      try
      {
        FileImpl newFile = (FileImpl) importTopLevelFile(oldFile);
        Iterator includes = newFile.getIncludes().iterator();

        while (includes.hasNext())
        {
          FileImpl includeFile = (FileImpl) includes.next();

          m_currentFiles.put(includeFile.getUri(), includeFile);
        }
        return newFile;
      }
      catch (PersistentFileVersionException pve)
      {
        return null;
      }
    }
    return null;
  }

  /**
   * Resolves a file name against this version's directory.
   */
  File getFileFor(String fileName)
  {
    return new File(m_directory, fileName);
  }
  /**
   * Candidate names are m_name followed by the counter: with name "idx" and m_fileIndex 3 it tries
   * "idx3", then "idx4", and so on. A name is free only if neither this version nor the previous
   * one uses it. After ITERATION_LIMIT tries it logs at SEVERE and throws.
   */
  private String getNextFileName()
  {
    int i = 0;
    StringBuffer namebuf = new StringBuffer(m_name);

    for (; i < ITERATION_LIMIT; i++)
    {
      namebuf.append(m_fileIndex++);
      String name = namebuf.toString();

      if (!m_filesInUse.contains(name)
          && (m_oldVersion == null || !m_oldVersion.m_filesInUse
              .contains(name)))
      {
        return name;
      }
      // Truncates back to the bare name before the next number is appended.
      namebuf.setLength(m_name.length());
    }
    String msg = errors.getText("File-msg", new Object[]
    {m_name, new Integer(i), m_directory});

    logger.log(Level.SEVERE, msg);
    throw new IllegalStateException(msg);
  }

  /**
   * Resolves URIs for a document reader: the first file it sees becomes the top file and each
   * later one an include. New files wait in m_newFiles until acceptFiles writes them out.
   */
  private class CollectorImpl
    implements
      PersistentFileCollector,
      WSDLReader.CachedUriFinder
  {
    /**
     * Fetches URIs not found in this collection; the schema factory's default finder when none is
     * given.
     */
    XSUriFinder m_delegateFinder;
    TreeMap     m_newFiles = new TreeMap();
    FileImpl    m_topFile;
    /**
     * Set when an include cannot be added, which makes acceptFiles do nothing.
     */
    boolean     m_bad      = false;
    /**
     * Tells cleanup whether the gathered files were accepted.
     */
    boolean     m_accepted = false;

    CollectorImpl(XSUriFinder defaultFinder)
    {
      if (defaultFinder != null)
        m_delegateFinder = defaultFinder;
      else
        m_delegateFinder = XSSchemaFactory.getDefaultUriFinder();
    }

    public XSUriFinder getUriFinder()
    {
      return this;
    }
    /**
     * Does nothing if the collector is bad or saw no file. The top file is registered only if its
     * URI is not already top-level. Each pending file is written and then registered; a write
     * failure marks the top file bad but the loop goes on.
     */
    public void acceptFiles()
    {
      if (!m_bad)
      {
        if (m_topFile != null)
        {
          if (m_toplevel.get(m_topFile.getUri()) == null)
          {
            m_toplevel.put(m_topFile.getUri(), m_topFile);
            m_currentFiles.put(m_topFile.getUri(), m_topFile);
          }

          Iterator i = m_newFiles.values().iterator();

          while (i.hasNext())
          {
            FileImpl file = (FileImpl) i.next();

            try
            {
              file.writeFile();
              addFile(file);
              m_currentFiles.put(file.getUri(), file);
            }
            catch (IOException e)
            {
              logger.log(Level.INFO, MessageFormat.format(
                  "Error writing file {0} to {1} with {2}", file.getFileName(),
                  m_pDirectory.getLocation(), ObjectUtil.getResourceLoggingInfo()));
              m_topFile.setBad();
            }
          }
          m_newFiles.clear();
          m_accepted = true;
        }
      }
    }
    /**
     * Finding the file also ties it to this collector's top file.
     */
    public InputStream getInputStream(String uri) throws IOException
    {
      FileImpl file = findOrCreateFile(uri, false);
      return file.getInputStream();
    }
    /**
     * The encoding is null, so the stream is decoded without a declared charset.
     */
    public XSUriResource getResource(String uri) throws IOException
    {
      return new CollectorImplResource(null, uri);
    }

    public class CollectorImplResource implements XSUriResource
    {
      private String m_encoding;
      private String m_uri;

      CollectorImplResource(String encoding, String uri)
      {
        m_encoding = encoding;
        m_uri = uri;
      }
      public java.io.InputStream getInputStream()
        throws java.io.IOException
      {
        return CollectorImpl.this.getInputStream(m_uri);
      }

      public String getEncoding()
        throws java.io.IOException
      {
        return m_encoding;
      }

      public String getFinalURI()
      {
        return m_uri;
      }
    }

    /**
     * Parses the file once with whitespace ignored and caches the result on the file, so later
     * calls reuse it.
     */
    public DocumentInstance getDocument(String uri) throws IOException,
        SAXException
    {
      FileImpl file = findOrCreateFile(uri, true);
      String encoding = null;
      DocumentInstance doc = file.getDocumentInstance();

      if (doc == null)
      {
        doc = DocumentInstanceFactory.create(file.getInputStream(), encoding, false,
          ParserFeatures.AP_IGNORE_WS);

        file.setDocumentInstance(doc);
      }
      return doc;
    }
    /**
     * Looks in order at this version's resolved files, this collector's pending files and the
     * previous version; only then does it fetch through the delegate finder and store a copy under
     * a new name. Every found or created file passes through setupTopFile.
     */
    private FileImpl findOrCreateFile(String uri, boolean forDoc)
        throws IOException
    {
      FileImpl file = getCurrentFile(uri);

      if (file == null)
      {
        file = (FileImpl) m_newFiles.get(uri);
        if (file == null)
        {
          file = getOldFileVersion(uri);
          if (file == null)
          {
            InputStream strm = m_delegateFinder.getInputStream(uri);
            file = new FileImpl(m_directory, uri, m_version,
              getNextFileName(), strm, !forDoc);

            m_newFiles.put(uri, file);
          }
        }
      }
      setupTopFile(file);
      return file;
    }
    /**
     * Stores the document's source stream under a fresh name, replacing any pending file for the
     * same URI.
     */
    public void addDocument(String uri, DocumentInstance doc)
    {
      FileImpl file = new FileImpl(m_directory, uri, m_version,
          getNextFileName(), doc.getSourceStream());

      m_newFiles.put(uri, file);
      setupTopFile(file);
    }
    /**
     * UTF-8 is always supported in Java, so the catch does not run in practice.
     */
    public void addDocument(String uri, String source)
    {
      try
      {
        InputStream strm = new ByteArrayInputStream(source.getBytes("UTF-8"));

        FileImpl file = new FileImpl(m_directory, uri, m_version,
            getNextFileName(), strm);

        m_newFiles.put(uri, file);
        setupTopFile(file);
      }
      catch (UnsupportedEncodingException uee)
      {}
    }
    /**
     * The first file becomes the top file; each later one is added as its include, and a version
     * conflict marks the collector bad.
     */
    private void setupTopFile(FileImpl file)
    {
      if (m_topFile == null)
        m_topFile = file;
      else if (m_topFile != null)
      {
        try
        {
          m_topFile.addInclude(file);
        }
        catch (PersistentFileVersionException pe)
        {
          m_bad = true;
        }
      }
    }

    /**
     * acceptFiles empties m_newFiles, so after acceptance this sees only files added afterwards.
     */
    void cleanup()
    {
      Iterator i = m_newFiles.values().iterator();

      while (i.hasNext())
      {
        FileImpl file = (FileImpl) i.next();

        file.cleanup(FileCollectionImpl.this, m_accepted);
      }
    }
  }

  /**
   * Thrown when an index document is malformed; the message holds the digester's error list.
   */
  public static class DocumentException extends Exception
  {
    public DocumentException(String msg)
    {
      super(msg);
    }
  }
}
