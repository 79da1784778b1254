/*
 * Shows and edits the circular zone alarm of the session's device. onCreate finds the views and
 * calls loadZone at once. The GetDeviceZone reply fills the three text fields and the check box.
 * The save button runs saveZone, which sends the field values with SaveDeviceZone. Both requests
 * use this object as their listener, and onResponse tells them apart by the request id given to
 * each ServerRequest.
 */
package cn.veldarel.dyugps2.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.ServerRequest;
import common.UserSession;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zone alarm of the session's device: a circle given by centre latitude, longitude and radius in
 * metres, and whether the alarm is on. Loaded with GetDeviceZone, saved with SaveDeviceZone.
 */
public class DeviceZone extends BActivity implements ServerRequest.ResponseListener {

    /**
     * These ids are passed to ServerRequest and returned in onResponse. Any id other than
     * requestLoad is handled as a save reply.
     */
    private final int requestLoad = 0;
    private final int requestSave = 1;

    private EditText latInput;
    private EditText lngInput;
    private EditText radiusInput;
    private CheckBox enabledBox;

    private void loadZone() {
        ServerRequest request = new ServerRequest(this, requestLoad, true, "GetDeviceZone");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", UserSession.getInstance(this).getDeviceId());
        request.setListener(this);
        request.send(params);
    }

    private void saveZone() {
        String lat = latInput.getText().toString().trim();
        String lng = lngInput.getText().toString().trim();
        String radius = radiusInput.getText().toString().trim();
        // The parse only checks that each field reads as a number, and the trimmed text is sent as
        // typed. An empty field or "abc" fails, while "1e3" passes and is sent as "1e3".
        try {
            Double.parseDouble(lat);
            Double.parseDouble(lng);
            Double.parseDouble(radius);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.zone_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        ServerRequest request = new ServerRequest(this, requestSave, true, "SaveDeviceZone");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", UserSession.getInstance(this).getDeviceId());
        params.put("Lat", lat);
        params.put("Lng", lng);
        params.put("Radius", radius);
        // The check box is sent as 1 or 0, the same encoding the load reply uses in "enabled".
        params.put("Enabled", enabledBox.isChecked() ? 1 : 0);
        request.setListener(this);
        request.send(params);
    }

    @Override
    public void onResponse(String method, int requestId, String result) {
        try {
            JSONObject json = new JSONObject(result);
            int state = json.getInt("state");
            // The fields are filled only when a load succeeds. Until then, or if the load fails,
            // they keep what the layout gives them, and a save sends exactly that.
            if (requestId == requestLoad) {
                if (state == 0) {
                    // getString and getInt throw on a missing key. That lands in the catch below
                    // with the earlier fields already filled, for example lat set but radius
                    // unchanged.
                    latInput.setText(json.getString("lat"));
                    lngInput.setText(json.getString("lng"));
                    radiusInput.setText(json.getString("radius"));
                    enabledBox.setChecked(json.getInt("enabled") == 1);
                } else {
                    Toast.makeText(this, R.string.txtReadDataFailedPrompt, Toast.LENGTH_LONG).show();
                }
            } else {
                if (state == 0) {
                    Toast.makeText(this, R.string.zone_saved, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.zone_save_failed, Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_zone);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        latInput = (EditText) findViewById(R.id.zone_lat);
        lngInput = (EditText) findViewById(R.id.zone_lng);
        radiusInput = (EditText) findViewById(R.id.zone_radius);
        enabledBox = (CheckBox) findViewById(R.id.zone_enabled);

        findViewById(R.id.zone_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveZone();
            }
        });

        // The load runs on every create, so each time the screen opens or is recreated, the zone
        // is read again from the server.
        loadZone();
    }
}
