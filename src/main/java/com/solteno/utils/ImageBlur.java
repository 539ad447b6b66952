/*
 * Produces a blurred, mutable copy of a bitmap. blur shrinks the bitmap by the scale factor, then
 * runs boxBlur twice over one packed pixel array, first along rows and then along columns, with a
 * second array of the same size taking the first pass's output.
 */
package com.solteno.utils;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap: scales it down, then runs a box blur of the given radius over it,
 * horizontally and vertically.
 */
public class ImageBlur {

    public static Bitmap blur(Bitmap image, float scale, int radius) {
        // Math.max keeps each side at least one pixel: for example, a 1-pixel side at scale 0.4
        // rounds to 0 and becomes 1.
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));
        // The copy is mutable and ARGB_8888, so getPixels and setPixels work on packed 32-bit ARGB
        // ints.
        Bitmap bitmap = Bitmap.createScaledBitmap(image, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] temp = new int[pixels.length];
        boxBlur(pixels, temp, width, height, radius, 1, width);
        // The column pass swaps length and lines: each column holds height pixels, neighbours lie
        // width apart, and column x starts at index x.
        boxBlur(temp, pixels, height, width, radius, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // Averages each pixel with its neighbours within radius along one axis; step is the distance
    // between neighbours, lineStep between lines.
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clamped to the line, so edge pixels average fewer values: i = 0
                // with radius 2 reads k = 0..2 and divides by 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = in[start + k * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                // Each channel average is truncated by integer division: for example,
                // (0+0+255+255+255)/5 gives 153.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }
}
