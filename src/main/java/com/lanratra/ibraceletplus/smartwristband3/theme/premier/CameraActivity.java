/*
 * Opens the camera when the preview surface is created and releases it when the surface or the
 * activity is destroyed. camera, recorder and holder are the state shared by these callbacks and
 * shoot(). shoot() is the single entry point for both the button and the broadcast: in picture
 * mode it captures a JPEG, and in video mode it toggles recording by whether recorder is null. The
 * receiver lives from onCreate to onDestroy, so broadcasts trigger shots only while the screen
 * exists.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Remote camera opened from ControlThePhoneActivity: "mode" 1 takes pictures and 2 records video.
 * The shutter button and the band's shake (smartwristband3.TAKE_PICTURE) both shoot; in video mode
 * each shot starts or stops the recording. Files go to the app's pictures and movies folders.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * 1 means pictures; any other value, including 2, takes the video path.
	 */
	private int mode;
	private Camera camera;
	private MediaRecorder recorder;
	/**
	 * The preview surface, kept so the recorder can draw its preview on the same surface.
	 */
	private SurfaceHolder holder;
	private TextView tvCameraState;
	private Button btShutter;

	/**
	 * Any intent matching the filter registered in onCreate triggers a shot; its extras are
	 * ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			shoot();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		mode = getIntent().getIntExtra("mode", 1);
		tvCameraState = (TextView) findViewById(R.id.tvCameraState);
		btShutter = (Button) findViewById(R.id.btShutter);
		btShutter.setText(mode == 1 ? R.string.camera_take_picture : R.string.camera_start_video);
		btShutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shoot();
			}
		});
		((SurfaceView) findViewById(R.id.svCamera)).getHolder().addCallback(this);
		registerReceiver(receiver, new IntentFilter("smartwristband3.TAKE_PICTURE"));
		// RESULT_OK is set up front, so the caller gets it however the screen is left.
		setResult(RESULT_OK);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			camera = null;
			tvCameraState.setText(R.string.camera_not_available);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		releaseCamera();
	}

	private void shoot() {
		// Without an open camera, shots from the button or the band are ignored.
		if (camera == null) {
			return;
		}
		if (mode == 1) {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera cam) {
					File file = newFile(Environment.DIRECTORY_PICTURES, ".jpg");
					try {
						FileOutputStream out = new FileOutputStream(file);
						out.write(data);
						out.close();
						tvCameraState.setText(getString(R.string.camera_saved, file.getPath()));
					} catch (IOException e) {
						tvCameraState.setText(R.string.camera_save_error);
					}
					// takePicture stops the preview, so it is restarted here for the next shot.
					cam.startPreview();
				}
			});
		} else if (recorder == null) {
			File file = newFile(Environment.DIRECTORY_MOVIES, ".mp4");
			recorder = new MediaRecorder();
			// The camera must be unlocked before MediaRecorder can use it; stopRecording locks it
			// again.
			camera.unlock();
			try {
				recorder.setCamera(camera);
				// MediaRecorder requires this order: sources, then output format, then encoders,
				// output file and preview, then prepare() and start().
				recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				recorder.setOutputFile(file.getPath());
				recorder.setPreviewDisplay(holder.getSurface());
				recorder.prepare();
				recorder.start();
				tvCameraState.setText(getString(R.string.camera_recording, file.getPath()));
				btShutter.setText(R.string.camera_stop_video);
			} catch (Exception e) {
				// On a failed start, stopRecording releases the recorder, relocks the camera and
				// restores the button label. The stop() call on a recorder that never started
				// throws RuntimeException, which stopRecording catches.
				stopRecording();
				tvCameraState.setText(R.string.camera_save_error);
			}
		} else {
			stopRecording();
			tvCameraState.setText(R.string.camera_video_saved);
		}
	}

	private File newFile(String type, String suffix) {
		// Names are the current time to the second plus the suffix, placed in the app's own
		// external folder for that type.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(getExternalFilesDir(type), name + suffix);
	}

	private void stopRecording() {
		try {
			// stop() throws RuntimeException when no valid data was recorded, such as a stop right
			// after start. The recorder is still released and the camera relocked.
			recorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
		camera.lock();
		btShutter.setText(R.string.camera_start_video);
	}

	private void releaseCamera() {
		// A recording in progress is finished first, because stopRecording relocks the camera to
		// this activity before it is released.
		if (recorder != null) {
			stopRecording();
		}
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before the camera is released, so a broadcast arriving
		// after this point cannot start a shot during teardown.
		unregisterReceiver(receiver);
		releaseCamera();
		super.onDestroy();
	}
}
