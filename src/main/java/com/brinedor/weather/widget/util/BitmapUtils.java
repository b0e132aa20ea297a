/*
 * Converts bitmaps to and from Base64 PNG text for storing in preferences, scales them by a whole
 * factor, and draws text into a bitmap sized to fit it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * Decodes a Base64 PNG; null for null or empty text.
     */
    public static Bitmap decodeBitmap(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        // A malformed Base64 string throws IllegalArgumentException, and bytes that are not an
        // image make decodeByteArray return null.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Scales the bitmap n times wider and taller.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int n) {
        // Uses bilinear filtering; a 16 by 8 bitmap with n of 2 becomes 32 by 16.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * n, bitmap.getHeight() * n, true);
    }

    /**
     * Draws the text in the typeface on a bitmap of the text's size.
     */
    public static Bitmap renderTextBitmap(Context context, String text, Typeface typeface, int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // Ascent is negative, so an ascent of -38 and a descent of 10 give a bitmap 48 pixels tall
        // with the baseline at y 38. Math.max keeps empty text at 1 by 1.
        int height = Math.max(1, metrics.descent - metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
