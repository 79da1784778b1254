package cn.veldarel.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import cn.veldarel.dyugps2.R;
import common.UserSession;

/**
 * Calls one method of the platform: POSTs the parameters form-encoded (UTF-8) to BASE/method,
 * where BASE is the session's server path or the URL given to the constructor. The call runs on
 * a background thread, with an optional loading dialog while it is pending; the trimmed reply
 * body goes to the listener on the main thread together with the method name and request id.
 * <p>
 * On failure (no connection, timeout, HTTP error status, bad URL) the dialog is closed, the
 * error is logged and the listener is NOT called.
 */
public class ServerRequest {

    private static final String TAG = "ServerRequest";

    public interface ResponseListener {
        void onResponse(String method, int requestId, String result);
    }

    private final Context context;
    private final String url;
    private final int requestId;
    private final String loadingText;
    private final String method;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ResponseListener listener;
    private ProgressDialog progressDialog;

    public ServerRequest(Context context, int requestId, boolean showLoading, String method) {
        this(context, null, requestId, loadingText(context, showLoading), method);
    }

    // The trailing flag some list requests pass (here and below) has no use that the callers tell:
    // it is accepted and ignored.
    public ServerRequest(Context context, int requestId, boolean showLoading, String method, boolean flag) {
        this(context, null, requestId, loadingText(context, showLoading), method);
    }

    public ServerRequest(Context context, int requestId, String loadingText, String method) {
        this(context, null, requestId, loadingText, method);
    }

    public ServerRequest(Context context, int requestId, String loadingText, String method, boolean flag) {
        this(context, null, requestId, loadingText, method);
    }

    public ServerRequest(Context context, String url, int requestId, boolean showLoading, String method) {
        this(context, url, requestId, loadingText(context, showLoading), method);
    }

    private ServerRequest(Context context, String url, int requestId, String loadingText, String method) {
        this.context = context;
        this.url = url;
        this.requestId = requestId;
        this.loadingText = loadingText;
        this.method = method;
    }

    private static String loadingText(Context context, boolean showLoading) {
        return showLoading ? context.getString(R.string.str_loading) : null;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void send(final Map<String, Object> params) {
        final String address = (url != null ? url : UserSession.getInstance(context).getServerPath().trim())
                + "/" + method;
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = post(address, params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (result != null && listener != null) {
                            listener.onResponse(method, requestId, result);
                        }
                    }
                });
            }
        }).start();
    }

    /** The trimmed reply body, or null on failure. */
    private static String post(String address, Map<String, Object> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    Object value = entry.getValue();
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
                }
            }
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (reply.length() > 0) {
                    reply.append('\n');
                }
                reply.append(line);
            }
            reader.close();
            return reply.toString().trim();
        } catch (Exception e) {
            Log.w(TAG, address + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void showLoading() {
        if (loadingText == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(loadingText);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the activity's window is already gone
            }
        }
        progressDialog = null;
    }
}
