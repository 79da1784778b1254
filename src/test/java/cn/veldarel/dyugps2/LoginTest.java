/*
 * Robolectric tests of the app's entry path: the Loading splash and where a restart goes, the
 * Login form and its refusals, and the forced password change. They also cover the server
 * drop-down, remembered credentials, Main's four tabs, the polling Alert service and, under a
 * zh-CN configuration, the phone-binding prompt. Tests fill and tap the real form through
 * submit(). They read the outcome from the next started activity, the latest toast or the latest
 * dialog. State carries between steps through the UserSession singleton and the app's device
 * array, so the order of steps in a test matters: a login made before a restart decides where the
 * restart goes.
 */
package cn.veldarel.dyugps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.veldarel.dyugps2.activity.BindPhoneAct;
import cn.veldarel.dyugps2.activity.DeviceList;
import cn.veldarel.dyugps2.activity.DeviceMessage;
import cn.veldarel.dyugps2.activity.Home;
import cn.veldarel.dyugps2.activity.Loading;
import cn.veldarel.dyugps2.activity.Login;
import cn.veldarel.dyugps2.activity.Main;
import cn.veldarel.dyugps2.activity.Monitoring;
import cn.veldarel.dyugps2.activity.Password;
import cn.veldarel.dyugps2.service.Alert;
import common.UserSession;

/** Start, login, Main's tabs, the Alert service and the phone-binding prompt. */
public class LoginTest extends PlatformTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(int res) {
        return app().getString(res);
    }

    /** A new Loading (an app restart): where it goes after its one-second splash. */
    private static String restart() {
        // Idling the main looper for one second runs the splash's delayed start, which the caller
        // then reads as the next started activity.
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return nextStarted(loading).getComponent().getClassName();
    }

    /** Fills the Login form and taps the login button (more than a second after any earlier tap). */
    private static void submit(Login login, int tab, String server, String name, String password) {
        // The 1.1 s sleep keeps each tap more than a second after the previous one.
        pause(1100);
        ((TabHost) login.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        // A null server leaves the field as it is, while an empty string clears it.
        if (server != null) {
            ((EditText) ((ViewGroup) login.findViewById(R.id.login_server)).getChildAt(0)).setText(server);
        }
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.btn_do).performClick();
    }

    private static void pause(long millis) {
        // An interrupt becomes a test failure instead of being swallowed.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitForToast(String expected) {
        // Compares only the latest toast's text, so an identical toast shown again is not told
        // apart from the earlier one. Callers reset the toasts between two equal expectations.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks the view of the window showing the given text. */
    private static void clickText(View root, String label) {
        // Unlike a search that stops at the first hit, this clicks every matching view in the
        // tree.
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), label);
            }
        }
    }

    // ---------------------------------------------------------------- start

    @Test
    public void startOpensLoginThenAKeptUserSessionOpensMain() {
        // With no session the splash goes to Login. After a user login built into Main, the
        // restart goes straight to Main.
        assertEquals(Login.class.getName(), restart());
        Robolectric.buildActivity(Main.class, login(0, "fleetadmin", "admin2024")).setup();
        assertEquals(Main.class.getName(), restart());
    }

    @Test
    public void plateLoginOpensHomeAndAKeptDeviceSessionRestartsThere() {
        Intent toHome = login(1, "Truck 01", "pass101");
        assertEquals(Home.class.getName(), toHome.getComponent().getClassName());
        Robolectric.buildActivity(Home.class, toHome).setup();
        // The plate login is stored as login type 1 with the plate's device, 101.
        assertEquals(1, UserSession.getInstance(app()).getLoginType());
        assertEquals(101, UserSession.getInstance(app()).getDeviceId());
        assertEquals(Home.class.getName(), restart());
    }

    // ---------------------------------------------------------------- login

    @Test
    public void userLoginLoadsTheDeviceListAndStoresTheSession() throws Exception {
        Intent toMain = login(0, "fleetadmin", "admin2024");
        assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
        JSONArray devices = cn.veldarel.util.Application.getDeviceArray();
        assertEquals(4, devices.length()); // 101, 102, 103, 105: its own and its sub-users'
        UserSession session = UserSession.getInstance(app());
        assertEquals(0, session.getLoginType());
        assertEquals(1, session.getUserId());
        assertEquals(1, session.getUserType());
        assertEquals("8:00", session.getTimeZone());
        // The session's current device is the first device of the loaded list.
        assertEquals(devices.getJSONObject(0).getInt("id"), session.getDeviceId());
    }

    @Test
    public void emptyFieldsAreRefusedWithTheirToast() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Each empty field gets its own toast: server, user name, phone (the plate tab's name
        // field), then password. None of them starts an activity.
        submit(login, 0, "", "fleetadmin", "admin2024");
        waitForToast(text(R.string.str_enservice));
        submit(login, 0, "www.tracker-b.example", "", "admin2024");
        waitForToast(text(R.string.str_enusername));
        submit(login, 1, null, "", "pass101");
        waitForToast(text(R.string.str_enphone));
        submit(login, 0, null, "fleetadmin", "");
        waitForToast(text(R.string.str_enpassword));
        assertNull(shadowOf((Activity) login).getNextStartedActivity());
    }

    @Test
    public void refusedLoginsShowTheirError() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        submit(login, 0, null, "fleetadmin", "wrong");
        waitForToast(text(R.string.xml_err));
        ShadowToast.reset(); // the next refusal shows the same text
        submit(login, 0, null, "nobody", "admin2024");
        waitForToast(text(R.string.xml_err));
        // A wrong plate password gives a different message from the user tab's refusals.
        submit(login, 1, null, "Truck 01", "wrong");
        waitForToast(text(R.string.loginfailplat));

        // An account the platform has disabled shows the platform's own message in a dialog, not a
        // toast.
        submit(login, 0, null, "olduser", "old2024");
        AlertDialog disabled = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("This account has expired. Please contact your dealer.",
                shadowOf(disabled).getMessage().toString());
        assertNull(shadowOf((Activity) login).getNextStartedActivity());
    }

    @Test
    public void weakPasswordMustBeChangedBeforeLoggingIn() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // A weak password sends the user to Password before any login takes place.
        submit(login, 0, null, "south", "123456");
        Intent toPassword = nextStarted(login);
        assertEquals(Password.class.getName(), toPassword.getComponent().getClassName());

        Password password = Robolectric.buildActivity(Password.class, toPassword).setup().get();
        EditText old = password.findViewById(R.id.password_old), fresh = password.findViewById(R.id.password_new),
                confirm = password.findViewById(R.id.password_confirm);
        // Each of the three refusals (empty fields, new and confirm differing, wrong old password)
        // gets its own toast. Password finishes with RESULT_OK and the new password in the
        // "password" extra only after the last attempt.
        password.findViewById(R.id.password_ok).performClick();
        waitForToast(text(R.string.password_empty));
        old.setText("123456");
        fresh.setText("south2024");
        confirm.setText("south2025");
        password.findViewById(R.id.password_ok).performClick();
        waitForToast(text(R.string.password_mismatch));
        old.setText("654321");
        confirm.setText("south2024");
        password.findViewById(R.id.password_ok).performClick();
        waitForToast(text(R.string.password_old_wrong));
        old.setText("123456");
        password.findViewById(R.id.password_ok).performClick();
        waitFor(password::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
        assertEquals("south2024", shadowOf(password).getResultIntent().getStringExtra("password"));

        // Login takes the new password back and now gets in with it.
        shadowOf((Activity) login).receiveResult(toPassword, Activity.RESULT_OK, shadowOf(password).getResultIntent());
        // The result handed back fills the new password into Login's field.
        assertEquals("south2024", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
        pause(1100);
        login.findViewById(R.id.btn_do).performClick();
        assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void serverDropDownListsTheAppUrlsAndFillsTheTappedOne() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ViewGroup server = login.findViewById(R.id.login_server);
        // Child 1 of the server view opens the popup list, and child 0 is its text field.
        server.getChildAt(1).performClick();
        ListView list = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        // The popup list fills asynchronously with three addresses.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("demo.tracker-b.example", list.getAdapter().getItem(2));
        // Row 0 is the local platform's address with its port, which is why the expected text is
        // built from platform.port().
        list.performItemClick(null, 0, 0);
        String url = "127.0.0.1:" + platform.port();
        assertEquals(url, ((EditText) server.getChildAt(0)).getText().toString());

        // The tapped server is the one logged in to.
        submit(login, 0, null, "fleetadmin", "admin2024");
        assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(url, UserSession.getInstance(app()).getServer());
    }

    @Test
    public void rememberedPasswordIsFilledInAfterLogout() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((CheckBox) login.findViewById(R.id.login_rememberPass)).setChecked(true);
        submit(login, 0, null, "fleetadmin", "admin2024");
        Main main = Robolectric.buildActivity(Main.class, nextStarted(login)).setup().get();

        // Logs out through Home's menu label and the confirmation dialog's positive button.
        clickText(main.getCurrentActivity().getWindow().getDecorView(), text(R.string.STRING_LOGOUT));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent toLogin = nextStarted(main);
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
        Login again = Robolectric.buildActivity(Login.class, toLogin).setup().get();
        // The remembered name, password and checkbox all come back on the new Login.
        assertEquals("fleetadmin", ((EditText) again.findViewById(R.id.login_name)).getText().toString());
        assertEquals("admin2024", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.login_rememberPass)).isChecked());
    }

    @Test
    public void unreachableServerShowsTheErrorAndStaysOnLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Port 1 on localhost is expected to refuse the connection. The toast carries the
        // exception's text, and Login stays open.
        submit(login, 0, "127.0.0.1:1", "fleetadmin", "admin2024");
        String error = waitFor(ShadowToast::getTextOfLatestToast);
        assertTrue(error, error.contains("Exception"));
        assertFalse(login.isFinishing());
        assertNull(shadowOf((Activity) login).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- Main

    @Test
    public void mainHasFourTabsAsksBeforeQuittingAndGoesHomeWhenADeviceIsPicked() {
        Main main = Robolectric.buildActivity(Main.class, login(0, "fleetadmin", "admin2024")).setup().get();
        TabHost tabs = main.getTabHost();
        // Tab order of Main, from index 0 to 3.
        Class<?>[] screens = {Home.class, DeviceList.class, Monitoring.class, DeviceMessage.class};
        assertEquals(screens.length, tabs.getTabWidget().getTabCount());
        // Goes from the last tab back to the first, so the loop ends on Home.
        for (int i = screens.length - 1; i >= 0; i--) {
            tabs.setCurrentTab(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], main.getCurrentActivity().getClass());
        }

        // Back opens the exit dialog instead of leaving.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(text(R.string.STRING_EXITTIPS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.getCurrentActivity().findViewById(R.id.list_devices);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Picking a device row in the list switches Main back to the Home tab.
        list.performItemClick(null, 2, 2);
        waitFor(() -> tabs.getCurrentTab() == 0);
        assertEquals(Home.class, main.getCurrentActivity().getClass());
    }

    // ---------------------------------------------------------------- Alert

    @Test
    public void homeStartsAlertWhichNotifiesEachNewWarning() {
        Robolectric.buildActivity(Main.class, login(0, "fleetadmin", "admin2024")).setup();
        // Main's setup started Alert, so it is the next started service.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(Alert.class.getName(), started.getComponent().getClassName());

        // Creating the service and running its start command schedules an alarm.
        ServiceController<Alert> alert = Robolectric.buildService(Alert.class, started).create().startCommand(0, 1);
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        int before = shadowOf(notifications).size();
        // Firing the scheduled alarm makes the service poll, and exactly one new notification is
        // expected.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor(() -> shadowOf(notifications).size() == before + 1);

        // The newest warning of the account's devices: 46, Truck 01 left the zone.
        Notification warning = shadowOf(notifications).getNotification(46 + 100000);
        assertNotNull(warning);
        assertTrue(warning.extras.getString(Notification.EXTRA_TITLE).contains("Left the zone"));
        // The notification's intent opens DeviceMessage for device 101 through the "DeviceID"
        // extra.
        Intent open = shadowOf(warning.contentIntent).getSavedIntent();
        assertEquals(DeviceMessage.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("DeviceID", 0));

        // The next poll asks after it: no warning is notified twice.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Waits a second and idles so any late notification from this poll would be counted.
        pause(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, shadowOf(notifications).size());

        // Stopped, it no longer wakes the device.
        alert.destroy();
        // After destroy no alarm is left scheduled.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    // ---------------------------------------------------------------- zh-CN phone binding

    @Test
    @Config(qualifiers = "zh-rCN")
    public void zhCnLoginWithoutPhoneOffersBindingAndBindsIt() {
        // Sets the default Locale to China together with the zh-rCN qualifier. The finally block
        // restores it so other tests keep their own locale.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            // Skipping the binding goes on with the login.
            Login skipping = Robolectric.buildActivity(Login.class).setup().get();
            // north has no bound phone. The negative button skips binding, and the login goes on
            // to Main.
            submit(skipping, 0, null, "north", "north2024");
            waitFor(ShadowAlertDialog::getLatestAlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertEquals(Main.class.getName(), nextStarted(skipping).getComponent().getClassName());
            // Resetting makes the next wait see jane's dialog rather than north's.
            ShadowAlertDialog.reset();

            Login login = Robolectric.buildActivity(Login.class).setup().get();
            submit(login, 0, null, "jane", "jane2024");
            AlertDialog prompt = waitFor(ShadowAlertDialog::getLatestAlertDialog);
            assertEquals(text(R.string.str_tip_binda), shadowOf(prompt).getMessage().toString());
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent toBind = nextStarted(login);
            assertEquals(BindPhoneAct.class.getName(), toBind.getComponent().getClassName());
            // BindPhoneAct gets jane's user id, 5, and type 0.
            assertEquals(5, toBind.getIntExtra("ID", 0));
            assertEquals(0, toBind.getIntExtra("TypeID", -1));

            BindPhoneAct bind = Robolectric.buildActivity(BindPhoneAct.class, toBind).setup().get();
            ((EditText) bind.findViewById(R.id.bind_phone_number)).setText("13900000005");
            // The bound number is sent to the platform, and success is shown as a toast.
            bind.findViewById(R.id.bind_phone_ok).performClick();
            waitForToast(text(R.string.bind_phone_success));

            // Bound now: the next login goes on to Main.
            submit(login, 0, null, "jane", "jane2024");
            // With a phone bound, no prompt appears and the login goes straight to Main.
            assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
