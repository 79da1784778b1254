/*
 * Alarm settings screen with three check boxes: a master alarm switch and two alert switches. The
 * boxes are loaded from the user session, and every change is sent to the server as a SetWarn
 * request. Only a reply with state 0 writes the box states back into the session. onCreate
 * restores the boxes before attaching listeners. onCheckedChanged keeps the alert boxes off and
 * disabled while the master is off, and onResponse confirms or reports the result.
 */
package cn.veldarel.dyugps2.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.ServerRequest;
import common.UserSession;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSet extends BActivity implements CompoundButton.OnCheckedChangeListener, ServerRequest.ResponseListener {

    /**
     * Master switch; while it is unchecked the other two boxes are forced off and disabled.
     */
    CheckBox enableBox;
    CheckBox firstBox;
    CheckBox secondBox;

    

    /**
     * Builds the SetWarn parameters from the current box states. The ID is the user id for login
     * type 0 and the device id otherwise, and TypeID carries that same login type.
     */
    private void sendWarnSettings() {
        //发送服务端
        ServerRequest request = new ServerRequest(this, 1, false, "SetWarn");
        HashMap<String, Object> params = new HashMap<String, Object>();
        if(UserSession.getInstance(this).getLoginType() == 0) {
            params.put("ID", UserSession.getInstance(this).getUserId());
        } else {
            params.put("ID", UserSession.getInstance(this).getDeviceId());
        }
        params.put("TypeID", UserSession.getInstance(this).getLoginType());
        // WarnStr is the three flags in box order joined by hyphens, then a fixed suffix. For
        // example, master on, first off and second on gives "1-0-1" followed by
        // "-1-1-1-1-1-1-1-1-1-1".
        params.put("WarnStr", (enableBox.isChecked() ? "1" : "0") + "-" + 
                              (firstBox.isChecked() ? "1" : "0") + "-" + 
                              (secondBox.isChecked() ? "1" : "0") + "-1-1-1-1-1-1-1-1-1-1");
        request.setListener(this);
        request.send(params);
    }

    @Override
    public void onResponse(String tag, int type, String response) {
        try {
            JSONObject o = new JSONObject(response);
            int state = o.getInt("state");

            // Only state 0 updates the session. After a failed or unparsable reply the boxes still
            // show the new choice while the session keeps the previous one.
            if(state == 0) {
                UserSession.getInstance(this).setAlarmEnabled(enableBox.isChecked());
                UserSession.getInstance(this).setFirstAlertEnabled(firstBox.isChecked());
                UserSession.getInstance(this).setSecondAlertEnabled(secondBox.isChecked());
                Toast.makeText(this, R.string.str_alarm_setting_success, 3000).show();
            } else {
                Toast.makeText(this, R.string.str_service_error, 3000).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.str_service_error, 3000).show();
        }
    }


    /**
     * Shared by all three boxes, whichever one changed. Unchecking the alert boxes here changes
     * their state, which calls this method again through their own listeners. Turning the master
     * off can therefore send up to three SetWarn requests.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!enableBox.isChecked()) { //报警关闭，全部关闭
            firstBox.setChecked(false);
            secondBox.setChecked(false);
            firstBox.setEnabled(false);
            secondBox.setEnabled(false);
        } else {
            firstBox.setEnabled(true);
            secondBox.setEnabled(true);
        }

        sendWarnSettings();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarm_set_lay);

        findViewById(R.id.alarm_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        enableBox = (CheckBox) findViewById(R.id.alarm_enable_box);
        firstBox = (CheckBox) findViewById(R.id.alert_1);
        secondBox = (CheckBox) findViewById(R.id.alert_2);


        // The boxes are set from the session before any listener is attached below, so restoring
        // them sends nothing to the server.
        enableBox.setChecked(UserSession.getInstance(this).isAlarmEnabled());
        firstBox.setChecked(UserSession.getInstance(this).isFirstAlertEnabled());
        secondBox.setChecked(UserSession.getInstance(this).isSecondAlertEnabled());

        if(!enableBox.isChecked()) { //报警关闭，全部关闭
            firstBox.setChecked(false);
            secondBox.setChecked(false);
            firstBox.setEnabled(false);
            secondBox.setEnabled(false);
        }

        enableBox.setOnCheckedChangeListener(this);
        firstBox.setOnCheckedChangeListener(this);
        secondBox.setOnCheckedChangeListener(this);

    }

}
