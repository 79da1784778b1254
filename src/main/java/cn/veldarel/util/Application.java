package cn.veldarel.util;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.UserNode;

/**
 * The app's application object: open activities, the device list of the login and the user tree
 * shared by the screens.
 */
public class Application extends android.app.Application {

    public static boolean debug = false;

    /** Sent as LoginAPP with every login. */
    public static String loginApp = "dyugps2";

    /** DeviceList reloads its devices on resume when this is set. */
    public static boolean needRefresh = false;

    /** A history reply handed from DeviceHistory to DeviceHistoryView2. */
    public static String pendingDeviceJson;

    /** The user tree of a manager account, in display order and by user id. */
    public static List<UserNode> userList = new ArrayList<UserNode>();
    public static Map<Integer, UserNode> userMap = new HashMap<Integer, UserNode>();

    private static Application instance;

    private static JSONArray deviceArray = new JSONArray();

    private final List<Activity> activities = new ArrayList<Activity>();

    public Application() {
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** Finishes every open activity. */
    public void exit() {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    /** The last opened activity still running, or the application. */
    public Context getCurrentContext() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return this;
    }

    /** The devices of the login (GetDeviceList "arr"); empty before one is loaded. */
    public static JSONArray getDeviceArray() {
        return deviceArray;
    }

    /** Keeps the device array; the reply text it came from is not needed again. */
    public void setDeviceArray(JSONArray array, String raw) {
        deviceArray = array;
    }

    /** Forgets the data of the previous login. */
    public void resetState() {
        deviceArray = new JSONArray();
        userList = new ArrayList<UserNode>();
        userMap = new HashMap<Integer, UserNode>();
        pendingDeviceJson = null;
        needRefresh = false;
    }
}
