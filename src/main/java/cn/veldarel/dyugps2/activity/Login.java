/*
 * Runs a login screen with two tabs, one for a username and one for a plate or phone number, which
 * share a single name field and a single password field. The login button checks the form and then
 * does one of two things. If the typed server matches the stored one, it sends a "Login" request
 * at once and refreshes the server path on a worker thread. If the server differs, the worker
 * thread first fetches the server path and then sends the Login. onResponse turns the Login reply,
 * and for username logins the GetDeviceList reply that follows it, into UserSession state before
 * it opens Main or Home. Weak passwords, an unbound phone and server failures branch into the
 * Password activity, a bind dialog or a toast, and the worker thread reaches the UI only through
 * the three Handler fields.
 */
package cn.veldarel.dyugps2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.Application;
import cn.veldarel.util.ServerRequest;
import cn.veldarel.view.DropEditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import map.MapFragment;

import common.UserSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the login button and as the response listener for the requests
 * it sends itself: type 0 is Login and type 1 is GetDeviceList.
 */
public class Login extends TabActivity implements View.OnClickListener,
		ServerRequest.ResponseListener {
	/**
	 * The tab tags tell which tab is current; the username tab is sent as LoginType 0 and the
	 * plate tab as 1.
	 */
	private static String usernameTabTag = "tab_username";
	private static String plateTabTag = "tab_plate";

	private TabHost tabHost;
	private DropEditText serverInput;
	private EditText nameInput;
	private EditText passwordInput;
	private Spinner languageSpinner;
	private CheckBox rememberCheck, showPasswordCheck;
	private Button loginButton;
	/**
	 * Time in milliseconds of the last click that onClick accepted; clicks within 1000 ms of it
	 * are ignored, and setting it to 0 lets the next call through.
	 */
	private long lastClickTime = 0;
	/**
	 * Each tab keeps its own name and password here, so switching tabs swaps the contents of the
	 * shared fields instead of mixing the two logins.
	 */
	private String usernameTabName, usernameTabPass, plateTabName, plateTabPass;
	/**
	 * Trimmed password of the latest attempt, read by the weak-password check in onResponse and
	 * replaced by the Password activity's result.
	 */
	private String password;
	/**
	 * Set on the worker thread just before toastHandler is signalled, which then shows it on the
	 * main thread.
	 */
	private String errorMessage;
	private ProgressDialog progressDialog;
	/**
	 * True when the typed server differs from the stored one; resolveServerAndLogin then shows a
	 * progress dialog and sends the Login itself once the path has been fetched.
	 */
	private boolean loginPending;// 登录是否等待获取服务器路径成功
	/**
	 * Only the skip button sets it, and nothing in this class clears it, so it lasts for the life
	 * of this activity instance.
	 */
	private boolean bindSkipped;// 跳过绑定手机后不再提示
	/**
	 * Holds the server addresses offered by the drop-down; it is filled lazily the first time the
	 * drop-down opens while it is empty.
	 */
	UrlAdapter urlAdapter;


	/**
	 * Callers pass (userID, 0) for username logins and (deviceID, 1) for plate logins. The bind
	 * button only opens BindPhoneAct with the ID and TypeID extras and leaves this screen open
	 * without finishing the login.
	 */
	private void showBindPhoneDialog(final int userId, final int typeId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
		builder.setMessage(R.string.str_tip_binda);
		builder.setTitle(R.string.str_commit);
		builder.setPositiveButton(R.string.str_bind,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent=new Intent(Login.this, BindPhoneAct.class);
						intent.putExtra("ID", userId);
						intent.putExtra("TypeID", typeId);
						Login.this.startActivity(intent);
					}
				});
		builder.setNegativeButton(R.string.str_skip,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 跳过绑定：重新登录，不再提示
						bindSkipped = true;
						// The reset means the 1000 ms debounce in onClick can never reject this
						// programmatic re-login.
						lastClickTime = 0;
						Login.this.onClick(loginButton);
					}
				});
		builder.create().show();

	}

	@Override
	public void onResponse(String method, int type, String result) {
		try {
			JSONObject reader = new JSONObject(result);
			int state = reader.getInt("state");
			switch (type) {
			// Handles the GetDeviceList reply, which is requested with type 1 from the
			// username-login path further down.
			default: {// GetDeviceList
				if (state == 0) {
					// The parsed array and the raw reply text are both stored in Application, and
					// the loops below read the array back from there.
					JSONArray deviceArray = reader.getJSONArray("arr");
					((Application) getApplication()).setDeviceArray(
							deviceArray, result);
					// 当前设备id是否在用户的列表中，是则设置该设备为默认设备，否则设置用户列表的第一个为默认设备
					int id = UserSession.getInstance(this).getDeviceId();
					// The id is zeroed before the search so that the fallback below runs when the
					// old device is missing. For example, a stored id of 42 and a list with ids
					// [7, 9] leaves the id at 0, so device 7 becomes current.
					UserSession.getInstance(this).setDeviceId(0);
					for (int i = 0; i < Application.getDeviceArray()
							.length(); i++) {
						JSONObject one = Application.getDeviceArray()
								.getJSONObject(i);
						if (id == one.getInt("id")) {
							UserSession.getInstance(this).setDeviceId(
									one.getInt("id"));
							UserSession.getInstance(this).setDeviceName(
									one.getString("name"));
							UserSession.getInstance(this).setSendCommand(
									one.getString("sendCommand"));
							if (one.has("isXm"))
								UserSession.getInstance(this).setTimedRecordingSupported(
										one.getInt("isXm") == 1);
							if (one.has("voice"))
								UserSession.getInstance(this).setVoice(
										one.getInt("voice") == 1);
							// The VIP values arrive as strings and are parsed as ints. Without
							// IsVIP the session gets non-VIP defaults: address 0 and a refresh
							// interval of 15.
							if (one.has("IsVIP")) {
								UserSession.getInstance(this).setVip(Integer
										.parseInt(one
												.getString("IsVIP")) == 1);
								UserSession.getInstance(this).setVipAddress(Integer
										.parseInt(one
												.getString("VIPAddress")));
								UserSession.getInstance(this).setRefreshInterval(Integer
										.parseInt(one
												.getString("VIPUpload")));
							} else {
								UserSession.getInstance(this).setVip(false);
								UserSession.getInstance(this).setVipAddress(0);
								UserSession.getInstance(this).setRefreshInterval(15);
							}
							break;
						}
					}
					// Falls back to the first device. With an empty list the device id stays 0,
					// yet Main still opens below.
					if (UserSession.getInstance(this).getDeviceId() == 0
							&& Application.getDeviceArray().length() > 0) {
						JSONObject one = Application.getDeviceArray()
								.getJSONObject(0);
						UserSession.getInstance(this).setDeviceId(
								one.getInt("id"));
						UserSession.getInstance(this).setDeviceName(
								one.getString("name"));
						UserSession.getInstance(this).setSendCommand(
								one.getString("sendCommand"));
						if (one.has("isXm"))
							UserSession.getInstance(this).setTimedRecordingSupported(
									one.getInt("isXm") == 1);
						if (one.has("voice"))
							UserSession.getInstance(this).setVoice(
									one.getInt("voice") == 1);
						if (one.has("IsVIP")) {
							UserSession.getInstance(this).setVip(Integer
									.parseInt(one
											.getString("IsVIP")) == 1);
							UserSession.getInstance(this).setVipAddress(Integer
									.parseInt(one
											.getString("VIPAddress")));
							UserSession.getInstance(this).setRefreshInterval(Integer
									.parseInt(one
											.getString("VIPUpload")));
						} else {
							UserSession.getInstance(this).setVip(false);
							UserSession.getInstance(this).setVipAddress(0);
							UserSession.getInstance(this).setRefreshInterval(15);
						}
					}
					// Main opens whenever the state is 0, and finish removes this screen from the
					// back stack.
					Intent intent = new Intent();
					intent.setClass(Login.this, Main.class);
					startActivity(intent);
					finish();
				}
				else if (state == 2002) {
					Toast.makeText(Login.this, R.string.str_nopower,
							3000).show();
				} else {
					Toast.makeText(Login.this, R.string.str_noinfo,
							3000).show();
				}
				break;
			}
			case 0: {
				if (state == 0) {//登录成功
					// When the map type is 4 or 5, the server is neither of the two hosts named in
					// the test and the locale is Chinese with country CN, the language becomes 2
					// and the map type becomes 1.
					if ((MapFragment.getMapType() == 4 || MapFragment.getMapType() == 5)) {
						String serverHost=UserSession.getInstance(this).getServer();
						if(serverHost.indexOf("tracker-a.example")==-1&&serverHost.indexOf("tracker-b.example")==-1&&Locale.getDefault().toString().toLowerCase().contains("zh")&&Locale.getDefault().getCountry().equals("CN")) {
							UserSession.getInstance(Login.this).setLanguage(2);
							MapFragment.setMapType(1, 1);
						}
					}
					// Saves the untrimmed name and password whether or not remember is checked.
					// onCreate later refills the password from here when remember is checked or
					// auto-login is set.
					UserSession.getInstance(Login.this).setUserName(
							nameInput.getText().toString());
					UserSession.getInstance(Login.this).setPassword(
							passwordInput.getText().toString());
					UserSession.getInstance(Login.this).setLoginType(
							tabHost.getCurrentTabTag() == usernameTabTag ? 0
									: 1);
					// Username logins read the userInfo object, and plate logins read deviceInfo
					// in the else branch.
					if (tabHost.getCurrentTabTag() == usernameTabTag) {
						JSONObject reader1 = new JSONObject(
								reader.getString("userInfo"));

						// warnStr holds dash-separated 0/1 flags, and an empty value falls back to
						// all ones; only the first three parts are read. For example, "0-1-1"
						// turns the alarm off and both alerts on.
						String warn = reader1.getString("warnStr");
						if (warn == null || warn.length() == 0) {
							warn = "1-1-1-1-1-1-1-1-1-1-1-1-1";
						}
						String[] arr = warn.split("-");
						UserSession.getInstance(this).setAlarmEnabled(
								Integer.parseInt(arr[0]) == 1);
						UserSession.getInstance(this).setFirstAlertEnabled(
								Integer.parseInt(arr[1]) == 1);
						UserSession.getInstance(this).setSecondAlertEnabled(
								Integer.parseInt(arr[2]) == 1);

						int userID = reader1.getInt("userID");
						// A different user from the one stored last time clears the current
						// device, so the GetDeviceList fallback then picks that user's first
						// device.
						if (UserSession.getInstance(this)
								.getUserId() != userID) {
							//若用户id有变化，清空当前设备配置
							UserSession.getInstance(this).setDeviceId(0);
							UserSession.getInstance(this).setDeviceName(null);
						}
						UserSession.getInstance(this).setLoginUserId(
								userID);
						UserSession.getInstance(this).setUserId(
								userID);
						UserSession.getInstance(this).setTimeZone(
								reader1.getString("timeZone"));
						// optInt yields 0 when userType is absent, while getString and getInt
						// elsewhere throw and end the whole handler.
						UserSession.getInstance(this).setUserType(reader1.optInt("userType"));
						//检测是否有FK地址
						if(reader1.has("fkurl"))
						{
							UserSession.getInstance(this).setFkUrl(
									reader1.getString("fkurl"));
							UserSession.getInstance(this).setHasFkUrl(true);
						}
						else
							UserSession.getInstance(this).setHasFkUrl(false);
						// Each missing key below gets a fixed default: 0 for the numeric flags, ""
						// for key2018, false for isPay and isPay2, and true for showAd.
						if (reader1.has("new201710")) {
							UserSession.getInstance(this).setGaEnabled(
									reader1.getInt("new201710"));
						} else {
							UserSession.getInstance(this).setGaEnabled(0);
						}
						if (reader1.has("new201803")) {
							UserSession.getInstance(this).setApiVersion(
									reader1.getInt("new201803"));
						} else {
							UserSession.getInstance(this).setApiVersion(0);
						}
						if (reader1.has("key2018")) {
							UserSession.getInstance(this).setKey2018(
									reader1.getString("key2018"));
						} else {
							UserSession.getInstance(this).setKey2018("");
						}
						if (reader1.has("isPay")) {
							UserSession.getInstance(this).setPay(
									reader1.getString("isPay").equals("1"));
						} else {
							UserSession.getInstance(this).setPay(false);
						}
						if (reader1.has("isPay2")) {
							UserSession.getInstance(this).setPay2(
									reader1.getString("isPay2").equals("1"));
						} else {
							UserSession.getInstance(this).setPay2(false);
						}
						if (reader1.has("showAd")) {
							UserSession.getInstance(this).setShowAd(
									reader1.getString("showAd").equals("1"));
						} else {
							UserSession.getInstance(this).setShowAd(true);
						}
						// Outside debug builds, a password from this list clears the field and
						// opens Password with request code 1. The device list is not fetched, so
						// once onActivityResult has refilled the field the user has to press login
						// again.
						if (!Application.debug&&(password.trim().equals("123")
								|| password.trim().equals("111")
								|| password.trim().equals("888888")
								|| password.trim().equals("666666")
								|| password.trim().equals("123123") || password
								.trim().equals("123456"))) {
							Toast.makeText(this, this.getResources().getString(R.string.str_modpwd),
									Toast.LENGTH_SHORT).show();
							passwordInput.setText("");
							Intent intentTo = new Intent(Login.this,
									Password.class);
							startActivityForResult(intentTo, 1);
							return;
						}
						//本地语言是中文时，判断是否绑定手机号
						if(Locale.getDefault().toString().toLowerCase().contains("zh")&&Locale.getDefault().getCountry().equals("CN")) {
							// Shows the bind dialog only when gaPhone is present and equals "0".
							// After the user skips, bindSkipped lets the re-login go past this
							// point.
							if (reader1.has("gaPhone") && !Application.debug && !bindSkipped) {
								if (reader1.getString("gaPhone").equals("0")) {//未绑定
									showBindPhoneDialog(userID, 0);
									return;
								}
							}
						}
						// 根据用户id获取设备列表
						String lang = Locale.getDefault().toString();
						// Type 1 routes the reply to the default branch of this same onResponse.
						ServerRequest request = new ServerRequest(
								this,
								1,
								(String) getResources()
										.getText(R.string.str_loading),
								"GetDeviceList", true);
						HashMap<String, Object> properties = new HashMap<String, Object>();
						properties.put("ID",
								UserSession.getInstance(this)
										.getUserId());
						properties.put("PageNo", 1);
						// Page 1 with a page size of 999999 brings the whole device list in one
						// reply.
						properties.put("PageCount", 999999);
						properties.put("TypeID", 0);
						properties.put("IsAll", true);
						properties.put("Language", lang);
						// 调用webservice
						request.setListener(this);
						request.send(properties);
						// The warning toast uses Application's current context rather than this
						// activity, because this activity finishes once the device list arrives.
						if (reader1.has("warnMsg")) {
							String warnMsg = reader1.getString("warnMsg");
							if (warnMsg != null && warnMsg.length() > 0)
								Toast.makeText(Application.getInstance().getCurrentContext(), warnMsg,
										Toast.LENGTH_LONG).show();
						}
					} else {
						// A plate login carries its device fields directly, so no GetDeviceList
						// request is sent and Home opens instead of Main; the login user id is set
						// to 0.
						JSONObject reader1 = new JSONObject(
								reader.getString("deviceInfo"));
						String warn = reader1.getString("warnStr");
						if (warn == null || warn.length() == 0) {
							warn = "1-1-1-1-1-1-1-1-1-1-1-1-1";
						}
						String[] arr = warn.split("-");
						UserSession.getInstance(this).setAlarmEnabled(
								Integer.parseInt(arr[0]) == 1);
						UserSession.getInstance(this).setFirstAlertEnabled(
								Integer.parseInt(arr[1]) == 1);
						UserSession.getInstance(this).setSecondAlertEnabled(
								Integer.parseInt(arr[2]) == 1);

						int deviceID = reader1.getInt("deviceID");
						UserSession.getInstance(this).setDeviceId(
								deviceID);
						UserSession.getInstance(this).setDeviceName(
								reader1.getString("deviceName"));
						UserSession.getInstance(this).setSendCommand(
								reader1.getString("sendCommand"));
						UserSession.getInstance(this).setLoginUserId(0);
						UserSession.getInstance(this).setTimeZone(
								reader1.getString("timeZone"));
						UserSession.getInstance(this).setUserType(reader1.optInt("userType"));
						//检测是否有FK地址
						if(reader1.has("fkurl"))
						{
							UserSession.getInstance(this).setFkUrl(
									reader1.getString("fkurl"));
							UserSession.getInstance(this).setHasFkUrl(true);
						}
						else
							UserSession.getInstance(this).setHasFkUrl(false);
						if (reader1.has("isXm"))
							UserSession.getInstance(this).setTimedRecordingSupported(
									reader1.getInt("isXm") == 1);
						if (reader1.has("voice"))
							UserSession.getInstance(this).setVoice(
									reader1.getInt("voice") == 1);
						if (reader1.has("IsVIP")) {
							UserSession.getInstance(this).setVip(Integer
									.parseInt(reader1
											.getString("IsVIP")) == 1);
							UserSession.getInstance(this).setVipAddress(Integer
									.parseInt(reader1
											.getString("VIPAddress")));
							UserSession.getInstance(this).setRefreshInterval(Integer
									.parseInt(reader1
											.getString("VIPUpload")));
						} else {
							UserSession.getInstance(this).setVip(false);
							UserSession.getInstance(this).setVipAddress(0);
							UserSession.getInstance(this).setRefreshInterval(15);
						}
						// A missing or non-integer model is caught and stored as 0 rather than
						// ending the handler.
						try {
							UserSession.getInstance(this).setModel(
									reader1.getInt("model"));
						} catch (Exception e) {
							UserSession.getInstance(this).setModel(0);
						}
						if(reader1.has("new201710")){
							UserSession.getInstance(this).setGaEnabled(reader1.getInt("new201710"));
						}
						else{
							UserSession.getInstance(this).setGaEnabled(0);
						}
						if (reader1.has("key2018")) {
							UserSession.getInstance(this).setKey2018(
									reader1.getString("key2018"));
						} else {
							UserSession.getInstance(this).setKey2018("");
						}
						if (reader1.has("new201803")) {
							UserSession.getInstance(this).setApiVersion(
									reader1.getInt("new201803"));
						} else {
							UserSession.getInstance(this).setApiVersion(0);
						}
						if (reader1.has("isPay")) {
							UserSession.getInstance(this).setPay(
									reader1.getString("isPay").equals("1"));
						} else {
							UserSession.getInstance(this).setPay(false);
						}
						if (reader1.has("isPay2")) {
							UserSession.getInstance(this).setPay2(
									reader1.getString("isPay2").equals("1"));
						} else {
							UserSession.getInstance(this).setPay2(false);
						}
						if (reader1.has("showAd")) {
							UserSession.getInstance(this).setShowAd(
									reader1.getString("showAd").equals("1"));
						} else {
							UserSession.getInstance(this).setShowAd(true);
						}
						if (reader1.has("warnMsg")) {
							String warnMsg = reader1.getString("warnMsg");
							if (warnMsg != null && warnMsg.length() > 0)
								Toast.makeText(this, warnMsg, Toast.LENGTH_LONG)
										.show();
						}
						// The intent is created here but used only after the weak-password and
						// bind-phone checks, either of which can return first.
						Intent intent = new Intent();
						if (!Application.debug&&(password.trim().equals("123")
								|| password.trim().equals("111")
								|| password.trim().equals("888888")
								|| password.trim().equals("666666")
								|| password.trim().equals("123123") || password
								.trim().equals("123456"))) {
							Toast.makeText(this, this.getResources().getString(R.string.str_modpwd),
									Toast.LENGTH_SHORT).show();
							passwordInput.setText("");
							Intent intentTo = new Intent(Login.this, Password.class);
							startActivityForResult(intentTo, 1);
							return;
						}

						//本地语言是中文时，判断是否绑定手机号
						if(Locale.getDefault().toString().toLowerCase().contains("zh")&&Locale.getDefault().getCountry().equals("CN")) {
							if (reader1.has("gaPhone") && !Application.debug && !bindSkipped) {
								if (reader1.getString("gaPhone").equals("0")) {//未绑定
									showBindPhoneDialog(deviceID, 1);
									return;
								}
							}
						}
						intent.setClass(Login.this, Home.class);
						startActivity(intent);
						finish();
					}
				} else {
					// State 3004 with a non-empty str shows that text in a dialog whose OK button
					// only closes it. Any other failure shows a toast whose text depends on the
					// current tab.
					if(state==3004)
					{
						if(reader.has("str"))
						{
							final String message = reader.getString("str");
							if(message != null && message.length() > 0){
								AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
								builder.setTitle(R.string.str_tip);
								builder.setMessage(message);
								builder.setNegativeButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
								builder.create().show();
							}
						}
					}
					else {
						if (tabHost.getCurrentTabTag() == usernameTabTag){
							Toast.makeText(Login.this, R.string.xml_err,
									3000).show();
						} else {
							Toast.makeText(Login.this, R.string.loginfailplat,
									3000).show();
						}
					}
				}
				break;
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			password = data.getStringExtra("password");
			passwordInput.setText(password);
		}
	}

	@Override
	public void onClick(View v) {
		if (System.currentTimeMillis() - lastClickTime < 1000L) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}
		// Language 1 picks map type 2 when Play services are available and the locale is not
		// Chinese with country CN, or this is a debug build; otherwise it picks 4. Language 2
		// picks 3, and any other value leaves the map type unchanged.
		switch (UserSession.getInstance(this).getLanguage()) {
			case 1: {
				if((!Locale.getDefault().toString().toLowerCase().contains("zh")||!Locale.getDefault().getCountry().equals("CN")||Application.debug) && isGooglePlayAvailable())
					MapFragment.setMapType(2, 1);
				else
					MapFragment.setMapType(4, 1);
				break;
			}
			case 2: {
				MapFragment.setMapType(3, 1);
				break;
			}
		}
		UserSession.getInstance(this).setRememberPassword(rememberCheck.isChecked());
		String server = serverInput.getText().toString().trim();
		// A typed ideographic full stop is turned into an ASCII dot and written back into the
		// field, so "a。b" becomes "a.b".
		if(server.contains("。"))
		{
			server=server.replace("。",".");
			serverInput.setText(server);
		}
		server = server.replace("http://", "");
		String name = nameInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		if (server == null || server.length() == 0) {
			Toast.makeText(this, R.string.str_enservice, 3000)
					.show();
			return;
		}
		if (name == null || name.length() == 0) {
			if (tabHost.getCurrentTabTag() == usernameTabTag)
				Toast.makeText(this, R.string.str_enusername,
						3000).show();
			else
				Toast.makeText(this, R.string.str_enphone, 3000)
						.show();
			return;
		}
		if (password == null || password.length() == 0) {
			Toast.makeText(this, R.string.str_enpassword, 3000)
					.show();
			return;
		}
		// Auto-login is switched on before the request goes out, so the next onCreate clicks login
		// by itself.
		UserSession.getInstance(this).setAutoLogin(true);
		// Sets a permit-all StrictMode policy on the main thread, so disk and network access on
		// this thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		((Application) getApplication()).resetState();

		// The stored server already has its path, so the Login goes out now with loginPending
		// false. The worker thread still re-fetches and saves the path, but it shows no progress
		// dialog and sends no second Login.
		if (server.equals(UserSession
				.getInstance(this).getServer())) {
			loginPending=false;
			// Adds the zone and daylight offsets in milliseconds. For example, UTC+5:30 gives
			// 19800000, so hours is 5 and minutes is 30, and the value sent is "5:30". UTC-3:30
			// gives -12600000, so hours is -3 and minutes is -30, and abs yields "-3:30".
			int iGMT = Calendar.getInstance().get(Calendar.ZONE_OFFSET)
					+ Calendar.getInstance().get(Calendar.DST_OFFSET);
			int hours = iGMT / (1000 * 60 * 60);
			int minutes = (iGMT - hours * 1000 * 60 * 60) / (1000 * 60);
			// 登录
			ServerRequest request = new ServerRequest(this, 0,
					(String) getResources()
							.getText(R.string.str_config_verify),
					"Login");
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("Name", name);
			properties.put("Pass", password);
			properties.put("LoginType",
					tabHost.getCurrentTabTag() == usernameTabTag ? 0 : 1);
			properties.put("GMT", hours + ":"
					+ String.format(Locale.ENGLISH, "%02d", Math.abs(minutes)));
			properties.put("LoginAPP", Application.loginApp);
			// 调用webservice
			request.setListener(this);
			request.send(properties);
			new Thread(loginRunnable).start();
		} else {
			loginPending=true;
			new Thread(loginRunnable).start();
		}
	}

	/**
	 * Looper.prepare gives the worker thread a looper for anything created on it that needs one.
	 * Because quitSafely is called before loop, loop only delivers messages that are already due
	 * and then returns, which ends the thread.
	 */
	private Runnable loginRunnable = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			resolveServerAndLogin();//解析服务器地址并登录
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	};

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates it; these
	 * are field initialisers of the activity, so the three handlers run their messages on the main
	 * thread.
	 */
	private Handler showProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Every message creates a new dialog, and the field keeps only the latest one for
				// dismissProgressHandler to close.
				progressDialog = new ProgressDialog(Login.this);
				progressDialog.setMessage(getResources().getString(
						R.string.str_loading));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler dismissProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, errorMessage, 3000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		tabHost = getTabHost();

		// 用户名登录
		View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				null);
		((TextView) view.findViewById(R.id.text))
				.setText(R.string.str_username);
		tabHost.addTab(tabHost.newTabSpec(usernameTabTag).setIndicator(view)
				.setContent(R.id.username_main));

		// 车牌登录
		view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		((TextView) view.findViewById(R.id.text)).setText(R.string.plate_title);
		tabHost.addTab(tabHost.newTabSpec(plateTabTag).setIndicator(view)
				.setContent(R.id.plate_main));

		// 切换登录方式监听器
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabTag) {
				// On leaving the plate tab its current entries are saved and the username tab's
				// cached entries are restored, and the else branch does the reverse. A tab shown
				// for the first time restores null caches.
				if (tabTag == usernameTabTag) {
					nameInput.setHint(R.string.str_enusername_hint);
					plateTabName = nameInput.getText().toString().trim();
					plateTabPass = passwordInput.getText().toString().trim();
					nameInput.setText(usernameTabName);
					passwordInput.setText(usernameTabPass);
				} else {
					nameInput.setHint(R.string.str_enphone_hint);
					usernameTabName = nameInput.getText().toString().trim();
					usernameTabPass = passwordInput.getText().toString().trim();
					nameInput.setText(plateTabName);
					passwordInput.setText(plateTabPass);
				}

			}
		});

		serverInput = (DropEditText) this.findViewById(R.id.login_server);
		urlAdapter=new UrlAdapter(this);
		serverInput.setAdapter(urlAdapter);
		serverInput.setOnDropDownListener(new DropEditText.DropListener() {

			@Override
			public void onDropDown(View dropDownView) {
				// The address list is fetched only while the adapter is empty. A failure or a
				// nonzero state adds nothing, so the next drop-down tries again.
				if(urlAdapter.getCount()==0){
					ServerRequest request = new ServerRequest(Login.this,
							"http://api.tracker-service.example/AppService.asmx", 0, false,
							"GetAppUrl");
					HashMap<String, Object> properties = new HashMap<String, Object>();
					request.setListener(new ServerRequest.ResponseListener() {

						@Override
						public void onResponse(String method, int type, String result) {
							try {
								JSONObject reader = new JSONObject(result);
								int state = reader.getInt("state");
								if (state == 0) {
									JSONArray arr = reader.getJSONArray("arr");
									for (int i = 0; i < arr.length(); i++) {
										JSONObject url = arr.getJSONObject(i);
										urlAdapter.addUrl(url.getString("url"));
									}
									urlAdapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					// 调用webservice
					request.send(properties);

				}
			}
		});
		nameInput = (EditText) this.findViewById(R.id.login_name);

		passwordInput = (EditText) this.findViewById(R.id.login_password);

		languageSpinner = (Spinner) this.findViewById(R.id.login_language);
		String[] languages = { getResources().getString(R.string.str_english),
				getResources().getString(R.string.str_chinese) };
		ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, languages);
		languageSpinner.setAdapter(languageAdapter);
		// A stored language of 1 or 2 selects spinner index 0 or 1. Any other value is replaced
		// from the locale: 2 if the locale string contains "zh", otherwise 1.
		if (UserSession.getInstance(this).getLanguage() > 0
				&& languageSpinner.getCount() > 1
				&& UserSession.getInstance(this).getLanguage() <= 2)
			languageSpinner.setSelection(UserSession.getInstance(this)
					.getLanguage() - 1);
		else if (Locale.getDefault().toString().indexOf("zh") > -1) {
			UserSession.getInstance(this).setLanguage(2);
			languageSpinner.setSelection(1);
		} else {
			UserSession.getInstance(this).setLanguage(1);
			languageSpinner.setSelection(0);
		}
		languageSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id) {
						// The spinner position is saved as position + 1, which matches the 1 and 2
						// values that onClick switches on.
						UserSession.getInstance(Login.this).setLanguage(
								position + 1);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		rememberCheck = (CheckBox) this.findViewById(R.id.login_rememberPass);
		showPasswordCheck = (CheckBox) this.findViewById(R.id.login_showPass);

		rememberCheck.setChecked(UserSession.getInstance(this)
				.isRememberPassword());

		loginButton = (Button) this.findViewById(R.id.btn_do);
		loginButton.setOnClickListener(this);

		// Uses the stored server if there is one; otherwise the field gets a fixed default host.
		if (UserSession.getInstance(this).getServer() != null
				&& UserSession.getInstance(this).getServer()
						.length() > 0)
			serverInput.setText(UserSession.getInstance(this)
					.getServer());
		else
			serverInput.setText("www.tracker-b.example");

		// Login type 0 opens the username tab and anything else opens the plate tab. The tab
		// listener is already set, so selecting tab 1 also runs its field swap.
		if (UserSession.getInstance(this).getLoginType() == 0) {
			nameInput.setHint(R.string.str_enusername_hint);
			tabHost.setCurrentTab(0);
		} else {
			nameInput.setHint(R.string.str_enphone_hint);
			tabHost.setCurrentTab(1);
		}
		nameInput.setText(UserSession.getInstance(this).getUserName());
		if (UserSession.getInstance(this).isRememberPassword())
			passwordInput.setText(UserSession.getInstance(this).getPassword());

		// 显示密码监听器
		showPasswordCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							passwordInput
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						else
							passwordInput
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
					}
				});

		// 自动登录
		if (UserSession.getInstance(this).isAutoLogin()) {
			// Name and password are refilled from the session whether or not remember is checked.
			// If either is empty, onClick stops at validation and shows a toast instead of logging
			// in.
			nameInput.setText(UserSession.getInstance(this).getUserName());
			passwordInput.setText(UserSession.getInstance(this).getPassword());
			loginButton.performClick();
		}

		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// The keyboard's Done action on the password field clicks login, and returning
				// false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					loginButton.performClick();
				}
				return false;
			}
		});
		// The version label is only set when a non-empty version name is found.
		String version = getAppVersionName();
		if (version != null && version.length() > 0)
			((TextView) this.findViewById(R.id.login_version))
					.setText("V" + version);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press shows the exit dialog instead of closing the screen; repeats from a
		// held key fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
		builder.setMessage(R.string.str_exit);
		builder.setTitle(R.string.str_tip);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming kills the whole app process, not just this activity.
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Runs on the worker thread. It builds the getapp.aspx address (https for the two hosts
	 * listed, http for any other), takes the first line of the reply as the server path and stores
	 * both. Any IOException is reported through the two handlers.
	 */
	public void resolveServerAndLogin() {
		if(loginPending)
		showProgressHandler.sendEmptyMessage(0);
		try {
			String server = serverInput.getText().toString().trim().toLowerCase(Locale.ROOT);
			server = server.replace("http://", "");
			String serverInfoUrl;
			if (server.equals("tracker-a.example") || server.equals("www.tracker-a.example")) {
				serverInfoUrl = "https://" + server + "/getapp.aspx";
			} else {
				serverInfoUrl = "http://" + server + "/getapp.aspx";
			}
			if(Application.debug)Log.i("getURL",serverInfoUrl);
			// The connection opens and reads synchronously, which is why this method runs off the
			// main thread.
			HttpURLConnection conn = (HttpURLConnection) new URL(serverInfoUrl).openConnection();
			conn.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String serverPath = br.readLine();
			if(Application.debug)Log.i("ServerPath",serverPath);
			br.close();
			conn.disconnect();
			UserSession.getInstance(Login.this).setServer(server);
			UserSession.getInstance(Login.this).setServerPath(serverPath);
			// Only the pending path sends the Login from here, using the same GMT calculation and
			// the same fields as onClick.
			if(loginPending){
				dismissProgressHandler.sendEmptyMessage(0);
				int iGMT = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
				int hours = iGMT/(1000*60*60);
				int minutes = (iGMT - hours * 1000 * 60 * 60 )/(1000*60);
				String name = nameInput.getText().toString().trim();
				password = passwordInput.getText().toString().trim();
				ServerRequest request = new ServerRequest(Login.this, 0, (String) getResources().getText(R.string.str_config_verify), "Login");
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("Name", name);
				properties.put("Pass", password);
				properties.put("LoginType", tabHost.getCurrentTabTag() == usernameTabTag ? 0 : 1);
				properties.put("GMT", hours + ":" + String.format(Locale.ENGLISH, "%02d", Math.abs(minutes)));
				properties.put("LoginAPP", Application.loginApp);

				request.setListener(Login.this);
				request.send(properties);
			}
		} catch (IOException e1) {
			errorMessage = e1.toString();
			dismissProgressHandler.sendEmptyMessage(0);
			toastHandler.sendEmptyMessage(0);
			e1.printStackTrace();
		}
	}

	/**
	 * Returns "" when the package info lookup fails, and onCreate then leaves the version label
	 * unset.
	 */
	public String getAppVersionName() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}


	/**
	 * Reports whether Play services are available; onClick uses it to choose the map type for
	 * language 1.
	 */
	public boolean isGooglePlayAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	/**
	 * Backs the server drop-down with a plain list of address strings; duplicates are kept, and
	 * each item id equals its position.
	 */
	private class UrlAdapter extends BaseAdapter{
		private Context context;
		private List<String> urls;

		public UrlAdapter(Context context) {
			this.context=context;
			urls=new ArrayList<>();
		}
		public void addUrl(String url) {
			urls.add(url);
		}
		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object getItem(int position) {
			return urls.get(position);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) {
			// Inflates a row only when no view is passed in to reuse, then sets the text for that
			// position.
			if(view==null){
				view=LayoutInflater.from(context).inflate(R.layout.item_url,viewGroup,false);
			}
			((TextView)view.findViewById(R.id.tv_url)).setText(urls.get(pos));
			return view;
		}
	}
}
