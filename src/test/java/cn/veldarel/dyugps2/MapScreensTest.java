/*
 * Robolectric tests that drive the app's map and report screens against the HTTP server reached
 * through the inherited `platform`, signing in with the inherited `login` helper and waiting on
 * server replies with `waitFor`. The screens covered are the live monitoring map, single-device
 * tracking and street view, track history with playback, the alarm zone editor, and daily and stop
 * reports with their date picker. Each test reaches its screen the way a user would: the helpers
 * tap menu labels, route date buttons through `CalendarView` and hand its result back, or pan the
 * map and touch its centre. Two static settings are shared between tests, the default `Locale` and
 * the map type of `MapFragment`, so both are captured per instance and put back after every test.
 */
package cn.veldarel.dyugps2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.veldarel.dyugps2.activity.CalendarView;
import cn.veldarel.dyugps2.activity.DeviceHistory;
import cn.veldarel.dyugps2.activity.DeviceHistoryView2;
import cn.veldarel.dyugps2.activity.DeviceTracking;
import cn.veldarel.dyugps2.activity.DeviceZone;
import cn.veldarel.dyugps2.activity.Home;
import cn.veldarel.dyugps2.activity.Main;
import cn.veldarel.dyugps2.activity.Monitoring;
import cn.veldarel.dyugps2.activity.PanoViewG;
import cn.veldarel.dyugps2.activity.Report;
import cn.veldarel.dyugps2.activity.ReportView;
import cn.veldarel.dyugps2.activity.UserList;
import cn.veldarel.util.Application;
import common.StringHelper;
import common.UserSession;
import map.CameraUpdate;
import map.GeoPoint;
import map.MapFragment;

/**
 * Monitoring, DeviceTracking / PanoViewG, DeviceHistory / DeviceHistoryView2,
 * DeviceZone and Report / ReportView / CalendarView.
 */
public class MapScreensTest extends PlatformTest {
    /**
     * Both location permissions in the order the screens request them; `assertArrayEquals`
     * compares order, and the same array is granted and denied later.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Read when JUnit creates the instance for each test, so it holds the value from before any
     * test changes it.
     */
    private final Locale locale = Locale.getDefault();
    private final int mapType = MapFragment.getMapType();

    /**
     * Tests switch the default locale to Simplified Chinese and the map type to 4 or 2. Both
     * settings are static, so without this reset they would carry into later tests.
     */
    @After
    public void restoreLocaleAndMapType() {
        Locale.setDefault(locale);
        MapFragment.setMapType(mapType, 1);
    }

    // ---------------------------------------------------------------- Monitoring

    @Test
    public void monitoringShowsEveryDeviceAndTheTappedOnesAddress() {
        Monitoring mon = monitoring();
        MapFragment map = map(mon, R.id.function_map);
        TextView info = infoWindow(map);
        // The first info window belongs to the device stored in the session at sign-in.
        waitFor(() -> info.getText().toString().startsWith("Truck 01")); // the session's device

        // follow, then next device: each device of the account has a marker, in list order
        mon.findViewById(R.id.device_check).performClick();
        assertEquals(22.548, map.getCameraStatus().getTarget().getLatitude(), 1e-9);
        List<String> names = new ArrayList<>();
        // Each pass reads the name before pressing next, so the current device comes first.
        // `substring(0, 8)` needs at least eight characters and throws on a shorter info text.
        for (int i = 0; i < 4; i++) {
            names.add(info.getText().toString().substring(0, 8));
            mon.findViewById(R.id.device_next).performClick();
        }
        assertEquals(Arrays.asList("Truck 01", "Van 02 W", "Car 03 L", "Tag 05 G"), names);
        assertEquals(View.VISIBLE, mon.findViewById(R.id.device_check).getVisibility());

        // tapping a marker in zh_CN shows the server's address (GetAddressByLatlng, for VIP Truck 01 GetVIPAddressByLatlng)
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // This pans onto Car 03's position and taps it, which also makes it the session's device
        // (id 103).
        tap(map, 22.5601, 114.1296);
        assertEquals(103, UserSession.getInstance(mon).getDeviceId());
        assertTrue(info.getText().toString(), info.getText().toString().contains("Stopped for:2 d 0 h 20 min"));
        TextView address = (TextView) mon.findViewById(R.id.addressText);
        // The address arrives after a server round trip, so the test waits rather than asserting
        // at once.
        waitFor(() -> address.getText().toString().equals("Car 03:East Market, 20 Market Lane"));
        infoWindow(map).performClick(); // closing the info window returns to the overview
        tap(map, 22.5480, 114.0650);
        // Truck 01's VIP address carries a distance suffix, which plain addresses do not show.
        waitFor(() -> address.getText().toString().equals("Truck 01:City Centre, Main Square (909 m)"));
    }

    @Test
    public void monitoringControlsAndLocationPermission() {
        Monitoring mon = monitoring();
        MapFragment map = map(mon, R.id.function_map);
        // The screen is fully up before its last permission request is read.
        waitFor(() -> infoWindow(map).getVisibility() == View.VISIBLE);

        // asked at start; a refusal offers the app's settings page
        ShadowActivity.PermissionsRequest asked = shadowOf(mon).getLastRequestedPermission();
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        // Denying both permissions brings up a dialog; its positive button has to start the system
        // settings page for this package.
        mon.onRequestPermissionsResult(asked.requestCode, LOCATION, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = nextStarted(mon);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + mon.getPackageName(), settings.getData().toString());

        String shown = infoWindow(map).getText().toString();
        // A whole second passes, so the server reports a different position time and the refreshed
        // text differs.
        sleep(1000); // the stand-in's position times have a new second
        mon.findViewById(R.id.re).performClick(); // reload now, the next one 15 s later
        // Idling the main looper runs the posted countdown update; the pattern accepts 14 or 15 in
        // case a second ticks before the read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(mon, R.id.refreshText).matches("Refresh in 1[45] s"));
        waitFor(() -> !infoWindow(map).getText().toString().equals(shown));

        View zoomIn = mon.findViewById(R.id.zoom_in_btn), zoomOut = mon.findViewById(R.id.zoom_out_btn);
        while (zoomIn.isEnabled()) zoomIn.performClick();
        assertEquals(map.getMaxZoomLevel(), map.getCameraStatus().getZoom(), 0);
        while (zoomOut.isEnabled()) zoomOut.performClick();
        assertEquals(map.getMinZoomLevel(), map.getCameraStatus().getZoom(), 0);
        assertTrue(zoomIn.isEnabled());

        // The background colour shows the map type: satellite changes it, and a second toggle
        // restores the plain colour.
        int plain = ((ColorDrawable) map.getView().getBackground()).getColor();
        mon.findViewById(R.id.satellite_check).performClick();
        assertNotEquals(plain, ((ColorDrawable) map.getView().getBackground()).getColor());
        mon.findViewById(R.id.satellite_check).performClick();
        assertEquals(plain, ((ColorDrawable) map.getView().getBackground()).getColor());

        // allowed: my location follows the fix, "show all" fits the devices and me
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        mon.findViewById(R.id.mylocation_check).performClick();
        simulateLocation(22.5000, 113.9000);
        // Exact equality works because 22.5 is exact as a double and the camera takes the fix
        // unchanged.
        waitFor(() -> map.getCameraStatus().getTarget().getLatitude() == 22.5);
        mon.findViewById(R.id.all_location).performClick();
        CameraUpdate view = map.getCameraStatus();
        // The first four points are the devices' positions and the last is the simulated fix.
        // Every point must lie strictly inside the bounds, and the zoom of at least 9 rules out a
        // fit that zooms far out.
        double[][] points = {{22.5480, 114.0650}, {22.6502, 114.0303}, {22.5601, 114.1296}, {22.5201, 113.9302}, {22.5, 113.9}};
        for (double[] p : points) {
            assertTrue(view.getBoundsMin().getLatitude() < p[0] && p[0] < view.getBoundsMax().getLatitude());
            assertTrue(view.getBoundsMin().getLongitude() < p[1] && p[1] < view.getBoundsMax().getLongitude());
        }
        assertTrue(view.getZoom() >= 9);
    }

    @Test
    public void monitoringForgetsTheDevicesOfTheUserBefore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Permissions are granted first so the screen's start-up request needs no dialog.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, login(0, "fleetadmin", "admin2024")).setup();
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
        Monitoring mon = (Monitoring) main.get().getCurrentActivity();
        MapFragment map = map(mon, R.id.function_map);
        waitFor(() -> infoWindow(map).getVisibility() == View.VISIBLE);

        // Main is paused while the user tree is in front, as it would be when another activity
        // opens over it.
        main.pause(); // the user tree opens over Main; a long press makes "South Depot" current
        UserList users = Robolectric.buildActivity(UserList.class).setup().get();
        ListView tree = (ListView) users.findViewById(R.id.listView);
        waitFor(() -> tree.getCount() == 3);
        int south = 0;
        while (Application.userList.get(south).userId != 3) south++;
        tree.getOnItemLongClickListener().onItemLongClick(tree, tree.getChildAt(south), south, south);
        // The long press switches the session user; the test waits for that before resuming Main.
        waitFor(() -> UserSession.getInstance(users).getUserId() == 3);
        main.resume();

        // "show all" centres on Car 03 and Tag 05 only, not on the devices of fleetadmin too
        waitFor(() -> {
            mon.findViewById(R.id.all_location).performClick();
            return Math.abs(map.getCameraStatus().getTarget().getLatitude() - 22.5401) < 0.001;
        });
        // Tapping where Truck 01 stood hits no marker, so no info window opens.
        tap(map, 22.5480, 114.0650); // Truck 01 is gone
        assertEquals(View.GONE, infoWindow(map).getVisibility());
    }

    // ---------------------------------------------------------------- DeviceTracking, PanoViewG

    @Test
    public void trackingShowsTheDeviceLocatesItAndNavigates() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Signs in as a single device (login type 1) and opens tracking from the Home menu.
        DeviceTracking tracking = open(deviceHome("Truck 01", "pass101"), R.string.STRING_TRACKING);
        MapFragment map = map(tracking, R.id.fmap);
        waitFor(() -> infoWindow(map).getText().toString().startsWith("Truck 01 GPS Moving"));
        assertEquals(22.548, map.getCameraStatus().getTarget().getLatitude(), 1e-9); // following the device
        assertEquals(16f, map.getCameraStatus().getZoom(), 0);

        // 0.0243 degrees of longitude at latitude 22.548 is about 2.5 km, and the label shows 2km.
        simulateLocation(22.5480, 114.0407); // about 2.5 km west
        TextView distance = (TextView) tracking.findViewById(R.id.lbl_my_distance);
        waitFor(() -> distance.getText().toString().equals("Distance to me: 2km"));
        tracking.findViewById(R.id.btn_fitmap).performClick(); // fit: the device and me, following neither
        CameraUpdate view = map.getCameraStatus();
        // The fitted bounds must span both the fix's longitude (114.0407) and the device's
        // (114.0650); fitting also turns off following the device.
        assertTrue(view.getBoundsMin().getLongitude() < 114.0407 && 114.0650 < view.getBoundsMax().getLongitude());
        assertFalse(((CheckBox) tracking.findViewById(R.id.btn_moveWithDevice)).isChecked());

        tracking.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> tracking.getString(R.string.cmd_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The server's command list for device 101 shows the request the refresh button queued,
        // with `CR` as the first entry.
        JSONObject sent = new JSONObject(ask("GetCommandList", "DeviceID=101")).getJSONArray("commandArr").getJSONObject(0);
        assertEquals("CR", sent.getString("commandName"));

        tracking.findViewById(R.id.btn_navi).performClick();
        Intent navi = nextStarted(tracking);
        assertEquals(Intent.ACTION_VIEW, navi.getAction());
        // Navigation hands the device's coordinates to any app that handles a geo URI.
        assertEquals("geo:22.548,114.065?q=22.548,114.065", navi.getData().toString());

        // With map type 4 the photo button starts nothing; with type 2 it starts `PanoViewG` for
        // the device.
        MapFragment.setMapType(4, 1); // street view only on the Google map (type 2)
        tracking.findViewById(R.id.btn_photo).performClick();
        assertNull(shadowOf(tracking).getNextStartedActivity());
        MapFragment.setMapType(2, 1);
        tracking.findViewById(R.id.btn_photo).performClick();
        Intent street = nextStarted(tracking);
        assertEquals(PanoViewG.class.getName(), street.getComponent().getClassName());
        PanoViewG pano = Robolectric.buildActivity(PanoViewG.class, street).setup().get();
        TextView panorama = (TextView) pano.findViewById(R.id.pano_view);
        waitFor(() -> panorama.getText().toString().contains("22.548"));
        assertTrue(panorama.getText().toString().contains("Truck 01"));
    }

    @Test
    public void trackingStopTimeAndServerAddress() {
        Home home = deviceHome("Car 03", "pass103");
        // Chinese locale before opening, so the status label is filled from the server's address
        // lookup.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        DeviceTracking tracking = open(home, R.string.STRING_TRACKING);
        TextView info = infoWindow(map(tracking, R.id.fmap));
        waitFor(() -> info.getText().length() > 0);
        assertTrue(info.getText().toString(), info.getText().toString().contains("Car 03 LBS Offline"));
        // The stop time is appended at the very end of the info text.
        assertTrue(info.getText().toString(), info.getText().toString().endsWith("Stopped for:2 d 0 h 20 min"));
        TextView status = (TextView) tracking.findViewById(R.id.lbl_status);
        waitFor(() -> status.getText().toString().equals("Car 03:East Market, 20 Market Lane"));
    }

    // ---------------------------------------------------------------- History

    @Test
    public void historyFetchesTheRangeAndPlaysItBack() throws Exception {
        DeviceHistory history = open(deviceHome("Truck 01", "pass101"), R.string.STRING_HISTORY);
        // `dateFromToday` gives the same format the date buttons display, so button text and track
        // times can be compared as strings.
        String yesterday = StringHelper.dateFromToday(-1);
        assertEquals(yesterday, pickDay(history, R.id.startDateButton, -1));
        assertEquals(yesterday, pickDay(history, R.id.endDateButton, -1));
        history.findViewById(R.id.enter).performClick();
        Intent toPlayback = nextStarted(history);
        assertEquals(DeviceHistoryView2.class.getName(), toPlayback.getComponent().getClassName());
        // The fetched track is left in `Application.pendingDeviceJson` for the playback screen.
        // The check confirms 12 points, starting at 08:00 yesterday.
        JSONArray track = new JSONObject(Application.pendingDeviceJson).getJSONArray("devices");
        assertEquals(12, track.length());
        assertEquals(yesterday + " 08:00:00", track.getJSONObject(0).getString("pt"));

        DeviceHistoryView2 playback = Robolectric.buildActivity(DeviceHistoryView2.class, toPlayback).setup().get();
        MapFragment map = map(playback, R.id.map_fragment_history);
        TextView info = infoWindow(map);
        SeekBar progress = (SeekBar) playback.findViewById(R.id.main_device_history_progresssb);
        // Twelve points give a seek bar range of 0 to 11.
        waitFor(() -> progress.getMax() == 11);
        assertTrue(info.getText().toString().contains(yesterday + " 08:00:00"));

        progress.setProgress(3);
        assertTrue(info.getText().toString().contains(yesterday + " 08:40:00\nSpeed:60.0Km/h"));
        // The stop marker at 11:00 is point 9, so tapping it moves the seek bar there and adds the
        // stop duration to the info text.
        tap(map, 22.5600, 114.1300); // the stop marker of 11:00 seeks there
        assertEquals(9, progress.getProgress());
        assertTrue(info.getText().toString(), info.getText().toString().contains(yesterday + " 11:00:00\nStopped for:1 h 30 min"));

        ((SeekBar) playback.findViewById(R.id.main_device_history_speedsb)).setProgress(5);
        CheckBox play = (CheckBox) playback.findViewById(R.id.main_device_history_playchk);
        play.performClick();
        assertFalse(progress.isEnabled());
        waitFor(() -> !play.isChecked());
        assertEquals(11, progress.getProgress());
        assertTrue(progress.isEnabled());
    }

    @Test
    public void historyRejectsWrongRangeAndEmptyTrack() {
        DeviceHistory history = open(deviceHome("Car 03", "pass103"), R.string.STRING_HISTORY);
        // Start stays today and end becomes yesterday, so the range is rejected locally with a
        // toast.
        pickDay(history, R.id.endDateButton, -1); // start today, end yesterday
        history.findViewById(R.id.enter).performClick();
        assertEquals(history.getString(R.string.date_error), ShadowToast.getTextOfLatestToast());
        // A valid range of three days ago to yesterday returns no points for Car 03, so a toast
        // appears and playback never starts.
        pickDay(history, R.id.startDateButton, -3);
        history.findViewById(R.id.enter).performClick();
        waitFor(() -> history.getString(R.string.msg_no_tracks).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- DeviceZone

    @Test
    public void zoneShowsAndSavesTheDevicesZone() {
        Home home = deviceHome("Truck 01", "pass101");
        DeviceZone zone = open(home, R.string.STRING_ZONEALARM);
        // The radius filled in means the zone reply has been shown.
        waitFor(() -> text(zone, R.id.zone_radius).length() > 0);
        assertEquals("22.543 114.058 800", text(zone, R.id.zone_lat) + " " + text(zone, R.id.zone_lng) + " " + text(zone, R.id.zone_radius));
        assertTrue(((CheckBox) zone.findViewById(R.id.zone_enabled)).isChecked());

        ((EditText) zone.findViewById(R.id.zone_radius)).setText("12a");
        zone.findViewById(R.id.zone_save).performClick();
        assertEquals(zone.getString(R.string.zone_invalid), ShadowToast.getTextOfLatestToast());
        ((EditText) zone.findViewById(R.id.zone_radius)).setText("1200");
        // Enabled is toggled off before saving, so reopening must show both the new radius and the
        // unchecked box.
        zone.findViewById(R.id.zone_enabled).performClick();
        zone.findViewById(R.id.zone_save).performClick();
        waitFor(() -> zone.getString(R.string.zone_saved).equals(ShadowToast.getTextOfLatestToast()));

        // A fresh screen opened from the same Home shows that the save reached the server, not
        // just the previous screen's fields.
        DeviceZone again = open(home, R.string.STRING_ZONEALARM);
        waitFor(() -> text(again, R.id.zone_radius).length() > 0);
        assertEquals("1200", text(again, R.id.zone_radius));
        assertFalse(((CheckBox) again.findViewById(R.id.zone_enabled)).isChecked());
    }

    // ---------------------------------------------------------------- Report

    @Test
    public void reportListsDailyRowsAndStops() {
        Main main = Robolectric.buildActivity(Main.class, login(0, "fleetadmin", "admin2024")).setup().get();
        // Opens Report from the activity of Main's current tab.
        Report report = open(main.getCurrentActivity(), R.string.STRING_REPORT);
        String yesterday = StringHelper.dateFromToday(-1);
        pickDay(report, R.id.startDateButton, -1);
        pickDay(report, R.id.endDateButton, -1);
        report.findViewById(R.id.enter).performClick();
        // `ReportView` is built from the intent that Report started; yesterday's daily report has
        // one row.
        ListView rows = (ListView) Robolectric.buildActivity(ReportView.class, nextStarted(report)).setup().get().findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Truck 01 " + yesterday, text(row, R.id.device_name) + " " + text(row, R.id.created_date));
        assertTrue(text(row, R.id.distance).endsWith(" km"));

        // Switching to the stop report and pressing enter again gives three rows; the second is
        // the 09:00 stop of 1 h 30 min.
        report.findViewById(R.id.stopping).performClick();
        report.findViewById(R.id.enter).performClick();
        ReportView stops = Robolectric.buildActivity(ReportView.class, nextStarted(report)).setup().get();
        assertEquals(stops.getString(R.string.text_stop_report), text(stops, R.id.report_title));
        rows = (ListView) stops.findViewById(R.id.list);
        assertEquals(3, rows.getAdapter().getCount());
        row = rows.getAdapter().getView(1, null, rows);
        assertEquals(yesterday + " 09:00:00", text(row, R.id.start_time));
        assertEquals("1 h 30 min", text(row, R.id.duration));
        assertEquals("City Centre, Main Square", text(row, R.id.address));

        // a reply without its reports closes the screen with an error
        ReportView broken = Robolectric.buildActivity(ReportView.class, new Intent().putExtra("reports", "{\"state\":0}")).setup().get();
        assertTrue(broken.isFinishing());
        assertEquals(broken.getString(R.string.get_report_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportRangeCheckEmptyResultAndCalendarLimit() {
        // Called only to sign in; the returned intent is not used because Report is built directly
        // for device 103.
        login(0, "fleetadmin", "admin2024");
        Report report = Robolectric.buildActivity(Report.class, new Intent().putExtra("DeviceID", 103)).setup().get();
        pickDay(report, R.id.endDateButton, -3); // before the start (two days ago)
        report.findViewById(R.id.enter).performClick();
        assertEquals(report.getString(R.string.date_error), ShadowToast.getTextOfLatestToast());
        pickDay(report, R.id.startDateButton, -4);
        report.findViewById(R.id.enter).performClick();
        waitFor(() -> report.getString(R.string.not_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(report).getNextStartedActivity());

        // "limit" days back at most, never after today
        Intent limited = new Intent(report, CalendarView.class).putExtra("limit", 5);
        assertEquals(StringHelper.dateFromToday(-5), pick(limited, -30).getStringExtra("Date"));
        assertEquals(StringHelper.dateFromToday(0), pick(limited, 3).getStringExtra("Date"));
    }

    // ---------------------------------------------------------------- helpers

    private static void sleep(long ms) {
        // An interrupt becomes an `AssertionError`, which fails the test and keeps the checked
        // exception out of test signatures.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Monitoring monitoring() {
        // Tab 2 of Main's `TabHost` hosts Monitoring.
        Main main = Robolectric.buildActivity(Main.class, login(0, "fleetadmin", "admin2024")).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        return (Monitoring) main.getCurrentActivity();
    }

    private static Home deviceHome(String plate, String password) {
        // Login type 1 signs in with a device plate instead of a user account.
        return Robolectric.buildActivity(Home.class, login(1, plate, password)).setup().get();
    }

    /** Taps the menu entry with that label and builds the activity it starts. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity menu, int label) {
        assertTrue(click(menu.getWindow().getDecorView(), menu.getString(label)));
        Intent intent = nextStarted(menu);
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search of the view tree: the first `TextView` whose text equals the label is
     * clicked, and the result of `performClick` is passed back. It returns false when nothing
     * matches.
     */
    private static boolean click(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the date button, picks the day in the CalendarView it opens and hands the result back. */
    private static String pickDay(Activity caller, int button, int days) {
        caller.findViewById(button).performClick();
        Intent toCalendar = nextStarted(caller);
        Intent result = pick(toCalendar, days);
        // `receiveResult` delivers the result to the caller as its activity result, and the caller
        // then writes the date onto the button.
        shadowOf(caller).receiveResult(toCalendar, Activity.RESULT_OK, result);
        return text(caller, button);
    }

    /**
     * This builds `CalendarView` from the caller's intent, sets the picker to today plus the given
     * days, and confirms. `CalendarView` may change the date, as its limit does, so the returned
     * intent holds the date it actually reported.
     */
    private static Intent pick(Intent toCalendar, int days) {
        CalendarView calendar = Robolectric.buildActivity(CalendarView.class, toCalendar).setup().get();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) calendar.findViewById(R.id.calendar_date_picker))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        calendar.findViewById(R.id.calendar_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
        return shadowOf(calendar).getResultIntent();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The map is found by its container id through the activity's fragment manager.
     */
    private static MapFragment map(Activity activity, int container) {
        return (MapFragment) activity.getFragmentManager().findFragmentById(container);
    }

    /**
     * The map's view holds the tiles as child 0 and the info window as child 1; `tap` relies on
     * the same layout.
     */
    private static TextView infoWindow(MapFragment map) {
        return (TextView) ((ViewGroup) map.getView()).getChildAt(1);
    }

    /** Pans the map onto the point and taps the middle of the map. */
    private static void tap(MapFragment map, double lat, double lng) {
        CameraUpdate update = new CameraUpdate();
        update.setTarget(new GeoPoint(lat, lng));
        update.setZoom(16);
        map.moveCamera(update);
        View tiles = ((ViewGroup) map.getView()).getChildAt(0);
        float x = tiles.getWidth() / 2f, y = tiles.getHeight() / 2f;
        tiles.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tiles.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The fix is stamped with the current time so it is not older than fixes already seen.
     */
    private static void simulateLocation(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
    }

    /** Asks the platform stand-in directly, as another client would. */
    private String ask(String method, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(platform.apiUrl() + "/" + method).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
