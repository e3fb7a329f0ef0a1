/*
 * Both methods work wholly in memory on whole byte arrays. compress pipes the input through a
 * DeflaterOutputStream into a growing byte buffer, and decompress reads an InflaterInputStream in
 * 4 KB chunks into another. A null array fails with NullPointerException when its length is read,
 * before any stream is opened.
 */
package com.taltevik.jcq.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Message body compression with the deflate format; decompress reverses compress.
 */
public class ZipUtils {

    private ZipUtils() {
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length / 2 + 16);
        // Closing the stream finishes the deflater and writes the trailer, so the array is taken
        // only after the try block ends.
        try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(outputStream)) {
            deflaterOutputStream.write(data);
        }
        return outputStream.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length * 2);
        try (InflaterInputStream inflaterInputStream = new InflaterInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[4096];
            int read;
            // Truncated or corrupt input surfaces as an IOException from read.
            while ((read = inflaterInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
        }
        return outputStream.toByteArray();
    }
}
