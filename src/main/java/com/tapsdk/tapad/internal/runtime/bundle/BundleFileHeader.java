/*
 * Reads a bundle version code from the first 88 bytes of a file: an 80-byte header followed by an
 * 8-byte little-endian version code. The header must begin with "DRCH", hold 1 in the 16-bit
 * fields at offsets 4 and 6, and hold at offset 76 a 32-bit length equal to the file size minus
 * the header. Any failed check or read error yields -1.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reader for the DRCH prefix of a bundle file.
 * <p>
 * The prefix carries the bundle version code.
 */
public final class BundleFileHeader {
    private static final int PREFIX_SIZE = 88;
    private static final int HEADER_SIZE = 80;

    private BundleFileHeader() {
    }

    public static long readBundleVersionCode(File file) {
        // Files shorter than the prefix are rejected before opening, so end of stream inside the
        // loop means the file changed while it was being read.
        if (file == null || !file.isFile() || file.length() < PREFIX_SIZE) {
            return -1L;
        }
        byte[] buffer = new byte[PREFIX_SIZE];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            // read may return fewer bytes than requested, so reading continues until the prefix is
            // full.
            while (offset < buffer.length) {
                int read = input.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    return -1L;
                }
                offset += read;
            }
        } catch (IOException ignored) {
            return -1L;
        }
        if ((buffer[0] != 'D' || buffer[1] != 'R' || buffer[2] != 'C' || buffer[3] != 'H')
                || readU16Le(buffer, 4) != 1 || readU16Le(buffer, 6) != 1
                || readU32Le(buffer, 76) != file.length() - HEADER_SIZE) {
            return -1L;
        }
        long bundleVersionCode = readU64Le(buffer, HEADER_SIZE);
        // Zero, and codes whose top byte has its high bit set (these read as negative), both come
        // back as -1.
        return bundleVersionCode > 0 ? bundleVersionCode : -1L;
    }

    private static int readU16Le(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    private static long readU32Le(byte[] bytes, int offset) {
        return ((long) bytes[offset] & 0xff)
                | (((long) bytes[offset + 1] & 0xff) << 8)
                | (((long) bytes[offset + 2] & 0xff) << 16)
                | (((long) bytes[offset + 3] & 0xff) << 24);
    }

    private static long readU64Le(byte[] bytes, int offset) {
        return ((long) bytes[offset] & 0xff)
                | (((long) bytes[offset + 1] & 0xff) << 8)
                | (((long) bytes[offset + 2] & 0xff) << 16)
                | (((long) bytes[offset + 3] & 0xff) << 24)
                | (((long) bytes[offset + 4] & 0xff) << 32)
                | (((long) bytes[offset + 5] & 0xff) << 40)
                | (((long) bytes[offset + 6] & 0xff) << 48)
                | (((long) bytes[offset + 7] & 0xff) << 56);
    }
}
