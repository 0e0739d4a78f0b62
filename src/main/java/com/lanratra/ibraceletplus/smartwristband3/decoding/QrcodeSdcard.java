/*
 * Turns a gallery picture into a decoded QR result in two passes. The first pass reads only the
 * picture's size; the second decodes it at a power-of-two reduction so its longer side fits
 * MAX_SIDE. The pixels then pass through ZXing as a luminance source and hybrid binarizer into a
 * QRCodeReader. getPath turns the uri a picker returns into the file path scanningImage expects,
 * so the two are called in that order.
 */
package com.lanratra.ibraceletplus.smartwristband3.decoding;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a QR code from a picture on the phone (a friend's code chosen from the gallery instead of
 * scanned by the camera).
 */
public class QrcodeSdcard {

    /** Pictures are scaled down until their longer side is at most this many pixels. */
    private static final int MAX_SIDE = 800;

    /** Decodes the QR code in the picture at imagePath; null when the file is no picture or holds no code. */
    public static Result scanningImage(String imagePath) {
        if (imagePath == null || imagePath.length() == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
        // allocated, so reading a large photo's size costs no pixel memory.
        options.inJustDecodeBounds = true;
        decodeFile(imagePath, options);
        int sampleSize = 1;
        // Doubles until the longer side fits. A 3000x2000 picture gives 3000, 1500, 750, so
        // sampleSize ends at 4 and the bitmap is about 750x500. Bounds that could not be read are
        // not above 800, so the size stays 1.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        // This must be reset, or the second decode would again return only the size.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, row by row with stride width, in the form RGBLuminanceSource
        // takes.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // TRY_HARDER spends more time searching, which helps with small or skewed codes in photos.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // A ReaderException covers both finding no code and finding one that fails its checks;
            // either way the caller gets null.
            return new QRCodeReader().decode(binaryBitmap, hints);
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * Opens the stream and always closes it; a missing or unreadable file gives null.
     */
    private static Bitmap decodeFile(String imagePath, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new FileInputStream(imagePath);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        }
    }

    /** The file path of a picture's content:// (or file://) uri; "" when it has none. */
    public static String getPath(Context context, Uri uri) {
        // A file uri is answered without a query; every other scheme is looked up in MediaStore's
        // DATA column.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = "";
        String[] projection = {MediaStore.Images.Media.DATA};
        // query can return null, and then the path stays "".
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (data != null) {
                    path = data;
                }
            }
            cursor.close();
        }
        return path;
    }
}
