/*
 * Robolectric tests that log in to the platform server held by the base class, then drive the Home
 * screen, the device list, device search, the user tree and the Web screen. They check what each
 * screen shows and which screen or service it starts. Each test starts with the inherited login
 * helper, which leaves the account in the shared UserSession singleton. Later steps change that
 * session (device id, name, server, auto-login) to steer what the screens ask the platform for.
 * The private helpers find views by their visible text, read list rows through the adapters and
 * catch the device-picked broadcast, so the checks follow what a user would see.
 */
package cn.veldarel.dyugps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.veldarel.dyugps2.activity.AlarmSet;
import cn.veldarel.dyugps2.activity.DeviceHistory;
import cn.veldarel.dyugps2.activity.DeviceList;
import cn.veldarel.dyugps2.activity.DeviceMessage;
import cn.veldarel.dyugps2.activity.DeviceTracking;
import cn.veldarel.dyugps2.activity.DeviceZone;
import cn.veldarel.dyugps2.activity.Home;
import cn.veldarel.dyugps2.activity.Login;
import cn.veldarel.dyugps2.activity.Main;
import cn.veldarel.dyugps2.activity.Report;
import cn.veldarel.dyugps2.activity.SearchDevice;
import cn.veldarel.dyugps2.activity.Setting;
import cn.veldarel.dyugps2.activity.UserInfo;
import cn.veldarel.dyugps2.activity.UserList;
import cn.veldarel.dyugps2.activity.Web;
import cn.veldarel.dyugps2.service.Alert;
import cn.veldarel.util.Application;
import common.UserSession;
import platform.PlatformServer;

/** Home, DeviceList, SearchDevice, UserList and Web. */
public class HomeAndListsTest extends PlatformTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static UserSession session() {
        return UserSession.getInstance(app());
    }

    /**
     * Builds Main from the intent the login returns, then idles the main looper so work posted
     * during setup runs before the caller reads the current tab activity.
     */
    private static Main loginToMain(String name, String password) {
        Main main = Robolectric.buildActivity(Main.class, login(0, name, password)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The view showing exactly this text (a menu label, a list row), or null. */
    private static View find(View root, String text) {
        // Searches depth-first and returns the first match in child order. The whole text must be
        // equal, so a label that only contains the wanted text does not match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks the label up through the activity's resources, so the check follows the running
     * locale. A null result means the menu has no such item, which several tests assert on
     * purpose.
     */
    private static View menu(Activity home, int text) {
        return find(home.getWindow().getDecorView(), home.getString(text));
    }

    /** Clicks a Home menu item and returns the class name of the screen it opens. */
    private static String open(Activity home, int text) {
        // A missing item makes this throw a NullPointerException, so callers use it only for items
        // that must be present.
        menu(home, text).performClick();
        return nextStarted(home).getComponent().getClassName();
    }

    private static String status(Activity home) {
        // The Home status line, read as a whole, for example "Truck 01 Moving 45km/h".
        return ((TextView) home.findViewById(R.id.statusText)).getText().toString();
    }

    /**
     * Builds each row fresh through the adapter with no recycled view, so the names reflect the
     * adapter's current filter rather than whatever rows are laid out on screen.
     */
    private static List<String> rows(ListView list, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return names;
    }

    /**
     * Registers for the action made of the package name plus ".device" and returns the list the
     * receiver fills. The list grows as broadcasts arrive, so callers wait on it or read it after
     * a wait.
     */
    private static List<Intent> catchDeviceBroadcasts() {
        List<Intent> caught = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                caught.add(intent);
            }
        }, new IntentFilter(app().getPackageName() + ".device"), Context.RECEIVER_EXPORTED);
        return caught;
    }

    @Test
    public void homeShowsStatusAndWarningOfTheDeviceAndRefreshesEveryTenSeconds() {
        Main main = loginToMain("fleetadmin", "admin2024");
        Activity home = main.getCurrentActivity();
        assertEquals(Alert.class.getName(), shadowOf(Application.getInstance()).getNextStartedService().getComponent().getClassName());

        // Waits until the localized moving word appears, which shows the first status answer has
        // been applied to the view.
        waitFor(() -> status(home).contains(home.getString(R.string.STRING_MOVE)));
        assertEquals("Truck 01 Moving 45km/h", status(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.warnLayout).getVisibility());
        assertTrue(((TextView) home.findViewById(R.id.warnText)).getText().toString().endsWith("Left the zone"));
        home.findViewById(R.id.warnLayout).performClick();
        assertEquals(DeviceMessage.class.getName(), nextStarted(home).getComponent().getClassName());

        // the running screen asks again within 10 s (a real timer thread), for the session's device now
        session().setDeviceId(103);
        session().setDeviceName("Car 03");
        // The status change can only come from Home's own periodic request, since nothing in the
        // test asks for it.
        waitFor(() -> status(home).startsWith("Car 03 Offline"));
        // Car 03 has no warning, so the bar that was visible for Truck 01 is hidden again.
        assertEquals(View.GONE, home.findViewById(R.id.warnLayout).getVisibility());
    }

    @Test
    public void homeMenuOpensEachScreenAndLogsOutToLogin() throws Exception {
        Activity home = loginToMain("fleetadmin", "admin2024").getCurrentActivity();
        // Each open() clicks one item and reads the intent it started, so the eight items are
        // checked in turn on the same Home.
        assertEquals(DeviceTracking.class.getName(), open(home, R.string.STRING_TRACKING));
        assertEquals(DeviceHistory.class.getName(), open(home, R.string.STRING_HISTORY));
        assertEquals(DeviceZone.class.getName(), open(home, R.string.STRING_ZONEALARM));
        assertEquals(Setting.class.getName(), open(home, R.string.STRING_SETTING));
        assertEquals(DeviceMessage.class.getName(), open(home, R.string.STRING_MESSAGE));
        assertEquals(UserInfo.class.getName(), open(home, R.string.STRING_USERINFO));
        assertEquals(Report.class.getName(), open(home, R.string.STRING_REPORT));
        assertEquals(AlarmSet.class.getName(), open(home, R.string.STRING_ALARMSET));
        // This account has no web page, so that item is not built. The test further down adds one
        // to get ten items.
        assertNull(menu(home, R.string.STRING_WEB));
        // nine items: one page, no page dots
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(View.GONE, home.findViewById(R.id.viewGroup).getVisibility());

        // Log out goes through a confirmation dialog. The positive button finishes Home, starts
        // Login, sends ExitAndroid to the platform and stops the Alert service.
        menu(home, R.string.STRING_LOGOUT).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.STRING_LOGOUTTIPS), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent toLogin = nextStarted(home);
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNotNull(platform.lastCall("ExitAndroid")); // the platform is told of the log out
        assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // the login screen stays: no automatic login with the kept name and password
        Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
        // Fifty rounds of 20 ms, about one second, give any delayed or background login time to
        // post a start before the check that none happened.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf((Activity) login).getNextStartedActivity());
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void homeMenuDependsOnTheLogin() {
        // jane: a plain account with a web page from the login, no report
        Activity home = loginToMain("jane", "jane2024").getCurrentActivity();
        assertNotNull(menu(home, R.string.STRING_USERINFO));
        assertNull(menu(home, R.string.STRING_REPORT));
        menu(home, R.string.STRING_WEB).performClick();
        Intent toWeb = nextStarted(home);
        assertEquals(Web.class.getName(), toWeb.getComponent().getClassName());
        // The page address comes from jane's login data and reaches Web as the "url" extra, which
        // Web then loads.
        assertEquals("http://pay.tracker-b.example/renew?user=jane", toWeb.getStringExtra("url"));

        // Web shows that page under that title
        Web web = Robolectric.buildActivity(Web.class, toWeb).setup().get();
        assertEquals(web.getString(R.string.STRING_WEB), ((TextView) web.findViewById(R.id.title)).getText().toString());
        assertEquals("http://pay.tracker-b.example/renew?user=jane",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // a weixin:// link with no app to open it is skipped, not a crash
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView page = web.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://dl/business/?t=renew"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // a device login: no user info, no report, no web page
        session().setAutoLogin(false); // as after a log out: else Login logs jane in again
        // Login type 1 is the device (plate) login, which leads straight to Home instead of Main.
        Intent toHome = login(1, "Truck 01", "pass101");
        assertEquals(Home.class.getName(), toHome.getComponent().getClassName());
        Home deviceHome = Robolectric.buildActivity(Home.class, toHome).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(menu(deviceHome, R.string.STRING_ALARMSET));
        assertNull(menu(deviceHome, R.string.STRING_USERINFO));
        assertNull(menu(deviceHome, R.string.STRING_REPORT));
        assertNull(menu(deviceHome, R.string.STRING_WEB));
    }

    @Test
    public void homeMenuPagesPastNineItems() throws Exception {
        // no user of the data has ten items: give the manager a web page too (this test's own copy of the data)
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/platform-data.json")), StandardCharsets.UTF_8));
        data.getJSONArray("users").getJSONObject(0).put("fkurl", "http://pay.tracker-b.example/renew?user=fleetadmin");
        // The running platform is replaced by one started from the edited copy on a free port. The
        // proxy port property is pointed at it so the app's requests reach the new server.
        platform.stop();
        platform = PlatformServer.start(0, new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        System.setProperty("http.proxyPort", String.valueOf(platform.port()));

        Activity home = loginToMain("fleetadmin", "admin2024").getCurrentActivity();
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        ViewGroup dots = (ViewGroup) home.findViewById(R.id.viewGroup);
        // Ten items exceed the nine of one page, so the pager has two pages and two visible dots.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(2, dots.getChildCount());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // After moving to page index 1, the second dot's background is built from the focused
        // drawable.
        assertEquals(R.drawable.page_dot_focused, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        // the tenth item (log out) sits on the second page and opens its dialog from there
        View logout = find(home.findViewById(R.id.page2), home.getString(R.string.STRING_LOGOUT));
        logout.performClick();
        assertEquals(home.getString(R.string.STRING_LOGOUTTIPS),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void homeLogsOutWhenThePlatformRejectsTheSessionAndAsksBeforeExit() {
        login(0, "fleetadmin", "admin2024");
        // ValidAppLogin answers 0 (no server kept): back to Login, the kept password forgotten
        String server = session().getServer();
        session().setServer("");
        // Built without an intent, Home takes everything from the session, including the emptied
        // server.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(Login.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The rejection clears the stored password, so the next start cannot log in with it.
        assertEquals("", session().getPassword());

        // GetDeviceStatus 3001 (device unknown to the platform): back to Login
        session().setServer(server);
        session().setDeviceId(999);
        home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(Login.class.getName(), nextStarted(home).getComponent().getClassName());

        // back asks before leaving
        session().setDeviceId(101);
        home = Robolectric.buildActivity(Home.class).setup().get();
        // Back is consumed (onKeyDown returns true) and only opens the exit dialog. Home finishes
        // only after the positive button.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.STRING_EXITTIPS), shadowOf(dialog).getMessage().toString());
        assertFalse(home.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void deviceListFiltersAndPickingADeviceSwitchesMainToHome() {
        Main main = loginToMain("fleetadmin", "admin2024");
        // Tab index 1 of Main holds DeviceList.
        main.getTabHost().setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        DeviceList list = (DeviceList) main.getCurrentActivity();
        ListView listView = (ListView) list.findViewById(R.id.list_devices);
        // The list fills asynchronously. fleetadmin sees four devices in all.
        waitFor(() -> listView.getAdapter().getCount() == 4);
        // The filter buttons carry their counts: 4 in all, 3 online and 1 offline.
        assertEquals("All(4)", ((TextView) list.findViewById(R.id.all_button)).getText().toString());
        assertEquals("Online(3)", ((TextView) list.findViewById(R.id.online_button)).getText().toString());
        assertEquals("Offline(1)", ((TextView) list.findViewById(R.id.offline_button)).getText().toString());
        list.findViewById(R.id.online_button).performClick();
        assertEquals(List.of("Truck 01", "Van 02", "Tag 05"), rows(listView, R.id.device_name));
        list.findViewById(R.id.offline_button).performClick();
        assertEquals(List.of("Car 03"), rows(listView, R.id.device_name));

        // Listening starts before the click so the broadcast cannot be missed.
        List<Intent> picked = catchDeviceBroadcasts();
        // In the offline filter, row 0 is Car 03 (id 103). Picking it stores it in the session,
        // broadcasts its id and switches Main to the Home tab, which then asks for that device's
        // status.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        assertEquals(103, session().getDeviceId());
        assertEquals("Car 03", session().getDeviceName());
        waitFor(() -> main.getTabHost().getCurrentTab() == 0);
        assertEquals(103, picked.get(0).getIntExtra("deviceId", 0));
        Activity home = main.getCurrentActivity();
        waitFor(() -> status(home).startsWith("Car 03"));

        // the manager's buttons: refresh, search, user tree
        main.getTabHost().setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // For a manager the refresh button is visible and the search and exit buttons open
        // screens.
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnRefresh).getVisibility());
        list.findViewById(R.id.search_button).performClick();
        assertEquals(SearchDevice.class.getName(), nextStarted(list).getComponent().getClassName());
        // For a manager this button opens the user tree.
        list.findViewById(R.id.exit_button).performClick();
        assertEquals(UserList.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void deviceListOfAPlainUserHasNoSearchOrUserTree() {
        Main main = loginToMain("jane", "jane2024");
        main.getTabHost().setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        DeviceList list = (DeviceList) main.getCurrentActivity();
        ListView listView = (ListView) list.findViewById(R.id.list_devices);
        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals("All(1)", ((TextView) list.findViewById(R.id.all_button)).getText().toString());
        // For a plain user both the user-tree and refresh buttons are hidden.
        assertEquals(View.GONE, list.findViewById(R.id.exit_button).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.btnRefresh).getVisibility());
        // the first button only reloads the list
        list.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void searchFindsByNameOrSerialAndPickingSwitchesMainToHome() {
        // The controller is kept so Main can be paused while SearchDevice covers it and resumed
        // afterwards.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, login(0, "fleetadmin", "admin2024")).setup();
        Main main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        main.getTabHost().setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        DeviceList list = (DeviceList) main.getCurrentActivity();
        list.findViewById(R.id.search_button).performClick();
        Intent opened = nextStarted(list);
        controller.pause();
        SearchDevice search = Robolectric.buildActivity(SearchDevice.class, opened).setup().get();
        EditText term = (EditText) search.findViewById(R.id.term);
        ListView results = (ListView) search.findViewById(R.id.search_list);
        // Lowercase "van" finds "Van 02", and 12103 finds Car 03 through its serial rather than
        // its name.
        term.setText("van");
        search.findViewById(R.id.enter).performClick();
        assertEquals(List.of("Van 02"), rows(results, R.id.device_name));
        term.setText("12103");
        search.findViewById(R.id.enter).performClick();
        assertEquals(List.of("Car 03"), rows(results, R.id.device_name));
        // No match leaves the result list empty and shows the not_exist toast.
        term.setText("Bike");
        search.findViewById(R.id.enter).performClick();
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(search.getString(R.string.not_exist), ShadowToast.getTextOfLatestToast());

        // Searches again so that Car 03 is the only row before it is picked.
        term.setText("12103");
        search.findViewById(R.id.enter).performClick();
        List<Intent> picked = catchDeviceBroadcasts();
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals(103, session().getDeviceId());
        assertEquals("Car 03", session().getDeviceName());
        // The broadcast can arrive after the click returns, so the test waits for it before
        // reading the id.
        waitFor(() -> !picked.isEmpty());
        assertEquals(103, picked.get(0).getIntExtra("deviceId", 0));
        assertTrue(search.isFinishing());
        // Main is resumed before the test waits for it to switch to the Home tab.
        controller.resume();
        waitFor(() -> main.getTabHost().getCurrentTab() == 0);
        Activity home = main.getCurrentActivity();
        waitFor(() -> status(home).startsWith("Car 03"));
    }

    @Test
    public void userTreeExpandsCollapsesAndLongPressLoadsThatUsersDevices() throws Exception {
        login(0, "fleetadmin", "admin2024");
        UserList users = Robolectric.buildActivity(UserList.class).setup().get();
        ListView tree = (ListView) users.findViewById(R.id.listView);
        // Three rows at the top level before anything is expanded.
        waitFor(() -> tree.getAdapter().getCount() == 3);
        assertEquals(List.of("Fleet Admin", "North Depot", "South Depot"), rows(tree, R.id.nameView));

        // A click on row 2 (South Depot) loads its child South Vans and inserts it below. A second
        // click on the same row removes the child again.
        tree.performItemClick(null, 2, 2);
        waitFor(() -> tree.getAdapter().getCount() == 4);
        assertEquals(List.of("Fleet Admin", "North Depot", "South Depot", "South Vans"), rows(tree, R.id.nameView));
        shadowOf(Looper.getMainLooper()).idle();
        tree.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Fleet Admin", "North Depot", "South Depot"), rows(tree, R.id.nameView));

        // A long press on row 1 (North Depot) makes it the session user (id 2) and reloads the
        // device array with that user's single device, 102.
        tree.getOnItemLongClickListener().onItemLongClick(tree, null, 1, 1);
        waitFor(() -> session().getUserId() == 2);
        assertEquals(1, Application.getDeviceArray().length());
        assertEquals(102, Application.getDeviceArray().getJSONObject(0).getInt("id"));
    }
}
