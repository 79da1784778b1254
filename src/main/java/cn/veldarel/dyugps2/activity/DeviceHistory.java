/*
 * Lets the user pick a start day and an end day, checks the range, then asks GetDevicesHistory for
 * the track of the session's device. Each date button opens CalendarView for a result, with
 * request code 0 for the start and 1 for the end. onActivityResult stores the returned day in the
 * matching field and button. The enter button sends only after StringHelper.isValidRange accepts
 * both days. A reply with state 0 and a non-empty "devices" array is put in a shared Application
 * field before DeviceHistoryView2 starts, because the intent carries no data.
 */
package cn.veldarel.dyugps2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.Application;
import cn.veldarel.util.ServerRequest;

import common.StringHelper;
import common.UserSession;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks a range of whole days, fetches the track of the session's device and hands the reply to
 * DeviceHistoryView2 through Application.pendingDeviceJson.
 */
public class DeviceHistory extends BActivity implements View.OnClickListener,
        ServerRequest.ResponseListener {

    private Button startDateButton;
    private Button endDateButton;
    /**
     * Days in the form "yyyy-MM-dd". Both are set to today in onCreate and are later replaced only
     * by CalendarView results, so they are never null when enter is pressed.
     */
    private String startDate;
    private String endDate;

    /**
     * The start day is sent from 00:00:00 and the end day up to 23:59:59, as Report does.
     */
    private void requestHistory() {
        ServerRequest request = new ServerRequest(this, 0, true, "GetDevicesHistory");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", UserSession.getInstance(this).getDeviceId());
        // For a single day D as both ends, the server gets "D 00:00:00" to "D 23:59:59", which is
        // the whole of that day.
        params.put("Start", startDate + " 00:00:00");
        params.put("End", endDate + " 23:59:59");
        params.put("TimeZone", UserSession.getInstance(this).getTimeZone());
        request.setListener(this);
        request.send(params);
    }

    @Override
    public void onResponse(String method, int requestId, String result) {
        try {
            JSONObject json = new JSONObject(result);
            // optJSONArray returns null instead of throwing when "devices" is missing, so that
            // case reaches the toast. A missing "state" still throws, because getInt runs first in
            // the condition.
            JSONArray devices = json.optJSONArray("devices");
            if (json.getInt("state") == 0 && devices != null && devices.length() > 0) {
                // Set before startActivity so the new screen can find the reply when it starts.
                Application.pendingDeviceJson = result;
                startActivity(new Intent(this, DeviceHistoryView2.class));
            } else {
                Toast.makeText(this, R.string.msg_no_tracks, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CalendarView's back button returns RESULT_CANCELED with no intent, so the day shown
        // stays as it was.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // The request code tells which end the picked day belongs to, matching the codes sent in
        // onClick.
        if (requestCode == 0) {
            startDate = data.getStringExtra("Date");
            startDateButton.setText(startDate);
        } else if (requestCode == 1) {
            endDate = data.getStringExtra("Date");
            endDateButton.setText(endDate);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back:
            finish();
            break;

        case R.id.startDateButton: {
            Intent intent = new Intent(this, CalendarView.class);
            // A non-positive limit leaves CalendarView with no earliest day; the only bound is
            // that today is the latest day.
            intent.putExtra("limit", -2);
            startActivityForResult(intent, 0);
        }
            break;

        case R.id.endDateButton: {
            Intent intent = new Intent(this, CalendarView.class);
            intent.putExtra("limit", -2);
            startActivityForResult(intent, 1);
        }
            break;

        case R.id.enter:
            // StringHelper.isValidRange decides whether the range is accepted. The two pickers are
            // independent and do not stop a start that falls after the end.
            if (StringHelper.isValidRange(startDate, endDate)) {
                requestHistory();
            } else {
                Toast.makeText(this, R.string.date_error, Toast.LENGTH_LONG).show();
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_history);

        // This activity handles all four buttons itself, and onClick tells them apart by view id.
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.startDateButton).setOnClickListener(this);
        findViewById(R.id.endDateButton).setOnClickListener(this);
        findViewById(R.id.enter).setOnClickListener(this);

        startDateButton = (Button) findViewById(R.id.startDateButton);
        endDateButton = (Button) findViewById(R.id.endDateButton);

        // Both ends start at today, so the first query is today's track.
        startDate = StringHelper.dateFromToday(0);
        endDate = StringHelper.dateFromToday(0);
        startDateButton.setText(startDate);
        endDateButton.setText(endDate);
    }
}
