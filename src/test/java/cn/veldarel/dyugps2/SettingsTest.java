package cn.veldarel.dyugps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.veldarel.dyugps2.activity.BindPhoneAct;
import cn.veldarel.dyugps2.activity.DeviceInfo;
import cn.veldarel.dyugps2.activity.Password;
import cn.veldarel.dyugps2.activity.Setting;
import cn.veldarel.dyugps2.activity.Setting2;
import cn.veldarel.dyugps2.activity.SettingRecord;
import common.UserSession;

/** Setting, Setting2, SettingRecord, DeviceInfo and BindPhoneAct. */
public class SettingsTest extends PlatformTest {

    @Test
    public void onlineDeviceCarriesOutCommandWithCurrentValueAndRecordListsIt() {
        login(0, "fleetadmin", "admin2024"); // current device 101, model 920
        Setting setting = open(Setting.class);
        ListView list = setting.findViewById(R.id.list);
        // Row positions depend on the device model, so these checks pin which command each later
        // index opens.
        assertEquals(text(R.string.cmd_work_mode), rowTitle(list, 0));
        assertEquals(text(R.string.text_info), rowTitle(list, 6));
        assertEquals(text(R.string.text_resettings), rowTitle(list, 7));

        AlertDialog dialog = openPrefilled(list, 0, "60"); // GetDeviceSetInfo: WTWDZNDWMS 1-60
        firstEdit(dialog).setText("90");
        // The typed 90 reaches the platform as the parameter 1-90, as the record row below shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.cmd_success);
        // The sending dialog was shown for the command and is closed again once the reply arrives.
        Dialog progress = progressDialog();
        assertNotNull(progress);
        assertFalse(progress.isShowing());

        setting.findViewById(R.id.record).performClick();
        // The record button starts SettingRecord, which is then built from the very Intent that
        // Setting started.
        SettingRecord record = Robolectric.buildActivity(SettingRecord.class, nextStarted(setting)).setup().get();
        ListView rows = record.findViewById(R.id.listView);
        // Three commands for this device once the new one is added.
        waitFor(() -> rows.getAdapter().getCount() == 3);
        record.findViewById(R.id.refresh).performClick();
        assertEquals(0, rows.getCount()); // the list view is told at once
        // A refresh clears the list first, so this waits until the rows are loaded again.
        waitFor(() -> rows.getAdapter().getCount() == 3);
        // GetCommandList walks the commands from last to first, so the command just sent is row 0.
        // Its commandName is the type and the parameter joined by a space. The reply from an
        // online device is type=param OK, so WTWDZNDWMS with 1-90 gives WTWDZNDWMS=1-90 OK.
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("WTWDZNDWMS 1-90", textOf(newest, R.id.commandName));
        assertEquals(text(R.string.opreate_already_done), textOf(newest, R.id.status));
        assertEquals("WTWDZNDWMS=1-90 OK", textOf(newest, R.id.responseText));
    }

    @Test
    public void offlineDeviceRefusesBadInputAndReportsSilence() {
        login(1, "Car 03", "pass103"); // device 103, model 910, offline
        Setting setting = open(Setting.class);
        ListView list = setting.findViewById(R.id.list);
        assertEquals(text(R.string.cmd_speed_limit), rowTitle(list, 5));

        // speed limit: pre-filled, sent as typed; the platform refuses an empty number (-5)
        AlertDialog speed = openPrefilled(list, 5, "90");
        firstEdit(speed).setText("");
        speed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.cmd_err_param);
        // Null means no sending dialog was shown at any point: the refusal came back before one
        // opened.
        assertNull(progressDialog());

        // GPS interval: the dialog itself refuses a value outside 10..3600 and stays open
        AlertDialog interval = openItem(list, 4);
        firstEdit(interval).setText("5");
        interval.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.input_invalid);
        assertTrue(interval.isShowing());

        firstEdit(interval).setText("120");
        interval.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An offline device's command is stored as unanswered, and GetResponse keeps reporting
        // isResponse 0 for it.
        waitForToast(R.string.cmd_no_answer); // after three unanswered GetResponse polls
        assertFalse(interval.isShowing());
        assertFalse(progressDialog().isShowing());
    }

    @Test
    public void refusedCommandShowsItsMessageAndFixedItemsOpenTheirScreens() {
        // For -4 to come back, this device must first pass the earlier checks in sendCommand: it
        // must be known, its sendCommand must not start with 0, and the command type must be
        // supported.
        login(1, "Van 02", "pass102"); // device 102, model 941, service expired
        Setting setting = open(Setting.class);
        ListView list = setting.findViewById(R.id.list);
        assertEquals(text(R.string.cmd_query_version), rowTitle(list, 3));
        openItem(list, 3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.cmd_err_expired);
        // The expiry refusal comes back before any sending dialog opens.
        assertNull(progressDialog());

        // Rows 6 and 7 start screens instead of opening a dialog.
        clickItem(list, 6);
        assertEquals(DeviceInfo.class.getName(), nextStarted(setting).getComponent().getClassName());
        clickItem(list, 7);
        assertEquals(Password.class.getName(), nextStarted(setting).getComponent().getClassName());
    }

    @Test
    public void sensorAlarmSendsTheLevelItHoldsAndModeValueRefusesKeypadSigns() {
        login(1, "Sensor 06", "pass106"); // model 940
        ListView list = open(Setting.class).findViewById(R.id.list);
        AlertDialog alarm = openItem(list, 2);
        ((Spinner) ((ViewGroup) shadowOf(alarm).getView()).getChildAt(0)).setSelection(1); // on
        alarm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // lastCall stays null until the method has been called at least once, so waitFor keeps
        // polling until the command is sent.
        waitFor(() -> platform.lastCall("SendCommandByAPP"));
        // Paramter is spelled here exactly as the app sends it and the platform reads it.
        assertEquals("ON,2", platform.lastCall("SendCommandByAPP").get("Paramter"));

        // The first login is still held by the UserSession instance. Auto-login is switched off
        // before a second login in the same test.
        UserSession.getInstance(RuntimeEnvironment.getApplication()).setAutoLogin(false);
        login(1, "Tracker 07", "pass107"); // model 960
        AlertDialog mode = openItem(open(Setting.class).findViewById(R.id.list), 0);
        // The dialog refuses the asterisk itself, without sending anything.
        firstEdit(mode).setText("12*");
        mode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.input_invalid);
    }

    @Test
    public void setting2ListsArmAndDisarmAndSendsThem() {
        login(1, "Bike 04", "pass104"); // device 104, model 900
        Setting setting = open(Setting.class);
        ListView list = setting.findViewById(R.id.list);
        assertEquals(text(R.string.cmd_defence), rowTitle(list, 0));
        // On this model, row 0 starts Setting2 instead of opening a dialog.
        clickItem(list, 0);
        Setting2 setting2 = Robolectric.buildActivity(Setting2.class, nextStarted(setting)).setup().get();
        assertEquals(text(R.string.text_power_saveing), ((TextView) setting2.findViewById(R.id.title)).getText().toString());
        ListView items = setting2.findViewById(R.id.list);
        assertEquals(2, items.getAdapter().getCount());
        assertEquals(text(R.string.cmd_arm), rowTitle(items, 0));
        openItem(items, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.cmd_success);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void deviceInfoLoadsSavesThroughUpdateDevice2AndBindsPhone() {
        login(0, "fleetadmin", "admin2024"); // new201710 = new201803 = 1
        DeviceInfo info = open(DeviceInfo.class);
        // The name appears only after GetDeviceDetail has answered.
        waitFor(() -> "Truck 01".equals(textOf(info, R.id.device_info_name)));
        assertEquals("358899050012101", textOf(info, R.id.device_info_sn));
        assertEquals(View.VISIBLE, info.findViewById(R.id.device_info_desc).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.device_info_ga).getVisibility());

        // The first click switches to edit mode and the second click saves.
        info.findViewById(R.id.device_info_edit).performClick();
        ((EditText) info.findViewById(R.id.device_info_name_edit)).setText(" Truck 01A ");
        ((EditText) info.findViewById(R.id.device_info_car_desc_edit)).setText("Night shift");
        info.findViewById(R.id.device_info_edit).performClick();
        waitForToast(R.string.app_msg_save_device_success);
        // The padded " Truck 01A " is shown trimmed, and the edit field is hidden again.
        assertEquals("Truck 01A", textOf(info, R.id.device_info_name));
        assertEquals(View.GONE, info.findViewById(R.id.device_info_name_edit).getVisibility());

        DeviceInfo again = open(DeviceInfo.class); // the platform kept name and description
        waitFor(() -> "Truck 01A".equals(textOf(again, R.id.device_info_name)));
        assertEquals("Night shift", textOf(again, R.id.device_info_car_desc));

        // The ga row starts BindPhoneAct for the current device, 101, with TypeID 1 meaning a
        // device.
        again.findViewById(R.id.device_info_ga).performClick();
        Intent toBind = nextStarted(again);
        assertEquals(BindPhoneAct.class.getName(), toBind.getComponent().getClassName());
        assertEquals(101, toBind.getIntExtra("ID", 0));
        assertEquals(1, toBind.getIntExtra("TypeID", 0));
        BindPhoneAct bind = Robolectric.buildActivity(BindPhoneAct.class, toBind).setup().get();
        ((EditText) bind.findViewById(R.id.bind_phone_number)).setText("13912345678");
        bind.findViewById(R.id.bind_phone_ok).performClick();
        waitForToast(R.string.bind_phone_success);
        assertTrue(bind.isFinishing());
        // A freshly opened screen reads gaPhone again, which BindPhone stored on the device.
        DeviceInfo third = open(DeviceInfo.class);
        waitFor(() -> "13912345678".equals(textOf(third, R.id.device_info_gaphone)));
    }

    @Test
    public void expiredDeviceIsNotSavedAndBadPhoneIsRefused() {
        login(0, "north", "north2024"); // device 102 (expired), plain UpdateDevice
        DeviceInfo info = open(DeviceInfo.class);
        waitFor(() -> "Van 02".equals(textOf(info, R.id.device_info_name)));
        assertEquals(View.GONE, info.findViewById(R.id.device_info_desc).getVisibility());
        info.findViewById(R.id.device_info_edit).performClick();
        ((EditText) info.findViewById(R.id.device_info_name_edit)).setText("Van 2B");
        info.findViewById(R.id.device_info_edit).performClick();
        // For an expired device, updateDevice returns 2003 before it applies any field, so the
        // stored name stays Van 02.
        waitForToast(R.string.app_msg_bind_expired);
        // After a refused save, the screen stays in edit mode.
        assertEquals(View.VISIBLE, info.findViewById(R.id.device_info_name_edit).getVisibility());
        assertEquals("Van 02", textOf(info, R.id.device_info_name));

        // BindPhoneAct is built directly with device extras, without going through DeviceInfo.
        BindPhoneAct bind = Robolectric.buildActivity(BindPhoneAct.class,
                new Intent().putExtra("ID", 102).putExtra("TypeID", 1)).setup().get();
        bind.findViewById(R.id.bind_phone_ok).performClick();
        // The empty number is refused on the screen at once, so the latest toast is read with no
        // wait.
        assertEquals(text(R.string.bind_phone_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) bind.findViewById(R.id.bind_phone_number)).setText("12ab");
        bind.findViewById(R.id.bind_phone_ok).performClick();
        waitForToast(R.string.bind_phone_invalid);
        // A refused number leaves the screen open.
        assertFalse(bind.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private static <T extends Activity> T open(Class<T> screen) {
        // Names the screen class explicitly and runs it through setup, which creates, starts and
        // resumes it.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void waitForToast(int id) {
        waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String textOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String rowTitle(ListView list, int position) {
        // Builds a new row view from the adapter instead of reading an on-screen child, so rows
        // that are not laid out can still be checked.
        return textOf(list.getAdapter().getView(position, null, list), R.id.item_title);
    }

    private static void clickItem(ListView list, int position) {
        // Passes the built row view and uses the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static AlertDialog openItem(ListView list, int position) {
        clickItem(list, position);
        // The click must have shown an AlertDialog; this takes the latest one Robolectric
        // recorded.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Opens the item's dialog once it shows the device's current value (GetDeviceSetInfo has answered). */
    private static AlertDialog openPrefilled(ListView list, int position, String value) {
        // Each poll clicks the row again. While the edit does not yet hold the value (before
        // GetDeviceSetInfo answers, for example, it is not 60), the dialog is dismissed and null
        // is returned, so waitFor runs the looper and tries again.
        return waitFor(() -> {
            AlertDialog dialog = openItem(list, position);
            if (value.equals(firstEdit(dialog).getText().toString())) return dialog;
            dialog.dismiss();
            return null;
        });
    }

    private static EditText firstEdit(AlertDialog dialog) {
        return findEdit((ViewGroup) shadowOf(dialog).getView());
    }

    /**
     * Depth-first in child order. It returns the first EditText found, or null when the group has
     * none.
     */
    private static EditText findEdit(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
            if (child instanceof ViewGroup) {
                EditText found = findEdit((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The helper's "sending" dialog, if one was shown. */
    private static Dialog progressDialog() {
        // Scans every dialog shown so far in the test, including ones closed since, which the
        // isShowing checks on the result rely on. It picks the first dialog whose loading_message
        // reads cmd_sending.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.loading_message);
            if (message != null && text(R.string.cmd_sending).equals(message.getText().toString())) return dialog;
        }
        return null;
    }
}
