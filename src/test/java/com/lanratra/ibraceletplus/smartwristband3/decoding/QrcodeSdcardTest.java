/*
 * Checks QrcodeSdcard.scanningImage on PNG files: a QR code drawn with ZXing decodes back to its
 * text, and a blank white picture yields null. Native graphics mode gives real bitmaps, so
 * setPixel and PNG compression write actual image files for the decoder to read.
 */
package com.lanratra.ibraceletplus.smartwristband3.decoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrcodeSdcardTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheQrCodeOfAPictureAndNothingFromAPlainOne() throws Exception {
        // Each matrix cell maps to the bitmap pixel at the same x and y: set cells become black
        // and clear cells white.
        BitMatrix matrix = new QRCodeWriter().encode("member:10042", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap code = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap plain = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.WHITE);

        assertEquals("member:10042", QrcodeSdcard.scanningImage(save(code, "code.png")).getText());
        // A picture with no code gives null rather than throwing.
        assertNull(QrcodeSdcard.scanningImage(save(plain, "plain.png")));
    }

    private String save(Bitmap bitmap, String name) throws Exception {
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed before the path is returned, so the file is complete when it is
        // scanned.
        out.close();
        return file.getPath();
    }
}
