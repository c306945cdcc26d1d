package com.zenlatro.mega.audio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and scales the album art that ArtCache keeps.
 */
public class BitmapHelper {

    /**
     * Downloads the image at the given URL and decodes it no larger than needed to fill
     * width x height.
     */
    public static Bitmap fetchAndRescaleBitmap(String uri, int width, int height) throws IOException {
        byte[] data;
        try (InputStream in = new URL(uri).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            data = out.toByteArray();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new IOException("Could not decode the image at " + uri);
        }
        return bitmap;
    }

    /**
     * Scales the bitmap to fit within width x height, keeping its aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        double scale = Math.min((double) width / src.getWidth(), (double) height / src.getHeight());
        return Bitmap.createScaledBitmap(src, (int) (src.getWidth() * scale), (int) (src.getHeight() * scale), false);
    }
}
