/*
 * Sets up process-wide state once, before any screen opens, and keeps it in static fields that the
 * rest of the app reads. The screen size and status-bar height are taken from the system
 * resources. A KB-sized bitmap LruCache backs a Volley ImageLoader, which runs on its own
 * RequestQueue. A local receiver waits for SDK_INIT to run initSdk. Lifecycle callbacks make every
 * resumed BaseActivity run autoSearch. The static accessors return their values only after
 * onCreate has run.
 */
package com.tk.daka0401;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LruCache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.alibctriver.AlibcNavigateCenter;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.tk.daka0401.activity.BaseActivity;
import com.tk.daka0401.utils.ShareImpl;

import java.io.File;

/**
 * Holds the app-wide state: the application context, screen size, the image cache and loader,
 * the pending server notice (window_*), and the local broadcast actions. The outside SDKs are set
 * up only on SDK_INIT, which LoadingActivity sends once the user has agreed to the terms.
 */
public class MyApp extends Application {
    public static final String CHANNEL = "official";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it;
     * SettingActivity sends it on log out.
     */
    public static final String LOGOUT = "com.tbk.taoquan.LOGOUT";
    /**
     * The receiver registered in onCreate listens for this action and runs initSdk each time it
     * arrives.
     */
    public static final String SDK_INIT = "com.tbk.taoquan.SDK_INIT";

    /**
     * Pixel sizes from the display metrics, set in onCreate.
     */
    public static int width;
    public static int height;
    /**
     * Stays 0 when the system status_bar_height dimen cannot be found.
     */
    public static int statusBarHeight;
    /**
     * False until initSdk has registered the navigate handler.
     */
    public static boolean AlibcTradeSDK_OK = false;
    /**
     * Entries are weighed in KB by sizeOf, the same unit as the cap, so the cap and the entry
     * sizes can be compared directly.
     */
    public static LruCache<String, Bitmap> mCache;

    public static String window_Title, window_SubTitle, window_Message;
    public static String window_Rbutton, window_Ropen, window_Rlink, window_RNlink;
    public static String window_Lbutton, window_Lopen, window_Llink, window_LNlink;

    /**
     * Holds the application context rather than an activity, so keeping it in a static field does
     * not hold any screen in memory.
     */
    private static Context context;
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;

    /**
     * Returns null if called before onCreate has set the field.
     */
    public static Context context() {
        return context;
    }

    public static ImageLoader _mImageLoader() {
        return imageLoader;
    }

    /**
     * The flag LoadingActivity saves from the config; 1 (its default) shows the pdd and jd parts.
     */
    public static int review_status() {
        // The value is read from preferences on each call, so a newly saved config applies at
        // once.
        return context.getSharedPreferences("common", Context.MODE_PRIVATE).getInt("review_status", 1);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        // getIdentifier returns 0 for an unknown name; in that case statusBarHeight keeps its
        // default of 0.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resId);
        }

        // An eighth of the heap, counted in KB.
        mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Example: on a 256 MB heap the cap is 262144 / 8 = 32768 KB. A 1080×1920
                // ARGB_8888 bitmap takes 8294400 bytes, which is 8100 KB, so about four of them
                // fit before the least recently used one is evicted.
                return value.getByteCount() / 1024;
            }
        };
        // Built from its parts: Volley.newRequestQueue also names the legacy Apache client, which
        // newer Android releases leave out.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        // start() launches Volley's cache and network dispatcher threads; without it, requests
        // would wait in the queue and never run.
        requestQueue.start();
        // ImageLoader checks this cache first, using the key it builds from the URL and the
        // requested size, and puts each decoded bitmap back under the same key.
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });

        // The receiver stays registered for the life of the process, so every SDK_INIT broadcast
        // runs initSdk again.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                initSdk();
            }
        }, new IntentFilter(SDK_INIT));

        // Every screen checks the clipboard and the pending notice when it comes to the front;
        // autoSearch itself skips the loading and guide screens.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Screens that are already closing are skipped, so a finishing activity never
                // starts a clipboard check or shows a notice.
                if (activity instanceof BaseActivity && !activity.isFinishing()) {
                    ((BaseActivity) activity).autoSearch();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Sets up the trade SDK: pages it opens come back to the app through ShareImpl.
     */
    private static void initSdk() {
        // The handler is registered before the flag is set, so code that sees AlibcTradeSDK_OK as
        // true also finds the navigation in place.
        AlibcNavigateCenter.registerNavigateUrl(new ShareImpl());
        AlibcTradeSDK_OK = true;
    }
}
