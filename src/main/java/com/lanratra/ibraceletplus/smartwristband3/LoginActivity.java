/*
 * Checks the entered account and password, then posts a JSON login request to the member server on
 * a background thread and passes the raw reply to a main-thread Handler. The Handler closes the
 * progress dialog. When the reply's error_code is "200", it stores the token, user id and account
 * in running data and opens MainActivity. Any other reply, an empty one after a network failure,
 * or unreadable JSON shows the login error instead. The account name is prefilled from running
 * data.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband3.widget.LoadingDialog;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Logs in against the member server the way RegisterActivity registers. On success the token
 * ("passport"), the user id ("userid") and the account ("username") go into running data, where
 * the server jobs read them, and the main screen opens. "Register" opens RegisterActivity.
 */
public class LoginActivity extends Activity {
	private static final String TAG = "LoginActivity";
	private String username;
	private String password;
	private LoadingDialog operatingDialog;

	/**
	 * Created along with the activity on the main thread, so handleMessage runs on the UI thread
	 * and may touch views.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// operatingDialog is always set before the thread that sends this message is started.
			operatingDialog.dismiss();
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);
			try {
				// The empty result that login returns on failure throws JSONException here and
				// falls through to the error toast.
				JSONObject json = new JSONObject(result);
				if ("200".equals(json.getString("error_code"))) {
					JSONObject body = json.getJSONObject("body");
					IBraceletplusSQLiteHelper.addRunningData(null, "passport", body.getString("tid"));
					IBraceletplusSQLiteHelper.addRunningData(null, "userid", body.getString("uid"));
					// The trimmed account is saved, so it is prefilled on the next visit.
					IBraceletplusSQLiteHelper.addRunningData(null, "username", username);
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
					// Finishing means Back from the main screen does not return here.
					finish();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(LoginActivity.this, R.string.login_error, Toast.LENGTH_LONG).show();
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		final EditText etName = (EditText) findViewById(R.id.etName);
		final EditText etPassword = (EditText) findViewById(R.id.etPassword);
		etName.setText(IBraceletplusSQLiteHelper.getRunningData(null, "username", ""));
		findViewById(R.id.llLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account is trimmed; the password is used exactly as typed.
				username = etName.getText().toString().trim();
				password = etPassword.getText().toString();
				if (username.length() == 0) {
					etName.setError(getString(R.string.app_login_username_missed));
					return;
				}
				// The length must be 6 to 16 inclusive: 5 or 17 characters are rejected with the
				// same message, whose two placeholders are filled with 6 and 16.
				if (password.length() < 6 || password.length() > 16) {
					etPassword.setError(String.format(getString(R.string.app_login_password_len_invalid), 6, 16));
					return;
				}
				operatingDialog = new LoadingDialog(LoginActivity.this);
				operatingDialog.setTips(getString(R.string.login_progress));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
				// The request runs on its own thread because Android throws
				// NetworkOnMainThreadException for network calls on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						// The reply travels in the message's data Bundle under "result", the key
						// handleMessage reads.
						msg.getData().putString("result", login(username, password));
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
		findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});
	}

	private String login(String username, String password) {
		try {
			HttpPost post = new HttpPost("https://api.service.example:8081/member-api");
			JSONObject param = new JSONObject();
			param.put("action_cmd", "login");
			// seq_id is the current time in milliseconds, as text.
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			param.put("source", "origin");
			JSONObject body = new JSONObject();
			// Only the account is URL-encoded, in UTF-8; the password is sent unchanged.
			body.put("username", URLEncoder.encode(username, "utf-8"));
			body.put("pwd", password);
			body.put("vid", SysUtils.getVID());
			body.put("phone_id", SysUtils.getPhoneId(LoginActivity.this));
			param.put("body", body);
			post.setEntity(new StringEntity(param.toString()));
			HttpResponse response = new DefaultHttpClient().execute(post);
			// The raw response body is returned. Any exception yields "", which the Handler
			// reports as a login error.
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
