/*
 * Reads a phone number and sends it, with the ID and TypeID extras, to the platform's BindPhone
 * method. onCreate wires the back and OK buttons, and OK runs sendPhone. ServerRequest then calls
 * onResponse on the main thread once a reply arrives, and a state of 0 closes the screen. If an
 * extra is missing it falls back to 0, so without TypeID the number is bound as to a user.
 */
package cn.veldarel.dyugps2.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.ServerRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a phone number to a user (extra "TypeID" 0) or a device (1), identified by extra "ID".
 */
public class BindPhoneAct extends BActivity implements ServerRequest.ResponseListener {

    /**
     * Both are read once in onCreate. getIntExtra gives 0 when the extra is absent.
     */
    private int id;
    private int typeId;
    private EditText phoneInput;

    private void sendPhone() {
        String phone = phoneInput.getText().toString().trim();
        // The text is trimmed first, so an all-space entry also counts as empty, and no request is
        // made.
        if (phone.length() == 0) {
            Toast.makeText(this, R.string.bind_phone_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // onResponse ignores request id 0. The true flag shows the loading dialog while the call
        // is pending.
        ServerRequest request = new ServerRequest(this, 0, true, "BindPhone");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ID", id);
        params.put("TypeID", typeId);
        params.put("Phone", phone);
        request.setListener(this);
        request.send(params);
    }

    @Override
    public void onResponse(String method, int requestId, String result) {
        // A reply without an integer "state" throws JSONException and is only logged, so nothing
        // is shown. If the request fails, ServerRequest never calls this method.
        try {
            JSONObject json = new JSONObject(result);
            int state = json.getInt("state");
            if (state == 0) {
                Toast.makeText(this, R.string.bind_phone_success, Toast.LENGTH_LONG).show();
                finish();
            } else if (state == 2001) {
                Toast.makeText(this, R.string.bind_phone_invalid, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.bind_phone_failed, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bind_phone);

        id = getIntent().getIntExtra("ID", 0);
        typeId = getIntent().getIntExtra("TypeID", 0);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        phoneInput = (EditText) findViewById(R.id.bind_phone_number);

        findViewById(R.id.bind_phone_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendPhone();
            }
        });
    }
}
