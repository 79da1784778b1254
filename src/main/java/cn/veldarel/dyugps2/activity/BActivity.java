/*
 * Base activity for these screens. It adds itself to the Application activity list on create and
 * removes itself on destroy. It hides the soft keyboard when a touch starts outside the focused
 * EditText, and lets back presses through only while the activity is not finishing.
 */
package cn.veldarel.dyugps2.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.veldarel.util.Application;

public class BActivity extends Activity {

    /**
     * Compares the touch with the view's window rectangle using strict bounds, so a point on the
     * edge counts as outside. Example: an EditText at (10, 100) sized 200 by 50 holds points with
     * 10 < x < 210 and 100 < y < 150. A null or non-EditText view gives false, so the keyboard is
     * left alone.
     */
    public boolean isTouchOutside(View view, MotionEvent event) {
        if(view != null && (view instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            view.getLocationInWindow(leftTop);

            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            }
            return true;
        }
        return false;
    }
                                                                                  
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked for the keyboard; the event then goes through the normal
        // dispatch.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if(isTouchOutside(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if(getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }


    @Override
    public void onBackPressed() {
        if (!isFinishing()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Application.getInstance().removeActivity(this);
    }
}
