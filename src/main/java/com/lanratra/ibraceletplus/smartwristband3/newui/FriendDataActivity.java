/*
 * On start, fills the header from intent extras, downloads the avatar on a thread and posts a
 * summary query; the Like button posts a like order. Both requests go through send(), which runs
 * on its own thread and hands the raw answer to one Handler, keyed by the message's what (SUMMARY
 * or LIKE). The handler, on the main thread, updates likes and the two TextViews. memberid,
 * curdate and passport are set in onCreate before any request is sent, and send() adds them to
 * every body.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.util.HttpDownload;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A friend's page, opened from the sport moments ranking (request 8) with the friend's
 * "memberid", "curdate", "remark", "name", "username", "contact" and "image" (the avatar's address). It
 * shows them with the friend's steps, calories and likes of that day from the server; "Like"
 * likes the day, tells the ranking (smartwristband3.HISTORY_GOAL_BACK with "memberid") and
 * returns RESULT_OK so that the ranking reloads.
 */
public class FriendDataActivity extends Activity {
	/**
	 * Message codes that tell the handler which request an answer belongs to.
	 */
	private static final int SUMMARY = 1;
	private static final int LIKE = 2;
	private String memberid;
	private String curdate;
	private String passport;
	private TextView tvFriendSummary;
	private TextView tvFriendLike;
	/**
	 * The friend's like count taken from the latest successful answer and shown in the summary
	 * text.
	 */
	private int likes;

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject(msg.getData().getString("result"));
				// Any code other than "200" ends handling. Only a failed like tells the user; a
				// failed summary leaves the layout's text and keeps Like disabled.
				if (!"200".equals(json.optString("error_code"))) {
					if (msg.what == LIKE) {
						Toast.makeText(FriendDataActivity.this, R.string.friend_like_error, Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				JSONObject body = json.getJSONObject("body");
				if (msg.what == SUMMARY) {
					JSONArray summaries = body.getJSONArray("membersummarys");
					// An empty membersummarys list changes nothing, so Like stays disabled.
					if (summaries.length() > 0) {
						JSONObject summary = summaries.getJSONObject(0);
						likes = summary.getInt("zan_number");
						tvFriendSummary.setText(getString(R.string.friend_summary, summary.getInt("sum_step"),
								(int) summary.getDouble("sum_calories"), getString(R.string.calorie_unit), likes));
						// A zan_enable of 1 enables Like; any other value keeps it disabled.
						tvFriendLike.setEnabled(summary.getInt("zan_enable") == 1);
					}
				} else {
					likes = body.getInt("zan_number");
					// After a successful like the button is disabled, so the day cannot be liked
					// again from this screen. The new count is appended to the summary.
					tvFriendLike.setEnabled(false);
					tvFriendSummary.append("\n" + getString(R.string.friend_liked, likes));
					sendBroadcast(new Intent("smartwristband3.HISTORY_GOAL_BACK").putExtra("memberid", memberid));
					// setResult only records RESULT_OK; the screen stays open until the user
					// leaves it.
					setResult(RESULT_OK);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_data);
		Intent intent = getIntent();
		memberid = intent.getStringExtra("memberid");
		curdate = intent.getStringExtra("curdate");
		String title = intent.getStringExtra("remark");
		// The title falls back from remark to name to username, taking the first one that is
		// non-null and non-empty. If all three are empty, the last value read is shown.
		for (String key : new String[] { "name", "username" }) {
			if (title == null || title.length() == 0) {
				title = intent.getStringExtra(key);
			}
		}
		((TextView) findViewById(R.id.tvFriendName)).setText(title);
		((TextView) findViewById(R.id.tvFriendInfo)).setText(getString(R.string.friend_info,
				intent.getStringExtra("username"), intent.getStringExtra("contact"), memberid, curdate));
		final String image = intent.getStringExtra("image");
		if (image != null && image.length() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The bitmap is downloaded off the main thread and set on the ImageView
					// through runOnUiThread.
					final Bitmap bitmap = HttpDownload.returnBitMap(image);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((ImageView) findViewById(R.id.ivFriendImage)).setImageBitmap(bitmap);
						}
					});
				}
			}).start();
		}
		tvFriendSummary = (TextView) findViewById(R.id.tvFriendSummary);
		tvFriendLike = (TextView) findViewById(R.id.tvFriendLike);
		// Like starts disabled and is enabled only by a summary answer with zan_enable 1.
		tvFriendLike.setEnabled(false);
		tvFriendLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The like body starts empty; send() fills in tid, vid, memberid and datestr.
				send(LIKE, "https://api.wristband.example:8081/ronaldo-member", "likes", new JSONObject());
			}
		});
		passport = IBraceletplusSQLiteHelper.getRunningData(null, "passport", "");
		JSONObject body = new JSONObject();
		try {
			body.put("memberidlist", new JSONArray().put(memberid));
			// The timezone is sent as a numeric offset in the "Z" pattern, such as +0800, and the
			// timestamp as seconds since the epoch.
			body.put("timezone", new SimpleDateFormat("Z", Locale.getDefault()).format(new Date()));
			body.put("timestamp", System.currentTimeMillis() / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The query is sent only after passport has been read above, because send() puts passport
		// into the body as tid.
		send(SUMMARY, "https://api.wristband.example:8081/query", "query_member_summary_bylist", body);
	}

	/** Posts the order on a thread; the answer comes back to the handler as message "what". */
	private void send(final int what, final String url, final String action, final JSONObject body) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// On any failure result stays "". The handler then cannot parse it and returns
				// without changing the screen.
				String result = "";
				try {
					body.put("tid", passport);
					body.put("vid", "YOUR_VID");
					body.put("memberid", memberid);
					body.put("datestr", curdate);
					JSONObject order = new JSONObject();
					order.put("action_cmd", action);
					order.put("seq_id", String.valueOf(System.currentTimeMillis()));
					order.put("version", SysUtils.getApiVersion());
					order.put("body", body);
					HttpPost post = new HttpPost(url);
					post.setEntity(new StringEntity(order.toString()));
					result = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// obtainMessage(what) tags the answer so the handler can tell the summary from the
				// like.
				Message msg = handler.obtainMessage(what);
				msg.getData().putString("result", result);
				handler.sendMessage(msg);
			}
		}).start();
	}
}
