// Stand-in for the street-view panorama renderer: instead of a panorama this screen shows a
// plain coloured text view naming the device and the position the panorama would be taken at.
package cn.veldarel.dyugps2.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.ServerRequest;
import common.UserSession;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Street view of the session's device (opened by DeviceTracking on map type 2). The device's
 * last position comes from GetTracking, as in DeviceTracking.
 */
public class PanoViewG extends BActivity implements ServerRequest.ResponseListener {

    /**
     * Shows the device name from onCreate at first, and is replaced by the full text when
     * GetTracking answers.
     */
    private TextView panoText;

    @Override
    public void onResponse(String method, int requestId, String result) {
        try {
            JSONObject json = new JSONObject(result);
            // The lines are: heading, device name, then latitude, longitude and position time from
            // the reply, each with its label.
            if (json.getInt("state") == 0) {
                panoText.setText(getResources().getString(R.string.pano_standin) + "\n"
                        + UserSession.getInstance(this).getDeviceName() + "\n"
                        + getResources().getString(R.string.coord_lat) + ": " + json.getString("lat") + "\n"
                        + getResources().getString(R.string.coord_lng) + ": " + json.getString("lng") + "\n"
                        + getResources().getString(R.string.postime) + ": " + json.getString("positionTime"));
            } else {
                // With a non-zero state, the position lines are replaced by the no-position
                // message. A failed request never gets here, so the text from onCreate stays.
                panoText.setText(getResources().getString(R.string.pano_standin) + "\n"
                        + UserSession.getInstance(this).getDeviceName() + "\n"
                        + getResources().getString(R.string.pano_no_position));
            }
        } catch (JSONException e) {
            // A missing "lat", "lng" or "positionTime" throws before setText, which also leaves
            // the text from onCreate.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pano_view);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        panoText = (TextView) findViewById(R.id.pano_view);
        panoText.setText(getResources().getString(R.string.pano_standin) + "\n"
                + UserSession.getInstance(this).getDeviceName());

        // The false flag means no loading dialog. The name is shown at once, and the position is
        // added when the reply arrives.
        ServerRequest request = new ServerRequest(this, 0, false, "GetTracking");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", UserSession.getInstance(this).getDeviceId());
        params.put("Model", 0);
        params.put("TimeZones", UserSession.getInstance(this).getTimeZone());
        // Locale.toString() gives forms such as "en_US".
        params.put("Language", java.util.Locale.getDefault().toString());
        request.setListener(this);
        request.send(params);
    }
}
