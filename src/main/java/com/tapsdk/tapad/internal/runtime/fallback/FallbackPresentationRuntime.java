/*
 * Crosses the JNI boundary to the native fallback owner and turns its reply into a checked
 * EffectBatch. start and the four event calls each hand the native side a 64-byte output buffer.
 * The returned byte count is checked, the written bytes are copied, and they are decoded as a
 * little-endian frame. Decoding checks the header, each effect's payload and the allowed effect
 * sequence for the state, and rejects the frame otherwise. Any native throw, bad count or
 * malformed frame becomes a DispatchException, with status -1 unless the native side returned a
 * non-positive count.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.FallbackEffectOpcode;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.FallbackEventOpcode;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.FallbackPresentationState;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.FallbackTerminalReason;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.FallbackWire;

import java.util.Arrays;

/**
 * JNI and byte-frame adapter for the Rust fallback owner. Input bytes are
 * copied before the native call and output frames are copied before decoding.
 */
final class FallbackPresentationRuntime {
    private FallbackPresentationRuntime() {
    }

    /**
     * Start requires a non-empty protocol and must yield a valid start batch.
     */
    public static EffectBatch start(
            int instanceId,
            int surfaceId,
            long nowMs,
            byte[] launchProtocol
    ) throws DispatchException {
        // An empty or null protocol is rejected before the native call, with status -1.
        if (launchProtocol == null || launchProtocol.length == 0) {
            throw new DispatchException(-1);
        }
        // Frames are capped at 64 bytes; the native side returns how many bytes it wrote.
        byte[] output = new byte[64];
        int writtenBytes;
        try {
            writtenBytes = nativeStart(
                    instanceId,
                    surfaceId,
                    nowMs,
                    Arrays.copyOf(launchProtocol, launchProtocol.length),
                    output
            );
        } catch (Throwable error) {
            // Catching Throwable also turns errors such as UnsatisfiedLinkError from an unloaded
            // library into a DispatchException.
            throw new DispatchException(-1, error);
        }
        return decodeResult(writtenBytes, output, true);
    }

    public static EffectBatch watchdog(int instanceId, int surfaceId) throws DispatchException {
        return event(instanceId, surfaceId, FallbackEventOpcode.WATCHDOG, 0);
    }

    public static EffectBatch rendererFailed(int instanceId, int surfaceId) throws DispatchException {
        return event(instanceId, surfaceId, FallbackEventOpcode.RENDERER_FAILED, 0);
    }

    public static EffectBatch close(
            int instanceId,
            int surfaceId,
            int elapsedMs
    ) throws DispatchException {
        return event(instanceId, surfaceId, FallbackEventOpcode.CLOSE_REQUESTED, elapsedMs);
    }

    public static EffectBatch destroy(int instanceId, int surfaceId) throws DispatchException {
        return event(instanceId, surfaceId, FallbackEventOpcode.DESTROY, 0);
    }

    /** A start batch either presents (watchdog, then render) or terminates with one effect. */
    public static boolean validStartBatch(EffectBatch batch) {
        if (batch == null) {
            return false;
        }
        if (batch.state == FallbackPresentationState.PRESENTING) {
            return batch.effects.length == 2
                    && batch.effects[0].opcode == FallbackEffectOpcode.ARM_WATCHDOG
                    && batch.effects[1].opcode == FallbackEffectOpcode.RENDER_PACKAGE_IMAGE;
        }
        return batch.state == FallbackPresentationState.TERMINAL
                && batch.effects.length == 1
                && batch.effects[0].opcode == FallbackEffectOpcode.TERMINAL;
    }

    /**
     * value is the close time for CLOSE_REQUESTED and 0 for the other events.
     */
    private static EffectBatch event(
            int instanceId,
            int surfaceId,
            int kind,
            int value
    ) throws DispatchException {
        byte[] output = new byte[64];
        int writtenBytes;
        try {
            writtenBytes = nativeEvent(instanceId, surfaceId, kind, value, output);
        } catch (Throwable error) {
            throw new DispatchException(-1, error);
        }
        return decodeResult(writtenBytes, output, false);
    }

    /** A positive count is copied out and decoded; any other count is a dispatch failure. */
    private static EffectBatch decodeResult(
            int writtenBytes,
            byte[] output,
            boolean requiresStartGrammar
    ) throws DispatchException {
        // A zero or negative count is the native failure status and is passed through as-is.
        if (writtenBytes <= 0) {
            throw new DispatchException(writtenBytes);
        }
        // A count past the buffer cannot be trusted, so the frame is never read.
        if (writtenBytes > output.length || writtenBytes > 64) {
            throw new DispatchException(-1);
        }
        try {
            EffectBatch batch = decode(Arrays.copyOf(output, writtenBytes));
            // Start replies must also follow the start-only grammar, which excludes the empty
            // PRESENTING or TERMINAL batches that events may return.
            if (requiresStartGrammar && !validStartBatch(batch)) {
                throw malformed();
            }
            return batch;
        } catch (IllegalArgumentException error) {
            // Any malformed frame, including reader overruns, surfaces as status -1.
            throw new DispatchException(-1, error);
        }
    }

    /** Decodes and validates one effect frame. */
    public static EffectBatch decode(byte[] frame) {
        if (frame == null
                || frame.length < FallbackWire.EFFECT_BATCH_HEADER_LEN
                || frame.length > 64) {
            throw malformed();
        }
        Reader reader = new Reader(frame);
        if (reader.u32() != FallbackWire.EFFECT_BATCH_MAGIC_U32_LE
                || reader.u16() != FallbackWire.EFFECT_BATCH_VERSION_V1) {
            throw malformed();
        }
        int state = reader.u8();
        if (!validState(state) || reader.u8() != 0) {
            throw malformed();
        }
        int count = reader.u16();
        if (count > FallbackWire.MAX_EFFECT_COUNT || reader.u16() != 0) {
            throw malformed();
        }
        // The declared total must equal the actual frame size, so truncated or padded frames fail
        // here.
        if (reader.u32() != frame.length) {
            throw malformed();
        }
        Effect[] effects = new Effect[count];
        for (int index = 0; index < count; index++) {
            int opcode = reader.u16();
            if (reader.u16() != 0) {
                throw malformed();
            }
            long length = reader.u32();
            // Checked before the int cast; Reader.bytes then bounds it against the remaining
            // frame.
            if (length > Integer.MAX_VALUE) {
                throw malformed();
            }
            byte[] payload = reader.bytes((int) length);
            if (opcode == FallbackEffectOpcode.ARM_WATCHDOG && payload.length == 4) {
                long timeout = readU32(payload, 0);
                // A zero timeout or one above int range is rejected, since it is used directly as
                // the scheduler delay.
                if (timeout == 0 || timeout > Integer.MAX_VALUE) {
                    throw malformed();
                }
                effects[index] = new Effect(opcode, (int) timeout);
            } else if (opcode == FallbackEffectOpcode.RENDER_PACKAGE_IMAGE && payload.length == 4) {
                long closeTime = readU32(payload, 0);
                if (closeTime > Integer.MAX_VALUE) {
                    throw malformed();
                }
                effects[index] = new Effect(opcode, (int) closeTime);
            } else if (opcode == FallbackEffectOpcode.TERMINAL
                    && payload.length == 4
                    && payload[1] == 0
                    && payload[2] == 0
                    && payload[3] == 0
                    && validTerminalReason(payload[0] & 0xFF)) {
                effects[index] = new Effect(opcode, payload[0] & 0xFF);
            } else {
                throw malformed();
            }
        }
        // Trailing bytes after the last effect, or an effect sequence the state does not allow,
        // make the frame malformed.
        if (!reader.finished() || !validGrammar(state, effects)) {
            throw malformed();
        }
        return new EffectBatch(state, effects);
    }

    private static boolean validState(int state) {
        return state == FallbackPresentationState.IDLE
                || state == FallbackPresentationState.PRESENTING
                || state == FallbackPresentationState.TERMINAL;
    }

    /**
     * Returns a long so unsigned values up to 4294967295 stay positive for the range checks.
     */
    private static long readU32(byte[] data, int offset) {
        return ((long) data[offset] & 0xFF)
                | (((long) data[offset + 1] & 0xFF) << 8)
                | (((long) data[offset + 2] & 0xFF) << 16)
                | (((long) data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Accepts any code in the inclusive span from CLOSED to DESTROYED.
     */
    private static boolean validTerminalReason(int reason) {
        return reason >= FallbackTerminalReason.CLOSED
                && reason <= FallbackTerminalReason.DESTROYED;
    }

    /**
     * IDLE allows no effects. PRESENTING allows none, or watchdog then render. TERMINAL allows
     * none, or one terminal effect.
     */
    private static boolean validGrammar(int state, Effect[] effects) {
        if (state == FallbackPresentationState.IDLE) {
            return effects.length == 0;
        }
        if (state == FallbackPresentationState.PRESENTING) {
            return effects.length == 0
                    || (effects.length == 2
                    && effects[0].opcode == FallbackEffectOpcode.ARM_WATCHDOG
                    && effects[1].opcode == FallbackEffectOpcode.RENDER_PACKAGE_IMAGE);
        }
        return effects.length == 0
                || (effects.length == 1 && effects[0].opcode == FallbackEffectOpcode.TERMINAL);
    }

    private static IllegalArgumentException malformed() {
        return new IllegalArgumentException("malformed fallback effect batch");
    }

    private static native int nativeStart(
            int instanceId,
            int surfaceId,
            long nowMs,
            byte[] launchProtocol,
            byte[] output
    );

    private static native int nativeEvent(
            int instanceId,
            int surfaceId,
            int kind,
            int value,
            byte[] output
    );

    public static final class EffectBatch {
        final int state;
        final Effect[] effects;

        public EffectBatch(int state, Effect[] effects) {
            this.state = state;
            // Copies the array, so later writes to the caller's array do not change the batch.
            this.effects = Arrays.copyOf(effects, effects.length);
        }
    }

    public static final class Effect {
        final int opcode;
        final int value;

        public Effect(int opcode, int value) {
            this.opcode = opcode;
            this.value = value;
        }
    }

    /** Little-endian frame reader with exact bounds. */
    public static final class Reader {
        private final byte[] bytes;
        private int offset;

        public Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        public int u8() {
            return bytes(1)[0] & 0xFF;
        }

        public int u16() {
            byte[] value = bytes(2);
            return (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
        }

        public long u32() {
            return readU32(bytes(4), 0);
        }

        public byte[] bytes(int count) {
            // Written as offset > length - count so the check cannot overflow. For example, with a
            // 40-byte frame at offset 36, count 4 passes (36 > 36 is false), while count 8 fails
            // (36 > 32).
            if (count < 0 || offset > bytes.length - count) {
                throw malformed();
            }
            byte[] value = Arrays.copyOfRange(bytes, offset, offset + count);
            offset += count;
            return value;
        }

        public boolean finished() {
            return offset == bytes.length;
        }
    }

    /** Native dispatch failure; status is the non-positive native result, or -1. */
    public static final class DispatchException extends Exception {
        final int status;

        public DispatchException(int status) {
            super("fallback Rust dispatch failed: " + status);
            this.status = status;
        }

        public DispatchException(int status, Throwable cause) {
            super("fallback Rust dispatch failed: " + status, cause);
            this.status = status;
        }
    }
}
