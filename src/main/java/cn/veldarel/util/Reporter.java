package cn.veldarel.util;

import android.content.Context;

import common.UserSession;

/**
 * Keeps the push token of this install in the session.
 */
public class Reporter {

    private final Context context;

    public Reporter(Context context) {
        this.context = context;
    }

    public void report(String token) {
        UserSession.getInstance(context).setToken(token);
    }
}
