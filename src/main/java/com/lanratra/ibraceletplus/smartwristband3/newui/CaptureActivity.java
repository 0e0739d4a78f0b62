/*
 * Opens the camera once the preview surface exists, tries to decode a QR code from every preview
 * frame, and releases the camera before returning the first text found. The camera field is shared
 * by the surface callbacks, the frame callback and onDestroy. releaseCamera nulls it, so a second
 * release does nothing. Picking a picture goes through the system content chooser instead of the
 * camera.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * QR scanner opened by the sport moments tab (request 10). A code found in the camera preview
 * goes back as RESULT_OK with the text in "qrcode". "From picture" lets the user pick an image
 * instead and goes back with result code 11 and its address in "photo_path", which the caller
 * decodes itself.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Request code for the image picker; onActivityResult handles only this code.
	 */
	private static final int PICK_PICTURE = 1;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.svCapture)).getHolder().addCallback(this);
		findViewById(R.id.tvCapturePicture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PICTURE);
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// On a device without a back-facing camera Camera.open() returns null, so the next
			// call throws. That failure, like a camera already in use, lands in the catch below:
			// camera is left null, a message is shown and no frames arrive.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			camera = null;
			((TextView) findViewById(R.id.tvCaptureState)).setText(R.string.camera_not_available);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The preview size is read from the camera for each frame so the luminance source matches
		// the frame. The crop starts at 0,0 and covers the whole frame, and only the leading Y
		// plane of the preview bytes is used as luminance.
		Camera.Size size = cam.getParameters().getPreviewSize();
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
			// The camera is released before finishing so that no further frames reach
			// onPreviewFrame while the activity closes.
			releaseCamera();
			setResult(RESULT_OK, new Intent().putExtra("qrcode", result.getText()));
			finish();
		} catch (Exception e) {
			// no code in this frame: wait for the next one
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty pick leaves the scanner open. Only a returned content address ends
		// it, with result code 11 rather than RESULT_OK.
		if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			setResult(11, new Intent().putExtra("photo_path", data.getData().toString()));
			finish();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The preview callback is cleared before stopping so that onPreviewFrame is not called
			// again with a camera that is about to be released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}
}
