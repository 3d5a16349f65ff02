package com.tapsdk.tapad.internal.runtime.plugin.utils;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a fixed radius. The caller scales the bitmap down first when it wants a
 * stronger or cheaper blur, so the radius is not a parameter.
 */
public final class BlurHelper {
    private static final int RADIUS = 8;

    private BlurHelper() {
    }

    /**
     * Returns a new mutable ARGB_8888 bitmap, or null for a null or recycled input. The input is
     * never modified or recycled. Two passes of a box blur (rows, then columns) over every
     * channel, alpha included.
     */
    public static Bitmap fastBlur(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        Bitmap output = source.copy(Bitmap.Config.ARGB_8888, true);
        if (output == null) {
            return null;
        }
        int width = output.getWidth();
        int height = output.getHeight();
        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] scratch = new int[Math.max(width, height)];
        for (int y = 0; y < height; y++) {
            boxBlur(pixels, y * width, 1, width, scratch);
        }
        for (int x = 0; x < width; x++) {
            boxBlur(pixels, x, width, height, scratch);
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Blurs count pixels starting at offset and spaced stride apart. Each result is the mean of
     * the pixels within RADIUS, edges clamped.
     */
    private static void boxBlur(int[] pixels, int offset, int stride, int count, int[] scratch) {
        for (int i = 0; i < count; i++) {
            scratch[i] = pixels[offset + i * stride];
        }
        for (int i = 0; i < count; i++) {
            int from = Math.max(0, i - RADIUS);
            int to = Math.min(count - 1, i + RADIUS);
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int j = from; j <= to; j++) {
                int color = scratch[j];
                a += color >>> 24;
                r += (color >> 16) & 0xff;
                g += (color >> 8) & 0xff;
                b += color & 0xff;
            }
            int n = to - from + 1;
            pixels[offset + i * stride] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
        }
    }
}
