/*
 * Home screen showing the selected device's live status and a grid of menu buttons that open the
 * other screens. onCreate builds the menu list, lays it out three per row across one or two
 * ViewPager pages with page dots, starts the Alert service and sends a login-validity check. While
 * the screen is resumed, a background thread asks refreshHandler every 10 seconds to request the
 * device status. onResponse handles both that reply (request id 0) and the login check (request id
 * 200), and either can send the user back to Login. UserSession holds the shared login and device
 * state that is read throughout.
 */
package cn.veldarel.dyugps2.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import cn.veldarel.dyugps2.R;
import cn.veldarel.dyugps2.service.Alert;
import cn.veldarel.util.Application;
import cn.veldarel.util.Reporter;
import cn.veldarel.util.ServerRequest;
import cn.veldarel.util.ServerRequest.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import k.MenuItem;
import common.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.O)
public class Home extends BActivity implements OnPageChangeListener, ResponseListener {

    private ViewPager viewPager;
    /**
     * Page views handed to the pager adapter: page1 always, and page2 only when the padded menu
     * holds more than nine items.
     */
    private List<View> pages;
    /**
     * One indicator per entry in pages, in the same order; updateDots restyles them by index.
     */
    private ImageView[] dots;

    /**
     * Filled in onCreate in display order, then padded with empty items so its size is a multiple
     * of three.
     */
    private List<MenuItem> menuItems;

    /**
     * Polling thread, created anew in each onResume and interrupted in onPause; null until the
     * first resume.
     */
    private Thread refreshThread = null;

    /**
     * Appends one menu entry. The order of calls in onCreate is the order of cells in the grid,
     * left to right and row by row.
     */
    private void addMenuItem(int icon, int text, OnClickListener listener) {
        MenuItem item = new MenuItem();
        item.icon = icon;
        item.text = text;
        item.listener = listener;
        menuItems.add(item);
    }

    /**
     * Found in onCreate; onResume resets it to the device name and onResponse adds the status
     * label.
     */
    TextView statusText;

    /**
     * Hidden at start and shown only while the last status reply carried a non-empty warnTxt;
     * tapping it opens DeviceMessage.
     */
    LinearLayout warnLayout;
    TextView warnText;

    /**
     * Asks the server whether this app login is still valid, sending the stored server address.
     * The request uses id 200, so its reply lands in the requestId == 200 branch of onResponse.
     */
    private void validateLogin() {
        String apiUrl = "http://api.gps-platform.example/App.asmx";
        ServerRequest request = new ServerRequest(Home.this, apiUrl, 200, false, "ValidAppLogin");
        HashMap<String, Object> params = new HashMap<>();
        params.put("URL", UserSession.getInstance(Home.this).getServer());
        request.setListener(Home.this);
        request.send(params);
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest through the added 0.5:
     * 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources()
                .getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Clears the cached users and the session flags, then returns to Login and stops the Alert
     * service, after telling the server first when a login was active.
     */
    private void logout() {
        // Read before the flags are cleared below, because it decides whether the server must be
        // told about the exit.
        boolean loggedIn = UserSession.getInstance(Home.this).isLoggedIn();
        Application.userList = new ArrayList<>();
        Application.userMap = new HashMap<>();
        UserSession.getInstance(Home.this).setToken("");
        UserSession.getInstance(Home.this).setLoggedIn(false);
        UserSession.getInstance(Home.this).setAutoLogin(false);
        // Only a session that was marked logged in sends ExitAndroid; the screen change then waits
        // until the server replies.
        if (loggedIn) {
            ServerRequest request = new ServerRequest(Home.this, 1, false, "ExitAndroid");
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            // Login type 0 identifies the session by user id; any other type by device id.
            if (UserSession.getInstance(Home.this).getLoginType() == 0) {
                parameters.put("ID", UserSession.getInstance(Home.this).getLoginUserId());
            } else {
                parameters.put("ID", UserSession.getInstance(Home.this).getDeviceId());
            }
            parameters.put("TypeID", UserSession.getInstance(Home.this).getLoginType());
            // This anonymous listener takes the reply instead of Home.onResponse, so the status
            // branches there never see it. Whatever the reply says, the Alert service stops and
            // Login opens.
            request.setListener(new ResponseListener() {
                @Override
                public void onResponse(String tag, int code, String data) {
                    stopService(new Intent(Home.this, Alert.class));
                    Intent i = new Intent();
                    i.setClass(Home.this, Login.class);
                    startActivity(i);
                    finish();
                }
            });
            request.send(parameters);
        } else {
            // No server call is needed: stop the Alert service and go to Login at once.
            Intent alert = new Intent(Home.this, Alert.class);
            alert.setPackage(Home.this.getPackageName());
            stopService(alert);
            Intent i = new Intent();
            i.setClass(Home.this, Login.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Marks the dot at position as focused and all others as plain; a position outside the range
     * leaves every dot plain.
     */
    private void updateDots(int position) {
        for (int i = 0; i < dots.length; i++) {
            if (i == position) {
                dots[i].setBackgroundResource(R.drawable.page_dot_focused);
            } else {
                dots[i].setBackgroundResource(R.drawable.page_dot);
            }
        }
    }

    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs there
     * even though the polling thread sends the messages. Each message issues one GetDeviceStatus
     * request with id 0, which onResponse answers.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            try {
                ServerRequest request = new ServerRequest(Home.this, 0, null, "GetDeviceStatus");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("DeviceID", UserSession.getInstance(Home.this).getDeviceId());
                params.put("TimeZones", UserSession.getInstance(Home.this).getTimeZone());
                params.put("FilterWarn", "0000");
                // The default locale string, for example en_US, is sent as the language.
                params.put("Language", Locale.getDefault().toString());
                request.setListener(Home.this);
                request.send(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Dispatches on the request id: 0 is a status reply from refreshHandler, 200 is the login
     * check from validateLogin, and any other id is ignored.
     */
    @Override
    public void onResponse(String tag, int requestId, String data) {
        if (requestId == 0) {
            try {
                JSONObject obj = new JSONObject(data);
                int state = obj.getInt("state");
                // State 0 means a usable status and 3001 forces a logout; any other state is
                // ignored.
                if (state == 0) {
                    String statusString = "";
                    int status = 0;
                    String subnode = "";
                    // status may come as "code-detail"
                    if (obj.getString("status").indexOf("-") >= 0) {
                        String[] statusArray = obj.getString("status").split("-");
                        status = Integer.parseInt(statusArray[0]);
                        if (statusArray.length > 1) {
                            subnode = statusArray[1];
                        }
                    } else {
                        status = obj.getInt("status");
                    }
                    // Codes outside 0 to 4 leave the label empty, so only the device name and a
                    // space show.
                    switch (status) {
                        case 0:
                            statusString = getResources().getString(R.string.STRING_MOVE) + " " + subnode;
                            break;
                        case 1:
                            statusString = getResources().getString(R.string.STRING_STILL) + " " + subnode;
                            break;
                        case 2:
                            statusString = getResources().getString(R.string.STATUSIN_OUT_BESIDE) + " " + subnode;
                            break;
                        case 3:
                            statusString = getResources().getString(R.string.STRING_OFFLINE) + " " + subnode;
                            break;
                        case 4:
                            statusString = getResources().getString(R.string.STRING_UNKNOWN) + " " + subnode;
                            break;
                        default:
                            break;
                    }
                    statusString = UserSession.getInstance(Home.this).getDeviceName() + " " + statusString;
                    statusText.setText(statusString);
                    // Texts under 15 characters, counted after the device name is prefixed, get
                    // the larger 21dp size; longer ones drop to 16sp.
                    if (statusString.length() < 15) {
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                    } else {
                        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }

                    // A non-empty warnTxt shows the warning bar with its time first; otherwise the
                    // bar is hidden again.
                    if (obj.getString("warnTxt") != null && obj.getString("warnTxt").length() > 0) {
                        warnLayout.setVisibility(View.VISIBLE);

                        warnText.setText(obj.getString("warnTime") + " " + obj.getString("warnTxt"));
                    } else {
                        warnLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (state == 3001) {
                        logout();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestId == 200) {
            // The login check replies with an integer string. 0 means the login is no longer
            // valid, so the stored credentials are wiped, the Alert service is stopped and Login
            // is shown; any other number leaves the user here.
            if (Integer.parseInt(data) == 0) {
                UserSession.getInstance(Home.this).setUserName("");
                UserSession.getInstance(Home.this).setPassword("");
                UserSession.getInstance(Home.this).setRememberPassword(false);
                UserSession.getInstance(Home.this).setToken("");
                UserSession.getInstance(Home.this).setLoggedIn(false);
                if (!UserSession.getInstance(Home.this).isLoggedIn()) {
                    Intent tIntent = new Intent();
                    tIntent.setClass(Home.this, Alert.class);
                    stopService(tIntent);
                }
                Intent intent = new Intent();
                intent.setClass(Home.this, Login.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Confirms leaving the app on Back. Sure clears the cached user data and calls Application's
     * exit. The Alert service is stopped only when the session is not marked logged in, so for a
     * logged-in session it keeps running.
     */
    protected void showExitDialog() {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setMessage(R.string.STRING_EXITTIPS);
        localBuilder.setTitle(R.string.app_name);
        localBuilder.setPositiveButton(R.string.STRING_SURE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                paramDialogInterface.dismiss();
                Application.userList = new ArrayList<>();
                Application.userMap = new HashMap<>();
                Application.getInstance().exit();
                if (!UserSession.getInstance(Home.this).isLoggedIn()) {
                    Intent tIntent = new Intent();
                    tIntent.setClass(Home.this, Alert.class);
                    stopService(tIntent);
                }
            }
        });
        localBuilder.setNegativeButton(R.string.STRING_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                paramDialogInterface.dismiss();
            }
        });
        localBuilder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_home);
        // Marks the session logged in before anything reads it; the Alert service start below
        // depends on this flag.
        UserSession.getInstance(this).setLoggedIn(true);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pages = new ArrayList<View>();

        LayoutInflater inflater = getLayoutInflater();
        // Both pages are inflated up front, but only page1 joins the pager now; page2 is added
        // after the menu is built, and only if it is needed.
        LinearLayout page1 = (LinearLayout) inflater.inflate(R.layout.layout_home_page_1, null);
        LinearLayout page2 = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_home_page_2, null);
        pages.add(page1);

        // statusText, warnLayout and warnText live in the activity layout, not in the pages, so
        // they are looked up on the activity.
        statusText = (TextView) findViewById(R.id.statusText);

        warnLayout = (LinearLayout) findViewById(R.id.warnLayout);
        warnLayout.setVisibility(View.GONE);
        warnText = (TextView) findViewById(R.id.warnText);

        menuItems = new LinkedList<MenuItem>();
        warnLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceMessage.class);
                startActivity(intent);
            }
        });

        addMenuItem(R.drawable.tracking, R.string.STRING_TRACKING, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceTracking.class);
                startActivity(intent);
            }
        });
        addMenuItem(R.drawable.history, R.string.STRING_HISTORY, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceHistory.class);
                startActivity(intent);
            }
        });
        addMenuItem(R.drawable.zone, R.string.STRING_ZONEALARM, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceZone.class);
                startActivity(intent);
            }
        });
        addMenuItem(R.drawable.setting, R.string.STRING_SETTING, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, Setting.class);
                startActivity(intent);
            }
        });
        addMenuItem(R.drawable.message, R.string.STRING_MESSAGE, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceMessage.class);
                startActivity(intent);
            }
        });
        // Optional entries: user info only for a nonzero login user id, web only when a web
        // address is stored, and report only for user type 1.
        if (UserSession.getInstance(Home.this).getLoginUserId() != 0) {
            addMenuItem(R.drawable.usersetting, R.string.STRING_USERINFO, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, UserInfo.class);
                    startActivity(intent);
                }
            });
        }
        if (UserSession.getInstance(Home.this).hasFkUrl()) {
            addMenuItem(R.drawable.menu_web, R.string.STRING_WEB, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Web.class);
                    intent.putExtra("url", UserSession.getInstance(Home.this).getFkUrl());
                    intent.putExtra("title", getString(R.string.STRING_WEB));
                    startActivity(intent);
                }
            });
        }
        if (UserSession.getInstance(Home.this).getUserType() == 1) {
            addMenuItem(R.drawable.report, R.string.STRING_REPORT, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Report.class);
                    startActivity(intent);
                }
            });
        }
        addMenuItem(R.drawable.alarm, R.string.STRING_ALARMSET, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, AlarmSet.class);
                startActivity(intent);
            }
        });
        addMenuItem(R.drawable.logout_o, R.string.STRING_LOGOUT, new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(Home.this);
                localBuilder.setMessage(R.string.STRING_LOGOUTTIPS);
                localBuilder.setTitle(R.string.app_name);
                localBuilder.setPositiveButton(R.string.STRING_SURE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        logout();
                    }
                });
                localBuilder.setNegativeButton(R.string.STRING_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.dismiss();
                    }
                });
                localBuilder.create().show();
            }
        });
        // pad with empty cells so every row holds three items
        while (menuItems.size() % 3 != 0) {
            // For example, 8 items become 9 and 10 items become 12. Padded items keep text 0,
            // which the loop below draws as blank cells.
            menuItems.add(new MenuItem());
        }

        TableLayout tableLayout = (TableLayout) page1.findViewById(R.id.page1);
        TableRow tableRow = null;
        // Cells are placed in list order: indices 0 to 8 go on page1 in three rows, index 9 onward
        // on page2. With 12 items, rows start at 0, 3, 6 and 9, and each row except the first on
        // its page gets a 10dp top margin.
        for (int i = 0; i < menuItems.size(); i++) {
            // items after the first nine go to the second page
            if (i == 9) {
                tableLayout = (TableLayout) page2.findViewById(R.id.page2);

            }
            // A new row begins at every third index; tableRow is null only before index 0, and
            // index 0 always starts a row.
            if (i % 3 == 0) {
                tableRow = new TableRow(Home.this);
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                if (i / 3 > 0 && i != 9) {
                    params.setMargins(0, dpToPx(Home.this, 10), 0, 0);
                }
                tableRow.setLayoutParams(params);
                tableLayout.addView(tableRow);
            }

            LinearLayout layout = new LinearLayout(Home.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TableRow.LayoutParams lParams = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParams.weight = 1;
            layout.setLayoutParams(lParams);

            // Real items have a nonzero text resource and become a 70dp icon button with a label
            // under it; both views share the item's click listener.
            if (menuItems.get(i).text != 0) {
                Button button1 = new Button(Home.this);

                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        dpToPx(Home.this, 70), dpToPx(Home.this, 70));
                params1.gravity = Gravity.CENTER_HORIZONTAL;
                button1.setLayoutParams(params1);

                button1.setBackgroundResource(menuItems.get(i).icon);
                if (menuItems.get(i).listener != null) {
                    button1.setOnClickListener(menuItems.get(i).listener);
                }
                layout.addView(button1);

                TextView text1 = new TextView(Home.this);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        dpToPx(Home.this, 100), dpToPx(Home.this, 20));
                params2.gravity = Gravity.CENTER_HORIZONTAL;
                params2.setMargins(0, dpToPx(Home.this, 5), 0, 0);
                text1.setLayoutParams(params2);
                text1.setGravity(Gravity.CENTER_HORIZONTAL);
                text1.setTextColor(Color.GRAY);
                text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text1.setText(menuItems.get(i).text);
                if (menuItems.get(i).listener != null) {
                    text1.setOnClickListener(menuItems.get(i).listener);
                }
                layout.addView(text1);
            } else {
                // Padded cells get an empty label of the same size, so they take up space and keep
                // the columns of the row even.
                TextView text1 = new TextView(Home.this);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        dpToPx(Home.this, 100), dpToPx(Home.this, 20));
                params2.gravity = Gravity.CENTER_HORIZONTAL;
                params2.setMargins(0, dpToPx(Home.this, 5), 0, 0);
                text1.setLayoutParams(params2);
                text1.setGravity(Gravity.CENTER_HORIZONTAL);
                layout.addView(text1);
            }
            tableRow.addView(layout);
        }

        // page2 joins the pager only when it holds cells, which after padding means at least 12
        // items.
        if (menuItems.size() > 9) {
            pages.add(page2);
        }

        // One dot per page, so either one or two.
        dots = new ImageView[pages.size()];

        ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);

        // The dot size and the margins below are raw pixels, not dp.
        int width = 10;

        int height = 10;

        for (int i = 0; i < dots.length; i++) {
            ImageView imageView = new ImageView(Home.this);
            LayoutParams params = new LayoutParams(width, height);
            imageView.setLayoutParams(params);

            dots[i] = imageView;

            // The pager starts on page 0, so the first dot starts focused.
            if (i == 0) {
                dots[i].setBackgroundResource(R.drawable.page_dot_focused);
            } else {
                dots[i].setBackgroundResource(R.drawable.page_dot);
            }

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));

            params2.leftMargin = 5;
            params2.rightMargin = 5;

            group.addView(imageView, params2);
        }

        // The adapter serves the pages list built above; this activity receives page changes so
        // the dots follow the swipe.
        viewPager.setAdapter(new MyViewPagerAdapter(pages));
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(this);

        // The dot row shows only when there are two pages.
        if (menuItems.size() > 9) {
            group.setVisibility(View.VISIBLE);
        } else {
            group.setVisibility(View.GONE);
        }
        // Starts the Alert service, with startForegroundService on Android 8 and later and
        // startService before that.
        if (UserSession.getInstance(Home.this).isLoggedIn()) {
            Intent alert = new Intent();
            alert.setClass(Home.this, Alert.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(alert);
            } else {
                startService(alert);
            }
        }
        TextView linkText = (TextView)findViewById(R.id.linkText);
        String defaultLanguage = Locale.getDefault().toString();
        // Only locales containing zh show the PC link. The first foreground color in the HTML
        // string, if any, becomes the link color, and LinkMovementMethod makes its links tappable.
        if (defaultLanguage.toLowerCase().contains("zh")) {
            linkText.setMovementMethod(LinkMovementMethod.getInstance());
            Spanned linkSpan = Html.fromHtml(getResources().getString(R.string.STRING_COM_PC));
            ForegroundColorSpan[] colors = linkSpan.getSpans(0, linkSpan.length(), ForegroundColorSpan.class);
            if(colors.length > 0) {
                linkText.setLinkTextColor(colors[0].getForegroundColor());
            }
            linkText.setText(linkSpan);
        } else {
            linkText.setVisibility(View.GONE);
        }
        // Login validation and push-token reporting run each time this screen is created.
        validateLogin();

        Reporter reporter = new Reporter(Home.this);
        String token = UserSession.getInstance(Home.this).getPushToken();
        reporter.report(token);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press event asks whether to exit; repeats from a held key fall through to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int position) {
        // The modulo keeps the index within dots; with at most two pages it equals position.
        updateDots(position % pages.size());
    }

    /**
     * Serves the fixed list of page views. Each view is its own key object, which isViewFromObject
     * checks by identity.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        private List<View> pageViews;

        public MyViewPagerAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Removes the same view that instantiateItem added for this position.
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the page view to the container and returns that view as the key for this
            // position.
            container.addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object arg1) {
            return view == arg1;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Interrupting wakes the thread from its sleep; the InterruptedException ends its loop, so
        // polling stops while the screen is paused.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the device name alone until the first status reply fills in the status.
        statusText.setText(UserSession.getInstance(Home.this).getDeviceName());
        // A fresh thread on each resume posts a refresh at once and then every 10 seconds,
        // skipping ticks while no device id above 0 is stored. The handler, not this thread,
        // builds and sends the request.
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        if (UserSession.getInstance(Home.this).getDeviceId() > 0){
                            refreshHandler.sendEmptyMessage(0);
                        }
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();
    }
}
