/*
 * Voice-recording screen for one device. It loads pages of past recordings into a pull-to-refresh
 * list and, while resumed, polls every five seconds for voices after lastVoiceId. It sends
 * recording commands and, for commands answered with a command ID, queries the result until an
 * answer, three retries or a 50-second timer ends it. All server replies reach onResponse, routed
 * by the request type given to each ServerRequest. Handlers move work from the poll thread and the
 * timer back to the activity's thread, sharing the progress dialog, timer, commandId and
 * retryCount.
 */
package cn.veldarel.dyugps2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldarel.audio.MListView;
import cn.veldarel.dyugps2.R;
import cn.veldarel.util.Application;
import cn.veldarel.util.ServerRequest;

import common.UserSession;
import voice.VoiceAdapter;
import voice.VoiceItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends BActivity implements ServerRequest.ResponseListener, View.OnClickListener {

    private MListView listView;
    /**
     * Rows in display order. Older pages are inserted at index 0 and new voices are appended, so
     * the end of the list holds what was appended last.
     */
    private List<VoiceItem> voiceList = new ArrayList<VoiceItem>();
    private VoiceAdapter adapter;
    private int deviceId;
    /**
     * Starting point for GetVoiceNew. At -1 the first list reply has not arrived, so polling sends
     * nothing; a first reply with no data sets it to 0.
     */
    private int lastVoiceId = -1;
    /**
     * Created on each resume and interrupted on pause.
     */
    private Thread pollThread = null;

    /**
     * Page asked of GetVoiceList, starting at 1 and raised by one on each pull-to-refresh.
     */
    private int pageNo = 1;
    /**
     * Set when a pull-to-refresh request goes out, so the list reply finishes the refresh instead
     * of scrolling to the end.
     */
    private boolean refreshing = false;

    private ProgressDialog progressDialog;
    /**
     * Fires the 50-second timeout for a sent command. It is replaced on each accepted command and
     * cancelled when the result branch ends.
     */
    Timer timer;


    /**
     * ID parsed from a SendCommandByAPP reply and sent with each GetResponse query.
     */
    private int commandId;
    /**
     * Filled in onCreate; 115 selects the 808LY command and the duration dialog.
     */
    private int model = 0;  //车辆类型

    /**
     * These request types route each reply in onResponse.
     */
    private final int typeVoiceList = 0;
    private final int typeVoiceNew = 2;
    private final int typeSendCommand = 5;
    private final int typeGetResponse = 4;
    private final int typeDeleteVoice = 6;
    /**
     * SREC commands get their own type so their reply only shows a toast and starts no result
     * polling.
     */
    private final int typeSendSrec = 3;

    /**
     * GetResponse retries made for the current command; reset to 0 when a command is accepted.
     */
    private int retryCount;
    /**
     * Index into voiceList, one less than the list position; set to -1 after a successful delete.
     */
    private int selectedIndex;  //选择的声音
    private VoiceItem deletedVoice;  // the voice a delete reply is for

    /**
     * Runs on the activity's thread each time the poll thread posts, so the request is built there
     * rather than on the background thread.
     */
    private Handler pollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                requestNewVoice();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * msg.what carries the string resource id to show, and the progress dialog is closed before
     * the toast.
     */
    private Handler toastHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                progressDismissHandler.sendEmptyMessage(0);
                Toast.makeText(Audio.this, msg.what, 3000).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


    /**
     * Builds a fresh spinner dialog that cannot be cancelled. While progressDialog is non-null a
     * command result is still awaited.
     */
    private Handler progressShowHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                progressDialog = new ProgressDialog(Audio.this);
                progressDialog.setMessage(getResources().getString(R.string.str_loading));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                progressDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };



    /**
     * Does nothing when no dialog is open, so both the timeout and a reply may ask to close it.
     */
    private Handler progressDismissHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };



    /**
     * Sends one GetResponse query for commandId. Its reply lands in the typeGetResponse branch,
     * which may post here again to retry.
     */
    private Handler responseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                ServerRequest request = new ServerRequest(Audio.this, typeGetResponse, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                params.put("TimeZones", UserSession.getInstance(Audio.this).getTimeZone());

                request.setListener(Audio.this);
                request.send(params);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };





    //请求语音列表
    private void requestVoiceList() {

        // Asks for page pageNo with 30 recordings per page.
        ServerRequest request = new ServerRequest(Audio.this, typeVoiceList, null, "GetVoiceList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("PageNo", pageNo);
        params.put("PageCount", 30);

        request.setListener(Audio.this);
        request.send(params);

    }


    //请求新语音
    private void requestNewVoice() {

        // Until the first list reply sets lastVoiceId there is no starting point, so the poll does
        // nothing.
        if(lastVoiceId == -1) return;

        ServerRequest request = new ServerRequest(Audio.this, typeVoiceNew, false, "GetVoiceNew");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("VoiceId", lastVoiceId);

        request.setListener(Audio.this);
        request.send(params);

    }


    /**
     * 发送命令
     */
    private void sendCommand(String command, String paramter) {

        // Only SREC is routed to typeSendSrec; REC and 808LY use typeSendCommand, whose reply
        // starts result tracking.
        int requestType = typeSendCommand;
        if(command.equals("SREC")) requestType = typeSendSrec;
        ServerRequest request = new ServerRequest(Audio.this, requestType, true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", deviceId);
        params.put("CommandType", command);
        params.put("Model", 0);
        params.put("Paramter", paramter);

        request.setListener(Audio.this);
        request.send(params);

    }




    @Override
    public void onResponse(String tag, int type, String response) {
        try {

            if(type == typeVoiceList) { //语音列表
                JSONObject o = new JSONObject(response);
                int state = o.getInt("state");

                if(state == 0) {    //返回数据
                    JSONArray arr = o.getJSONArray("arr");

                    // Example: a first page read as ids 50, 49, 48 is inserted at the front one by
                    // one, leaving 48, 49, 50. lastVoiceId becomes 50, because only the first item
                    // read into an empty list sets it.
                    for(int i = 0; i < arr.length(); i++) {
                        JSONObject voice = arr.getJSONObject(i);
                        VoiceItem v = new VoiceItem();
                        v.setVoiceId(voice.getString("VoiceId"));
                        if(voiceList.size() == 0) {
                            lastVoiceId = Integer.parseInt(v.getVoiceId());
                        }
                        v.setPath(voice.getString("Path"));
                        v.setCreateTime(voice.getString("CreateTime"));
                        v.setLength(voice.getString("Length"));
                        // Source "1" marks a server-side voice; any other value is treated as
                        // recorded by the device.
                        if(voice.getString("Source").equals("1")) {     //服务器
                            v.setFromDevice(false);
                        } else {    //设备
                            v.setFromDevice(true);
                        }

                        voiceList.add(0, v);
                    }

                    adapter.notifyDataSetChanged();

                    // A refresh reply ends the pull-to-refresh and leaves the position alone; a
                    // normal load scrolls to the last row.
                    if(refreshing) {
                        listView.onRefreshComplete();
                        refreshing = false;
                    } else {
                        listView.setSelection(listView.getCount() - 1);
                    }
                    
                } else if(state == 2002) {  //无数据
                    Toast.makeText(this, R.string.str_no_data, 3000).show();
                    if(refreshing) {
                        listView.onRefreshComplete();
                        refreshing = false;
                    }

                    // An empty history still starts polling, from ID 0.
                    if(lastVoiceId == -1) lastVoiceId = 0;

                }
            }

            if(type == typeVoiceNew) {  //返回最新语音
                JSONObject o = new JSONObject(response);
                int state = o.getInt("state");

                if(state == 0) {    //返回数据
                    JSONArray arr = o.getJSONArray("arr");

                    for(int i = 0; i < arr.length(); i++) {
                        JSONObject voice = arr.getJSONObject(i);
                        VoiceItem v = new VoiceItem();
                        v.setVoiceId(voice.getString("VoiceId"));
                        v.setPath(voice.getString("Path"));
                        v.setCreateTime(voice.getString("CreateTime"));
                        if(voice.getString("Source").equals("1")) {     //服务器
                            v.setFromDevice(false);
                        } else {    //设备
                            v.setFromDevice(true);
                        }
                        // New voices may come without Length; 30 is used then.
                        if(voice.has("Length")) {
                            v.setLength(voice.getString("Length"));
                        } else {
                            v.setLength("30");
                        }
                        // lastVoiceId follows each appended item, so the next poll starts after
                        // the last one in this reply.
                        lastVoiceId = Integer.parseInt(v.getVoiceId());
                        voiceList.add(v);
                    }

                    adapter.notifyDataSetChanged();
                    listView.setSelection(listView.getCount() - 1);
                    
                }
            }

            if(type == typeSendCommand) {   //发送命令，返回结果

                // This reply is a plain string, not JSON: -1 to -5 are error codes, and anything
                // else is parsed as the new command ID.
                if(response.equals("-1")) {
                    Toast.makeText(this, R.string.str_send_error1, 3000).show();
                } else if(response.equals("-2")) {
                    Toast.makeText(this, R.string.str_send_error2, 3000).show();
                } else if(response.equals("-3")) {
                    Toast.makeText(this, R.string.str_send_error3, 3000).show();
                } else if(response.equals("-4")) {
                    Toast.makeText(this, R.string.str_send_error4, 3000).show();
                } else if(response.equals("-5")) {
                    Toast.makeText(this, R.string.str_send_error5, 3000).show();
                } else {    //正常

                   
                    progressShowHandler.sendEmptyMessage(0);
                    if(timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    // A new timer replaces any left from an earlier command.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {   //设置等待时间
                        public void run() {
                            // The task runs on the timer's own thread, which needs a Looper before
                            // a Toast can be built there.
                            Looper.prepare();

                            // The dialog is still open only if no result reply has closed it, so
                            // the timeout toast shows only then.
                            if(progressDialog != null) {
                                Toast.makeText(Audio.this, R.string.str_timeout, 3000).show();
                                progressDismissHandler.sendEmptyMessage(0);
                            }

                            timer.cancel();
                            timer.purge();
                            timer = null;
                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    }, 50 * 1000);
                    // The retry count starts over for each accepted command.
                    retryCount = 0;

                    // commandId is set before responseHandler is posted, since the handler reads
                    // the field when building the query.
                    commandId = Integer.parseInt(response); //CommandID
                    responseHandler.sendEmptyMessage(0);
                }

            }


            if(type == typeGetResponse) {   //返回结果
                JSONObject o = new JSONObject(response);
                int state = o.getInt("state");

                if(state == 0) {    //有返回
                    // Example: the first query comes from the accepted command. Replies with
                    // isResponse 0 raise retryCount to 1, 2 and 3, each followed by a new query.
                    // The fourth such reply ends with the timeout toast, so at most four queries
                    // are made per command.
                    if(o.getInt("isResponse") == 0) {    //发送中，还未返回命令，等待五秒再查
                        if(retryCount < 3) {
                            retryCount = retryCount + 1;

                            try {
                                // The five-second wait sleeps on the thread delivering this reply
                                // before the next query is posted.
                                Thread.sleep(5 * 1000);
                            } catch(InterruptedException e) {
                                e.printStackTrace();
                            }

                            responseHandler.sendEmptyMessage(0);
                        } else {
                            if(timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            // Every ending branch cancels the timer and posts through
                            // toastHandler, which also closes the progress dialog.
                            toastHandler.sendEmptyMessage(R.string.str_timeout);
                        }
                    } else {    //设备成功返回命令
                        if(timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                        toastHandler.sendEmptyMessage(R.string.str_sent_success);
                    }
                } else if(state == 2002) {
                    if(timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    toastHandler.sendEmptyMessage(R.string.str_no_data);
                } else {
                    if(timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    toastHandler.sendEmptyMessage(R.string.str_service_error);
                }
            }


            if(type == typeDeleteVoice) {   //删除录音
                // The voice this reply is for is removed, wherever the list has moved it since, and
                // only when the platform answers state 0. -1 marks that no item is selected.
                if(new JSONObject(response).getInt("state") == 0) {
                    voiceList.remove(deletedVoice);
                    selectedIndex = -1;
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.str_service_error, Toast.LENGTH_LONG).show();
                }
            }

            // SREC replies use the same error codes, but a success only shows a toast and no
            // command ID is tracked.
            if(type == typeSendSrec) {  //发送指令

                if(response.equals("-1")) {
                    Toast.makeText(this, R.string.str_send_error1, 3000).show();
                } else if(response.equals("-2")) {
                    Toast.makeText(this, R.string.str_send_error2, 3000).show();
                } else if(response.equals("-3")) {
                    Toast.makeText(this, R.string.str_send_error3, 3000).show();
                } else if(response.equals("-4")) {
                    Toast.makeText(this, R.string.str_send_error4, 3000).show();
                } else if(response.equals("-5")) {
                    Toast.makeText(this, R.string.str_send_error5, 3000).show();
                } else {
                    Toast.makeText(this, R.string.str_command_sent, 3000).show();
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.txt_back_btn: //返回
                finish();
                break;

            case R.id.txt_more_btn: //录音

                // Devices with timed recording support, or model 115, get a duration choice;
                // others send REC with an empty parameter.
                if(UserSession.getInstance(this).isTimedRecordingSupported() || model == 115) {
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setPadding(50, 20, 50, 0);

                    String[] items = new String[] {
                        "30" + getString(R.string.str_second), //30秒
                        "1" + getString(R.string.str_minute) //1分钟
                    };
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                    final Spinner spinner = new Spinner(this);
                    spinner.setAdapter(arrayAdapter);
                    layout.addView(spinner);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(20, 0, 0, 0);

                    TextView txt = new TextView(this);
                    txt.setText(R.string.str_audio_rule);
                    layout.addView(txt, params);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.str_recording)
                           .setView(layout)
                           .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                           .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Index 0 maps to "30" and index 1 to "60", sent as the
                                    // command parameter.
                                    int index = spinner.getSelectedItemPosition();
                                    String time = "30";
                                    if(index == 0) {
                                        time = "30";
                                    } else if(index == 1) {
                                        time = "60";
                                    }

                                    // Model 115 takes 808LY, tracked through typeSendCommand;
                                    // everything else here sends SREC, whose reply only toasts.
                                    if(model == 115) {
                                        sendCommand("808LY", time);
                                    } else {
                                        sendCommand("SREC", time);
                                    }

                                }
                            });
                    builder.create();
                    builder.show();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.str_recording)
                           .setMessage(R.string.str_audio_rule)
                           .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                           .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    sendCommand("REC", "");

                                }
                            });
                    builder.create();
                    builder.show();
                }

                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_lay);
        
        findViewById(R.id.txt_back_btn).setOnClickListener(this);
        findViewById(R.id.txt_more_btn).setOnClickListener(this);


        // A link URI supplies objId; otherwise the DeviceID extra is read. A missing extra gives
        // -1, which falls back to the session's device ID.
        Uri uri = getIntent().getData();
        if (uri != null) {

            deviceId = Integer.parseInt(uri.getQueryParameter("objId"));

        } else {

            deviceId = getIntent().getIntExtra("DeviceID", -1);
        }

        if(deviceId == -1) {
            deviceId = UserSession.getInstance(this).getDeviceId();
        }

        // For login type 0 the model comes from the matching entry of the application's device
        // array, and an unreadable entry is skipped while the loop goes on. Otherwise the
        // session's model is used.
        if(UserSession.getInstance(this).getLoginType() == 0) {
            for(int i = 0; i < Application.getDeviceArray().length(); i++) {

                try {
                    JSONObject o = Application.getDeviceArray().getJSONObject(i);
                    if(deviceId == o.getInt("id")) {
                        model = o.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            model = UserSession.getInstance(this).getModel();
        }





        // Loads page 1; its reply fills voiceList and sets the first lastVoiceId.
        requestVoiceList();

        
        listView = (MListView) findViewById(R.id.list_view);

        adapter = new VoiceAdapter(this, voiceList);
        listView.setAdapter(adapter);
        listView.setSelection(listView.getCount() - 1);
        listView.setOnRefreshListener(new MListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Each pull asks for the next older page, whose items are inserted at the front.
                pageNo = pageNo + 1;
                requestVoiceList();
                refreshing = true;
            }

        });


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's header row takes position 0, so position 1 is voiceList index 0.
                selectedIndex = position - 1; //Head View
                AlertDialog dialog = new AlertDialog.Builder(Audio.this).setTitle(R.string.str_delete_audio).setMessage(R.string.str_sure_delete_audio)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).create();

                dialog.setButton(Audio.this.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {

                        ServerRequest request = new ServerRequest(Audio.this, typeDeleteVoice, true, "DelDeviceVoice");
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        // The item is read when OK is pressed and captured by the listener. The
                        // listener stores it in deletedVoice just before the shared handler runs,
                        // so the reply removes that object even if polling has changed the list.
                        final VoiceItem item = voiceList.get(selectedIndex);
                        params.put("VoiceID", item.getVoiceId());
                        request.setListener(new ServerRequest.ResponseListener() {
                            public void onResponse(String tag, int type, String response) {
                                deletedVoice = item;
                                Audio.this.onResponse(tag, type, response);
                            }
                        });
                        request.send(params);

                        d.dismiss();
                    }
                });

                dialog.setButton2(Audio.this.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                });

                dialog.show();

                // Returning false reports the long press as not consumed.
                return false;
            }

        });

    }


    @Override
    protected void onPause() {
        // Interrupting breaks the sleep in the poll loop, ending the thread through its
        // InterruptedException.
        if(pollThread != null) {
            pollThread.interrupt();
        }

        adapter.stop();
        super.onPause();
    }


    @Override
    protected void onResume() {

        // Posts a poll to pollHandler every 5 seconds until interrupted; the request itself is
        // built on the handler's thread.
        pollThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    while(true) {
                        pollHandler.sendEmptyMessage(0);
                        Thread.sleep(5000);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        pollThread.start();

        super.onResume();
    }


}
