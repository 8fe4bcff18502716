package com.raldevik.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and stream helpers.
 */
public final class FileUtil
{
    private FileUtil() {} // statics only

    /** Deletes f and, if it is a directory, everything under it. */
    public static void recursiveRemove(File f)
    {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                recursiveRemove(children[i]);
            }
        }
        f.delete();
    }

    /** Copies the file src to dst. */
    public static void copy(File src, File dst) throws IOException
    {
        copy(new FileInputStream(src), new FileOutputStream(dst), true);
    }

    /** Copies in to out; closes both if close is set. */
    public static void copy(InputStream in, OutputStream out, boolean close) throws IOException
    {
        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            if (close) {
                try { in.close(); } finally { out.close(); }
            }
        }
    }

    /** All bytes of in (in is not closed). */
    public static byte[] copyToBytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, false);
        return out.toByteArray();
    }

    /** Reads into buf until it is full or in ends; returns the number of bytes read. */
    public static int readFully(InputStream in, byte[] buf) throws IOException
    {
        int total = 0;
        while (total < buf.length) {
            int len = in.read(buf, total, buf.length - total);
            if (len == -1) break;
            total += len;
        }
        return total;
    }

    /** Makes a new, empty directory prefix + number + suffix in parent. */
    public static File makeTempDir(String prefix, String suffix, File parent) throws IOException
    {
        File f = File.createTempFile(prefix, suffix, parent);
        if (!f.delete() || !f.mkdir()) {
            throw new IOException(Package.errors.getText("cannot-make-dir", f));
        }
        return f;
    }
}
