/*
 * Recomputes the expected Authorization values for two storage-service signature schemes with the
 * JDK's Mac. It compares them with what RESTSignatureModule.applySignature returns for the same
 * inputs. Each string to sign is built by hand, so the assertions pin the exact canonical form:
 * header order, blank lines, resource path and sorted query parameters.
 */
package com.raldevik.util.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RESTSignatureModuleTest {

    private static final String DATE = "Tue, 27 Mar 2007 19:36:42 GMT";

    /**
     * Returns the Base64 text of an HMAC over the UTF-8 bytes of the data, which is the form the
     * returned authorization values are compared in.
     */
    private static String hmac(String alg, byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void signsAmazonS3Request() throws Exception {
        Map headers = new HashMap();
        headers.put("date", DATE);
        headers.put("content-type", "image/jpeg");
        headers.put("x-amz-meta-owner", "alice");

        // The bucket in the host name moves into the canonical resource as its first path segment,
        // and only the x-amz- header enters the canonical header block.
        Map auth = RESTSignatureModule.applySignature("Amazon Simple Storage Service", "PUT", "AKID", "secret",
            "https://johnsmith.s3.amazonaws.com/photos/puppy.jpg", headers, new byte[0]);

        // StringToSign = Verb LF Content-MD5 LF Content-Type LF Date LF CanonicalizedAmzHeaders CanonicalizedResource
        String toSign = "PUT\n\nimage/jpeg\n" + DATE + "\nx-amz-meta-owner:alice\n/johnsmith/photos/puppy.jpg";
        assertEquals("AWS AKID:" + hmac("HmacSHA1", "secret".getBytes(StandardCharsets.UTF_8), toSign),
                     auth.get("authorization"));
        // The date header is part of the signed string, yet the returned map must not contain it.
        assertFalse(auth.containsKey("date"));
    }

    @Test
    void signsAzureBlobAndQueueRequests() throws Exception {
        byte[] key = "azure-account-key".getBytes(StandardCharsets.UTF_8);
        // The account key is passed Base64-encoded, while the expected HMAC is keyed with the raw
        // bytes.
        String b64Key = Base64.getEncoder().encodeToString(key);
        Map headers = new HashMap();
        headers.put("x-ms-date", DATE);
        headers.put("x-ms-version", "2009-09-19");

        Map blob = RESTSignatureModule.applySignature("Azure Blob Service", "GET", "myaccount", b64Key,
            "https://myaccount.blob.core.windows.net/mycontainer?restype=container&comp=list&prefix=tom%26jerry", headers, null);
        Map queue = RESTSignatureModule.applySignature("Azure Queue Service", "GET", "myaccount", b64Key,
            "https://myaccount.queue.core.windows.net/myqueue/messages", headers, null);

        // Verb LF 5 content headers LF, Date (empty with x-ms-date) LF, 5 conditional headers LF,
        // CanonicalizedHeaders, then /account/path and LF name:value per query parameter, sorted
        String blank = "\n\n\n\n\n";
        String headersPart = "x-ms-date:" + DATE + "\nx-ms-version:2009-09-19\n";
        // Two runs of five newlines surround the empty Date line, which stays empty because
        // x-ms-date is present.
        String blobToSign = "GET\n" + blank + "\n" + blank + headersPart
            + "/myaccount/mycontainer\ncomp:list\nprefix:tom&jerry\nrestype:container";
        // The queue URL has no query, so the resource part is just the account and the path.
        String queueToSign = "GET\n" + blank + "\n" + blank + headersPart + "/myaccount/myqueue/messages";
        assertEquals("SharedKey myaccount:" + hmac("HmacSHA256", key, blobToSign), blob.get("authorization"));
        assertEquals("SharedKey myaccount:" + hmac("HmacSHA256", key, queueToSign), queue.get("authorization"));
    }

    @Test
    void unknownSignatureIsRefused() {
        // A service name with no defined signature must raise RESTSignatureException instead of
        // returning headers.
        assertThrows(RESTSignatureException.class, () -> RESTSignatureModule.applySignature(
            "No Such Service", "GET", "u", "p", "http://127.0.0.1/", new HashMap(), null));
    }
}
