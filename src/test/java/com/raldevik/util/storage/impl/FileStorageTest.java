/*
 * Exercises FileStorage inside a JUnit temporary folder. It covers storing, overwriting, reading
 * and clearing XML documents; subdirectories with altered names; and failure when a new copy
 * cannot be moved into place. It also covers versioned file collections whose commit yields an
 * index document that later reopens them. The last test feeds a malformed index and expects a
 * single IllegalStateException that names every problem.
 */
package com.raldevik.util.storage.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.util.storage.PersistentDirectory;
import com.raldevik.util.storage.PersistentFile;
import com.raldevik.util.storage.PersistentFileCollection;
import com.raldevik.util.storage.PersistentFileCollector;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class FileStorageTest {

    @TempDir
    Path tmp;

    private static String read(InputStream in) throws Exception {
        // try-with-resources on the parameter closes the stream once it has been read.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void documentsAreStoredReadBackAndCleared() throws Exception {
        File dir = Files.createDirectory(tmp.resolve("store")).toFile();
        FileStorage storage = new FileStorage(dir.getPath());
        Document doc = DocumentInstanceFactory.create("<conf a='1'><x>y</x></conf>", false).getDOM();
        // The first store takes an element and the second a whole Document. Storing the same name
        // twice leaves a PREVIOUS copy on disk, and the read-back must show the second value, 2.
        storage.putDocument("conf.xml", doc.getDocumentElement());
        doc.getDocumentElement().setAttribute("a", "2");
        storage.putDocument("conf.xml", doc);

        assertEquals("2", storage.getDocument("conf.xml").getDOM().getDocumentElement().getAttribute("a"));
        assertTrue(new File(dir, "PREVIOUS.conf.xml").exists());

        PersistentDirectory sub = storage.getDirectory("sub dir");
        sub.putDocument("other.xml", storage.getDocument("conf.xml"));
        // The space in the requested name becomes an underscore, and the directory is reported as
        // a canonical path.
        assertEquals(new File(dir, "sub_dir").getCanonicalPath(), sub.getFileDirectory());
        assertEquals("y", sub.getDocument("other.xml").getDOM().getElementsByTagName("x").item(0).getTextContent());

        storage.clear("conf.xml");
        assertNull(storage.getDocument("conf.xml"));
        // Clearing with no name removes the storage directory itself, not just its files.
        storage.clear();
        assertFalse(dir.exists());
    }

    @Test
    void aCopyThatCannotBecomeCurrentFailsTheStore() throws Exception {
        File dir = Files.createDirectory(tmp.resolve("store")).toFile();
        FileStorage storage = new FileStorage(dir.getPath());
        // folders in the places of the previous and current copies keep the renames from happening
        Files.createDirectories(tmp.resolve("store/PREVIOUS.conf.xml/keep"));
        // The keep subfolders make both folders non-empty, and the store must then end in an
        // IOException.
        Files.createDirectories(tmp.resolve("store/CURRENT.conf.xml/keep"));

        assertThrows(IOException.class,
            () -> storage.putDocument("conf.xml", DocumentInstanceFactory.create("<conf a='2'/>", false)));
    }

    @Test
    void versionedCollectionIsCollectedCommittedAndReopened() throws Exception {
        Path wsdl = tmp.resolve("svc.wsdl");
        String wsdlText = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'/>";
        Files.writeString(wsdl, wsdlText);
        String top = wsdl.toUri().toString();
        String xsd = "http://example.test/types.xsd";
        FileStorage storage = new FileStorage(Files.createDirectory(tmp.resolve("store")).toString());
        PersistentDirectory dir = storage.getDirectory("wsdl");

        PersistentFileCollection v1 = dir.createFileCollection("svc", null).newVersion("v1");
        PersistentFileCollector collector = v1.getCollector(null);
        // The top-level WSDL is read through the finder from its file URI, while the schema is
        // added directly as a document under a URI that is never fetched.
        assertEquals(wsdlText, read(collector.getUriFinder().getInputStream(top)));
        collector.addDocument(xsd, DocumentInstanceFactory.create("<schema xmlns='http://www.w3.org/2001/XMLSchema'/>", false));
        // Files are accepted before commit, and commit returns the index that is stored and later
        // used to reopen the collection.
        collector.acceptFiles();
        DocumentInstance index = v1.commit();
        storage.putDocument("svc.index", index);
        // Once committed, the version no longer hands out collectors.
        assertThrows(IllegalStateException.class, () -> v1.getCollector(null));

        PersistentFileCollection reopened =
            dir.openFileCollection(storage.getDocument("svc.index").getDOM().getDocumentElement());
        // The reopened file has one include, and its finder serves the schema from storage under
        // the schema's original URI.
        PersistentFile file = reopened.getTopLevelFile(top);
        assertEquals(wsdlText, read(file.getInputStream()));
        assertEquals(1, file.getIncludes().size());
        assertTrue(read(file.getFinder().getInputStream(xsd)).contains("XMLSchema"));
    }

    @Test
    void aDamagedIndexIsRefusedWithEveryDigesterError() throws Exception {
        FileStorage storage = new FileStorage(tmp.toString());
        // The index has a non-numeric version and lacks both the uri attribute and the top-level
        // files, so three errors are expected in one exception.
        Document index = DocumentInstanceFactory.create("<ap:index xmlns:ap='http://namespace.raldevik.com/amf'"
            + " name='svc' version='x'><ap:files><ap:file version='1' fileName='svc0'/></ap:files></ap:index>",
            false).getDOM();
        IllegalStateException e = assertThrows(IllegalStateException.class,
            () -> storage.openFileCollection(index.getDocumentElement()));
        assertTrue(e.getMessage().contains("version (index version) is not an integer: x"), e.getMessage());
        assertTrue(e.getMessage().contains("uri (uri attr) is missing"), e.getMessage());
        assertTrue(e.getMessage().contains("topLevelFiles (top level files) is missing"), e.getMessage());
    }
}
