/*
 * Encodes images as single-line base64 strings, either by compressing a Bitmap to PNG in memory or
 * by copying a file's raw bytes; both paths end in bytesToBase64.
 */
package com.telrevel.vikingwars.utils;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtils {

    public static final String TAG = CommonUtils.class.getCanonicalName();

    /**
     * The bitmap as PNG, in base64.
     */
    public static String imageToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the compressor ignores the quality of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return bytesToBase64(out.toByteArray());
    }

    /**
     * The image file's bytes in base64; "" when the file cannot be read.
     */
    public static String imageToBase64(String imagePath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = new FileInputStream(imagePath);
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at the end of the file, which ends the loop; the bytes are copied as
            // they are, whatever the image format.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + imagePath + ": " + e);
            return "";
        }
        return bytesToBase64(out.toByteArray());
    }

    public static String bytesToBase64(byte[] bytes) {
        // NO_WRAP leaves out the line breaks that the default flags insert every 76 characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
