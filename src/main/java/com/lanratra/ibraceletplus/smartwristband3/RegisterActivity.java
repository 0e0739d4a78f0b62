/*
 * Registers an account. It validates an email-style username and a password on screen, posts a
 * JSON "register" command from a background thread, and handles the reply on the main thread. The
 * runnable calls register() and hands the response string to handler in a Bundle under "result".
 * handler reads error_code, saves the username and finishes on 200, or otherwise shows an error
 * toast. registing, registerThread and operatingDialog are set by the register click and cleared
 * by handler or by the back key.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband3.widget.LoadingDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
    private String TAG = "Register activity";
    private LinearLayout llRegister;
    protected LoadingDialog operatingDialog;
    /**
     * True from the moment the request thread starts until handler finishes or back is pressed; it
     * decides whether back cancels or leaves.
     */
    private boolean registing = false;

    /**
     * Written by the register click on the main thread and read once by the background runnable.
     */
    protected String username;
    protected String password;


    protected Thread registerThread = null;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Created during activity construction, so messages are handled on the main thread, where
     * toasts and dialogs may be touched.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            String result = data.getString("result");
            Log.i(TAG, "result:" + result);
            try {
                JSONObject json = new JSONObject(result);
                // error_code must arrive as a JSON string. A numeric value fails the cast, and an
                // empty result fails parsing; both end in the generic error toast.
                int error_code = Integer.valueOf((String) json.get("error_code"));
                Log.w(TAG, "ble register result : " + error_code);
                switch (error_code) {
                    case 200:
                        // The username is only stored in running data on success, code 200.
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);
                        Toast.makeText(RegisterActivity.this, R.string.app_register_success, Toast.LENGTH_LONG).show();
                        backToLogin();
                        break;
                    // error 410XX
                    case 41001:
                    case 41002:
                    case 41003:
                        int activate_flag_value = -1;
                        if (!json.getJSONObject("body").isNull("activate_flag")) {
                            activate_flag_value = (int) json.getJSONObject("body").get("activate_flag");
                        }
                        Toast.makeText(RegisterActivity.this, R.string.app_register_error_499, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(RegisterActivity.this, R.string.app_register_error_499, Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(RegisterActivity.this, R.string.app_register_error_499, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RegisterActivity.this, R.string.app_register_error_499, Toast.LENGTH_LONG).show();
            } finally {
                registing = false;
                registerThread = null;
                operatingDialog.hide();
                operatingDialog.dismiss();
            }
            return true;
        }
    });
    Runnable runnable = new Runnable() {

        @Override
        public void run() {

            // Copies the fields once, so the request uses the values from the moment the thread
            // ran.
            String username = RegisterActivity.this.username;
            String password = RegisterActivity.this.password;
            String result = register(username, password);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            // Posts the result to handler so the UI work happens on the main thread.
            handler.sendMessage(msg);

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }

    private void init() {
        initDb();

        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                backToLogin();
            }
        });

        llRegister = (LinearLayout) findViewById(R.id.llRegister);
        llRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Checks run in order: empty name, email format, password length, repeat match.
                // The first failure sets an error on its field and stops.
                EditText etName = (EditText) findViewById(R.id.etName);
                etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                EditText etPassword = (EditText) findViewById(R.id.etPassword);
                EditText etPassword2 = (EditText) findViewById(R.id.etPassword2);
                username = etName.getText().toString();
                password = etPassword.getText().toString();
                if (username == null || username.trim().equals("")) {
                    etName.setError(getResources().getString(R.string.app_login_username_missed));
                    return;
                }
                if (!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
                    etName.setError(getResources().getString(R.string.app_login_username_format_invalid));
                    return;
                }
                // Length is counted on the untrimmed text and must be 6 to 16 characters;
                // whitespace-only passwords are rejected.
                if (password == null || password.trim().equals("") || password.length() < 6 || password.length() > 16) {
                    etPassword.setError(String.format(getResources().getString(R.string.app_login_password_len_invalid), 6, 16));
                    return;
                }
                String repeatPass = etPassword2.getText().toString();
                if (!repeatPass.equals(password)) {
                    etPassword2.setError(getString(R.string.app_change_password_error_new_pwd_unmatch));
                    return;
                }

                registing = true;
                registerThread = new Thread(runnable);
                registerThread.start();

                // Touching outside the dialog cannot cancel it; only the back key or handler
                // clears it.
                operatingDialog = new LoadingDialog(RegisterActivity.this);
                operatingDialog.setTips(getResources().getString(R.string.action_register_progress));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            resetLoginState();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While a request is running, back clears the state and the dialog; otherwise it finishes the
     * activity.
     */
    private void resetLoginState() {
        if (registing) {
            registing = false;
            registerThread.interrupt();
            registerThread = null;
            operatingDialog.hide();
            operatingDialog.dismiss();
        } else {
            backToLogin();
        }
    }

    private void backToLogin() {
        finish();
    }

    private void initDb() {
        // Opens the helper on "smartwristband3.db" with schema version 1.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "smartwristband3.db", null, 1);
    }

    /**
     * Builds the command envelope (action_cmd, seq_id from the current milliseconds, version,
     * source) and the body. It posts them and returns the response body, or "" when any step
     * throws, which handler then reports as a failure.
     */
    private String register(String username, String password) {
        String result = "";
        // 创建HttpPost对象
        HttpPost post = new HttpPost("https://api.service.example:8081/member-api");

        JSONObject param = new JSONObject();
        try {
            param.put("action_cmd", "register");
            param.put("seq_id", String.valueOf(System.currentTimeMillis()));
            param.put("version", SysUtils.getApiVersion());
            param.put("source", "origin");

            JSONObject body = new JSONObject();
            String encodedUserName = URLEncoder.encode(username,"utf-8");
            body.put("username", encodedUserName);
            body.put("pwd", password);
            body.put("vid", SysUtils.getVID());
            body.put("phone_id", SysUtils.getPhoneId(RegisterActivity.this));
            body.put("phone_name", SysUtils.getPhoneName());
            body.put("phone_os", SysUtils.getPhoneOS(RegisterActivity.this));
            body.put("app_version", SysUtils.getAppVersion(RegisterActivity.this));

            body.put("email", encodedUserName);
            body.put("phone_type", Build.MODEL);
            String systemLanguage = getResources().getConfiguration().locale.getLanguage();
            TelephonyManager phone = (TelephonyManager) getSystemService(RegisterActivity.TELEPHONY_SERVICE);
            // The SIM country code is upper-cased, e.g. "us" becomes "US". A missing service
            // throws, and the generic catch turns that into an empty result.
            String nation = phone.getSimCountryIso().toUpperCase();
            body.put("nation_code", SysUtils.get_nation_code(RegisterActivity.this));
            body.put("nation", nation);
            body.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang),"utf-8"));
            body.put("sys_lang", systemLanguage);

            BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            // The device name is only sent when a device address is stored; otherwise an empty
            // name is sent.
            String deviceName = deviceInfo.getBleDeviceAddress() != null ? deviceInfo.getBleDeviceName() : "";
            body.put("device_name", Uri.encode(deviceName,"utf-8"));
            param.put("body", body);

            StringEntity entity = new StringEntity(param.toString());

            post.setEntity(entity);
            // 创建一个客户端对象，封装了默认的http和https实现
            HttpClient client = new DefaultHttpClient();
            // 服务器返回的相应消息
            HttpResponse response = client.execute(post);
            // 得到响应的实体内容，里面封装了服务器响应给客户端的主体内容
            HttpEntity content = response.getEntity();
            result = EntityUtils.toString(content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }
}
