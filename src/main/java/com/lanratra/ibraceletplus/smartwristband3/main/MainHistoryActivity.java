/*
 * Shows a history screen for the paired wristband, with one page at a time (steps, sleep, heart
 * rate, more, device sport or blood pressure) in a shared container. The page comes first from the
 * launch intent and later from four bottom tabs. Each switch updates the title, title-bar colour,
 * tab icons and share button, and records the page in shareTab. The share button reads shareTab
 * and the public summary fields to build the share intent. A broadcast and a stored firmware
 * string decide whether the heart tab is visible.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.fragment.HistoryBloodPressureFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.HistoryDeviceSportFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.HistoryHeartFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.HistoryMoreFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.HistorySleepFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.HistoryStepFragment;
import com.lanratra.ibraceletplus.smartwristband3.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

/**
 * Page numbers 1 to 6 are used throughout: in setFragmentsSelection, as the index into colorTitle
 * and as shareTab.
 */
@SuppressLint("CommitTransaction")
public class MainHistoryActivity extends BleFragmentActivity implements
		OnClickListener {
	// fragments
	private HistoryHeartFragment historyHeartFragment;
	/**
	 * Each page fragment field is either null or the fragment currently committed to the
	 * container. At most one field is non-null once a selection has been committed.
	 */
	private HistoryMoreFragment historyMoreFragment;
	private HistoryDeviceSportFragment deviceSportFragment;
	private HistoryBloodPressureFragment bloodPressureFragment;
	private HistorySleepFragment historySleepFragment;
	private HistoryStepFragment historyStepFragment;

	private LinearLayout heart_tab;

	private ImageView step_image;
	private ImageView sleep_image;
	private ImageView heart_image;
	private ImageView more_image;

	private TextView index_port1;
	private TextView index_port2;
	private TextView index_port3;
	private TextView index_port4;

	private TextView history_title;

	private LinearLayout index_port_layout;
	private LinearLayout share_layout;
	private LinearLayout llTitle;

	/**
	 * Screen density from the display metrics, used to turn the fixed sizes in onCreate into
	 * pixels.
	 */
	private float scale;

	/**
	 * Static, so every instance shares it. It is sent as the "date" extra of every share intent,
	 * whatever page is shown.
	 */
	public static String recordTime = "2016-12-19";// 记录时间
	/**
	 * This field is never reassigned in this class, so getdeviceVersion always passes an empty
	 * string here. ininHeartView declares a local variable with the same name.
	 */
	private String deviceVersion = "";
	/**
	 * Title-bar colours for pages 1 to 6, read as colorTitle[index - 1]. Page 3 (heart) and page 6
	 * (blood pressure) share one colour, and pages 4 and 5 share another.
	 */
	private String[] colorTitle = new String[] { "#ff561b", "#1c2a7a",
			"#ff4d6a", "#24B7ED", "#24B7ED", "#ff4d6a" };

	// to record the index of last seleted fragment
	private int lastIndex = 0;
	/**
	 * Page whose values the share button sends. It is set on every tab click and in
	 * setDefaultFragment, and starts at 1.
	 */
	private int shareTab = 1;

	/**
	 * The public summary values below start empty (or "--" for blood pressure). This class only
	 * reads them, when the share intent is built.
	 */
	public String steps = "";// 步数
	public String distance = "";// 距離
	public String calorie = "";// 热量
	public String unit = "";// 单位
	public String totalSleeps = "";// 睡眠总时间
	public String deepSleeps = "";// 深度睡眠
	public String lightSleeps = "";// 浅睡眠
	public String awakeSleeps = "";// 清醒时间
	public int mode = 0;// 趋势

	public String averageHearts = "";// 平均心率
	public String maxHearts = "";// 最大心率

	public String minHearts = "";// 最小心率

	// 运动
	public int DeviceSportType = 1;// 运动类型
	public String DeviceSportSteps = "";// 步数
	public String DeviceSportTime = "";// 运动时间
	public String DeviceSportCalorie = "";// 活动量卡路里

	// 血压
	public String BloodPressure_Max = "--";// 血压最大值
	public String BloodPressure_Min = "--";// 血压最小值

	public static int sportType = 1;// 运动类型
	/**
	 * Both statics are recomputed in each onCreate, and every instance shares them.
	 */
	public static int paddingTop;// 历史本地的padding
	public static int viewHightMin;// 历史本地顶部view的最小高度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears a static flag that lives in the base class, before any layout work.
		BleFragmentActivity.bStopService = false;
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history_activity);

		// Compound assignment on an int truncates the float product. At density 1.5, 15 × 1.5 =
		// 22.5 becomes 22.
		viewHightMin = 15;// 默认15 剩下的计算

		scale = getResources().getDisplayMetrics().density;
		viewHightMin *= scale;

		paddingTop = 20;
		// The 20 above in pixels, so at density 2.0 this is 2.0 × 20 = 40.
		paddingTop = (int) (scale * paddingTop);

		// The four tabs all route to this class's onClick, which tells them apart by view id.
		findViewById(R.id.step_tab).setOnClickListener(this);
		findViewById(R.id.sleep_tab).setOnClickListener(this);
		// The heart tab is kept in a field because ininHeartView toggles its visibility later.
		this.heart_tab = (LinearLayout) findViewById(R.id.heart_tab);
		this.heart_tab.setOnClickListener(this);
		findViewById(R.id.more_tab).setOnClickListener(this);

		step_image = (ImageView) findViewById(R.id.step_image);
		sleep_image = (ImageView) findViewById(R.id.sleep_image);
		heart_image = (ImageView) findViewById(R.id.heart_image);
		more_image = (ImageView) findViewById(R.id.more_image);

		index_port1 = (TextView) findViewById(R.id.index_port1);
		index_port2 = (TextView) findViewById(R.id.index_port2);
		index_port3 = (TextView) findViewById(R.id.index_port3);
		index_port4 = (TextView) findViewById(R.id.index_port4);

		history_title = (TextView) findViewById(R.id.history_title);

		index_port_layout = (LinearLayout) findViewById(R.id.index_port_layout);

		share_layout = (LinearLayout) findViewById(R.id.share_layout);
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		findViewById(R.id.llMenu).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						MainHistoryActivity.this.finish();
					}
				});

		initShare();
		// Must run after every findViewById above, because it sets the title, share button and tab
		// icons. It also commits the first fragment.
		setDefaultFragment(getIntent());

		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION");
		// Registered here and unregistered in onDestroy. Each matching broadcast rechecks the
		// heart tab.
		registerReceiver(receiver, filter);

		// Applies the stored firmware string at once, so the heart tab state is right before any
		// broadcast arrives.
		ininHeartView();

	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this one action is registered, so the check just guards the single branch.
			if (intent.getAction().equals(
					"smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION")) {
				ininHeartView();
			}
		}
	};

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@SuppressLint("DefaultLocale")
	private void ininHeartView() {
		String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());
		if (deviceVersion != null && deviceVersion.length() == 12) {
			String bt_Version_tem = deviceVersion.substring(4, 8);
			if (MatchUtil.isShowHeartTest(bt_Version_tem)) {
				heart_tab.setVisibility(View.VISIBLE);
				index_port_layout.setVisibility(View.VISIBLE);
			} else {
				heart_tab.setVisibility(View.GONE);
				index_port_layout.setVisibility(View.GONE);
			}
		} else {
			heart_tab.setVisibility(View.GONE);
			index_port_layout.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the lookup key from the stored device address with its colons removed. For example,
	 * "AA:BB:CC" gives "device_fw_AABBCC", and a null address gives just "device_fw_". The stored
	 * running value under that key is returned.
	 */
	private String getdeviceVersion() {
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		String addressDesKey = "";
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			addressDesKey = bleDeviceItem.getBleDeviceAddress().replaceAll(":",
					"");
		}
		return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"device_fw_" + addressDesKey,
				deviceVersion);
	}

	/**
	 * The index must be 1 to 6, since colorTitle is read before the switch. lastIndex starts at 0,
	 * so the first call always proceeds. Selecting the page already shown returns before commit,
	 * leaving the container untouched. For example, index 3 paints the bar "#ff4d6a" and builds
	 * the heart page.
	 */
	private void setFragmentsSelection(int index, FragmentTransaction transaction) {
		if (index == lastIndex) {
			return;
		}
		llTitle.setBackgroundColor(Color.parseColor(colorTitle[index - 1]));

		// In every case a target fragment that does not exist yet is added to R.id.id_content,
		// and the other pages are removed, their fields nulled, so only the target stays on
		// screen. A nulled field makes the next visit to that page build a fresh fragment.
		switch (index) {
		case 1:
			if (historyStepFragment == null) {
				historyStepFragment = new HistoryStepFragment();
				transaction.add(R.id.id_content, historyStepFragment);
			}
			{
				transaction.show(historyStepFragment);
				if (historySleepFragment != null) {
					transaction.remove(historySleepFragment);
					historySleepFragment = null;
				}
				if (historyHeartFragment != null) {
					transaction.remove(historyHeartFragment);
					historyHeartFragment = null;
				}
				if (historyMoreFragment != null) {
					transaction.remove(historyMoreFragment);
					historyMoreFragment = null;
				}
				if (deviceSportFragment != null) {
					transaction.remove(deviceSportFragment);
					deviceSportFragment = null;
				}
				if (bloodPressureFragment != null) {
					transaction.remove(bloodPressureFragment);
					bloodPressureFragment = null;
				}
			}
			break;
		case 2:

			if (historySleepFragment == null) {
				historySleepFragment = new HistorySleepFragment();
				transaction.add(R.id.id_content, historySleepFragment);
			}
			{
				transaction.show(historySleepFragment);
				if (historyStepFragment != null) {
					transaction.remove(historyStepFragment);
					historyStepFragment = null;
				}
				if (historyHeartFragment != null) {
					transaction.remove(historyHeartFragment);
					historyHeartFragment = null;
				}
				if (historyMoreFragment != null) {
					transaction.remove(historyMoreFragment);
					historyMoreFragment = null;
				}
				if (deviceSportFragment != null) {
					transaction.remove(deviceSportFragment);
					deviceSportFragment = null;
				}
				if (bloodPressureFragment != null) {
					transaction.remove(bloodPressureFragment);
					bloodPressureFragment = null;
				}
			}

			break;
		case 3:
			if (historyHeartFragment == null) {
				historyHeartFragment = new HistoryHeartFragment();
				transaction.add(R.id.id_content, historyHeartFragment);
			}
			{
				transaction.show(historyHeartFragment);
				if (historyStepFragment != null) {
					transaction.remove(historyStepFragment);
					historyStepFragment = null;
				}
				if (historySleepFragment != null) {
					transaction.remove(historySleepFragment);
					historySleepFragment = null;
				}
				if (historyMoreFragment != null) {
					transaction.remove(historyMoreFragment);
					historyMoreFragment = null;
				}
				if (deviceSportFragment != null) {
					transaction.remove(deviceSportFragment);
					deviceSportFragment = null;
				}
				if (bloodPressureFragment != null) {
					transaction.remove(bloodPressureFragment);
					bloodPressureFragment = null;
				}
			}
			break;
		case 4:
			if (historyMoreFragment == null) {
				historyMoreFragment = new HistoryMoreFragment();
				transaction.add(R.id.id_content, historyMoreFragment);
			}
			{
				transaction.show(historyMoreFragment);
				if (historyStepFragment != null) {
					transaction.remove(historyStepFragment);
					historyStepFragment = null;
				}
				if (historySleepFragment != null) {
					transaction.remove(historySleepFragment);
					historySleepFragment = null;
				}
				if (historyHeartFragment != null) {
					transaction.remove(historyHeartFragment);
					historyHeartFragment = null;
				}
				if (deviceSportFragment != null) {
					transaction.remove(deviceSportFragment);
					deviceSportFragment = null;
				}
				if (bloodPressureFragment != null) {
					transaction.remove(bloodPressureFragment);
					bloodPressureFragment = null;
				}
			}
			break;
		case 5:
			if (deviceSportFragment == null) {
				deviceSportFragment = new HistoryDeviceSportFragment();
				transaction.add(R.id.id_content, deviceSportFragment);
			}
			{
				transaction.show(deviceSportFragment);
				if (historyStepFragment != null) {
					transaction.remove(historyStepFragment);
					historyStepFragment = null;
				}
				if (historySleepFragment != null) {
					transaction.remove(historySleepFragment);
					historySleepFragment = null;
				}
				if (historyHeartFragment != null) {
					transaction.remove(historyHeartFragment);
					historyHeartFragment = null;
				}
				if (historyMoreFragment != null) {
					transaction.remove(historyMoreFragment);
					historyMoreFragment = null;
				}
				if (bloodPressureFragment != null) {
					transaction.remove(bloodPressureFragment);
					bloodPressureFragment = null;
				}
			}
			break;
		case 6:
			if (bloodPressureFragment == null) {
				bloodPressureFragment = new HistoryBloodPressureFragment();
				transaction.add(R.id.id_content, bloodPressureFragment);
			}
			{
				transaction.show(bloodPressureFragment);
				if (historyStepFragment != null) {
					transaction.remove(historyStepFragment);
					historyStepFragment = null;
				}
				if (historySleepFragment != null) {
					transaction.remove(historySleepFragment);
					historySleepFragment = null;
				}
				if (historyHeartFragment != null) {
					transaction.remove(historyHeartFragment);
					historyHeartFragment = null;
				}
				if (deviceSportFragment != null) {
					transaction.remove(deviceSportFragment);
					deviceSportFragment = null;
				}
				if (historyMoreFragment != null) {
					transaction.remove(historyMoreFragment);
					historyMoreFragment = null;
				}
			}
			break;

		default:
			break;
		}
		// lastIndex changes only after commit, so an early return never moves it.
		transaction.commit();
		lastIndex = index;
	}

	@Override
	public void onClick(View v) {

		// Each click opens a new transaction. setFragmentsSelection commits it, unless the clicked
		// page is already shown.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Only the four bottom tabs arrive here, so clicks select pages 1 to 4. Pages 5 and 6 are
		// reached only through the launch intent.
		switch (v.getId()) {
		case R.id.step_tab:
			history_title.setText(getResources().getString(R.string.today_step));
			shareTab = 1;
			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(1, transaction);
			setBackground(true, false, false, false);
			break;
		case R.id.sleep_tab:
			history_title.setText(getResources().getString(R.string.dup_main_chart_sleep));
			shareTab = 2;
			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(2, transaction);
			setBackground(false, true, false, false);
			break;
		case R.id.heart_tab:
			history_title.setText(getResources().getString(R.string.heart_rate));
			shareTab = 3;
			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(3, transaction);
			setBackground(false, false, true, false);
			break;
		case R.id.more_tab:
			history_title.setText(getResources().getString(R.string.nav_main_history_running));
			// INVISIBLE keeps the share button's space in the title bar. The share listener also
			// does nothing when shareTab is 4.
			share_layout.setVisibility(View.INVISIBLE);
			shareTab = 4;
			setFragmentsSelection(4, transaction);
			setBackground(false, false, false, true);
			break;
		default:
			break;
		}

	}

	/**
	 * Exactly one flag is true in every call. Each flag swaps its tab icon between the pressed and
	 * normal drawable and shows or hides the dot under it. INVISIBLE keeps the tab spacing fixed.
	 */
	private void setBackground(boolean step1, boolean step2, boolean step3,
			boolean step4) {
		if (step1) {
			step_image.setBackground(getResources().getDrawable(
					R.drawable.history_step_press));
			index_port1.setVisibility(View.VISIBLE);
		} else {
			step_image.setBackground(getResources().getDrawable(
					R.drawable.history_step));
			index_port1.setVisibility(View.INVISIBLE);
		}
		if (step2) {
			sleep_image.setBackground(getResources().getDrawable(
					R.drawable.history_sleep_press));
			index_port2.setVisibility(View.VISIBLE);
		} else {
			sleep_image.setBackground(getResources().getDrawable(
					R.drawable.history_sleep));
			index_port2.setVisibility(View.INVISIBLE);
		}
		if (step3) {
			heart_image.setBackground(getResources().getDrawable(
					R.drawable.history_heart_press));
			index_port3.setVisibility(View.VISIBLE);
		} else {
			heart_image.setBackground(getResources().getDrawable(
					R.drawable.history_heart));
			index_port3.setVisibility(View.INVISIBLE);
		}

		if (step4) {
			more_image.setBackground(getResources().getDrawable(
					R.drawable.history_more_press));
			index_port4.setVisibility(View.VISIBLE);
		} else {
			more_image.setBackground(getResources().getDrawable(
					R.drawable.history_more));
			index_port4.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The page comes from an intent extra, defaulting to 1. A value outside 1 to 6 matches no
	 * case, so no fragment is committed and the title and icons stay as the layout set them.
	 * Unlike onClick, no transition is set here.
	 */
	private void setDefaultFragment(Intent intent) {

		int index = intent.getIntExtra(
				MainFragment.MainFragment_MORE_LAYOUT, 1);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		switch (index) {
		case 1:
			history_title.setText(getResources()
					.getString(R.string.today_step));
			shareTab = 1;
			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(index, transaction);
			setBackground(true, false, false, false);
			break;
		case 2:
			history_title.setText(getResources().getString(
					R.string.dup_main_chart_sleep));
			shareTab = 2;
			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(index, transaction);
			setBackground(false, true, false, false);
			break;
		case 3:
			history_title.setText(getResources()
					.getString(R.string.heart_rate));
			shareTab = 3;
			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(index, transaction);
			setBackground(false, false, true, false);
			break;
		case 4:
			history_title.setText(getResources().getString(
					R.string.nav_main_history_running));
			shareTab = 4;
			share_layout.setVisibility(View.INVISIBLE);
			setFragmentsSelection(index, transaction);
			setBackground(false, false, false, true);
			break;
		case 5:
			// Stored in a static, defaulting to 1, so other code can read which sport was
			// requested.
			sportType = intent.getIntExtra(
					MainFragment.MainFragment_SPORT_TYPE, 1);
			shareTab = 5;

			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(index, transaction);
			// Only the codes 1, 2, 10, 13, 16, 17 and 20 set a title. Any other code leaves the
			// layout's default title. Page 5 never calls setBackground, so no tab icon is marked
			// as pressed.
			switch (sportType) {
			case 1:
				history_title.setText(getResources().getString(
						R.string.sport_mode_running));
				break;
			case 2:
				history_title.setText(getResources().getString(
						R.string.device_sport_mode_bicycle));
				break;
			case 10:
				history_title.setText(getResources().getString(
						R.string.device_sport_mode_swimming));
				break;
			case 13:
				history_title.setText(getResources().getString(
						R.string.sport_mode_jumping_rope));
				break;
			case 16:
				history_title.setText(getResources().getString(
						R.string.device_sport_mode_pingpong));
				break;
			case 17:
				history_title.setText(getResources().getString(
						R.string.device_sport_mode_badminton));
				break;
			case 20:
				history_title.setText(getResources().getString(
						R.string.sport_mode_tennis));
				break;

			default:
				break;
			}

			break;
		case 6:
			history_title.setText(getResources().getString(
					R.string.blood_pressure));
			shareTab = 6;
			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(index, transaction);
			// The blood pressure page has no tab of its own, so it marks the heart tab as pressed.
			setBackground(false, false, true, false);
			break;
		default:
			break;
		}
	}

	/**
	 * The listener reads shareTab and the public fields at click time, not at setup time, so it
	 * always sends the latest values. The extra keys differ per page: "calorie" serves both steps
	 * and device sport, and "max"/"min" serve both heart rate and blood pressure.
	 */
	private void initShare() {
		findViewById(R.id.share_layout).setOnClickListener(
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(MainHistoryActivity.this,
								AppDataShareActivity.class);
						intent.putExtra("date", recordTime);
						if (shareTab == 1) {
							intent.putExtra("type", CardFragment.MODE_STEP);
							intent.putExtra("step", steps);
							intent.putExtra("calorie", calorie);
							intent.putExtra("distance", distance);
							intent.putExtra("unit", unit);
						} else if (shareTab == 2) {
							intent.putExtra("type", CardFragment.MODE_SLEEP);
							intent.putExtra("sleep", totalSleeps);
							intent.putExtra("deep", deepSleeps);
							intent.putExtra("light", lightSleeps);
							intent.putExtra("wake", awakeSleeps);
							intent.putExtra("mode", mode);
						} else if (shareTab == 3) {
							intent.putExtra("type", CardFragment.MODE_HEART);
							intent.putExtra("ave", averageHearts);
							intent.putExtra("max", maxHearts);
							intent.putExtra("min", minHearts);
						} else if (shareTab == 4) {
							// The "more" page has no share card, so no activity is started.
							return;
						} else if (shareTab == 5) {
							// Only calorie is sent for device sport. DeviceSportSteps and
							// DeviceSportTime are not sent.
							intent.putExtra("type", CardFragment.MODE_SPORT);
							intent.putExtra("calorie", DeviceSportCalorie);
						} else if (shareTab == 6) {// 血压分享
							intent.putExtra("type", CardFragment.MODE_BLOOD);
							intent.putExtra("max", BloodPressure_Max);
							intent.putExtra("min", BloodPressure_Min);

						}

						// A shareTab outside 1 to 6 still starts the activity, with only the
						// "date" extra set.
						startActivity(intent);
					}
				});

	}
}
