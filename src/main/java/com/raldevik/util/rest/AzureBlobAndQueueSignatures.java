/*
 * Signs Azure Blob and Queue requests with a shared key. sign puts the verb, five content headers,
 * the date, four conditional headers and range each on its own line, then the sorted x-ms- headers
 * and a canonical resource built from the account name and URL. The string is hashed with
 * HMAC-SHA256 under the radix-64-decoded password and returned as "SharedKey user:hash". A date
 * header is added to the result when one was generated. Header line formatting is shared with the
 * S3 signer.
 */
package com.raldevik.util.rest;

import com.raldevik.protocol.http.util.HTTPDateUtils;
import com.raldevik.security.util.Hash;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Signature implementation for Azure Blob and Queue Services. See <a
 * href="http://msdn.microsoft.com/en-us/library/windowsazure/dd179428.aspx"> REST Sigature Doc</a>
 * 
 */
public class AzureBlobAndQueueSignatures implements RESTSignature
{
    private static final String HEADER_NAME = "authorization";

    public Map sign(String verb, String user, String password, String targetUrl, Map headers, byte[] content) throws RESTSignatureException {
        try {
            Map auth = new HashMap();

            String date = (String)headers.get("date");
            if( date == null )
            {
                date = HTTPDateUtils.formatMillis(System.currentTimeMillis());
                auth.put("date", date);
            }

            // When x-ms-date is sent, the date line is left empty and the x-ms- block carries the
            // date instead.
            if( headers.containsKey("x-ms-date") ) date = "";
            
            StringBuffer buffer = new StringBuffer();
            buffer.append(verb);
            
            buffer.append("\n");
            AmazonSSSSignature.appendHeader(headers, buffer, "content-encoding");
            AmazonSSSSignature.appendHeader(headers, buffer, "content-language");
            AmazonSSSSignature.appendHeader(headers, buffer, "content-length");
            AmazonSSSSignature.appendHeader(headers, buffer, "content-md5");
            AmazonSSSSignature.appendHeader(headers, buffer, "content-type");
                
            buffer.append(date);

            buffer.append("\n");
            AmazonSSSSignature.appendHeader(headers, buffer, "if-modified-since");
            AmazonSSSSignature.appendHeader(headers, buffer, "if-match");
            AmazonSSSSignature.appendHeader(headers, buffer, "if-none-match");
            AmazonSSSSignature.appendHeader(headers, buffer, "if-unmodified-since");
            AmazonSSSSignature.appendHeader(headers, buffer, "range");

            StringBuffer resourceBuffer = getCanonicalizedResource(user, new URI(targetUrl));
            StringBuffer allMsBuffer = AmazonSSSSignature.getCanonicalizedHeaders(headers, "x-ms-");
            buffer.append(allMsBuffer);
            
            buffer.append(resourceBuffer);
            String toSign = buffer.toString();
            // The password is a radix-64 key and is decoded to raw bytes for the HMAC.
            String hashValue = Hash.hashHMAC_SHA256(com.raldevik.util.Radix64.radix64ToBytes(password), toSign);
            String sig = "SharedKey " + user + ":" + hashValue;
            
            auth.put(HEADER_NAME, sig);
            
            return auth;
        } catch( Exception ex ) {
            throw new RESTSignatureException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds /user/path, then one newline-led key:value line per query parameter in key order. For
     * account acct, path /c and query restype=container&comp=list this gives /acct/c followed by
     * comp:list and restype:container, each after a newline. An empty or absent query adds no
     * lines.
     */
    public StringBuffer getCanonicalizedResource(String user, URI uri)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("/");
        buffer.append(user);
        buffer.append(uri.getPath());

        String qs = uri.getRawQuery();
        if( qs != null && !qs.equals("") )
        {
            Map qparams = RESTDocument.parseQueryString(qs);
            SortedSet keys = new TreeSet(qparams.keySet());
            for( Iterator iter = keys.iterator(); iter.hasNext(); )
            {
                String key = (String)iter.next();
                String value = (String)qparams.get(key);
                buffer.append('\n').append(key).append(':').append(value);
            }
        }

        return buffer;

    }
    
}
