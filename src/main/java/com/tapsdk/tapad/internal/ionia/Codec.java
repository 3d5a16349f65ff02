/*
 * Little-endian binary format built from fixed-width integers and byte strings prefixed with a u32
 * length. Writer appends to a buffer that grows as needed and copies out the filled part; Reader
 * reads the same layout back and throws CodecException when data runs short. parseEnvelope splits
 * a status and length header from its payload and returns null on malformed input. Reader reads
 * u32 values and byte strings but not u64 values.
 */
package com.tapsdk.tapad.internal.ionia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class Codec {

    private Codec() {
    }

    public static final class CodecException extends RuntimeException {
        public CodecException(String message) {
            super(message);
        }
    }

    public static final class Writer {
        private byte[] buf;
        private int pos;

        public Writer() {
            this(64);
        }

        public Writer(int initialCapacity) {
            // Capacity is at least 16 bytes whatever value is passed.
            this.buf = new byte[Math.max(16, initialCapacity)];
        }

        /**
         * Least significant byte first: writeU32(0x01020304) writes 04 03 02 01, and -1 writes FF
         * FF FF FF.
         */
        public Writer writeU32(int value) {
            ensure(4);
            buf[pos++] = (byte) (value & 0xFF);
            buf[pos++] = (byte) ((value >>> 8) & 0xFF);
            buf[pos++] = (byte) ((value >>> 16) & 0xFF);
            buf[pos++] = (byte) ((value >>> 24) & 0xFF);
            return this;
        }

        public Writer writeU64(long value) {
            ensure(8);
            buf[pos++] = (byte) (value & 0xFF);
            buf[pos++] = (byte) ((value >>> 8) & 0xFF);
            buf[pos++] = (byte) ((value >>> 16) & 0xFF);
            buf[pos++] = (byte) ((value >>> 24) & 0xFF);
            buf[pos++] = (byte) ((value >>> 32) & 0xFF);
            buf[pos++] = (byte) ((value >>> 40) & 0xFF);
            buf[pos++] = (byte) ((value >>> 48) & 0xFF);
            buf[pos++] = (byte) ((value >>> 56) & 0xFF);
            return this;
        }

        /**
         * null is written as an empty byte string. The layout is a u32 length followed by the raw
         * bytes, so a 2-byte array takes 6 bytes.
         */
        public Writer writeBytes(byte[] bytes) {
            if (bytes == null) {
                bytes = new byte[0];
            }
            writeU32(bytes.length);
            ensure(bytes.length);
            System.arraycopy(bytes, 0, buf, pos, bytes.length);
            pos += bytes.length;
            return this;
        }

        public Writer writeStr(String value) {
            return writeBytes((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Returns a copy trimmed to pos, so the Writer can keep appending afterwards.
         */
        public byte[] finish() {
            byte[] out = new byte[pos];
            System.arraycopy(buf, 0, out, 0, pos);
            return out;
        }

        private void ensure(int extra) {
            if (pos + extra <= buf.length) {
                return;
            }
            // Grows to the larger of double the current size and the exact need; for example, a
            // 16-byte buffer with pos 14 and extra 4 grows to 32.
            byte[] next = new byte[Math.max(buf.length * 2, pos + extra)];
            System.arraycopy(buf, 0, next, 0, pos);
            buf = next;
        }
    }

    public static final class Reader {
        private final ByteBuffer buf;

        public Reader(byte[] data) {
            if (data == null) {
                throw new CodecException("data is null");
            }
            this.buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        }

        public int readU32() {
            if (buf.remaining() < 4) {
                throw new CodecException("u32 underrun");
            }
            // getInt returns a signed value, so a u32 of 2^31 or more comes back negative.
            return buf.getInt();
        }

        public byte[] readBytes() {
            int len = readU32();
            // A negative result here comes from such a large u32. Both checks run before
            // allocation, so a bad prefix cannot allocate more than the remaining data.
            if (len < 0) {
                throw new CodecException("negative length: " + len);
            }
            if (len > buf.remaining()) {
                throw new CodecException("length " + len + " > remaining " + buf.remaining());
            }
            byte[] out = new byte[len];
            buf.get(out);
            return out;
        }

        public String readStr() {
            return new String(readBytes(), StandardCharsets.UTF_8);
        }
    }

    public static final class Envelope {
        final int status;
        final byte[] payload;

        public Envelope(int status, byte[] payload) {
            this.status = status;
            this.payload = payload;
        }

        public Reader reader() {
            return new Reader(payload);
        }
    }

    /**
     * Layout: a 4-byte status, then a 4-byte payload length, then the payload. Inputs under 8
     * bytes, or with a length that is negative or larger than the rest, return null instead of
     * throwing. Bytes after the payload are ignored; for example, 10 bytes with length 2 give a
     * 2-byte payload, while length 3 gives null.
     */
    public static Envelope parseEnvelope(byte[] data) {
        if (data == null || data.length < 8) {
            return null;
        }
        ByteBuffer reader = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int status = reader.getInt();
        int payloadLength = reader.getInt();
        if (payloadLength < 0 || payloadLength > reader.remaining()) {
            return null;
        }
        byte[] payload = new byte[payloadLength];
        reader.get(payload);
        return new Envelope(status, payload);
    }
}
