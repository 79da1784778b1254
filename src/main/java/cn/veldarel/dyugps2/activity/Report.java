/*
 * Lets the user pick a date range and a report type for one device, asks the server for that
 * report, and opens ReportView with the raw reply when it holds any entries. onCreate sets both
 * dates to StringHelper.dateFromToday(-2), and falls back to the session's device when the intent
 * carries no DeviceID. Tab clicks set stopOnly, which decides both the request method and the
 * layout ReportView later uses. The date buttons start CalendarView for a result with request
 * codes 0 and 1, and onActivityResult stores the returned date. The enter button checks the range
 * before sending either request, and the reply comes back through onResponse tagged with the kind
 * the request was built with.
 */
package cn.veldarel.dyugps2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.ServerRequest;

import common.StringHelper;
import common.UserSession;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Report extends BActivity implements View.OnClickListener,
		ServerRequest.ResponseListener {
	/**
	 * Holds this activity, set in onCreate, and used as the Context for requests, intents and
	 * toasts.
	 */
	private Activity activity;
	/**
	 * Stays -1 when the launching intent has no DeviceID, which onCreate then replaces with the
	 * session's device.
	 */
	private int deviceId;
	private TextView tabLabelOne;
	private TextView tabLabelTwo;
	private View tabIndicatorOne;
	private View tabIndicatorTwo;
	private Button startDateButton;
	private Button endDateButton;

	/**
	 * True after the stopping tab is clicked and false after the report tab is clicked. It picks
	 * requestStopReport over requestReport and reaches ReportView as the "TF" extra.
	 */
	private boolean stopOnly;
	private String startDate;
	private String endDate;
	/**
	 * Kind values handed to ServerRequest and given back in onResponse, so one listener can tell
	 * the two replies apart.
	 */
	private final int kindReport = 0; // 报表
	private final int kindStop = 1; // 停车
	private final int kindNone = 0;

	private void requestReport() {
		ServerRequest request = new ServerRequest(activity, kindReport, false,
				"GetReport");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", deviceId);
		// Times are appended so the range covers whole days: from midnight of startDate to the
		// last second of endDate. Equal start and end dates therefore ask for one full day.
		parameters.put("StartDates", startDate + " 00:00:00");
		parameters.put("EndDates", endDate + " 23:59:59");
		parameters.put("TimeZones", UserSession.getInstance(Report.this).getTimeZone());
		// The listener is set before send so that the reply reaches onResponse.
		request.setListener(this);
		request.send(parameters);
	}

	private void requestStopReport() {
		// Same parameters as requestReport; only the server method name and the kind differ.
		ServerRequest request = new ServerRequest(activity, kindStop, false,
				"GetStopReport");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", deviceId);
		parameters.put("StartDates", startDate + " 00:00:00");
		parameters.put("EndDates", endDate + " 23:59:59");
		parameters.put("TimeZones", UserSession.getInstance(Report.this).getTimeZone());
		request.setListener(this);
		request.send(parameters);
	}

	@Override
	public void onResponse(String method, int kind, String content) {
		int state = kindNone;
		JSONObject response;
		JSONArray reportArray;
		try {
			response = new JSONObject(content);
			if (kind == kindReport) {
				state = response.getInt("state");
				if (state == 0) {
					reportArray = response.getJSONArray("reports");
					if (reportArray.length() > 0) {
						Intent intent = new Intent(activity, ReportView.class);
						intent.putExtra("DeviceID", deviceId);
						// The whole reply string is passed, not just the array, and ReportView
						// parses it again to pull out "reports".
						intent.putExtra("reports", content);
						// Sends stopOnly as it stands when the reply arrives, not as it stood when
						// the request was sent.
						intent.putExtra("TF", stopOnly); // 是否是停车报表
						startActivity(intent);
					} else {
						Toast.makeText(activity, R.string.not_exist,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(activity, R.string.get_report_error,
							Toast.LENGTH_LONG).show();
				}
			} else if (kind == kindStop) {
				state = response.getInt("state");
				if (state == 0) {
					reportArray = response.getJSONArray("reports");
					if (reportArray.length() > 0) {
						Intent intent = new Intent(activity, ReportView.class);
						intent.putExtra("DeviceID", deviceId);
						intent.putExtra("reports", content);
						intent.putExtra("TF", stopOnly); // 是否是停车报表
						startActivity(intent);
					} else {
						Toast.makeText(activity, R.string.not_exist,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(activity, R.string.get_report_error,
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(activity, R.string.get_report_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String date = "";
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				date = data.getStringExtra("Date");
				startDate = date;
				startDateButton.setText(date);
			}
			break;

		case 1:
			if (resultCode == RESULT_OK) {
				date = data.getStringExtra("Date");
				endDate = date;
				endDateButton.setText(date);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.report:
			// Shows the first tab as selected (green) and the second as unselected (blue); the
			// stopping case below does the reverse.
			tabLabelOne.setTextColor(getResources().getColor(
					R.color.green_light));
			tabIndicatorOne.setBackgroundColor(getResources().getColor(
					R.color.green_light));
			tabLabelTwo.setTextColor(getResources().getColor(R.color.blue));
			tabIndicatorTwo.setBackgroundColor(getResources().getColor(
					R.color.blue_deep));
			stopOnly = false;
			break;

		case R.id.stopping:
			tabLabelOne.setTextColor(getResources().getColor(R.color.blue));
			tabIndicatorOne.setBackgroundColor(getResources().getColor(
					R.color.blue_deep));
			tabLabelTwo.setTextColor(getResources().getColor(
					R.color.green_light));
			tabIndicatorTwo.setBackgroundColor(getResources().getColor(
					R.color.green_light));
			stopOnly = true;
			break;

		case R.id.startDateButton: {
			Intent intent = new Intent(activity, CalendarView.class);
			// Both pickers are started with the same limit extra; only the request code tells
			// their results apart.
			intent.putExtra("limit", -2);
			startActivityForResult(intent, 0);
		}
			break;

		case R.id.endDateButton: {
			Intent intent = new Intent(activity, CalendarView.class);
			intent.putExtra("limit", -2);
			startActivityForResult(intent, 1);
		}
			break;

		case R.id.enter:
			// No request is sent unless StringHelper.isValidRange accepts the two date strings;
			// otherwise date_error is shown.
			if (StringHelper.isValidRange(startDate, endDate)) {
				if (stopOnly) {
					requestStopReport();
				} else {
					requestReport();
				}
			} else {
				Toast.makeText(activity, R.string.date_error, Toast.LENGTH_LONG)
						.show();
			}
			break;

		default:
			break;
		}
	}

	/* 事件响应 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly and returns true, so the base class never sees the key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* 应用程序生命周期 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2_report);
		this.activity = this;
		// -1 marks a missing extra; the check at the end of onCreate replaces it.
		deviceId = this.getIntent().getIntExtra("DeviceID", -1);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.download).setOnClickListener(this);
		findViewById(R.id.report).setOnClickListener(this);
		findViewById(R.id.stopping).setOnClickListener(this);
		findViewById(R.id.startDateButton).setOnClickListener(this);
		findViewById(R.id.endDateButton).setOnClickListener(this);
		findViewById(R.id.enter).setOnClickListener(this);

		tabLabelOne = (TextView) findViewById(R.id.tab_label_one);
		tabLabelTwo = (TextView) findViewById(R.id.tab_label_two);
		tabIndicatorOne = (View) findViewById(R.id.tab_indicator_one);
		tabIndicatorTwo = (View) findViewById(R.id.tab_indicator_two);
		startDateButton = (Button) findViewById(R.id.startDateButton);
		endDateButton = (Button) findViewById(R.id.endDateButton);

		// Labels and stored dates start from the same StringHelper.dateFromToday(-2) value, so
		// they agree until a picker returns.
		startDateButton.setText(StringHelper.dateFromToday(-2));
		endDateButton.setText(StringHelper.dateFromToday(-2));
		startDate = StringHelper.dateFromToday(-2);
		endDate = StringHelper.dateFromToday(-2);

		if (deviceId == -1) {
			// Uses the device currently held in UserSession.
			deviceId = UserSession.getInstance(Report.this).getDeviceId();
		}
	}
}
