/*
 * Checks that both the String and the byte-array overloads of DocumentInstanceFactory.create parse
 * a document whose DOCTYPE points to a DTD file that does not exist.
 */
package com.raldevik.util.xmlaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentInstanceFactoryTest {

    @TempDir
    Path dir;

    @Test
    void aDoctypeNamingAnAbsentDtdParses() throws Exception {
        // The DTD is an absolute file URI inside the temporary directory and is never created.
        // Parsing must still succeed and keep both the attribute and the element text.
        String text = "<!DOCTYPE conf SYSTEM '" + dir.resolve("conf.dtd").toUri() + "'><conf a='1'><x>y</x></conf>";

        assertEquals("1", DocumentInstanceFactory.create(text, false).getDOM().getDocumentElement().getAttribute("a"));
        DocumentInstance fromBytes = DocumentInstanceFactory.create(text.getBytes(StandardCharsets.UTF_8), null, false, null);
        assertEquals("y", fromBytes.getDOM().getElementsByTagName("x").item(0).getTextContent());
    }
}
