package com.raldevik.util.storage;

import com.raldevik.util.xml.XMLCreator;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.ParserFeatures;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Interface used to store persistent data in non-volatile storage.
 * Currently, data can be stored as XML documents only.
 */
public interface PersistentDirectory {

  /**
   * Get the storage location for this directory.
   */
  String getLocation();

  /**
   * Get the storage location for this directory a subdirectory:
   * the name of the subdirectory, relative to the location.
   * @param name the name of the subdirectory.
   */
  String getLocation(String name);

  /**
   * Get the subdirectory relative to this directory.
   * @param name the name of the subdirectory.
   */
  PersistentDirectory getDirectory(String name) throws IOException;

  /**
   * Read the XML document.
   * @param name the name of the document.
   */
  DocumentInstance getDocument(String name)
      throws IOException, SAXException;

  /**
   * Read the XML document using the provided parser features.
   * @param name the name of the document.
   * @param features the parser features to be used for the parser creation.
   */
  DocumentInstance getDocument(String name, ParserFeatures features)
      throws IOException, SAXException;

  /**
   * Write the XML document to the storage.
   * @param name the name of the document.
   * @param root the document to write.
   */
  void putDocument(String name, Node root)
      throws IOException, TransformerException;

  /**
   * Write the XML document to the storage.
   * @param name the name of the document.
   * @param doc the document to write.
   */
  void putDocument(String name, DocumentInstance doc)
      throws IOException, TransformerException;

  /**
   * Write the XML document to the storage.
   * @param name the name of the document.
   * @param root the creator of the document.
   */
  void putDocument(String name, XMLCreator root)
      throws IOException, TransformerException;

  /**
   * Create a new file collection using this storage as backing.
   * @param version the version to give the top-level files.
   * @param indexdst the system URI for the index document for this file collection.
   */
  PersistentFileCollection createFileCollection(String version, String indexdst);

  /**
   * Open an existing file collection using this storage as backing.
   * @param indexdoc the index document for this file collection.
   * @throws IllegalStateException if something is wrong with the index document.
   */
  PersistentFileCollection openFileCollection(Element indexdoc)
      throws IllegalStateException;

  /**
   * Obtain the physical directory holding the individual files for this scope.
   * @throws UnsupportedOperationException if this storage does not support it.
   */
  String getFileDirectory() throws UnsupportedOperationException;

  /**
   * Delete all files in this directory.
   */
  void clear();

  /**
   * Delete all files in the designated subdirectory.
   * @param dir the subdirectory in which to clear the files.
   */
  void clear(String dir);
}
