/*
 * Records a track from GPS fixes. The button toggles between start, which registers this fragment
 * for updates, and stop, which removes it. Each fix adds its straight-line distance from the
 * previous fix to a running total, and showTrack redraws distance and elapsed time. The time
 * display therefore moves only when recording starts or a fix arrives.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.R;

import java.util.Locale;

/**
 * The sport tab: start records a GPS track through Android's location service and shows the
 * position, the distance covered and the time since start; stop ends the recording.
 */
public class GpsFragment extends Fragment implements LocationListener {
	private LocationManager locationManager;
	private TextView tvGpsState, tvGpsDistance, tvGpsTime;
	private Button btGpsStart;
	/**
	 * True between a successful start and stop; it picks the button's action and whether showTrack
	 * counts elapsed time.
	 */
	private boolean recording = false;
	private Location lastLocation;
	/**
	 * Metres summed since start; the value is kept after stop.
	 */
	private float distance;
	private long startTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gps, container, false);
		tvGpsState = (TextView) view.findViewById(R.id.tvGpsState);
		tvGpsDistance = (TextView) view.findViewById(R.id.tvGpsDistance);
		tvGpsTime = (TextView) view.findViewById(R.id.tvGpsTime);
		btGpsStart = (Button) view.findViewById(R.id.btGpsStart);
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		btGpsStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					stop();
				} else {
					start();
				}
			}
		});
		showTrack();
		return view;
	}

	private void start() {
		// With the GPS provider off, nothing is registered and the fragment stays not recording.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			tvGpsState.setText(R.string.gps_location_off);
			return;
		}
		try {
			// At most one update a second, and only after the device has moved at least one metre.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
		} catch (SecurityException e) {
			tvGpsState.setText(R.string.gps_no_permission);
			return;
		}
		// The state is reset only after the request succeeded, so a refused start leaves the
		// previous track on screen.
		recording = true;
		lastLocation = null;
		distance = 0;
		startTime = System.currentTimeMillis();
		tvGpsState.setText(R.string.gps_waiting);
		btGpsStart.setText(R.string.gps_stop);
		showTrack();
	}

	private void stop() {
		locationManager.removeUpdates(this);
		recording = false;
		btGpsStart.setText(R.string.gps_start);
	}

	private void showTrack() {
		tvGpsDistance.setText(getString(R.string.gps_distance, distance / 1000f));
		long seconds = recording ? (System.currentTimeMillis() - startTime) / 1000 : 0;
		// For example, 3725 seconds shows 01:02:05; Locale.US keeps the digits ASCII.
		tvGpsTime.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
	}

	@Override
	public void onLocationChanged(Location location) {
		// The first fix after start has nothing to measure from, so it only seeds lastLocation.
		if (lastLocation != null) {
			distance += lastLocation.distanceTo(location);
		}
		lastLocation = location;
		tvGpsState.setText(getString(R.string.gps_position, location.getLatitude(), location.getLongitude()));
		showTrack();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		tvGpsState.setText(R.string.gps_location_off);
	}

	@Override
	public void onDestroyView() {
		// Removes the listener so that later fixes no longer reach views that are gone.
		if (recording) {
			stop();
		}
		super.onDestroyView();
	}
}
