/*
 * Shows who is using the app and sends each row to its page through one click handler. The name is
 * read again in every onResume, so coming back from login or the profile updates it. Sending the
 * profile first opens the progress page and then asks the host, which must be a
 * BleFragmentActivity, to send.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.newui.PersonInfoActivity;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.AboutActivity;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.SetPersonalInfoActivity;

/**
 * The "my" tab: the user's name and the user's own pages: the profile (PersonInfoActivity, for
 * result 2 on the host, which then refreshes the avatar and name), sending the profile to the band
 * with its progress shown by SetPersonalInfoActivity, About, and log in while not logged in.
 */
public class PersonFragment extends Fragment implements View.OnClickListener {
	private TextView tvPersonName;
	private View tvPersonLogin;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_person, container, false);
		tvPersonName = (TextView) view.findViewById(R.id.tvPersonName);
		tvPersonLogin = view.findViewById(R.id.tvPersonLogin);
		view.findViewById(R.id.tvPersonInfo).setOnClickListener(this);
		view.findViewById(R.id.tvPersonSync).setOnClickListener(this);
		view.findViewById(R.id.tvPersonAbout).setOnClickListener(this);
		tvPersonLogin.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A non-empty passport is the only test for being logged in.
		boolean loggedIn = IBraceletplusSQLiteHelper.getRunningData(null, "passport", "").length() > 0;
		String name = IBraceletplusSQLiteHelper.getRunningData(null, "nickname", "");
		// Falls back to username, which may also be empty.
		if (name.length() == 0) {
			name = IBraceletplusSQLiteHelper.getRunningData(null, "username", "");
		}
		// When logged out, the demo label replaces the name and the login row appears.
		tvPersonName.setText(loggedIn ? name : getString(R.string.demo_user));
		tvPersonLogin.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		BleFragmentActivity host = (BleFragmentActivity) getActivity();
		int id = v.getId();
		if (id == R.id.tvPersonInfo) {
			// Started on the host rather than the fragment, so result code 2 reaches the host's
			// onActivityResult.
			host.startActivityForResult(new Intent(host, PersonInfoActivity.class), 2);
		} else if (id == R.id.tvPersonSync) {
			// Any state other than 2 counts as disconnected, and nothing is sent.
			if (host.getState() != 2) {
				Toast.makeText(host, R.string.app_device_disconnected, Toast.LENGTH_SHORT).show();
				return;
			}
			// Launched before setPersonalInfo is called. The launch is asynchronous, so sending
			// may begin before the page appears.
			Intent intent = new Intent(host, SetPersonalInfoActivity.class);
			intent.putExtra(SetPersonalInfoActivity.infoTypeKey, SetPersonalInfoActivity.INFO_PERSONAL);
			startActivity(intent);
			host.setPersonalInfo();
		} else if (id == R.id.tvPersonAbout) {
			startActivity(new Intent(host, AboutActivity.class));
		} else if (id == R.id.tvPersonLogin) {
			startActivity(new Intent(host, LoginActivity.class));
		}
	}
}
