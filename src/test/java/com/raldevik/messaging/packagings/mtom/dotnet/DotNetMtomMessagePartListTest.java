/*
 * Tests reading and writing MTOM bodies through DotNetMtomMessagePartList, MtomAttachments and
 * DotNetMtomPackagingProtocol. When the root XOP document is read, each xop:Include is replaced by
 * the base64 text of the part its href names. An href with no matching part is a format error. The
 * last test uses the process's open descriptor table to check that a file read as MTOM is closed
 * after success and after failure.
 */
package com.raldevik.messaging.packagings.mtom.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.basic.BasicTransportMessage;
import com.raldevik.messaging.messages.BytesMessageContentCache;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.packagings.mtom.MtomUtils;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DotNetMtomMessagePartListTest {

    /**
     * start names the root part by its Content-ID, and b1 matches the delimiters written by body.
     */
    private static final String TYPE = "multipart/related; type=\"application/xop+xml\"; boundary=b1;"
        + " start=\"<root@x>\"; start-info=\"text/xml\"";

    /**
     * The root document holds one xop:Include. An href of cid:bin@x matches the Content-ID <bin@x>
     * of the binary part, and any other href points at no part.
     */
    private static String body(String href) {
        return "--b1\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"text/xml\"\r\n"
            + "Content-ID: <root@x>\r\n\r\n"
            + "<data><xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"" + href + "\"/></data>\r\n"
            + "--b1\r\nContent-Type: application/octet-stream\r\nContent-ID: <bin@x>\r\n\r\nhello\r\n"
            + "--b1--\r\n";
    }

    private static BasicTransportMessage incoming(String body) throws Exception {
        BasicTransportMessage msg = new BasicTransportMessage();
        msg.setMediaType(new MimeType(TYPE));
        msg.setMessageContent(new BytesMessageContentCache(msg, body.getBytes("US-ASCII")));
        return msg;
    }

    @Test
    void mtomBodyIsReadWithTheIncludeReplacedByBase64() throws Exception {
        BasicTransportMessage msg = incoming(body("cid:bin@x"));

        assertTrue(msg.isMultiPart());
        MessagePartList parts = msg.getPartList();
        assertTrue(parts instanceof DotNetMtomMessagePartList);
        // The include is expected to be replaced by aGVsbG8=, the base64 form of the binary part's
        // bytes hello.
        assertEquals("aGVsbG8=", MessageUtils.getElementContent(parts.getPart(0).getMessageContent()).getTextContent());
    }

    @Test
    void changedRootIsWrittenBackAsMtom() throws Exception {
        MtomAttachments att = new MtomAttachments(TYPE, body("cid:bin@x").getBytes("US-ASCII"));
        // Replaces the root document with one that has no include; writeTo must still produce a
        // body that parseMtom can read.
        att.setRootPart(DocumentInstanceFactory.create("<data>Y2hhbmdlZA==</data>", false));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        att.writeTo(out);
        assertEquals("Y2hhbmdlZA==",
                     MtomUtils.parseMtom(TYPE, out.toByteArray()).getDOM().getDocumentElement().getTextContent());
    }

    @Test
    void fileWithoutContentTypeTakesTheBoundaryFromTheBody(@TempDir Path dir) throws Exception {
        File f = dir.resolve("mtom.bin").toFile();
        Files.write(f.toPath(), body("cid:bin@x").getBytes("US-ASCII"));

        // No content type is passed, so the boundary is expected to come from the leading --b1
        // line of the file.
        MessagePartList parts = DotNetMtomPackagingProtocol.create(f);
        assertEquals("aGVsbG8=", MessageUtils.getElementContent(parts.getPart(0).getMessageContent()).getTextContent());
    }

    @Test
    void missingMtomPartIsAFormatError() throws Exception {
        BasicTransportMessage msg = incoming(body("cid:missing@x"));

        assertThrows(MessageFormatException.class, () -> msg.getPartList());
    }

    /**
     * Each entry in /proc/self/fd is a symbolic link to whatever an open descriptor refers to. The
     * file's real path is compared with each link, so a symlinked temp directory still matches. An
     * entry that cannot be read, for example one closed during the listing, counts as no match.
     */
    private static boolean isOpen(File f) throws Exception {
        Path target = f.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    void fileIsClosedOnceItIsRead(@TempDir Path dir) throws Exception {
        // Skips the test where the /proc descriptor listing is absent, as it is outside Linux.
        assumeTrue(Files.isDirectory(Paths.get("/proc/self/fd")));
        File good = dir.resolve("mtom.bin").toFile();
        Files.write(good.toPath(), body("cid:bin@x").getBytes("US-ASCII"));
        File bad = dir.resolve("bad.bin").toFile();
        Files.write(bad.toPath(), body("cid:missing@x").getBytes("US-ASCII"));

        DotNetMtomMessagePartList.create(good, TYPE);
        assertFalse(isOpen(good));
        // The bad file parses as MTOM but has a dangling href; it must be closed even though
        // create throws.
        assertThrows(MessageFormatException.class, () -> DotNetMtomMessagePartList.create(bad, TYPE));
        assertFalse(isOpen(bad));
    }
}
