/*
 * Checks the three password fields, sends the old and new password to UpdatePassword, and acts on
 * the reply state. sendPassword keeps the new password in a field before sending, because
 * onResponse needs it afterwards to save in the session and to return to the caller. The ID sent
 * depends on the session's login type. State 0 closes the screen with RESULT_OK, 2001 reports a
 * wrong old password, and any other state reports a service error.
 */
package cn.veldarel.dyugps2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.ServerRequest;
import common.UserSession;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of the logged-in account (login type 0) or device (login type 1). On
 * success the new password is stored in the session and returned as the "password" extra, which
 * Login puts back into its password field.
 */
public class Password extends BActivity implements ServerRequest.ResponseListener {

    private EditText oldInput;
    private EditText newInput;
    private EditText confirmInput;
    /**
     * Set only after both checks pass, and read in onResponse once the server accepts the change.
     */
    private String newPassword;

    private void sendPassword() {
        String oldPass = oldInput.getText().toString().trim();
        String newPass = newInput.getText().toString().trim();
        String confirmPass = confirmInput.getText().toString().trim();
        // The fields are trimmed first, so spaces around a password are dropped and an all-space
        // field counts as empty.
        if (oldPass.length() == 0 || newPass.length() == 0 || confirmPass.length() == 0) {
            Toast.makeText(this, R.string.password_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // The comparison is made after trimming, so "abc " and "abc" match.
        if (!newPass.equals(confirmPass)) {
            Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_LONG).show();
            return;
        }
        newPassword = newPass;

        ServerRequest request = new ServerRequest(this, 0, true, "UpdatePassword");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Login type 0 changes the account's password, any other type the device's.
        if (UserSession.getInstance(this).getLoginType() == 0) {
            params.put("ID", UserSession.getInstance(this).getLoginUserId());
        } else {
            params.put("ID", UserSession.getInstance(this).getDeviceId());
        }
        // TypeID carries the login type itself. For example, a device login sends 1 with the
        // device id as ID.
        params.put("TypeID", UserSession.getInstance(this).getLoginType());
        params.put("OldPass", oldPass);
        params.put("NewPass", newPass);
        request.setListener(this);
        request.send(params);
    }

    @Override
    public void onResponse(String method, int requestId, String result) {
        try {
            JSONObject json = new JSONObject(result);
            int state = json.getInt("state");
            if (state == 0) {
                // Stored before returning, so the session and the caller receive the same
                // password.
                UserSession.getInstance(this).setPassword(newPassword);
                Toast.makeText(this, R.string.password_changed, Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.putExtra("password", newPassword);
                setResult(RESULT_OK, intent);
                finish();
            } else if (state == 2001) {
                Toast.makeText(this, R.string.password_old_wrong, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.str_service_error, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // A reply without "state" is only logged, and the screen stays open.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_password);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaving this way sets no result, so the caller gets RESULT_CANCELED and no
                // "password" extra.
                finish();
            }
        });

        oldInput = (EditText) findViewById(R.id.password_old);
        newInput = (EditText) findViewById(R.id.password_new);
        confirmInput = (EditText) findViewById(R.id.password_confirm);

        findViewById(R.id.password_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendPassword();
            }
        });
    }
}
