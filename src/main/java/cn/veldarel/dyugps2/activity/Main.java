/*
 * Top-level tab screen hosting four activities as tabs: Home, DeviceList, Monitoring and
 * DeviceMessage, added in that order so Home is index 0. It registers itself with Application
 * while alive. It listens for a broadcast whose action is the package name plus .device, and
 * receiving it switches to the Home tab. Back opens a quit dialog whose confirm ends the whole
 * process.
 */
package cn.veldarel.dyugps2.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.Application;

@TargetApi(Build.VERSION_CODES.O)
public class Main extends TabActivity {

    private TabHost tabHost;

    /**
     * Registered in onCreate and unregistered in onDestroy. The action check lets only the .device
     * broadcast switch tabs, and tab 0 is Home because it is added first.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(getPackageName() + ".device")) {
                tabHost.setCurrentTab(0);
            }
        }
    };

    /**
     * Confirm kills the app's own process outright, which ends every activity and in-process
     * service at once; Cancel only dismisses the dialog.
     */
    protected void showQuitDialog() {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setMessage(R.string.STRING_EXITTIPS);
        localBuilder.setTitle(R.string.app_name);
        localBuilder.setPositiveButton(R.string.STRING_SURE,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {
                        paramDialogInterface.dismiss();
                        android.os.Process.killProcess(android.os.Process
                                .myPid());
                    }
                });
        localBuilder.setNegativeButton(R.string.STRING_CANCEL,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {
                        paramDialogInterface.dismiss();
                    }
                });
        localBuilder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_main);
        // Paired with removeActivity in onDestroy, so Application's list of open activities
        // includes this screen only while it exists.
        Application.getInstance().addActivity(this);
        tabHost = getTabHost();

        LayoutInflater inflater = LayoutInflater.from(this);

        // Every tab uses the same indicator layout with its own text and icon; each tab's content
        // is a full activity started from its intent.
        View homeTabView = inflater.inflate(R.layout.tab_item_view, null);
        TextView homeTabText = (TextView) homeTabView
                .findViewById(R.id.tab_text);
        ImageView homeTabIcon = (ImageView) homeTabView
                .findViewById(R.id.tab_icon);
        homeTabText.setText(R.string.STRING_HOME);
        homeTabIcon.setImageResource(R.drawable.main_tab_item_icon_home);
        // Tab order sets the indices: Home 0, device list 1, monitoring 2, messages 3.
        Intent intent1 = new Intent().setClass(this, Home.class);
        tabHost.addTab(tabHost.newTabSpec("tab_home")
                .setIndicator(homeTabView).setContent(intent1));

        View deviceTabView = inflater.inflate(R.layout.tab_item_view, null);
        TextView deviceTabText = (TextView) deviceTabView
                .findViewById(R.id.tab_text);
        ImageView deviceTabIcon = (ImageView) deviceTabView
                .findViewById(R.id.tab_icon);
        deviceTabText.setText(R.string.STRING_DEVICE);
        deviceTabIcon.setImageResource(R.drawable.main_tab_item_icon_device);
        Intent intent2 = new Intent().setClass(this, DeviceList.class);
        tabHost.addTab(tabHost.newTabSpec("tab_list")
                .setIndicator(deviceTabView).setContent(intent2));

        View monitorTabView = inflater.inflate(R.layout.tab_item_view, null);
        TextView monitorTabText = (TextView) monitorTabView
                .findViewById(R.id.tab_text);
        ImageView monitorTabIcon = (ImageView) monitorTabView
                .findViewById(R.id.tab_icon);
        monitorTabText.setText(R.string.STRING_MONITORING);
        monitorTabIcon.setImageResource(R.drawable.main_tab_item_icon_monitor);
        Intent intent3 = new Intent();
        intent3.setClass(this, Monitoring.class);
        tabHost.addTab(tabHost.newTabSpec("tab_monitoring")
                .setIndicator(monitorTabView).setContent(intent3));

        View msgTabView = inflater.inflate(R.layout.tab_item_view, null);
        TextView msgTabText = (TextView) msgTabView.findViewById(R.id.tab_text);
        ImageView msgTabIcon = (ImageView) msgTabView
                .findViewById(R.id.tab_icon);
        msgTabText.setText(R.string.STRING_MESSAGE);
        msgTabIcon.setImageResource(R.drawable.main_tab_item_icon_msg);
        Intent intent4 = new Intent().setClass(this, DeviceMessage.class);
        tabHost.addTab(tabHost.newTabSpec("tab_message")
                .setIndicator(msgTabView).setContent(intent4));

        // The filter action matches the one the receiver checks. On Android 8 and later the
        // receiver is registered with the exported flag, so broadcasts from outside the app can
        // reach it as well.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".device");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(deviceReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(deviceReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application.getInstance().removeActivity(this);

        // Matches the registration in onCreate; unregistering a receiver that was never registered
        // throws.
        unregisterReceiver(deviceReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first Back press shows the quit dialog and is consumed by returning true; held-key
        // repeats and other keys go to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showQuitDialog();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
