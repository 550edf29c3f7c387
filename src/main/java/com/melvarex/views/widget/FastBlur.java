package com.melvarex.views.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * Makes a blurred snapshot of a view, used as the background of popups over the reader. The view
 * is drawn at a fraction of its size, then blurred with repeated box blurs (close to a gaussian);
 * the caller scales the small result up, which smooths it further.
 */
public class FastBlur {

    /**
     * The snapshot is drawn at 1/DOWNSCALE_FACTOR of the view's size.
     */
    private static final int DOWNSCALE_FACTOR = 8;
    private static final int BLUR_RADIUS = 4;
    private static final int BLUR_PASSES = 3;

    private FastBlur() {
    }

    /**
     * @return a blurred image of what the view shows, 1/8 of its size (at least 1 x 1 pixel, grey
     * when the view is not laid out yet)
     */
    public static Bitmap blur(View view) {
        int width = Math.max(1, view.getWidth() / DOWNSCALE_FACTOR);
        int height = Math.max(1, view.getHeight() / DOWNSCALE_FACTOR);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
            view.draw(canvas);
        }

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            // Horizontal pass from pixels to buffer, then vertical pass back, transposed twice.
            boxBlurTransposed(pixels, buffer, width, height);
            boxBlurTransposed(buffer, pixels, height, width);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Blurs each row of source (width x height) with a sliding box of 2 * BLUR_RADIUS + 1 pixels,
     * edges repeated, and writes the row as a column of destination (height x width).
     */
    private static void boxBlurTransposed(int[] source, int[] destination, int width, int height) {
        int boxSize = 2 * BLUR_RADIUS + 1;
        for (int y = 0; y < height; y++) {
            int rowStart = y * width;
            int alpha = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            for (int offset = -BLUR_RADIUS; offset <= BLUR_RADIUS; offset++) {
                int pixel = source[rowStart + clamp(offset, width)];
                alpha += pixel >>> 24;
                red += (pixel >> 16) & 0xFF;
                green += (pixel >> 8) & 0xFF;
                blue += pixel & 0xFF;
            }
            for (int x = 0; x < width; x++) {
                destination[x * height + y] = ((alpha / boxSize) << 24) | ((red / boxSize) << 16)
                        | ((green / boxSize) << 8) | (blue / boxSize);
                int leaving = source[rowStart + clamp(x - BLUR_RADIUS, width)];
                int entering = source[rowStart + clamp(x + BLUR_RADIUS + 1, width)];
                alpha += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                green += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                blue += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }
}
