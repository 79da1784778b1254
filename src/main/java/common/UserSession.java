/*
 * Stores the login session, the current user and device, and assorted flags in one private
 * SharedPreferences file, using typed getters and setters. Every accessor goes through the private
 * get/put helpers, which read with a per-key default and commit each write straight away.
 * getInstance keeps one cached object and rebuilds it when the application context differs by
 * reference. Several values have only a setter here (command, voice, key, pay flags, ad flag), and
 * keepAlertService has only a getter.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login session and user choices, kept in SharedPreferences so they survive restarts.
 */
public class UserSession {

    /**
     * All values live in this file, so renaming it starts every value over from its default.
     */
    private static final String PREFS_NAME = "user_session";

    private static final String KEY_LOGIN_TYPE = "loginType";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_LOGIN_USER_ID = "loginUserId";
    private static final String KEY_ROLE = "role";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_DEVICE_NAME = "deviceName";
    private static final String KEY_MODEL = "model";
    private static final String KEY_SEND_COMMAND = "sendCommand";
    private static final String KEY_XM = "xm";
    private static final String KEY_VOICE = "voice";
    private static final String KEY_VIP = "vip";
    private static final String KEY_VIP_ADDRESS = "vipAddress";
    private static final String KEY_VIP_UPLOAD = "vipUpload";
    private static final String KEY_TIME_ZONE = "timeZone";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_REMEMBER_PASSWORD = "rememberPassword";
    private static final String KEY_AUTO_LOGIN = "autoLogin";
    private static final String KEY_SERVER = "server";
    private static final String KEY_SERVER_PATH = "serverPath";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LOGGED_IN = "loggedIn";
    private static final String KEY_KEEP_ALERT_SERVICE = "keepAlertService";
    private static final String KEY_LOCATION_ALLOWED = "locationAllowed";
    private static final String KEY_LOCATION_PROMPTED = "locationPrompted";
    private static final String KEY_FIRST_WARN = "firstWarn";
    private static final String KEY_SECOND_WARN = "secondWarn";
    private static final String KEY_THIRD_WARN = "thirdWarn";
    private static final String KEY_NEW201710 = "new201710";
    private static final String KEY_NEW201803 = "new201803";
    private static final String KEY_KEY2018 = "key2018";
    private static final String KEY_FK_URL = "fkUrl";
    private static final String KEY_HAS_FK_URL = "hasFkUrl";
    private static final String KEY_PAY = "pay";
    private static final String KEY_PAY2 = "pay2";
    private static final String KEY_SHOW_AD = "showAd";

    /**
     * The cached session. It is replaced whenever getInstance receives a different application
     * context.
     */
    private static UserSession instance;

    private final Context context;
    private final SharedPreferences prefs;

    private UserSession(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One session per application context; a new application context (as in tests) gets a new one.
     */
    public static synchronized UserSession getInstance(Context ctx) {
        // Falls back to the given context when it has no application context, which happens with
        // some test contexts.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Compares by reference, so only the very same context object reuses the cached instance.
        if (instance == null || instance.context != app) {
            instance = new UserSession(app);
        }
        return instance;
    }

    private int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    private void putInt(String key, int value) {
        // commit() writes synchronously on the calling thread before returning. Its boolean result
        // is ignored, so a failed write goes unnoticed. The same applies to putString and
        // putBoolean.
        prefs.edit().putInt(key, value).commit();
    }

    private String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    private boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    // Login type: 0 = user account, 1 = device (plate) login

    public int getLoginType() {
        // An unset value reads as 0, the user-account login.
        return getInt(KEY_LOGIN_TYPE, 0);
    }

    public void setLoginType(int loginType) {
        putInt(KEY_LOGIN_TYPE, loginType);
    }

    // Current user (the one whose devices are shown; managers can switch it in UserList)

    public int getUserId() {
        // Reads 0 until a user id has been stored.
        return getInt(KEY_USER_ID, 0);
    }

    public void setUserId(int userId) {
        putInt(KEY_USER_ID, userId);
    }

    // The account that logged in

    public int getLoginUserId() {
        return getInt(KEY_LOGIN_USER_ID, 0);
    }

    public void setLoginUserId(int loginUserId) {
        putInt(KEY_LOGIN_USER_ID, loginUserId);
    }

    // Account role: 1 = manager

    public int getUserType() {
        // The role is stored under the "role" key, although these accessors are named for the user
        // type.
        return getInt(KEY_ROLE, 0);
    }

    public void setUserType(int userType) {
        putInt(KEY_ROLE, userType);
    }

    // Current device

    public int getDeviceId() {
        return getInt(KEY_DEVICE_ID, 0);
    }

    public void setDeviceId(int deviceId) {
        putInt(KEY_DEVICE_ID, deviceId);
    }

    public String getDeviceName() {
        // An unset name reads as an empty string, not null. The other string getters behave the
        // same way.
        return getString(KEY_DEVICE_NAME, "");
    }

    public void setDeviceName(String deviceName) {
        putString(KEY_DEVICE_NAME, deviceName);
    }

    public int getModel() {
        return getInt(KEY_MODEL, 0);
    }

    public void setModel(int model) {
        putInt(KEY_MODEL, model);
    }

    public void setSendCommand(String sendCommand) {
        putString(KEY_SEND_COMMAND, sendCommand);
    }

    public boolean isTimedRecordingSupported() {
        // Backed by the "xm" key. It stays false until a device sets it.
        return getBoolean(KEY_XM, false);
    }

    public void setTimedRecordingSupported(boolean supported) {
        putBoolean(KEY_XM, supported);
    }

    public void setVoice(boolean voice) {
        putBoolean(KEY_VOICE, voice);
    }

    public boolean isVip() {
        return getBoolean(KEY_VIP, false);
    }

    public void setVip(boolean vip) {
        putBoolean(KEY_VIP, vip);
    }

    public int getVipAddress() {
        return getInt(KEY_VIP_ADDRESS, 0);
    }

    public void setVipAddress(int vipAddress) {
        putInt(KEY_VIP_ADDRESS, vipAddress);
    }

    /** Tracking refresh interval of a VIP device, in seconds. */
    public int getRefreshInterval() {
        // Falls back to 15 seconds when no interval has been stored.
        return getInt(KEY_VIP_UPLOAD, 15);
    }

    public void setRefreshInterval(int seconds) {
        putInt(KEY_VIP_UPLOAD, seconds);
    }

    // Account settings

    public String getTimeZone() {
        return getString(KEY_TIME_ZONE, "");
    }

    public void setTimeZone(String timeZone) {
        putString(KEY_TIME_ZONE, timeZone);
    }

    /** 0 = not chosen yet, 1 = English, 2 = Chinese. */
    public int getLanguage() {
        // Starts at 0, so callers can detect that no language has been chosen yet.
        return getInt(KEY_LANGUAGE, 0);
    }

    public void setLanguage(int language) {
        putInt(KEY_LANGUAGE, language);
    }

    public String getUserName() {
        return getString(KEY_USER_NAME, "");
    }

    public void setUserName(String userName) {
        putString(KEY_USER_NAME, userName);
    }

    public String getPassword() {
        // Returns exactly what setPassword last stored, whatever the remember flag says.
        return getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    public boolean isRememberPassword() {
        return getBoolean(KEY_REMEMBER_PASSWORD, false);
    }

    public void setRememberPassword(boolean remember) {
        putBoolean(KEY_REMEMBER_PASSWORD, remember);
    }

    public boolean isAutoLogin() {
        return getBoolean(KEY_AUTO_LOGIN, false);
    }

    public void setAutoLogin(boolean autoLogin) {
        putBoolean(KEY_AUTO_LOGIN, autoLogin);
    }

    /** The server name typed on the login screen. */
    public String getServer() {
        return getString(KEY_SERVER, "");
    }

    public void setServer(String server) {
        putString(KEY_SERVER, server);
    }

    /** The API base URL the server's getapp.aspx answered; ServerRequest posts below it. */
    public String getServerPath() {
        // Empty until a server path is stored, so requests built on it have no base URL until
        // then.
        return getString(KEY_SERVER_PATH, "");
    }

    public void setServerPath(String serverPath) {
        putString(KEY_SERVER_PATH, serverPath);
    }

    public String getPushToken() {
        // Reads the same "token" key that setToken writes.
        return getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        putString(KEY_TOKEN, token);
    }

    public boolean isLoggedIn() {
        return getBoolean(KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean(KEY_LOGGED_IN, loggedIn);
    }

    /** Keep the Alert service running after exit; nothing turns it on. */
    public boolean isKeepAlertService() {
        // This class has no setter for this key, so it reads false unless the key is written by
        // some other means.
        return getBoolean(KEY_KEEP_ALERT_SERVICE, false);
    }

    public boolean isLocationAllowed() {
        return getBoolean(KEY_LOCATION_ALLOWED, false);
    }

    public void setLocationAllowed(boolean allowed) {
        putBoolean(KEY_LOCATION_ALLOWED, allowed);
    }

    public boolean isLocationPrompted() {
        return getBoolean(KEY_LOCATION_PROMPTED, false);
    }

    public void setLocationPrompted(boolean prompted) {
        putBoolean(KEY_LOCATION_PROMPTED, prompted);
    }

    // Alarm switches, in the order of the login reply's warnStr and of SetWarn

    public boolean isAlarmEnabled() {
        // All three alarm switches default to true, so alerts are on until the user turns them
        // off. The method names are off by one from the key names: this one uses the first key,
        // isFirstAlertEnabled the second and isSecondAlertEnabled the third.
        return getBoolean(KEY_FIRST_WARN, true);
    }

    public void setAlarmEnabled(boolean enabled) {
        putBoolean(KEY_FIRST_WARN, enabled);
    }

    public boolean isFirstAlertEnabled() {
        return getBoolean(KEY_SECOND_WARN, true);
    }

    public void setFirstAlertEnabled(boolean enabled) {
        putBoolean(KEY_SECOND_WARN, enabled);
    }

    public boolean isSecondAlertEnabled() {
        return getBoolean(KEY_THIRD_WARN, true);
    }

    public void setSecondAlertEnabled(boolean enabled) {
        putBoolean(KEY_THIRD_WARN, enabled);
    }

    // Server feature flags from the login reply

    public int getGaEnabled() {
        // Stored as an int flag and read as 0 when the login reply never set it. getApiVersion
        // works the same way with its own key.
        return getInt(KEY_NEW201710, 0);
    }

    public void setGaEnabled(int value) {
        putInt(KEY_NEW201710, value);
    }

    public int getApiVersion() {
        return getInt(KEY_NEW201803, 0);
    }

    public void setApiVersion(int value) {
        putInt(KEY_NEW201803, value);
    }

    public void setKey2018(String key) {
        putString(KEY_KEY2018, key);
    }

    public String getFkUrl() {
        return getString(KEY_FK_URL, "");
    }

    public void setFkUrl(String fkUrl) {
        putString(KEY_FK_URL, fkUrl);
    }

    /**
     * Kept as a separate flag, so it does not depend on whether getFkUrl() is empty.
     */
    public boolean hasFkUrl() {
        return getBoolean(KEY_HAS_FK_URL, false);
    }

    public void setHasFkUrl(boolean hasFkUrl) {
        putBoolean(KEY_HAS_FK_URL, hasFkUrl);
    }

    public void setPay(boolean pay) {
        putBoolean(KEY_PAY, pay);
    }

    public void setPay2(boolean pay2) {
        putBoolean(KEY_PAY2, pay2);
    }

    public void setShowAd(boolean showAd) {
        putBoolean(KEY_SHOW_AD, showAd);
    }
}
