/*
 * Reads a friend id from a text field and posts a follow order on a background thread. A Handler
 * on the main thread then reads the JSON answer. The worker thread and the Handler share only the
 * Message bundle key "result". Success ends the screen with RESULT_OK; any other answer, including
 * an empty one, keeps the screen open with an error toast.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Follows a friend by the id the user types (the member id a QR code holds), opened from the
 * sport moments tab for request 12. It sends the same "follow" order as a scanned code and returns
 * RESULT_OK when the server accepts it, so that the ranking reloads.
 */
public class AddSportMomentFriendActivity extends Activity {

	/**
	 * The Handler is built on the main thread, so the toasts, setResult and finish it calls all
	 * run there, whichever thread sent the message.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				// Only an error_code of "200" counts as success. An empty or non-JSON result makes
				// the JSONObject constructor throw, which falls through to the error toast below.
				if ("200".equals(new JSONObject(msg.getData().getString("result")).optString("error_code"))) {
					Toast.makeText(AddSportMomentFriendActivity.this, R.string.sport_moments_follow_success, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(AddSportMomentFriendActivity.this, R.string.sport_moments_follow_error, Toast.LENGTH_SHORT).show();
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		final EditText etFriendId = (EditText) findViewById(R.id.etFriendId);
		findViewById(R.id.tvFollow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String id = etFriendId.getText().toString().trim();
				// The id is trimmed first, so a field of only spaces is refused without sending a
				// request.
				if (id.length() == 0) {
					etFriendId.setError(getString(R.string.add_friend_id_missed));
					return;
				}
				// The network call runs off the main thread, and its answer travels back to the
				// Handler in the Message bundle.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.getData().putString("result", follow(id));
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
	}

	/**
	 * Builds the order envelope (action_cmd, seq_id, version, body) around the stored passport as
	 * tid and the typed id as qrcode. Posts it and returns the raw response text, or "" on any
	 * failure.
	 */
	private String follow(String id) {
		try {
			JSONObject body = new JSONObject();
			body.put("tid", IBraceletplusSQLiteHelper.getRunningData(null, "passport", ""));
			body.put("vid", "YOUR_VID");
			body.put("qrcode", id);
			JSONObject order = new JSONObject();
			order.put("action_cmd", "follow");
			// The current time in milliseconds serves as the order's sequence id.
			order.put("seq_id", String.valueOf(System.currentTimeMillis()));
			order.put("version", SysUtils.getApiVersion());
			order.put("body", body);
			HttpPost post = new HttpPost("https://api.wristband.example:8081/ronaldo-member");
			post.setEntity(new StringEntity(order.toString()));
			return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
