/*
 * Runs each API request on a shared background pool and returns the parsed reply to the main
 * thread. execute wraps NetUtils.doPost with hostUrl, reads code, msg and data from the reply, and
 * posts the listener call to the main looper. A 1004 reply clears the stored token before the
 * listener runs. The instance keeps no state, so one object can be reused or dropped after
 * execute.
 */
package com.tk.daka0401.utils;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;

/**
 * One API call: NetUtils.doPost runs on a background thread, and the listener gets the reply's
 * envelope {"code","msg","data"} on the main thread. data is never null ({} when absent). A
 * ToastException arrives as code -1 with its message.
 */
public class ApiAsyncTask {
    /**
     * A cached pool starts a thread for each request running at the same time and reuses idle
     * threads; daemon threads do not keep the process running.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "api");
            t.setDaemon(true);
            return t;
        }
    });

    public interface OnApiListener {
        void completionHandler(int code, String msg, JSONObject data);
    }

    public void execute(final String url, final ContentValues params, final OnApiListener listener) {
        // The handler is tied to the main looper, so execute may be called from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg;
                JSONObject data = null;
                try {
                    JSONObject resp = NetUtils.doPost(hostUrl(url), params);
                    // A reply with no code reads as -1, the same as a failed request.
                    code = resp.optInt("code", -1);
                    msg = resp.optString("msg");
                    data = resp.optJSONObject("data");
                } catch (ToastException e) {
                    code = -1;
                    msg = e.getMessage();
                }
                final int fCode = code;
                final String fMsg = msg;
                // An empty object is passed when data is missing, so listeners can call opt
                // methods on it without a null check.
                final JSONObject fData = data != null ? data : new JSONObject();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // 1004 means the server no longer knows the stored token. It is dropped so
                        // that the login screen the caller opens does not close at once.
                        if (fCode == 1004 && !TextUtils.isEmpty(NetUtils.accesstoken())) {
                            NetUtils.accesstoken2null();
                        }
                        // Runs on the main thread once per execute, on both the reply path and the
                        // ToastException path.
                        listener.completionHandler(fCode, fMsg, fData);
                    }
                });
            }
        });
    }

    /**
     * With the system property api.host set (e.g. http://127.0.0.1:8088), it replaces the URL's
     * scheme and host; unset, the URL is used as written.
     */
    private static String hostUrl(String url) {
        String host = System.getProperty("api.host");
        if (TextUtils.isEmpty(host)) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", Matcher.quoteReplacement(host.replaceAll("/+$", "")));
    }
}
