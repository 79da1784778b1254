/*
 * Shows one device's details and lets the user edit and save some of them. onResume requests the
 * details of the session's device, and onResponse fills both the read-only text views and their
 * paired edit fields. The edit button toggles isEditing and swaps which member of each pair is
 * visible; its second press sends an update request. onResponse tells the two replies apart by
 * reqId, treating 0 as the detail load and any other id as a save result, and returns to the
 * read-only views only when a save answers with state 2005.
 */
package cn.veldarel.dyugps2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.ServerRequest;

import common.UserSession;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends BActivity implements ServerRequest.ResponseListener{

    private ImageButton editButton;
    /**
     * Set on the first edit press and cleared only by a successful save, so a failed save keeps
     * the user in edit mode with the typed text.
     */
    private boolean isEditing;



    @Override
    public void onResponse(String method, int reqId, String response) {
            // Any key read with getString that is missing throws JSONException, which stops the
            // fill midway and shows the load or save failure toast for this reqId.
            try{
                JSONObject result=new JSONObject(response);
                int respStatus=result.getInt("state");
                if(reqId==0){
                    // State 0 is success for the load; any other value shows the load-failed toast
                    // and leaves the fields as they were.
                    if(respStatus==0){
                        ((TextView)findViewById(R.id.device_info_name)).setText(result.getString("name"));
                        ((TextView)findViewById(R.id.device_info_sn)).setText(result.getString("sn"));
                        ((TextView)findViewById(R.id.device_hireExpireTime)).setText(result.getString("hireExpireTime"));


                        ((TextView)findViewById(R.id.device_info_car_number)).setText(result.getString("carNum"));
                        ((TextView)findViewById(R.id.device_info_type)).setText(result.getString("type"));
                        ((TextView)findViewById(R.id.device_info_phone)).setText(result.getString("phone"));

                        ((TextView)findViewById(R.id.device_info_car_user)).setText(result.getString("userName"));
                        ((TextView)findViewById(R.id.device_info_car_user_phone)).setText(result.getString("cellPhone"));

                        ((TextView)findViewById(R.id.device_simcard)).setText(result.getString("iccid"));


                        ((EditText)findViewById(R.id.device_info_name_edit)).setText(result.getString("name"));
                        ((EditText)findViewById(R.id.device_info_car_number_edit)).setText(result.getString("carNum"));

                        ((EditText)findViewById(R.id.device_info_phone_edit)).setText(result.getString("phone"));
                        ((EditText)findViewById(R.id.device_info_car_user_edit)).setText(result.getString("userName"));
                        ((EditText)findViewById(R.id.device_info_car_user_phone_edit)).setText(result.getString("cellPhone"));

                        // desc is optional; without it both its views keep their earlier text.
                        if(result.has("desc")){
                            ((TextView)findViewById(R.id.device_info_car_desc)).setText(result.getString("desc"));
                            ((EditText)findViewById(R.id.device_info_car_desc_edit)).setText(result.getString("desc"));
                        }

                        // The gaPhone row appears only when the key is present, the session flag
                        // is 1 and the default locale string contains zh; nothing here hides it
                        // again once shown.
                        if(result.has("gaPhone")){
                            if(UserSession.getInstance(this).getGaEnabled()==1){
                                if(java.util.Locale.getDefault().toString().toLowerCase().contains("zh")){
                                    ((TextView)findViewById(R.id.device_info_gaphone)).setText(result.getString("gaPhone"));
                                    findViewById(R.id.device_info_ga).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }else{
                        //错误
                        Toast.makeText(DeviceInfo.this,R.string.app_msg_load_device_failed,Toast.LENGTH_LONG).show();
                    }
                }else{
                    // Save results: 2003 and any state other than 2005 leave edit mode on.
                    if(respStatus==2003){
                        Toast.makeText(DeviceInfo.this,R.string.app_msg_bind_expired,Toast.LENGTH_LONG).show();
                    }else if(respStatus==2005){
                        //保存成功
                        ((TextView)findViewById(R.id.device_info_car_number)).setText(((EditText)findViewById(R.id.device_info_car_number_edit)).getText().toString().trim());
                        ((TextView)findViewById(R.id.device_info_name)).setText(((EditText)findViewById(R.id.device_info_name_edit)).getText().toString().trim());
                        ((TextView)findViewById(R.id.device_info_phone)).setText(((EditText)findViewById(R.id.device_info_phone_edit)).getText().toString().trim());
                        ((TextView)findViewById(R.id.device_info_car_user)).setText(((EditText)findViewById(R.id.device_info_car_user_edit)).getText().toString().trim());
                        ((TextView)findViewById(R.id.device_info_car_user_phone)).setText(((EditText)findViewById(R.id.device_info_car_user_phone_edit)).getText().toString().trim());

                        ((TextView)findViewById(R.id.device_info_car_desc)).setText(((EditText)findViewById(R.id.device_info_car_desc_edit)).getText().toString().trim());
                        ((TextView)findViewById(R.id.device_info_car_number)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.device_info_name)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.device_info_phone)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.device_info_car_user)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.device_info_car_user_phone)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.device_info_car_desc)).setVisibility(View.VISIBLE);
                        ((EditText)findViewById(R.id.device_info_car_number_edit)).setVisibility(View.GONE);
                        ((EditText)findViewById(R.id.device_info_name_edit)).setVisibility(View.GONE);
                        ((EditText)findViewById(R.id.device_info_phone_edit)).setVisibility(View.GONE);
                        ((EditText)findViewById(R.id.device_info_car_user_edit)).setVisibility(View.GONE);
                        ((EditText)findViewById(R.id.device_info_car_user_phone_edit)).setVisibility(View.GONE);
                        ((EditText)findViewById(R.id.device_info_car_desc_edit)).setVisibility(View.GONE);

                        // Only a confirmed save swaps the icon back and clears isEditing, so the
                        // next press enters edit mode instead of saving.
                        Toast.makeText(DeviceInfo.this,R.string.app_msg_save_device_success,Toast.LENGTH_LONG).show();
                        editButton.setImageResource(R.drawable.edit);
                        isEditing=false;
                    }else{
                        //保存失败
                        Toast.makeText(DeviceInfo.this,R.string.app_msg_save_device_failed,Toast.LENGTH_LONG).show();
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
                // The failure toast follows reqId, so a bad save reply is reported as a save
                // failure and not a load failure.
                Toast.makeText(DeviceInfo.this,reqId==0?R.string.app_msg_load_device_failed:R.string.app_msg_save_device_failed,Toast.LENGTH_LONG).show();
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen opens in read mode because the edit fields are hidden at the end of setup.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.deviceinfo);
        editButton=(ImageButton)findViewById(R.id.device_info_edit);

        findViewById(R.id.main_device_info_backbtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        // The description row is shown only for API version 1, the same case in which a save sends
        // Desc and uses UpdateDevice2.
        if(UserSession.getInstance(this).getApiVersion()==1){
            findViewById(R.id.device_info_desc).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.device_info_desc).setVisibility(View.GONE);
        }
        // Opens BindPhoneAct for the session device with TypeID 1; onResume reloads the details
        // when this screen returns, which refreshes gaPhone.
        findViewById(R.id.device_info_ga).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(DeviceInfo.this,BindPhoneAct.class);
                intent.putExtra("ID",UserSession.getInstance(DeviceInfo.this).getDeviceId());
                intent.putExtra("TypeID",1);
                startActivity(intent);
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // First press hides each read-only view, shows its edit field and turns the button
                // into save.
                if(!isEditing){
                    ((TextView)findViewById(R.id.device_info_car_number)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.device_info_name)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.device_info_phone)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.device_info_car_user)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.device_info_car_user_phone)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.device_info_car_desc)).setVisibility(View.GONE);
                    ((EditText)findViewById(R.id.device_info_car_number_edit)).setVisibility(View.VISIBLE);
                    ((EditText)findViewById(R.id.device_info_name_edit)).setVisibility(View.VISIBLE);
                    ((EditText)findViewById(R.id.device_info_phone_edit)).setVisibility(View.VISIBLE);
                    ((EditText)findViewById(R.id.device_info_car_user_edit)).setVisibility(View.VISIBLE);
                    ((EditText)findViewById(R.id.device_info_car_user_phone_edit)).setVisibility(View.VISIBLE);
                    ((EditText)findViewById(R.id.device_info_car_desc_edit)).setVisibility(View.VISIBLE);

                    isEditing=true;
                    editButton.setImageResource(R.drawable.save);
                }else{
                    // Second press saves: API version 1 uses UpdateDevice2 and adds Desc, others
                    // use UpdateDevice without it; all values are trimmed, and the read-only views
                    // change only after the server confirms.
                    ServerRequest request=null;
                    if(UserSession.getInstance(DeviceInfo.this).getApiVersion()==1){
                        request=new ServerRequest(DeviceInfo.this,1,getString(R.string.app_msg_saving_device), "UpdateDevice2");
                    }else{
                        request=new ServerRequest(DeviceInfo.this,1,getString(R.string.app_msg_saving_device), "UpdateDevice");
                    }

                    HashMap<String,Object> params=new HashMap<String,Object>();
                    params.put("DeviceID", UserSession.getInstance(DeviceInfo.this).getDeviceId());
                    params.put("DeviceName", ((EditText)findViewById(R.id.device_info_name_edit)).getText().toString().trim());
                    params.put("CarNum", ((EditText)findViewById(R.id.device_info_car_number_edit)).getText().toString().trim());
                    params.put("PhoneNumbe", ((EditText)findViewById(R.id.device_info_phone_edit)).getText().toString().trim());
                    params.put("CarUserName", ((EditText)findViewById(R.id.device_info_car_user_edit)).getText().toString().trim());
                    params.put("CellPhone", ((EditText)findViewById(R.id.device_info_car_user_phone_edit)).getText().toString().trim());
                    if(UserSession.getInstance(DeviceInfo.this).getApiVersion()==1){
                        params.put("Desc", ((EditText)findViewById(R.id.device_info_car_desc_edit)).getText().toString().trim());
                    }
                    // The reply comes back to onResponse, whose non-zero reqId branch matches the
                    // 1 given to this request.
                    request.setListener(DeviceInfo.this);
                    request.send(params);
                }
            }
        });

        ((EditText)findViewById(R.id.device_info_car_number_edit)).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.device_info_name_edit)).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.device_info_phone_edit)).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.device_info_car_user_edit)).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.device_info_car_user_phone_edit)).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.device_info_car_desc_edit)).setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
            // Reloads on every resume, sending the session time zone with the device id; each load
            // also rewrites the edit fields, so text typed before a pause is replaced by the
            // server's values.
            ServerRequest request=new ServerRequest(this,0,false, "GetDeviceDetail");
            HashMap<String,Object> params=new HashMap<String,Object>();
            params.put("DeviceID", UserSession.getInstance(this).getDeviceId());
            params.put("TimeZones", UserSession.getInstance(this).getTimeZone());
            request.setListener(this);
            request.send(params);
    }
}
