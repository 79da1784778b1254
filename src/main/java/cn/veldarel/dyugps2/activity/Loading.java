/*
 * Splash screen that stays full-screen for one second and then finishes itself. It opens Main for
 * login type 0, Home for other login types, or Login when no session is marked logged in.
 */
package cn.veldarel.dyugps2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import cn.veldarel.dyugps2.R;
import common.UserSession;

public class Loading extends BActivity {

    /**
     * Runs on the main thread and picks the target from the session state at the moment the
     * message arrives, not at startup.
     */
    public Handler navigateHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Intent intent = new Intent();
            if (UserSession.getInstance(Loading.this).isLoggedIn()) {
                if (UserSession.getInstance(Loading.this).getLoginType() == 0) {
                    intent.setClass(Loading.this, Main.class);
                } else {
                    intent.setClass(Loading.this, Home.class);
                }
            } else {
                intent.setClass(Loading.this, Login.class);
            }
            Loading.this.startActivity(intent);
            Loading.this.finish();
        }
    };

    Runnable navigateTask = new Runnable() {
        @Override
        public void run() {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = 0;
            navigateHandler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_loading);
        // navigateTask fires after 1000 ms and sends a message to this same handler, which does
        // the navigation.
        navigateHandler.postDelayed(navigateTask, 1000);
    }

    @Override
    protected void onDestroy() {
        // Removes a still-pending navigateTask, so a splash closed early does not open the next
        // screen.
        navigateHandler.removeCallbacks(navigateTask);
        super.onDestroy();
    }

}
