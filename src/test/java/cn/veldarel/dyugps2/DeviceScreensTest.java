/*
 * Robolectric tests that drive the warning list, user info, alarm settings and voice screens
 * against a local platform server, logging in first and then using waitFor to let the main-thread
 * answers arrive. openLink resolves deep links through the package manager, so the manifest's link
 * filters are checked as well as the activity itself. The helpers scroll lists, pull them down,
 * find voice bubbles as laid out, and read the voice adapter's player by reflection so playback
 * state can be asserted. The expected counts, names and texts come from the data file the server
 * loads.
 */
package cn.veldarel.dyugps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.veldarel.audio.MListView;
import cn.veldarel.dyugps2.activity.AlarmSet;
import cn.veldarel.dyugps2.activity.Audio;
import cn.veldarel.dyugps2.activity.BindPhoneAct;
import cn.veldarel.dyugps2.activity.DeviceMessage;
import cn.veldarel.dyugps2.activity.UserInfo;
import common.UserSession;
import platform.PlatformServer;
import voice.VoiceAdapter;

/** DeviceMessage, UserInfo, AlarmSet and Audio. */
public class DeviceScreensTest extends PlatformTest {

    @Test
    public void warningsPageOnScrollRefreshAndDeleteByLongPress() {
        login(0, "fleetadmin", "admin2024"); // current device 101
        // Opening device 102 first shows that a link's objId picks the device, not the logged-in
        // user's current one.
        DeviceMessage van = openLink("dyugps2://message?objId=102", DeviceMessage.class).get();
        ListView vanList = van.findViewById(R.id.list_messages);
        waitFor(() -> vanList.getAdapter().getCount() == 3);
        assertEquals("Van 02", rowText(vanList, 0, R.id.message_title));

        DeviceMessage messages = openLink("dyugps2://message?objId=101", DeviceMessage.class).get();
        ListView list = messages.findViewById(R.id.list_messages);
        // The first page holds 30 messages; reaching the end of the list asks for the next page,
        // which adds 4 more for 34 in all.
        waitFor(() -> list.getAdapter().getCount() == 30);
        assertEquals("Left the zone", rowText(list, 0, R.id.message_content)); // newest first
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 34);

        // Refresh empties the adapter and notifies the list straight away; the second click
        // replaces the first request, so only one page of 30 may arrive.
        messages.findViewById(R.id.btn_refresh).performClick();
        assertEquals(0, list.getCount()); // the list view is told at once
        messages.findViewById(R.id.btn_refresh).performClick(); // again, page 1 still on its way
        waitFor(() -> list.getAdapter().getCount() == 30);
        // settle gives a late answer to the replaced request 500 ms to land; it would push the
        // count above 30.
        settle();
        assertEquals(30, list.getAdapter().getCount()); // the replaced request adds nothing

        // Long-press the newest row, confirm it, then run just one task so the delete is sent but
        // its answer is not yet handled.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the confirm's click handler sends the delete
        // A second long press while the delete is in flight only opens a dialog that is never
        // confirmed, so the count drops by exactly one, to 29.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, 3); // before the reply
        waitFor(() -> list.getAdapter().getCount() == 29);
        assertEquals("Overspeed", rowText(list, 0, R.id.message_content)); // the confirmed row went
        // After a refresh the server no longer returns the deleted message, and the next page
        // brings 3 rather than 4, giving 33.
        messages.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> list.getAdapter().getCount() == 30);
        assertEquals("Overspeed", rowText(list, 0, R.id.message_content)); // the stand-in dropped it
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 33);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void userInfoShowsProfileAndOpensPhoneBinding() {
        login(0, "fleetadmin", "admin2024");
        // The zh-rCN locale checks that the profile texts appear as the server sent them, not as
        // translated strings.
        UserInfo info = Robolectric.buildActivity(UserInfo.class).setup().get();
        waitFor(() -> "Fleet Admin".equals(text(info, R.id.userName)));
        assertEquals("fleetadmin", text(info, R.id.loginName));
        assertEquals("Sam Lee", text(info, R.id.contactMan));
        assertEquals("sam@fleet.example", text(info, R.id.email));
        assertEquals("13800000001", text(info, R.id.gaPhone));
        info.findViewById(R.id.gaphoneSetting).performClick();
        // The phone-binding screen is started with ID 1 and TypeID 0.
        Intent toBind = nextStarted(info);
        assertEquals(BindPhoneAct.class.getName(), toBind.getComponent().getClassName());
        assertEquals(1, toBind.getIntExtra("ID", -1));
        assertEquals(0, toBind.getIntExtra("TypeID", -1));
    }

    @Test
    public void alarmSwitchesAreSentInOrderAndKeptOnlyOnSuccess() throws Exception {
        login(0, "fleetadmin", "admin2024");
        AlarmSet alarm = Robolectric.buildActivity(AlarmSet.class).setup().get();
        CheckBox first = alarm.findViewById(R.id.alert_1);
        // The first alert starts checked from the switches the session loaded at login.
        assertTrue(first.isChecked());
        // Unchecking sends the change; only after the success toast does the session show the
        // first alert off while the other switches stay on.
        first.performClick();
        waitFor(() -> text(R.string.str_alarm_setting_success).equals(ShadowToast.getTextOfLatestToast()));
        UserSession session = UserSession.getInstance(alarm);
        assertFalse(session.isFirstAlertEnabled());
        assertTrue(session.isAlarmEnabled() && session.isSecondAlertEnabled());

        // Logging in again reloads the switches from the server, so both the session and a newly
        // built screen still have the first alert off.
        login(0, "fleetadmin", "admin2024"); // the stand-in stored 1-0-1-...
        assertFalse(session.isFirstAlertEnabled());
        alarm = Robolectric.buildActivity(AlarmSet.class).setup().get();
        assertFalse(((CheckBox) alarm.findViewById(R.id.alert_1)).isChecked());

        platform.stop(); // no answer: the session keeps the switches
        platform = PlatformServer.start(0, new File("stubs/platform-data.json"));
        CheckBox enable = alarm.findViewById(R.id.alarm_enable_box);
        // With the original server stopped, the master switch greys out the second alert at once,
        // but no success answer arrives, so after settle the session still has the alarm and
        // second alert on.
        enable.performClick();
        assertFalse(((CheckBox) alarm.findViewById(R.id.alert_2)).isEnabled());
        settle();
        assertTrue(session.isAlarmEnabled() && session.isSecondAlertEnabled());
    }

    @Test
    public void audioListsPlaysRecordsPollsAndDeletesVoices() throws Exception {
        login(0, "fleetadmin", "admin2024"); // device 101 records on a timer (isXm)
        ActivityController<Audio> controller = openLink("dyugps2://audio?objId=101", Audio.class);
        Audio audio = controller.get();
        MListView list = audio.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 5); // header + voices 1, 2, 4, 6
        // List position 3 is voice 4, since position 0 is the header.
        assertEquals("\u25B6 60" + text(R.string.str_second), bubble(list, 3).getText().toString());

        pullDown(list); // older page: there is none
        waitFor(() -> text(R.string.str_no_data).equals(ShadowToast.getTextOfLatestToast()));

        String path = "http://127.0.0.1:" + platform.port() + "/voice/6.wav";
        // Gives the shadow player a 500 ms duration and no preparation delay for this path, so
        // idling the main looper prepares it and onPrepared starts playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
        // Position 4 is voice 6, the path registered above.
        bubble(list, 4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = player(audio);
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        audio.findViewById(R.id.txt_more_btn).performClick();
        AlertDialog record = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) ((ViewGroup) shadowOf(record).getView()).getChildAt(0)).setSelection(1);
        record.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.string.str_command_sent).equals(ShadowToast.getTextOfLatestToast())); // SREC 60
        waitFor(() -> list.getAdapter().getCount() == 6); // GetVoiceNew brings the new recording
        assertEquals("\u25B6 60" + text(R.string.str_second), bubble(list, 5).getText().toString());

        // The long press lands on the bubble, which hands it to the list's long-press listener,
        // which asks for confirmation before deleting voice 1.
        bubble(list, 1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 5);
        // Voice 2 moves up to position 1, so its length of 8 now shows there.
        assertEquals("\u25B6 8" + text(R.string.str_second), bubble(list, 1).getText().toString()); // voice 1 gone

        // Destroying the screen must release the player, which leaves the adapter's player field
        // null.
        controller.pause().stop().destroy();
        assertEquals(null, player(audio));
    }

    @Test
    public void recordingCommandIsRefusedOrPolledUntilSilence() {
        login(1, "Van 02", "pass102"); // no voice: REC refused (-3)
        ActivityController<Audio> van = Robolectric.buildActivity(Audio.class).setup();
        van.get().findViewById(R.id.txt_more_btn).performClick();
        // Confirms the record dialog with its default selection, which this device refuses.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.string.str_send_error3).equals(ShadowToast.getTextOfLatestToast()));
        van.pause().stop().destroy();

        login(1, "Car 03", "pass103"); // offline: REC sent, never answered
        // The DeviceID extra selects device 103 for the voice screen.
        ActivityController<Audio> controller = Robolectric.buildActivity(Audio.class,
                new Intent().putExtra("DeviceID", 103)).setup();
        Audio car = controller.get();
        MListView list = car.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 2); // header + voice 5
        car.findViewById(R.id.txt_more_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The command is sent but the device never answers, so the screen ends with the timeout
        // toast.
        waitFor(() -> text(R.string.str_timeout).equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().stop().destroy();
    }

    // ---------------------------------------------------------------- helpers

    /** Resolves a VIEW link as the system would, then starts what it resolves to. */
    private static <T extends Activity> ActivityController<T> openLink(String link, Class<T> expected) {
        // A BROWSABLE VIEW intent resolves only through an intent filter, so this checks that the
        // link is routed to the expected activity.
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull(target);
        assertEquals(expected.getName(), target.activityInfo.name);
        // Once resolved, the intent is made explicit so the activity controller builds that
        // activity with the link as its intent.
        view.setClassName(app, target.activityInfo.name);
        return Robolectric.buildActivity(expected, view).setup();
    }

    private static void settle() {
        // Waits 500 ms of wall-clock time through waitFor, so queued work and late replies get a
        // chance to run.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a fresh row with no recycled view, so the adapter's data can be read whether or
        // not the row is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Shows the last row and ends the scroll there, as a fling to the bottom does. */
    private static void scrollToEnd(ListView list) {
        // Selecting the last row and idling lays it out; the scroll listener is then called
        // directly with the idle state, which a real fling would end with.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The bubble of list position (header = 0) as laid out on screen. */
    private static TextView bubble(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Child indexes count from the first visible row, and child 1 of a voice row is the bubble
        // because the time label is added before it.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return (TextView) ((ViewGroup) row).getChildAt(1);
    }

    /** A finger dragging down from the top of the list. */
    private static void pullDown(MListView list) {
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A drag from y 10 to y 400, 390 px straight down, ending with a lift after 100 ms.
        long t = System.currentTimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 100, 400, 0));
    }

    private static MediaPlayer player(Audio audio) throws Exception {
        // Reads Audio's private adapter, then that adapter's private player, which is null when
        // nothing is playing.
        Field adapterField = Audio.class.getDeclaredField("adapter");
        adapterField.setAccessible(true);
        Field playerField = VoiceAdapter.class.getDeclaredField("player");
        playerField.setAccessible(true);
        return (MediaPlayer) playerField.get(adapterField.get(audio));
    }
}
