/*
 * Runs as a foreground service that asks a server for new warnings every 20 seconds and turns each
 * one into a notification. onCreate builds a broadcast PendingIntent and registers warnReceiver
 * for its action. onStartCommand posts the foreground notification and sets a repeating alarm that
 * fires that broadcast. Each broadcast reaches messageHandler, which sends a GetNewWarn request
 * carrying the last seen warning id. onResponse then advances lastWarnId, shows a notification, or
 * logs in again when the server reports state 3001; a rejected re-login ends the process.
 */
package cn.veldarel.dyugps2.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.veldarel.dyugps2.activity.DeviceMessage;
import cn.veldarel.dyugps2.activity.Home;
import cn.veldarel.dyugps2.activity.Main;
import cn.veldarel.util.Application;
import cn.veldarel.util.ServerRequest;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import common.NotificationHelper;
import common.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is both the started service and the listener for every ServerRequest it sends, so
 * onResponse has to branch on the request code to know which call answered.
 */
@TargetApi(Build.VERSION_CODES.O)
public class Alert extends Service implements ServerRequest.ResponseListener {
  
  /**
   * Left at 0 and distinct from loginRequestCode (100), so onResponse() can tell a warning poll from
   * a re-login.
   */
  private static int warnRequestCode;
  private static int loginRequestCode = 100;
  AlarmManager alarmManager;
  PendingIntent alarmIntent;
  /**
   * Sent as LastID on each poll; starts at 0 and is overwritten from replies with state 0, or from
   * other non-3001 replies that carry an id.
   */
  private int lastWarnId;
  
  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the service only runs when started.
    return null;
  }
  
  @Override
  public void onResponse(String tag, int requestCode, String result) {
    JSONObject jo;
    try {
      jo = new JSONObject(result);
      // The request code given to ServerRequest comes back here, so 0 marks a GetNewWarn reply and
      // 100 a Login reply.
      if (requestCode == warnRequestCode) {
        int state = jo.getInt("state");
        if (state == 0) {
          // The id is stored before the notification is built, so the next poll sends it even if
          // reading deviceID below throws.
          lastWarnId = jo.getInt("id");
          Intent intent = new Intent();
          String name = "";
          // For login type 0 the notification opens DeviceMessage for the reported device, and its
          // text is prefixed with that device's name; for other types there is no extra and the
          // name stays empty.
          if (UserSession.getInstance(this).getLoginType() == 0) {
            intent.setClass(this, DeviceMessage.class);
            intent.putExtra("DeviceID", jo.getInt("deviceID"));
            for (int i = 0; i < Application.getDeviceArray().length(); i++) {
              try {
                JSONObject device = Application.getDeviceArray().getJSONObject(i);
                // A malformed device entry is logged and skipped; if no entry's id matches, the
                // name stays empty.
                if (jo.getInt("deviceID") == device.getInt("id")) {
                  name = device.getString("name");
                  break;
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          } else {
            intent.setClass(this, DeviceMessage.class);
          }
          
          // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
          // existing DeviceMessage forward by clearing activities above it.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
          PendingIntent pi;
          // FLAG_IMMUTABLE is only used from API 23; older versions get UPDATE_CURRENT alone.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Example: warning id 42 gives request code and notification id 100042, so each
            // warning keeps its own PendingIntent and notification instead of replacing the
            // previous one.
            pi = PendingIntent.getActivity(this, lastWarnId + 100000,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
          } else {
            pi = PendingIntent.getActivity(this, lastWarnId + 100000, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
          }
          try {
            // A missing warnTxt or warnTime skips only this notification; lastWarnId has already
            // advanced.
            NotificationHelper.showNotification(this, lastWarnId + 100000, pi, name + jo.getString("warnTxt"), jo.getString("warnTime"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else if (state == 3001) {
          // Session expired: log in again if login data is stored
          if ((UserSession.getInstance(this).getUserName() != null) && (UserSession.getInstance(this).getUserName().length() > 0)) {
            requestLogin();
          }
        } else {
          // Other states show nothing, but an id in the reply still moves lastWarnId forward;
          // errors reading it are ignored.
          try {
            if (jo.has("id")) {
              lastWarnId = jo.getInt("id");
            }
          } catch (JSONException e) {
          }
        }
      } else if (requestCode == loginRequestCode) {
        int state = jo.getInt("state");
        if (state == 0) {
          // userInfo or deviceInfo is itself a JSON string inside the reply, read for login type 0
          // or otherwise; a missing key2018 stores an empty string.
          if (UserSession.getInstance(this).getLoginType() == 0) {
            try {
              JSONObject userInfo = new JSONObject(jo.getString("userInfo"));
              if (userInfo.has("key2018")) {
                UserSession.getInstance(this).setKey2018(userInfo.getString("key2018"));
              } else {
                UserSession.getInstance(this).setKey2018("");
              }
              
            } catch (JSONException e) {
              e.printStackTrace();
            }
          } else {
            try {
              JSONObject userInfo = new JSONObject(jo.getString("deviceInfo"));
              if (userInfo.has("key2018")) {
                UserSession.getInstance(this).setKey2018(userInfo.getString("key2018"));
              } else {
                UserSession.getInstance(this).setKey2018("");
              }
              
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        } else {
          // Any non-zero login state stops the whole app process, and polling with it.
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(0);
        }
      }
      
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }
  
  private BroadcastReceiver warnReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      // Only posts a message; the request itself is built in messageHandler.
      messageHandler.sendEmptyMessage(0);
    }
  };
  
  /**
   * Built with the no-argument constructor while the service is constructed, so it runs on the
   * main thread's looper.
   */
  private Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      try {
        super.handleMessage(msg);
        // No request is sent while nobody is logged in, but the alarm keeps firing.
        if (!UserSession.getInstance(Alert.this).isLoggedIn()) {
          return;
        }
        ServerRequest sr = new ServerRequest(Alert.this, warnRequestCode, false,
            "GetNewWarn");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // ID is the user id for login type 0 and the device id otherwise.
        if (UserSession.getInstance(Alert.this).getLoginType() == 0) {
          params.put("ID", UserSession.getInstance(Alert.this).getUserId());
        } else {
          params.put("ID", UserSession.getInstance(Alert.this).getDeviceId());
        }
        params.put("TypeID", UserSession.getInstance(Alert.this).getLoginType());
        params.put("LastID", lastWarnId);
        params.put("TimeZones", UserSession.getInstance(Alert.this).getTimeZone());
        params.put("Language", Locale.getDefault().toString());
        sr.setListener(Alert.this);
        sr.send(params);
      } catch (Exception e) {
        // Any failure building or sending the request is only logged, so one bad tick does not
        // stop later ones.
        e.printStackTrace();
      }
      
    }
  };
  
  @Override
  public void onCreate() {
    super.onCreate();
    // The foreground notification in onStartCommand needs the channel to exist.
    NotificationHelper.createChannel(this);
    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // The same action string names the alarm's broadcast and the receiver's filter; the alarm
    // reaches warnReceiver only while they match.
    String INTENT_ACTION = this.getPackageName() + ".MService";
    Intent intent = new Intent();
    intent.setAction(INTENT_ACTION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Request code 0 with UPDATE_CURRENT returns the same PendingIntent each time, which is what
      // lets repeated setRepeating calls replace the alarm and lets onDestroy cancel it.
      alarmIntent = PendingIntent
          .getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      alarmIntent = PendingIntent.getBroadcast(this, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    IntentFilter filter = new IntentFilter();
    filter.addAction(INTENT_ACTION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      registerReceiver(warnReceiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      registerReceiver(warnReceiver, filter);
    }
  }
  
  
  @Override
  public void onDestroy() {
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Removes the foreground notification and every warning notification the app has posted.
    notificationManager.cancelAll();
    // Cancelling needs the same PendingIntent the alarm was set with.
    alarmManager.cancel(alarmIntent);
    unregisterReceiver(warnReceiver);
    super.onDestroy();
  }
  
  
  private void requestLogin() {
    // Local offset from UTC in minutes, including daylight saving time
    Calendar tz = Calendar.getInstance();
    // Example: UTC+5:30 gives 330 minutes, hours 5 and remainder 30, so "5:30"; UTC-3:30 gives
    // -210, hours -3 since integer division truncates, remainder -30, and Math.abs turns it into
    // "-3:30".
    int tzoffset = (tz.get(Calendar.DST_OFFSET) + tz
        .get(Calendar.ZONE_OFFSET)) / 60000;
    int hours = tzoffset / 60;
    String GMT = hours + ":"
        + String.format(Locale.ENGLISH, "%02d", Math.abs(tzoffset - hours * 60));
    ServerRequest sr;
    sr = new ServerRequest(this, loginRequestCode, false, "Login");
    HashMap<String, Object> paramMap = new HashMap<String, Object>();
    // Called only when a non-empty username is stored; the stored password goes with it.
    paramMap.put("Name", UserSession.getInstance(this).getUserName());
    paramMap.put("Pass", UserSession.getInstance(this).getPassword());
    paramMap.put("LoginType", UserSession.getInstance(this).getLoginType());
    paramMap.put("GMT", GMT);
    paramMap.put("LoginAPP", Application.loginApp);
    sr.setListener(this);
    sr.send(paramMap);
  }
  
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    // The base onStartCommand calls this method, so it runs right after onStartCommand has set the
    // same alarm.
    if (alarmManager != null) {
      // First tick now, then every 20000 ms. Reusing alarmIntent replaces
      // any earlier alarm instead of adding one.
      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20000, alarmIntent);
    }
    
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Intent launchIntent = new Intent();
    // Tapping the foreground notification opens Main for login type 0 and Home otherwise.
    if (UserSession.getInstance(this).getLoginType() == 0) {
      launchIntent.setClass(this, Main.class);
    } else {
      launchIntent.setClass(this, Home.class);
    }
    PendingIntent contentIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }
    Notification notification;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From API 26 the notification must name a channel, which onCreate has created.
      notification = new Notification.Builder(Alert.this).setChannelId(NotificationHelper.CHANNEL_ID).setAutoCancel(true).setContentIntent(contentIntent)
          .setWhen(System.currentTimeMillis())
          .build();
      
    } else {
      notification = new Notification.Builder(Alert.this).setAutoCancel(true).setContentIntent(contentIntent)
          .setWhen(System.currentTimeMillis())
          .build();
    }
    // On API 26 and later the channel's settings govern vibration instead of this field.
    notification.defaults = Notification.DEFAULT_VIBRATE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // From API 34 a foreground service type must be passed; id 1 is this service's persistent
      // notification.
      startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(1, notification);
    }
    
    if (alarmManager != null) {
      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20000, alarmIntent);
    }
    // The base implementation calls onStart, so its alarm setup also runs, and returns a sticky
    // mode, so the system restarts the service after killing it.
    return super.onStartCommand(intent, flags, startId);
  }
}
