/*
 * Reads the stored member id, shows it as text and draws it as a 480 by 480 QR code, copying the
 * encoder's bit matrix into a bitmap one pixel at a time.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * "My QR code" of the sport moments tab: the user's member id as a QR code, which a friend scans
 * (CaptureActivity) or types (AddSportMomentFriendActivity) to follow the user.
 */
public class QrcodeActivity extends Activity {
	/**
	 * Width and height in pixels of both the requested matrix and the bitmap. They must match,
	 * since every bitmap pixel is read from the matrix at the same x and y.
	 */
	private static final int SIZE = 480;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		String memberid = IBraceletplusSQLiteHelper.getRunningData(null, "memberid", "");
		((TextView) findViewById(R.id.tvQrcodeId)).setText(getString(R.string.qrcode_member_id, memberid));
		try {
			// The encoder scales the code to fill the requested size, with a white margin around
			// it.
			BitMatrix matrix = new QRCodeWriter().encode(memberid, BarcodeFormat.QR_CODE, SIZE, SIZE);
			Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
			for (int y = 0; y < SIZE; y++) {
				for (int x = 0; x < SIZE; x++) {
					// Set modules become black and the rest white, one setPixel call per pixel:
					// 480 × 480 = 230,400 calls in all.
					bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			((ImageView) findViewById(R.id.ivQrcode)).setImageBitmap(bitmap);
		} catch (WriterException | IllegalArgumentException e) {
			// no member id yet: the text above shows it empty
			e.printStackTrace();
		}
	}
}
