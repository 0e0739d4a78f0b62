/*
 * Shows a step-count leaderboard with two tabs: a ranked list of followed friends and a paged
 * global board. On creation it reads the account from the running-data store and starts both
 * loads. A worker thread fetches the friend list and today's summaries, reusing summaries and
 * avatar paths cached as JSON under the "FRIEND_LAST" key, then hands the list to the main thread.
 * The main thread sorts it by steps, numbers the ranks and broadcasts the user's own row back to
 * this fragment's receiver, which fills the header. The board tab loads pages of 30 through
 * ServerDataLoad and fetches avatars on another thread, while following a friend by QR code
 * (camera or gallery image) posts a follow request and reloads the ranking on success.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.adapter.FriendAdapter;
import com.lanratra.ibraceletplus.smartwristband3.decoding.QrcodeSdcard;
import com.lanratra.ibraceletplus.smartwristband3.newui.AddSportMomentFriendActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.CaptureActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.FriendDataActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.QrcodeActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.HttpDownload;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband3.widget.LoadingDialog;
import com.keeprapid.serverdataload.ServerDataLoad;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SportMomentsFragment extends Fragment implements View.OnClickListener {

	private String TAG = "SportMomentsFragment";
	private TextView friends_rank_text, global_rank_text;
	private TextView step_text;
	private ListView listView_friends;
	private CircleImageView civUserIcon;
	/**
	 * Created in onCreateView on the main thread; background threads post their results and UI
	 * work through it.
	 */
	private Handler handler;
	/**
	 * Assigned only by the runnable posted at the end of getFriendsInfo, so it is replaced as a
	 * whole on the main thread. It stays null until the first fetch finishes, and stays null in
	 * demo mode because initRankingFriends returns early when there is no passport.
	 */
	private List<HashMap<String, Object>> lvFriend;
	/**
	 * Shared by both adapters so a Bitmap value can be placed into an ImageView. Returning false
	 * leaves every other value, such as a drawable resource id or text, to SimpleAdapter's default
	 * binding.
	 */
	private SimpleAdapter.ViewBinder vb;
	private TextView user_bound_tx, user_agree_tx, user_rank_tx;
	private LinearLayout llscan_qrcode, llqrcode;
	private PopupWindow pw;
	private String username;
	private TextView tvUserName;
	private String passport;
	/**
	 * Orders friend rows by tvFriendStep, highest first; built in onCreateView and used after each
	 * fetch.
	 */
	private Comparator<HashMap<String, Object>> comparator;
	private MainActivity mainActivity;
	/**
	 * Gives the "curdate" extra for the friend detail screen and the datestr of the summary query.
	 * onCreateView and initBoundlist declare local formats with the same name that shadow this
	 * field.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault());
	private String memberid;
	/**
	 * False until the first board response arrives. After that, an empty page means the end of the
	 * board and shows the "no more" toast.
	 */
	private boolean initBound = false;
	private String timezone;
	/**
	 * Copied from passport and memberid in initBoundlist. datestr holds yesterday's date, which
	 * the board queries use instead of today's.
	 */
	private String tid, mid,datestr;
	/**
	 * Handles two actions. HISTORY_GOAL_BACK carries the memberid of a friend who was just liked.
	 * ACTION_refresh_step is sent by initRankingFriends itself with the user's own rank, steps and
	 * likes, so the header is filled through this receiver rather than directly.
	 */
	private BroadcastReceiver receiver_sportMoments = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "smartwristband3.HISTORY_GOAL_BACK":
				String refresh_memberid = intent.getStringExtra("memberid");
				friendReload(refresh_memberid);
				break;
			case "smartwristband3.ACTION_refresh_step":
				String tvFriendRank = intent.getStringExtra("tvFriendRank");
				String tvFriendStep = intent.getStringExtra("tvFriendStep");
				String tvFriendAgree = intent.getStringExtra("tvFriendAgree");
				initUserinfo(tvFriendRank, tvFriendAgree, tvFriendStep);
				break;
			}
		}
	};
	private BoundListAdapter simpleAdapter;
	private ListView lvBound;
	private List<HashMap<String, Object>> lhmBound;
	private TextView tvBoundMore;
	/**
	 * Guards the "more" button so only one board page is requested at a time. It is set before a
	 * request and cleared when the response is handled.
	 */
	private boolean bList;
	/**
	 * Counts board pages received; it is only ever incremented.
	 */
	private int LoadingTimes = 0;
	private FriendAdapter friendAdapter;
	/**
	 * True while the avatar download thread started in getFriendsInfo is running; a new fetch
	 * reads it to decide whether to interrupt the previous thread.
	 */
	private boolean bHead;
	private Thread threadHead;
	private RelativeLayout boundlist_ll;
	/**
	 * Created for each ranking load. getFriendsInfo updates its tip text with the progress "i/n"
	 * while it parses friends.
	 */
	protected LoadingDialog operatingDialog;

	/**
	 * Inflates the layout, binds views and listeners, and sets the user's avatar and display name.
	 * It then creates the handler, binder and comparator, registers the receiver and starts the
	 * friend and board loads, so those fields exist before any load uses them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sport_moments,
				container, false);
		mainActivity = (MainActivity) getActivity();
		mainActivity.setTitleBg(R.color.main_fragment_step_top, false);
		listView_friends = (ListView) view
				.findViewById(R.id.listView_friends);
		step_text = (TextView) view.findViewById(R.id.step_text);
		user_agree_tx = (TextView) view.findViewById(R.id.user_agree_tx);
		user_rank_tx = (TextView) view.findViewById(R.id.user_rank_tx);
		friends_rank_text = (TextView) view
				.findViewById(R.id.friends_rank_text);
		global_rank_text = (TextView) view.findViewById(R.id.global_rank_text);
		tvUserName = (TextView) view.findViewById(R.id.tvUserName);
		llscan_qrcode= (LinearLayout) view.findViewById(R.id.llscan_qrcode);
		llqrcode= (LinearLayout) view.findViewById(R.id.llqrcode);
		civUserIcon =(CircleImageView) view.findViewById(R.id.civUserIcon);
		boundlist_ll =(RelativeLayout) view.findViewById(R.id.boundlist_ll);
		friends_rank_text.setOnClickListener(this);
		global_rank_text.setOnClickListener(this);
		llscan_qrcode.setOnClickListener(this);
		llqrcode.setOnClickListener(this);
		// The row's rank text doubles as an index into lvFriend, which holds because ranks are
		// written as 1-based positions after sorting. Request code 8 makes onActivityResult reload
		// the ranking when the detail screen returns RESULT_OK.
		listView_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent();
				intent.setClass(mainActivity, FriendDataActivity.class);
				intent.putExtra("memberid",
						((TextView) view.findViewById(R.id.tvFriendId))
								.getText().toString());
				intent.putExtra("curdate", sdf.format(new Date()));
				String rank = ((TextView) view.findViewById(R.id.tvFriendRank))
						.getText().toString();
				// Example: tapping the row that shows rank 3 reads remark, name, username, contact
				// and image from lvFriend.get(2).
				intent.putExtra("remark", lvFriend.get(Integer.parseInt(rank) - 1).get("remark").toString());
				intent.putExtra("name", lvFriend.get(Integer.parseInt(rank) - 1).get("name").toString());
				intent.putExtra("username", lvFriend.get(Integer.parseInt(rank) - 1).get("username").toString());
				intent.putExtra("contact", lvFriend.get(Integer.parseInt(rank) - 1).get("contact").toString());
				intent.putExtra("image", lvFriend.get(Integer.parseInt(rank) - 1).get("image").toString());
				startActivityForResult(intent, 8);
			}

		});
		String path = SysUtils.createSDCardDir("/smartwristband3/imgs");
		// An empty path means the image folder was not available; the icon then keeps whatever the
		// layout sets.
		if (path.length() != 0) {
			String imgPath = path + "/headimg.jpg";
			if (SysUtils.fileIsExists(imgPath)) {
				File file = new File(imgPath);
				Bitmap bit;
				try {
					bit = MediaStore.Images.Media.getBitmap(
							mainActivity.getContentResolver(),
							Uri.fromFile(file));
					civUserIcon.setImageBitmap(bit);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				// With no saved head image the default male drawable is shown.
				civUserIcon.setImageResource(R.drawable.male);
			}
		}
		passport = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "passport", "");
		username = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "username", "");
		tvUserName.setText(username);
		// An empty passport marks the demo account. The name shows the demo string and the friend
		// fetch is skipped; otherwise the nickname is preferred over the username when it is
		// non-empty.
		if (passport.length() == 0) {
			username = getResources().getString(R.string.demo_user);
			tvUserName.setText(R.string.demo_user);
		} else {
			String nickName = IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, "nickname", "");
			if (nickName.length() == 0) {
				tvUserName.setText(username);
			} else {
				tvUserName.setText(nickName);
			}
		}
		handler = new Handler();
		vb = new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object bitmap,
					String textRepresentation) {
				if ((view instanceof ImageView) & (bitmap instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap((Bitmap) bitmap);
					return true;
				}
				return false;
			}
		};
		// Sorts in descending order. Example: rows with 5000 and 8000 steps give 8000 - 5000 =
		// 3000 > 0, so the 8000 row comes first. Equal counts return 0, and Collections.sort is
		// stable, so ties keep the server's order.
		comparator = new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> o1,
					HashMap<String, Object> o2) {
				int ostep1 = Integer
						.parseInt(o1.get("tvFriendStep").toString());
				int ostep2 = Integer
						.parseInt(o2.get("tvFriendStep").toString());
				if (ostep1 != ostep2) {
					return ostep2 - ostep1;
				}
				return 0;
			}
		};
		// Compared case-insensitively against friend ids to find the user's own row in both lists.
		memberid = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "memberid", "");
		SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
		// The zone offset string is sent with the summary query; initBoundlist recomputes the same
		// value.
		timezone = sdf.format(new Date());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("smartwristband3.HISTORY_GOAL_BACK");
		intentFilter.addAction("smartwristband3.ACTION_refresh_step");
		// Registered on the activity and unregistered in onDetach; it must exist before
		// initRankingFriends broadcasts the user's row.
		mainActivity.registerReceiver(receiver_sportMoments, intentFilter);
		initRankingFriends();
		initBoundlist(view);
		return view;
	}

	/**
	 * Returns early without a login or a network connection. Otherwise it shows the loading dialog
	 * and runs getFriendsInfo on a new thread. getFriendsInfo posts the lvFriend hand-off before
	 * returning, so the runnable posted next runs after it and sees the new list.
	 */
	private void initRankingFriends() {
		if (passport.length() == 0) {
			return;
		}
		if (!SysUtils.isNetworkAvailable(mainActivity)) {
			Toast.makeText(mainActivity,
					R.string.app_network_error_not_available, Toast.LENGTH_SHORT).show();
			return;
		}
		operatingDialog= new LoadingDialog(mainActivity);
		operatingDialog.setTips(getResources().getString(R.string.sport_moments_get_server_data));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				getFriendsInfo();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Sorting is skipped for fewer than two rows.
						if (lvFriend.size() > 1)
							Collections.sort(lvFriend, comparator);
						for (int i = 0; i < lvFriend.size(); i++) {
							HashMap<String, Object> map = lvFriend.get(i);
							// Ranks are rewritten as positions after the sort. Example: server
							// rows with 3000 and 9000 steps become 9000 → rank 1 and 3000 → rank
							// 2, replacing the ranks set in getFriendsInfo.
							map.put("tvFriendRank", i + 1);
							String mid = map.get("tvFriendId").toString();
							Log.i(TAG, " mid == memberid = " + mid);
							// Only the user's own row, when the friend list contains it, is
							// broadcast. The receiver then calls initUserinfo. String.valueOf is
							// used because step and like values are stored as Integer.
							if (mid.equalsIgnoreCase(memberid)
									&& mainActivity != null) {
								Log.i(TAG, " send ACTION_refresh_step = "
										+ map.get("tvFriendStep") + "  "
										+ map.get("tvFriendAgree"));
								Intent intent = new Intent("smartwristband3.ACTION_refresh_step");
								intent.putExtra("tvFriendStep", String.valueOf(map.get("tvFriendStep")));
								intent.putExtra("tvFriendRank", String.valueOf(i + 1));
								intent.putExtra("tvFriendAgree", String.valueOf(map.get("tvFriendAgree")));
								mainActivity.sendBroadcast(intent);
							}
						}
						// The dialog is closed before the adapter is rebuilt from the freshly
						// sorted list.
						operatingDialog.dismiss();
						friendsReload(lvFriend);
					}

				});
			}
		}).start();

	}

    /**
     * Builds a new FriendAdapter on every load. The key and view id arrays are paired by position,
     * so their order must match; for example the "image" key is bound to the tvFriendSport view.
     */
    private void friendsReload(List<HashMap<String, Object>> lvFriend2) {
        friendAdapter = new FriendAdapter(mainActivity,
                lvFriend2,
                R.layout.ranking_item,new String[] {
                "tvFriendRank","ivIcon", "tvTitle", "tvFriendStep", "tvFriendCalor",
                "image", "tvFriendId" ,"tvFriendAgree","tvAgreeEnable"}, new int[] {R.id.tvFriendRank,
                R.id.ivIcon, R.id.tvTitle, R.id.tvFriendStep,
                R.id.tvFriendCalor, R.id.tvFriendSport,
                R.id.tvFriendId, R.id.tvFriendAgree,R.id.tvAgreeEnable});
        friendAdapter.setViewBinder(vb);
        listView_friends.setAdapter(friendAdapter);

    }

	/**
	 * Called by the receiver after a like. The header adds one to the last count given to
	 * initUserinfo only when the liked member is the user. The matching friend row gets its count
	 * raised by one and tvAgreeEnable set to 0.
	 */
	private void friendReload(String mid) {
		if (mid.equalsIgnoreCase(memberid)) {
			user_agree_tx.setText(getResources().getString(
					R.string.sport_moments_like)
					+ (user_agree + 1));
		}
		for (int i = 0; i < lvFriend.size(); i++) {
			HashMap<String, Object> map = lvFriend.get(i);
			// Row matching here is an exact equals, while the header check above ignores case.
			if (map.get("tvFriendId").toString().equals(mid)) {
				map.put("tvFriendAgree", Integer.parseInt(map.get("tvFriendAgree").toString()) + 1);
				map.put("tvAgreeEnable", 0);
			}
		}
		friendAdapter.notifyDataSetChanged();
		try { // the like is not in the cached summary: the next load asks the server for it
			JSONObject last = new JSONObject(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "FRIEND_LAST", "{}"));
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "FRIEND_LAST", last.put("summary_data_" + mid, "{}").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private void getFriendsInfo() {
		String server_url = "https://api.wristband.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(server_url);
		JSONObject requestJson = new JSONObject();
		JSONObject body1 = new JSONObject();
		JSONObject body1_data = null;
		JSONObject responseObj = null;
		JSONArray jArray = null;
		String imgPath;
		final List<HashMap<String, Object>> lvFriend = new ArrayList<HashMap<String, Object>>(); // the UI thread takes it once filled
		try {
			requestJson.put("action_cmd", "friends");
			requestJson.put("seq_id", String.valueOf(System.currentTimeMillis()));
			requestJson.put("version", SysUtils.getApiVersion());
			JSONObject body2 = new JSONObject();
			body2.put("tid", passport);
			body2.put("vid", "YOUR_VID");
			requestJson.put("body", body2);

			StringEntity entity = new StringEntity(requestJson.toString());
			Log.i(TAG, "getFriendList request : " + requestJson.optString("action_cmd"));
			request.setEntity(entity);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse responseFriends = httpClient.execute(request);
			String reFriendsInfo = EntityUtils.toString(responseFriends
					.getEntity());
			responseObj = new JSONObject(reFriendsInfo);
			// error_code is expected as a JSON string. Any other type or a missing key throws, and
			// the catch below appends the placeholder row.
			int code = Integer.valueOf((String) responseObj.get("error_code"));
			Log.i(TAG, "getFriendList code : " + code);

			if (code == 200) {
				body1 = responseObj.getJSONObject("body");
				jArray = body1.getJSONArray("friends");

				// mKeys is the new cache, built from scratch each load, so members no longer in
				// the list drop out of it. chaKeys is the cache saved by the previous load.
				JSONObject mKeys = new JSONObject();
				String strObj = IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper,
						"FRIEND_LAST", "{}");
				JSONObject chaKeys = new JSONObject(strObj);
				// hmUrls maps a row index to an avatar URL that must be downloaded, hmIds maps a
				// memberid to its row index, and memberids lists the members whose summary must be
				// fetched from the server.
				final HashMap<Integer, String> hmUrls = new HashMap<>();
				HashMap<String, Integer> hmIds = new HashMap<>();
				final JSONArray memberids = new JSONArray();

				imgPath = SysUtils.createSDCardDir("/smartwristband3/imgs");
				for (int i = 0; i < jArray.length(); i++) {
					body1_data = jArray.getJSONObject(i);
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("tvFriendRank", i + 1);
					String memberid = body1_data.getString("memberid");
					item.put("tvFriendId", memberid);
					item.put("ivIcon", R.drawable.male);

					if (body1_data.has("headimg") && !body1_data.getString("headimg").trim().equals("")) {
						String image = URLDecoder.decode(
								body1_data.getString("headimg"), "UTF-8");
						String[] temp = image.split("/");
						// The local file is named after the last path segment. Example: an image
						// path ending "x/y/p.jpg" is stored as imgPath + "/headimg_p.jpg".
						String filePath = imgPath + "/headimg_"
								+ temp[image.split("/").length - 1];
						item.put("image", image);
						mKeys.put("headimg_time_" + memberid,
								body1_data.getLong("headimg_updatetime"));
						mKeys.put("headimg_data_" + memberid, filePath);
						// Because && binds tighter than ||, a download is queued when the cached
						// time exists and differs, or when the file is missing. Otherwise the
						// existing file is decoded into ivIcon, including when no cached time
						// exists yet.
						if (chaKeys.has("headimg_time_" + memberid)
								&& (chaKeys.getLong("headimg_time_"
								+ memberid) != body1_data
								.getLong("headimg_updatetime"))
								|| !SysUtils.fileIsExists(filePath))
							hmUrls.put(i, image);
						else
							item.put("ivIcon",
									BitmapFactory.decodeFile(filePath));
					} else {
						// A friend without an avatar keeps the male drawable and caches time 0
						// with an empty path.
						item.put("image", "");
						mKeys.put("headimg_time_" + memberid, 0);
						mKeys.put("headimg_data_" + memberid, "");
					}
					
					// add remark, name, username and contact
					item.put("remark", URLDecoder.decode(
							body1_data.getString("remark"), "UTF-8"));
					if(body1_data.has("name")) {
						item.put("name", URLDecoder.decode(
								body1_data.getString("name"), "UTF-8"));
					} else {
						item.put("name", "");
					}
					if(body1_data.has("username")) {
						item.put("username", URLDecoder.decode(
								body1_data.getString("username"), "UTF-8"));
					} else {
						item.put("username", "");
					}
					if(body1_data.has("contact")) {
						item.put("contact", URLDecoder.decode(
								body1_data.getString("contact"), "UTF-8"));
					} else {
						item.put("contact", "");
					}
					
					// Get name from server
					if (body1_data.has("remark") && !body1_data.getString("remark").trim().equals("")) {
						String remark = URLDecoder.decode(
								body1_data.getString("remark"), "UTF-8");
						item.put("tvTitle", remark);
					} else if (body1_data.has("name") && !body1_data.getString("name").trim().equals("")) {
						String name = URLDecoder.decode(
								body1_data.getString("name"), "UTF-8");
						item.put("tvTitle", name);
					} else if (body1_data.has("username") && !body1_data.getString("username").trim().equals("")) {
						String user = URLDecoder.decode(
								body1_data.getString("username"), "UTF-8");
						item.put("tvTitle", user);
					} else {
						item.put("tvTitle",
								getString(R.string.need_help_unknow));
					}
					
					// start of the current local day in seconds, by the zone's offset now (summer time included)
					long timestamp = ((System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 86400000 * 86400000 - TimeZone
							.getDefault().getOffset(System.currentTimeMillis())) / 1000;
					// Example at UTC+8 (offset 28,800,000 ms): at local 07:00, UTC is 23:00 the
					// previous day. Adding the offset and flooring to whole days gives local
					// midnight in shifted time, and subtracting the offset gives 16:00 UTC of the
					// previous day, which is local midnight. A last upload before that instant
					// means no data for today.
					boolean isThisTime = true;
					if (body1_data
							.getLong("last_upload_fitness_timestamp") < timestamp)
						isThisTime = false;
					if (isThisTime) {
						// The cached summary is reused only when its stored upload time equals the
						// server's last_upload_fitness_timestamp and it is not the "{}" marker
						// that friendReload writes after a like.
						if (chaKeys.has("summary_time_" + memberid)
								&& (chaKeys.getLong("summary_time_"
								+ memberid) == body1_data
								.getLong("last_upload_fitness_timestamp"))
								&& !(chaKeys.getString(
								"summary_data_" + memberid)
								.equals("{}"))) {
							strObj = chaKeys.getString("summary_data_"
									+ memberid);
							JSONObject summary = new JSONObject(strObj);
							item.put("tvFriendStep",
									summary.getInt("sum_step"));
							int calor = (int) summary
									.getDouble("sum_calories");
							item.put("tvFriendCalor", calor + mainActivity
									.getResources().getString(
											R.string.calorie_unit));
							item.put("tvFriendAgree",
									summary.getInt("zan_number"));
							item.put("tvAgreeEnable",
									summary.getInt("zan_enable"));
							mKeys.put("summary_data_" + memberid, strObj);
							mKeys.put(
									"summary_time_" + memberid,
									body1_data
											.getLong("last_upload_fitness_timestamp"));
						} else {
							// Cache miss: zero values are shown meanwhile and the member is queued
							// for the batch summary query, which fills the row later in this same
							// call.
							mKeys.put(
									"summary_time_" + memberid,
									body1_data
											.getLong("last_upload_fitness_timestamp"));
							mKeys.put("summary_data_" + memberid, "{}");
							item.put("tvFriendStep", 0);
							item.put("tvFriendAgree", 0);
							item.put("tvAgreeEnable", 1);
							item.put("tvFriendCalor", "0"
									+ mainActivity.getResources()
									.getString(R.string.calorie_unit));
							hmIds.put(memberid, i);
							memberids.put(memberid);
						}
					} else {
						// No upload since local midnight: zeros are shown, likes stay enabled, and
						// no summary is requested.
						mKeys.put(
								"summary_time_" + memberid,
								body1_data
										.getLong("last_upload_fitness_timestamp"));
						mKeys.put("summary_data_" + memberid, "{}");
						item.put("tvFriendStep", 0);
						item.put("tvFriendAgree", 0);
						item.put("tvAgreeEnable", 1);
						item.put("tvFriendCalor", "0"
								+ mainActivity.getResources().getString(
								R.string.calorie_unit));
					}
					if(operatingDialog!=null){
						// The dialog tip is updated from this worker thread with the count parsed
						// so far, e.g. "3/10".
						operatingDialog.setTips((i+1)+"/"+jArray.length());
					}
					lvFriend.add(item);
				}
				final String headPath = SysUtils.createSDCardDir("/smartwristband3/imgs");
				// A shallow copy that shares its maps with lvFriend. hmUrls keys are pre-sort
				// positions, so rows.get(index) still reaches the right friend's map after the
				// main thread has sorted lvFriend.
				final List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(lvFriend);
				// A previous avatar thread still marked as running is interrupted before a new one
				// is started.
				if (bHead) {
					threadHead.interrupt();
				}
				threadHead = new Thread(new Runnable() {
					@Override
					public void run() {
						bHead = true;
						Iterator<Integer> it = hmUrls.keySet().iterator();
						while (it.hasNext()) {
							int i = it.next();
							String strUrl = hmUrls.get(i);
							String[] temp = strUrl.split("/");
							// The file name follows the same "headimg_" + last segment scheme as
							// above, so the next load finds the downloaded file.
							String filePath = strUrl.split("/")[temp.length - 1];
							Boolean b = HttpDownload.download(
									hmUrls.get(i), headPath+ "/headimg_" + filePath);
							Log.i(TAG, hmUrls.get(i) + ": " + b);

							Bitmap bit = null;
							if (b)
								bit = BitmapFactory.decodeFile(headPath
										+ "/headimg_" + filePath);
							final Bitmap bit2 = bit;
							final int index = i;
							// Avatar updates are posted to the list view's thread. A failed
							// download falls back to the male drawable.
							listView_friends.post(new Runnable() {
								@Override
								public void run() {
									HashMap<String, Object> map = rows
											.get(index);
									if (bit2 == null)
										map.put("ivIcon", R.drawable.male);
									else
										map.put("ivIcon", bit2);
									if (friendAdapter != null)
										friendAdapter.notifyDataSetChanged();
								}
							});
						}
						bHead = false;
					}
				});
				threadHead.start();
				// Only stale or missing summaries are queried, in one synchronous call on this
				// worker thread.
				if (memberids.length() > 0) {
					String result = friendSummary(memberids);
					JSONObject jsonObject = new JSONObject(result);
					// friendSummary returns "{}" on failure, so optInt yields 0 and no summaries
					// are merged; the rows keep their zero placeholders.
					int code1 = jsonObject.optInt("error_code");
					Log.i(TAG, "query_member_summary_bylist:" + code1);
					if (code1 == 200) {
						JSONObject body = jsonObject.getJSONObject("body");
						Log.i(TAG, "query_member_summary_bylist:" + body.toString());
						JSONArray jsonArray = body.getJSONArray("membersummarys");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject summary = jsonArray.getJSONObject(i);
							String memberid = summary.getString("memberid");
							HashMap<String, Object> map = lvFriend.get(hmIds.get(memberid));
							// The fetched summary is cached with the upload time already stored in
							// mKeys, so an unchanged timestamp lets the next load skip the
							// request.
							mKeys.put("summary_data_" + memberid, summary.toString());
							map.put("tvFriendStep",summary.getInt("sum_step"));
							map.put("tvFriendCalor",(int) summary.getDouble("sum_calories")
											+ mainActivity.getResources().getString(R.string.calorie_unit));
							map.put("tvFriendAgree", summary.getInt("zan_number"));
							map.put("tvAgreeEnable", summary.getInt("zan_enable"));
						}
					}
				}
				Log.i(TAG, "friendList end");
				// The cache is written only on code 200, after all summaries are merged.
				IBraceletplusSQLiteHelper.addRunningData(
						BleFragmentActivity.iBraceletplusHelper,
						"FRIEND_LAST", mKeys.toString());
			} else if (code == 41004) {
				// The token prompt is shown on the main thread, and a single placeholder row with
				// rank 0 and the user's own memberid is added so the list is never empty.
				handler.post(new Runnable() { public void run() { TokenOverduePrompt(); } });
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("tvFriendId", memberid);
				map.put("tvFriendRank", 0);
				map.put("ivIcon", R.drawable.male);
				map.put("tvTitle", mainActivity.getResources().getString(R.string.need_help_unknow));
				map.put("tvFriendStep", 0);
				map.put("tvFriendCalor", "0" + mainActivity.getResources().getString(R.string.calorie_unit));
				map.put("tvFriendAgree", 0);
				map.put("tvAgreeEnable", 1);
				map.put("remark", "");
				map.put("name", "");
				map.put("username", "");
				map.put("contact", "");
				map.put("image", "");
				lvFriend.add(map);
			}
		} catch (Exception e) {
			// Any failure appends a placeholder row. Unlike the 41004 row, this one has likes
			// disabled (tvAgreeEnable 0).
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("tvFriendId", memberid);
			map.put("tvFriendRank", 0);
			map.put("ivIcon", R.drawable.male);
			map.put("tvTitle", mainActivity.getResources()
					.getString(R.string.need_help_unknow));
			map.put("tvFriendStep", 0);
			map.put("tvFriendCalor", "0"
					+ mainActivity.getResources().getString(
					R.string.calorie_unit));
			map.put("tvFriendAgree", 0);
			map.put("tvAgreeEnable", 0);
			map.put("remark", "");
			map.put("name", "");
			map.put("username", "");
			map.put("contact", "");
			map.put("image", "");
			lvFriend.add(map);
		}
		// The hand-off is queued on the main thread ahead of initRankingFriends' sort runnable.
		handler.post(new Runnable() { public void run() { SportMomentsFragment.this.lvFriend = lvFriend; } });
	}

	/**
	 * Posts the query_member_summary_bylist command for the given member ids with today's date,
	 * zone offset and current epoch seconds. It returns the raw response body, or "{}" when
	 * anything fails.
	 */
	private String friendSummary(JSONArray jsonArray) {
		String server_url = "https://api.wristband.example:8081/query";
		HttpPost request = new HttpPost(server_url);
		JSONObject requestJson = new JSONObject();
		String respone = "{}";
		try {
			requestJson.put("action_cmd", "query_member_summary_bylist");
			requestJson.put("seq_id", String.valueOf(System.currentTimeMillis()));
			requestJson.put("version", SysUtils.getApiVersion());
			JSONObject body = new JSONObject();
			body.put("tid", passport);
			body.put("vid", "YOUR_VID");
			body.put("memberidlist", jsonArray);
			body.put("datestr", sdf.format(new Date()));// 获取日期 yyyy-MM-dd
			body.put("timezone", timezone);// 获取时区 +0800
			body.put("timestamp", System.currentTimeMillis() / 1000);
			requestJson.put("body", body);

			Log.i(TAG, "getFriendSummary request: " + requestJson.optString("action_cmd"));
			StringEntity entity = new StringEntity(requestJson.toString());
			request.setEntity(entity);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			respone = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return respone;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		BleFragmentActivity ma = (BleFragmentActivity) getActivity();
		if (ma == null){
			return;
		}else{
			ma.unregisterReceiver(receiver_sportMoments);
		}
	}

	/**
	 * The like count last shown in the header; friendReload shows this value plus one.
	 */
	private int user_agree = 0;

	/**
	 * Fed by the ACTION_refresh_step broadcast with string values. agree must parse as an integer,
	 * which holds because the sender builds it from an Integer.
	 */
	private void initUserinfo(String rank, String agree, String step) {
		user_agree = Integer.parseInt(agree);
		Log.i(TAG, "initUserinfo result: " + rank + "   agree=" + agree
				+ " step=" + step);
		step_text.setText(step);
		user_agree_tx.setText(getResources().getString(
				R.string.sport_moments_like)
				+ agree);
		user_rank_tx.setText(getResources().getString(
				R.string.sport_moments_rank)
				+ rank);
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.friends_rank_text:
			friends_rank_text.setTextColor(getResources()
					.getColor(R.color.white));
			global_rank_text.setTextColor(getResources().getColor(
					R.color.white_60));
			listView_friends.setVisibility(View.VISIBLE);
			user_rank_tx.setVisibility(View.VISIBLE);
			user_agree_tx.setVisibility(View.VISIBLE);
			lvBound.setVisibility(View.GONE);
			tvBoundMore.setVisibility(View.GONE);
			user_bound_tx.setVisibility(View.GONE);
			boundlist_ll.setVisibility(View.GONE);
			break;
		case R.id.global_rank_text:
			global_rank_text.setTextColor(getResources()
					.getColor(R.color.white));
			friends_rank_text.setTextColor(getResources().getColor(
					R.color.white_60));
			listView_friends.setVisibility(View.GONE);
			user_rank_tx.setVisibility(View.GONE);
			user_agree_tx.setVisibility(View.GONE);
			lvBound.setVisibility(View.VISIBLE);
			tvBoundMore.setVisibility(View.VISIBLE);
			user_bound_tx.setVisibility(View.VISIBLE);
			boundlist_ll.setVisibility(View.VISIBLE);
			break;
		case R.id.llscan_qrcode:
			LinearLayout layout = (LinearLayout) LayoutInflater
					.from(mainActivity).inflate(R.layout.supportcitygriditem,
							null);
			pw = new PopupWindow(mainActivity);
			// Giving the popup a background drawable lets setOutsideTouchable dismiss it on
			// touches outside; the dismiss listener then restores full window alpha.
			pw.setBackgroundDrawable(new BitmapDrawable());
			pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			pw.setOutsideTouchable(true);
			pw.setContentView(layout);
			pw.showAtLocation(llscan_qrcode, Gravity.CENTER, 0, 0);
			darkenBackground(0.7f);
			TextView tvFriendCamera = (TextView) layout
					.findViewById(R.id.tvFriendCamera);
			tvFriendCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mainActivity, CaptureActivity.class);
					startActivityForResult(intent, 10);
					pw.dismiss();
				}
			});
			TextView tvsearch_id = (TextView) layout
					.findViewById(R.id.tvsearch_id);
			tvsearch_id.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Search needs a login and a network connection; either failure closes the
					// popup without opening the search screen.
					if (passport.length() == 0) {
						Toast.makeText(mainActivity, R.string.demo_user, Toast.LENGTH_SHORT).show();
						pw.dismiss();
						return;
					}
					if (!SysUtils.isNetworkAvailable(mainActivity)) {
						Toast.makeText(mainActivity,
								R.string.app_network_error_not_available,
								Toast.LENGTH_SHORT).show();
						pw.dismiss();
						return;
					}
					Intent intent = new Intent(mainActivity, AddSportMomentFriendActivity.class);
					startActivityForResult(intent, 12);
					pw.dismiss();
				}
			});
			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					darkenBackground(1f);
				}
			});
			break;
		case R.id.llqrcode:
			// Returning here skips opening the QR screen for the demo account or when offline.
			if (passport.length() == 0) {
				Toast.makeText(mainActivity, R.string.demo_user, Toast.LENGTH_SHORT).show();
				return;
			}
			if (!SysUtils.isNetworkAvailable(mainActivity)) {
				Toast.makeText(mainActivity, R.string.app_network_error_not_available, Toast.LENGTH_SHORT).show();
				return;
			}
			intent.setClass(mainActivity, QrcodeActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Changes the alpha of the whole activity window: 0.7 while the popup is shown and 1 to
	 * restore it. FLAG_DIM_BEHIND is added each time and is never cleared here.
	 */
	private void darkenBackground(Float alpha) {
		WindowManager.LayoutParams lp = mainActivity.getWindow()
				.getAttributes();
		lp.alpha = alpha;
		mainActivity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mainActivity.getWindow().setAttributes(lp);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			if( requestCode==8 ){
				initRankingFriends();
			}else if (requestCode == 10) {
				final String qrcode = data.getStringExtra("qrcode");
				new Thread(new Runnable() {
					@Override
					public void run() {
					    String mid = followMember(qrcode);
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("result", mid);
						msg.setData(data);
						handlerFollow.sendMessage(msg);
					}
				}).start();
			}else if (requestCode == 12){
				initRankingFriends();
			}
		}else if (resultCode == 11) {
			final String path = data.getStringExtra("photo_path");
			Log.i(TAG,"photo_path2:"+path);
			final String scanPath = scanSdcard(path);
			if (scanPath.equals("")) {
				Toast.makeText(mainActivity.getApplicationContext(),
						mainActivity.getString(R.string.sport_moments_friend_scan_sdcard_error),
						Toast.LENGTH_SHORT).show();
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					Result result = QrcodeSdcard.scanningImage(scanPath);
					String strResult = "";
					// An image with no readable code shows the error toast on the main thread and
					// sends no follow request.
					if (result == null) {
						handler.post(new Runnable() { public void run() {
							Toast.makeText(mainActivity.getApplicationContext(),
									mainActivity.getString(R.string.sport_moments_friend_scan_sdcard_error),
									Toast.LENGTH_SHORT).show();
						} });
						return;
					} else {
						Log.i(TAG, result.toString());
						strResult = result.toString();
					}

					String mid = followMember(strResult);
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("result", mid);
					msg.setData(data);
					handlerFollow.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Posts a follow command with the scanned code and returns the raw response body, or "" on any
	 * failure.
	 */
	private String followMember(String qrcode) {
		String respone = "";
		String server_url = "https://api.wristband.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(server_url);
		JSONObject requestJson = new JSONObject();

		try {
			requestJson.put("action_cmd", "follow");
			requestJson.put("seq_id", String.valueOf(System.currentTimeMillis()));
			requestJson.put("version", SysUtils.getApiVersion());
			JSONObject body = new JSONObject();
			body.put("tid", passport);
			body.put("vid", "YOUR_VID");
			body.put("qrcode", qrcode);
			requestJson.put("body", body);

			Log.i(TAG, "followMember request: " + requestJson.optString("action_cmd"));
			StringEntity entity = new StringEntity(requestJson.toString());
			request.setEntity(entity);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			respone = EntityUtils.toString(response.getEntity());
			Log.i(TAG, "followMember result: " + respone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return respone;
	}

	/**
	 * An empty or invalid result makes the JSONObject constructor throw, which shows the follow
	 * error toast. Code 200 shows success and reloads the friend ranking so the new friend
	 * appears.
	 */
	private Handler handlerFollow = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			String result = data.getString("result");
			try {
				JSONObject response = new JSONObject(result);
				int code = Integer.valueOf((String) response.get("error_code"));
				Log.w(TAG, "follow result : " + code);
				if (code == 200) {
					Toast.makeText(
							mainActivity,
							getResources().getString(
									R.string.sport_moments_follow_success),
                            Toast.LENGTH_SHORT).show();
                    initRankingFriends();
				} else {
					Toast.makeText(
							mainActivity,
							getResources().getString(
									R.string.sport_moments_follow_error),
                            Toast.LENGTH_SHORT).show();
				}
			} catch (final Exception e) {
				e.printStackTrace();
				Toast.makeText(mainActivity, getResources().getString(R.string.sport_moments_follow_error), Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});

	private String scanSdcard(String path) {
		if (path.startsWith("content://")) {
			Uri uri = Uri.parse(path);
			path = QrcodeSdcard.getPath(mainActivity, uri);
		}
		return path;
	}

    /**
     * The user's position on the global board. It stays 0 until a loaded page contains the user,
     * and after that the query_board_rank response no longer overwrites the header.
     */
    private int rank = 0;
	/**
	 * Computes yesterday's date and the zone offset, then asks for the user's board rank. It
	 * builds the board adapter over lhmBound and loads the first page at once; the "more" button
	 * loads later pages.
	 */
	private void initBoundlist(View view) {
        tid = passport;
        mid = memberid;
        user_bound_tx = (TextView) view.findViewById(R.id.user_bound_tx);
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Calendar handles month and year rollover: the 1st of a month yields the last day of the
        // previous month.
        c.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        datestr = sdf.format(c.getTime());
        sdf = new SimpleDateFormat("Z", Locale.getDefault());
        timezone = sdf.format(new Date());
        JSONObject command = new JSONObject();
		try {
			command.put("vid", "YOUR_VID");
			command.put("tid", tid);
			command.put("timestamp", System.currentTimeMillis() / 1000);
			command.put("timezone", timezone);
			command.put("datestr", datestr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ServerDataLoad load = new ServerDataLoad(mainActivity);
		load.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener() {
			@Override
			public void onSendOrderSuccess(int code, JSONObject body) throws Exception {
				Log.w(TAG, "onSendOrderSuccess:code1= " + code);
				if (code == 200 && rank == 0) {
					user_bound_tx.setText(getResources().getString(R.string.sport_moments_rank) + body.getInt("rank"));
				}
			}
		});
		load.sendOrderThread("https://api.wristband.example:8081/query", "query_board_rank", command);
		lhmBound = new ArrayList<>();
		simpleAdapter = new BoundListAdapter(mainActivity,
				lhmBound, R.layout.listview_bound,
				new String[] { "rank","headimg", "username", "sum_step" },
				new int[] { R.id.tvFriendRank,R.id.ivIcon,
						R.id.tvTitle,
						R.id.tvFriendStep });
		lvBound = (ListView) view.findViewById(R.id.listView_boundlist);
		simpleAdapter.setViewBinder(vb);
		lvBound.setAdapter(simpleAdapter);
		tvBoundMore = (TextView) view.findViewById(R.id.tvBoundMore);
		tvBoundMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SysUtils.isNetworkAvailable(mainActivity)) {
					Toast.makeText(mainActivity, R.string.app_network_error_not_available, Toast.LENGTH_SHORT).show();
					return;
				}
				// A second tap while a page is loading only shows the loading toast.
				if (!bList) {
					bList = true;
					boundList();
				} else {
					Toast.makeText(mainActivity, getString(R.string.sport_moments_get_server_data), Toast.LENGTH_SHORT).show();
				}
			}
		});
		boundList();
	}

    /**
     * skipCount is the number of rows already shown, so pages append. Example: after 30 rows the
     * request sends dataskip 30 and datalimit 30, and the new rows are ranked from 31.
     */
    private void boundList() {
        final JSONObject command = new JSONObject();
        final int skipCount = lhmBound.size();
        try {
            command.put("vid", "YOUR_VID");
            command.put("tid", tid);
            command.put("timezone", timezone);
            command.put("timestamp", System.currentTimeMillis() / 1000);
            command.put("datestr", datestr);
            command.put("dataskip", skipCount);
            command.put("datalimit", 30);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Built on the calling thread, which is the main thread in both callers, so its messages
        // run there. The bitmap list lines up with rows from skipCount onward, and a null bitmap
        // becomes the male drawable.
        final Handler imaHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle data = msg.getData();
                ArrayList<Bitmap> list = data.getParcelableArrayList("list");
                for (int j = skipCount; j < lhmBound.size(); j++) {
                    HashMap<String, Object> map = lhmBound.get(j);
                    if ((j - skipCount) < list.size()) {
                        if (list.get(j - skipCount) == null) {
                            map.put("headimg", R.drawable.male);
                        } else {
                            map.put("headimg", list.get(j - skipCount));
                        }
                    } else {
                        break;
                    }
                }
                simpleAdapter.notifyDataSetChanged();
                return false;
            }
        });
        ServerDataLoad load = new ServerDataLoad(mainActivity);
        load.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener() {
            @Override
            public void onSendOrderSuccess(int code, JSONObject body) throws Exception {
                Log.w(TAG, "onSendOrderSuccess:code= " + code);
                if (code == 200) {
                    JSONArray memberlist = body.getJSONArray("memberlist");
                    final List<String> lhmUrls = new ArrayList<>();
                    // An empty page after the first response ends paging with a toast. An empty
                    // first response only marks the board as initialised.
                    if (memberlist.length() == 0 && initBound) {
                        bList = false;
                        Toast.makeText(mainActivity, getResources().getString(R.string.sport_moments_no_more), Toast.LENGTH_SHORT).show();
                        initBound = true;
                        return;
                    }
                    initBound = true;
                    bList = true;
                    int i = 0;
                    while (i < memberlist.length()) {
                        HashMap<String, Object> mh = new HashMap<>();
                        JSONObject obj = memberlist.getJSONObject(i);
                        Log.i(TAG, obj.toString());
                        String user = "";
                        if (obj.has("name") && !obj.getString("name").equals("")) {
                            user = URLDecoder.decode(memberlist.getJSONObject(i).getString("name"), "UTF-8");
                        } else {
                            user = URLDecoder.decode(memberlist.getJSONObject(i).getString("username"), "UTF-8");
                        }
                        // Only the part before "@" is shown. Example: "ann@x" becomes "ann".
                        if (user.indexOf("@") != -1) {
                            user = user.split("@")[0];
                        }
                        mh.put("username", user);
                        mh.put("headimg", R.drawable.male);
                        mh.put("sum_step", memberlist.getJSONObject(i).getString("sum_step"));
                        // i is post-incremented here, so the rank is i + 1 + skipCount before the
                        // increment and the later reads use i - 1 for the same member. Example:
                        // skipCount 30, i 0 gives rank "31", then i is 1 and getJSONObject(0) is
                        // read.
                        mh.put("rank", String.valueOf((i++) +1 + skipCount));
                        if (memberlist.getJSONObject(i - 1).has("headimg")) {
                            lhmUrls.add(URLDecoder.decode(memberlist.getJSONObject(i - 1).getString("headimg"), "UTF-8"));
                        } else{
                            // A null entry keeps lhmUrls index-aligned with the new rows.
                            lhmUrls.add(null);
                        }
                        String memberid = memberlist.getJSONObject(i - 1).getString("memberid");
                        if (mid.equalsIgnoreCase(memberid)) {
                            // i is already incremented, so i + skipCount equals the rank shown in
                            // this row.
                            rank = i + skipCount;
                            user_bound_tx.setText(getResources().getString(R.string.sport_moments_rank) + rank);
                        }
                        lhmBound.add(mh);
                    }
                    LoadingTimes++;
                    simpleAdapter.notifyDataSetChanged();

                    // Avatars are downloaded off this callback and returned as one message to
                    // imaHandler, which fills the rows.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            ArrayList<Parcelable> list = getImage(lhmUrls);
                            Bundle data = new Bundle();
                            data.putParcelableArrayList("list",list);
                            Message msg = new Message();
                            msg.setData(data);
                            imaHandler.sendMessage(msg);
                        }
                    }).start();
                    // The guard is cleared once the rows are added, so another page can be
                    // requested before this page's avatars arrive.
                    bList = false;
                } else {
                    bList = false;
                }
            }
        });
        load.sendOrderThread("https://api.wristband.example:8081/query", "query_board", command);
    }

	/**
	 * Returns one entry per URL, in order, so positions match the rows of the page that requested
	 * them.
	 */
	private ArrayList<Parcelable> getImage(List<String> lhmUrls) {
		ArrayList<Parcelable> list = new ArrayList<Parcelable>();
		for (int j = 0; j < lhmUrls.size(); j++) {
			list.add(HttpDownload.returnBitMap(lhmUrls.get(j)));
		}
		return list;
	}

	/**
	 * Decorates each board row after the default binding: ranks "1", "2" and "3" hide the number
	 * and show a gold, silver or copper medal with highlighted step colours. Other ranks reset the
	 * number, the image and the colours, which rows recycled through convertView need.
	 */
	private class BoundListAdapter extends SimpleAdapter{

		public BoundListAdapter(Context context,List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position,convertView,parent);
			TextView Rank = (TextView) view.findViewById(R.id.tvFriendRank);
			TextView step_unit = (TextView) view.findViewById(R.id.step_unit);
			TextView step = (TextView) view.findViewById(R.id.tvFriendStep);
			ImageView go_First = (ImageView) view.findViewById(R.id.rank_image);
			String rank = Rank.getText().toString();
			if (rank != null) {
				if (rank.equalsIgnoreCase("1")) {
					Rank.setVisibility(View.GONE);
					go_First.setVisibility(View.VISIBLE);
					go_First.setBackground(getResources().getDrawable(R.drawable.ranking_gold));
					step_unit.setTextColor(getResources().getColor(R.color.main_bottom_training));
					step.setTextColor(getResources().getColor(R.color.main_bottom_training));
				} else if (rank.equalsIgnoreCase("2")) {
					Rank.setVisibility(View.GONE);
					go_First.setVisibility(View.VISIBLE);
					go_First.setBackground(getResources().getDrawable(R.drawable.ranking_silver));
					step_unit.setTextColor(getResources().getColor(R.color.main_bottom_training));
					step.setTextColor(getResources().getColor(R.color.main_bottom_training));
				} else if (rank.equalsIgnoreCase("3")) {
					Rank.setVisibility(View.GONE);
					go_First.setVisibility(View.VISIBLE);
					go_First.setBackground(getResources().getDrawable(R.drawable.ranking_copper));
					step_unit.setTextColor(getResources().getColor(R.color.main_bottom_training));
					step.setTextColor(getResources().getColor(R.color.main_bottom_training));
				} else {
					Rank.setVisibility(View.VISIBLE);
					go_First.setVisibility(View.GONE);
					step_unit.setTextColor(getResources().getColor(R.color.black));
					step.setTextColor(getResources().getColor(R.color.main_blue_text));
				}
			}
			return view;
		}
	}
	
	/**
	 * Shown when the server answers 41004. Its only button opens the login screen with CLEAR_TOP
	 * and SINGLE_TOP and finishes the main activity.
	 */
	protected void TokenOverduePrompt() {
		new AlertDialog.Builder(mainActivity)
				.setTitle(R.string.app_warning)
				.setMessage(R.string.error_41004)
				.setNeutralButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent(mainActivity, LoginActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								mainActivity.finish();
							}
						}).show();
	}
}
