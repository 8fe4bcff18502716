/*
 * Signs an S3 REST request. sign builds a newline-separated string from the verb, content-md5,
 * content-type, the date, the sorted x-amz- headers and the canonical resource. It takes the
 * HMAC-SHA1 of that string with the password as key and returns an authorization value of the form
 * "AWS user:hash". The returned map also carries a date header when one was generated.
 * appendHeader and getCanonicalizedHeaders are static and package-visible, and the Azure signer
 * reuses them.
 */
package com.raldevik.util.rest;

import com.raldevik.protocol.http.util.HTTPDateUtils;
import com.raldevik.security.util.Hash;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Signature implementation for the Amazon S3 REST service.
 */
public class AmazonSSSSignature implements RESTSignature
{
    private static final String HEADER_NAME = "authorization";

    public Map sign(String verb, String user, String password, String targetUrl, Map headers, byte[] content) throws RESTSignatureException {
        try {
            Map auth = new HashMap();

            // Header names are looked up exactly as given, so the map is expected to use
            // lower-case keys.
            String date = (String)headers.get("date");
            if( date == null )
            {
                // A generated date is returned with the signature so the caller can send the same
                // value that was signed.
                date = HTTPDateUtils.formatMillis(System.currentTimeMillis());
                auth.put("date", date);
            }

            // With x-amz-date present the date line stays empty, and that header enters the string
            // through the x-amz- block instead.
            if( headers.containsKey("x-amz-date") ) date = "";
            
            URI uri = new URI(targetUrl);
            
            // AWS Bucket ('foo' in http://foo.s3.amazonaws.com/)
            String bucket = null;
            String host = uri.getHost();
            String amazonHostName = ".s3.amazonaws.com";
            // For host foo.s3.amazonaws.com the bucket is foo. The length check leaves bucket null
            // when the host is only the suffix, and other hosts also leave it null.
            if( host.endsWith(amazonHostName) && host.length() > amazonHostName.length() )
                bucket = host.substring(0, host.length() - amazonHostName.length());
            
            StringBuffer buffer = new StringBuffer();
            buffer.append(verb);
            
            buffer.append("\n");
            appendHeader(headers, buffer, "content-md5");
            
            appendHeader(headers, buffer, "content-type");
                
            buffer.append(date);
            buffer.append("\n");
            
            StringBuffer resourceBuffer = getCanonicalizedResource(uri, bucket);
            StringBuffer allAmzBuffer = getCanonicalizedHeaders(headers, "x-amz-");
            buffer.append(allAmzBuffer);
            
            buffer.append(resourceBuffer);
            String toSign = buffer.toString();
            String hashValue = Hash.hashHMAC_SHA1(password, toSign);
            String sig = "AWS " + user + ":" + hashValue;
            
            auth.put(HEADER_NAME, sig);
            
            return auth;
        } catch( Exception ex ) {
            throw new RESTSignatureException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes the value, or nothing if the header is absent, then a newline, so every listed header
     * keeps its own line in the string.
     */
    static void appendHeader(Map headers, StringBuffer buffer, String hdrName)
    {
        String hdr = (String)headers.get(hdrName);
        if( hdr != null ) buffer.append(hdr);
        buffer.append("\n");
    }
    
    private StringBuffer getCanonicalizedResource(URI uri, String bucket)
    {
        StringBuffer resourceBuffer = new StringBuffer();

        if( bucket != null )
        {
            resourceBuffer.append("/");
            resourceBuffer.append(bucket);
        }

        // for targetUri: "https://foo.s3.amazonaws.com/" the path will be "/", the below
        // works for both this case and
        // "https://foo.s3.amazonaws.com/bar" where path is "/bar"
        String path = uri.getPath();
        resourceBuffer.append(path);

        // sub-resource
        String query = uri.getQuery();
        // Only queries starting with location, acl or torrent are kept: bucket foo, path /bar and
        // query acl give /foo/bar?acl. Any other query is dropped from the resource.
        if( query != null && 
            (query.startsWith("location") || query.startsWith("acl") || query.startsWith("torrent")) )
        {
            resourceBuffer.append("?");
            resourceBuffer.append(query);
        }

        return resourceBuffer;
    }

    static StringBuffer getCanonicalizedHeaders(Map headers, String hdrStart)
    {
        // for each header that starts with hdrStart, add to buffer "name:value\n"
        Set hdrNames = new TreeSet();
        // The TreeSet sorts the matching names, so they are written in lexical order, one
        // name:value line each.
        for( Iterator iter = headers.keySet().iterator(); iter.hasNext(); )
        {
            String name = (String)iter.next();
            if( name.startsWith(hdrStart) ) hdrNames.add(name);
        }
                    
        StringBuffer buffer = new StringBuffer();
        for( Iterator iter = hdrNames.iterator(); iter.hasNext(); )
        {
            String name = (String)iter.next();
            String value = (String)headers.get(name);
            buffer.append(name).append(":").append(value).append("\n");
        }
        
        return buffer;
    }
}
