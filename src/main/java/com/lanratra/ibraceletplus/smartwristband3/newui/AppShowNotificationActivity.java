/*
 * Shows a fixed list of messaging apps, led by the phone's default SMS app, each with a switch
 * that decides whether that app's notifications are enabled. Each switch state is stored through
 * IBraceletplusSQLiteHelper as running data under the key "nls_" plus the package name, and is
 * read back as true when nothing is stored. On creation the activity checks the secure settings
 * for this app's notification listener and, if it is absent, offers a dialog that opens the
 * listener settings. It also broadcasts a probe to the listener service and waits one second for a
 * reply; if none comes while access is granted, the settings row turns red.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.AppShowNotificationItem;

import java.util.ArrayList;
import java.util.List;

import me.imid.view.SwitchButton;

public class AppShowNotificationActivity extends BleFragmentActivity
		{

	/**
	 * Adapter built in onCreate over customApps; the dialog's cancel button and updateAppList both
	 * refresh it.
	 */
	MyAdapter  adapter;
	
	/**
	 * Built once by loadApps and shared by the adapter, the dialog's cancel button and the custom
	 * apps tab.
	 */
	private List<AppShowNotificationItem> customApps;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	private ListView lv;
	private TextView customAppsBtn;
	private TextView systemAppsBtn;
	private TextView tvSetting;
	private TextView index_port1;
	private TextView index_port2;
	/**
	 * Receives the listener service's reply to the probe sent in checkNL; it is registered there
	 * and unregistered in onDestroy.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String mAction = intent.getAction();
			Log.i(TAG, "onReceive " + mAction);
			if(mAction != null && mAction.equals("smartwristband3.ACTION_NOTIFY_NLS_GET"))
				bAlive = true;
		}
	};
	/**
	 * Becomes true only when a reply arrives; the delayed check in checkNL reads it one second
	 * after the probe.
	 */
	private boolean bAlive = false;
	@SuppressLint("NewApi")
	private String smsAppInfo = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appshownotificationactivity);
		initView();

		customAppsBtn = (TextView)findViewById(R.id.button01);
		systemAppsBtn = (TextView)findViewById(R.id.button02);
		index_port1 = (TextView)findViewById(R.id.index_port1);
		index_port2 = (TextView)findViewById(R.id.index_port2);
		index_port1.setVisibility(View.VISIBLE);
		index_port2.setVisibility(View.INVISIBLE);
		lv = (ListView)findViewById(R.id.lv);

		loadApps();
		adapter=new MyAdapter(this,customApps);

		lv.setAdapter(adapter);		
		
		customAppsBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				updateAppList(customApps, 1);
				index_port1.setVisibility(View.VISIBLE);
				index_port2.setVisibility(View.INVISIBLE);
				
			}
			
		});

		systemAppsBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				index_port1.setVisibility(View.INVISIBLE);
				index_port2.setVisibility(View.VISIBLE);
			}
			
		});
		
		LinearLayout bk = (LinearLayout)findViewById(R.id.llBack);
		bk.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}		  	
		});

		LinearLayout set = (LinearLayout)findViewById(R.id.set_notification);
		set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
			}
		});
		
		// Opened at the end of onCreate; the dialog's cancel button and the adapter rows read and
		// write switch states through it.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "smartwristband3.db", null, 1);
		// The dialog only appears when no enabled listener component belongs to this package.
		if(!isEnabledNotificationListener())
			showConfirmDialog();
		// Runs on every creation, so the receiver is registered exactly once per instance,
		// matching the single unregister in onDestroy.
		checkNL();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	private void checkNL(){
		// The receiver is registered before the probe is sent, so a reply that comes back quickly
		// is not missed.
		IntentFilter filter = new IntentFilter("smartwristband3.ACTION_NOTIFY_NLS_GET");
		registerReceiver(broadcastReceiver, filter);   		
		Intent getNotifyMsg = new Intent("smartwristband3.ACTION_NOTIFY_NLS_SET");
		sendBroadcast(getNotifyMsg);
		Log.i(TAG, "sendBroadcast ACTION_NOTIFY_NLS_SET");
		// A one-second grace period for the listener service to answer. After that, a missing
		// reply counts as a dead service, but only when access is granted.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				// No answer from the listener service although access is granted
				if(!bAlive && isEnabledNotificationListener())
					tvSetting.setTextColor(getResources().getColor(R.color.red));
					
			}
			
		}, 1000);
	}

	@SuppressLint({"NewApi", "DefaultLocale"})
	private void loadApps(){
		// Rebuilt from scratch, so the order of the addItem calls below is the row order.
		customApps = new ArrayList<AppShowNotificationItem>();

        try {
			// getDefaultSmsPackage exists only from KitKat (API 19), which is one level above
			// JELLY_BEAN_MR2. Any exception leaves smsAppInfo unchanged.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				String sms_app = Telephony.Sms.getDefaultSmsPackage(this);
				if(sms_app != null && sms_app.length() > 0)
					smsAppInfo = sms_app;
			}
        } catch (Exception e) {
		}
		//SMS
		addItem(smsAppInfo, R.drawable.app_sms, getResources().getString(R.string.app_notify_sms));
		//페이스북
		addItem("com.facebook.orca", R.drawable.app_facebook, getResources().getString(R.string.app_notify_facebook));
		//트위터
		addItem("com.twitter.android", R.drawable.app_twitter, getResources().getString(R.string.app_notify_twitter));
		//LINE
		addItem("jp.naver.line.android", R.drawable.app_line, getResources().getString(R.string.app_notify_line));
		// Whatsapp
		addItem("com.whatsapp", R.drawable.app_whatsapp, getResources().getString(R.string.app_notify_whatsapp));

		// skype
		addItem("com.skype.raider", R.drawable.app_skype, getResources().getString(R.string.app_notify_skype));
		// kakakotalk
		addItem("com.kakao.talk", R.drawable.app_kakao, getResources().getString(R.string.app_notify_kakao));
		// instagram
		addItem("com.instagram.android", R.drawable.app_instagram, getResources().getString(R.string.app_notify_Instagram));
		// snapchat
		addItem("com.snapchat.android", R.drawable.app_snapchat, getResources().getString(R.string.app_notify_snapchat));

		//WeChat
		addItem("com.tencent.mm", R.drawable.app_wechat, getResources().getString(R.string.app_notify_wechat));
		//QQ
		addItem("com.tencent.mobileqq", R.drawable.app_qq, getResources().getString(R.string.app_notify_qq));
		
	}

	/**
	 * Wraps one package name, icon resource and display label as a list item and appends it to
	 * customApps.
	 */
	private void addItem(String PackageName, int Res, String Name){
		AppShowNotificationItem item = new AppShowNotificationItem();
		item.setPackageName(PackageName);
		item.setAppicon(Res);
		item.setAppname(Name);
		customApps.add(item);
	}
	/**
	 * Swaps the adapter's data and tab type, then asks the list to redraw.
	 */
	private void updateAppList(List<AppShowNotificationItem> apps, int type){
		adapter.setData(apps, type);
		adapter.notifyDataSetChanged();		
	}
	/**
	 * Caches the settings label that checkNL may colour red.
	 */
	private void initView() {
		tvSetting = (TextView) findViewById(R.id.tvSetting);
		
	}
	
	/**
	 * The setting holds flattened component names separated by colons, for example
	 * "a.b/a.b.Svc:c.d/c.d.Svc". Each part is parsed, and the method returns true as soon as one
	 * part's package equals this app's package. Unparsable parts are skipped, and a null or empty
	 * setting gives false.
	 */
	private boolean isEnabledNotificationListener() {
		boolean enable = false;
		String packageName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		if (flat != null && flat.length() > 0) {
			final String[] names = flat.split(":");
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					final ComponentName cn = ComponentName.unflattenFromString(names[i]);
					if (cn != null) {
						if (TextUtils.equals(packageName, cn.getPackageName())) {
							enable = true;
							break;
						}
					}
				}
			}
		}
		return enable;
	}

	/**
	 * Offers the listener settings screen. Cancel instead stores false for every listed app, and
	 * the list then redraws so each switch shows off.
	 */
	private void showConfirmDialog() {
        // build dialog
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_access_notification_permission_title)
                .setMessage(R.string.app_access_notification_permission_message)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")); 
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // access refused: switch notifications off for every listed app
	            		if (customApps.size() > 0 && customApps != null) {
	            			// Writes "nls_" plus each package name, the same key that the adapter
	            			// rows read.
	            			for (int i = 0; i < customApps.size(); i++)
	            				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nls_"+customApps.get(i).packageName, String.valueOf(false));
	            		}
						adapter.notifyDataSetChanged();
                    }
                }).show();
    }	
	/**
	 * Binds each AppShowNotificationItem to a row with an icon, a label, a package name and a
	 * switch. The switch reads and writes the stored state for its package.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater=null;
		private List<AppShowNotificationItem> apps;
		/**
		 * Tab selector set through setData; 1 is the custom apps tab.
		 */
		private int type=1;
		private MyAdapter(Context context,List<AppShowNotificationItem> apps){
			//根据context上下文加载布局
			this.mInflater=LayoutInflater.from(context);
			this.apps=apps;
		}
		
		public void setData(List<AppShowNotificationItem> apps, int type){
			this.apps=apps;
			this.type = type;
		}
		@Override
		public int getCount() {
			//How many items are in the data set represented by this Adapter.
			//在此适配器中所代表的数据集中的条目数
			return (type==0) ? customApps.size() : customApps.size();
		}
		@Override
		public Object getItem(int position) {
			//Get the data item associated with the specified position in the data set.
			//获取数据集中与指定索引对应的数据项
			return position;
		}
		@Override
		public long getItemId(int position) {
			//Get the row id associated with the specified position in the list.
			//取在列表中与指定索引对应的行id
			return position;
		}
		//Get a View that displays the data at the specified position in the data set.
		//获取一个在数据集中指定索引的视图来显示数据
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ViewHolder in the view tag, so the child lookups run only
			// when a row is first inflated.
			ViewHolder mViewHolder=null;
			/**
			 * 第一次加载后，后面我们就可以使用缓存convertView来加快列表滚动显示
			 * 使用view的tag属性来存放viewHolder，这样就不用到处进行getViewId了
			 * */
			if(convertView==null)
			{
				mViewHolder=new ViewHolder();
				//通过LayoutInflater的from方法构建，或者直接使用LayoutInflater.inflate
				convertView=mInflater.inflate(R.layout.list_item,null);
				mViewHolder.appicon=(ImageView) convertView.findViewById(R.id.appicon);
				mViewHolder.appName=(TextView) convertView.findViewById(R.id.appName);
				mViewHolder.MsgSwitchButton=(SwitchButton) convertView.findViewById(R.id.MsgSwitchButton);
				mViewHolder.packageName=(TextView) convertView.findViewById(R.id.packageName);
				convertView.setTag(mViewHolder);               
			}
			else
			{
				mViewHolder=(ViewHolder) convertView.getTag();
			}
			
			/**
			 * 显示绑定数据对象到view
			 * */
			
			getPackageManager();
			
			// Uses the adapter's own list, while getCount uses customApps; they match as long as
			// setData is only given customApps.
			final AppShowNotificationItem info=apps.get(position);
			
			mViewHolder.appicon.setImageDrawable(getResources().getDrawable(info.getAppicon()));
			
			mViewHolder.appName.setText(info.getAppname());
			mViewHolder.packageName.setText(info.getPackageName());
			// Gives each switch an id equal to its row position.
			mViewHolder.MsgSwitchButton.setId(position);
			// Missing keys default to "true", so apps are enabled until a switch or the dialog
			// stores false.
			final Boolean enabled = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"nls_"+info.getPackageName(), String.valueOf(true)));
			
			// The listener is replaced before setChecked. On a recycled row, a change in state
			// then writes to the row's current package, not to the package the row showed before.
			mViewHolder.MsgSwitchButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@SuppressLint("ShowToast")
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
																"nls_"+info.getPackageName(),
																String.valueOf(isChecked));

				}
			});

			// If the state changes, this fires the new listener, which stores the value it just
			// read, so the stored data stays the same.
			mViewHolder.MsgSwitchButton.setChecked(enabled);

			
			return convertView;
		}
		
		
	}
	
	/**
	 * Caches a row's child views so that getView can rebind without searching for them again.
	 */
	static class ViewHolder{
		public ImageView appicon;
		public TextView appName;
		public SwitchButton MsgSwitchButton;		
		public TextView packageName;

	}

	}
