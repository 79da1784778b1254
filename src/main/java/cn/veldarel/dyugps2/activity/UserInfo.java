/*
 * Displays the profile of the session's current user and links to phone binding. onResume requests
 * the profile each time the screen comes to the front, so edits made in BindPhoneAct show on
 * return. onResponse fills the text fields from the reply. The phone-binding row is shown only for
 * a Chinese-locale account viewing its own profile.
 */
package cn.veldarel.dyugps2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.ServerRequest;
import common.UserSession;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BActivity implements ServerRequest.ResponseListener {
	/**
	 * Handles the GetUserInfo reply. A non-zero state shows a failure toast. A JSON error is only
	 * logged, leaving the fields as they were.
	 */
	public void onResponse(String method, int requestId, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// The requestId argument is not checked. Only the state field of the body decides success.
			if (json.getInt("state") == 0) {
				((TextView) findViewById(R.id.userName)).setText(json.getString("name"));
				((TextView) findViewById(R.id.loginName)).setText(json.getString("loginName"));
				((TextView) findViewById(R.id.contactMan)).setText(json.getString("contact"));
				((TextView) findViewById(R.id.phone)).setText(json.getString("phone"));
				((TextView) findViewById(R.id.email)).setText(json.getString("email"));
				((TextView) findViewById(R.id.address)).setText(json.getString("address"));

				// All four must hold: the reply has gaPhone, login type is 0, the default locale
				// string contains "zh", and the shown user is the one logged in. If any fails, the
				// row keeps the visibility it has in the layout.
				if (json.has("gaPhone") && UserSession.getInstance(this).getLoginType() == 0 && Locale.getDefault().toString().toLowerCase().contains("zh") && UserSession.getInstance(this).getUserId() == UserSession.getInstance(this).getLoginUserId()) {
					((TextView) findViewById(R.id.gaPhone)).setText(json.getString("gaPhone"));
					findViewById(R.id.gaphoneSetting).setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(this, R.string.txtReadDataFailedPrompt, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_info);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.gaphoneSetting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserInfo.this, BindPhoneAct.class);
				// Passes getUserId, the currently selected account, which UserList can switch to a
				// sub-account on long press. TypeID 0 goes with it.
				intent.putExtra("ID", UserSession.getInstance(UserInfo.this).getUserId());
				intent.putExtra("TypeID", 0);
				startActivity(intent);
			}
		});
	}

	/**
	 * Requesting here rather than in onCreate refreshes the data on every return to this screen.
	 */
	protected void onResume() {
		super.onResume();
		ServerRequest request = new ServerRequest(this, 1, false, "GetUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", UserSession.getInstance(this).getUserId());
		params.put("TimeZones", UserSession.getInstance(this).getTimeZone());
		request.setListener(this);
		request.send(params);
	}

}
