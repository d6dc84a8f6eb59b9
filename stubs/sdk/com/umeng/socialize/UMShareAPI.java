// Stand-in for Umeng's UMShareAPI (WeChat sign-in): no WeChat here, so the profile is made from this device.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.ut.device.UTDevice;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final int ACTION_GET_INFO = 2;
    private static final int ACTION_DELETE = 1;
    private static UMShareAPI instance;
    private final Context context;

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    /**
     * Answers with uid, iconurl and name derived from this install's device id, as WeChat would
     * answer with the user's profile. The answer comes on the main thread after this returns.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        // Umeng's version runs WeChat authorization and returns the real profile; here the data is
        // built locally, activity is ignored, and onError or onCancel never fire.
        final Map<String, String> data = new HashMap<>();
        String id = UTDevice.getUtdid(context);
        data.put("uid", "wx_" + id);
        data.put("iconurl", "");
        data.put("name", Build.MODEL + "-" + id.substring(0, Math.min(6, id.length())));
        answer(platform, ACTION_GET_INFO, data, listener);
    }

    /**
     * Nothing is cached here, so removing the sign-in always completes.
     */
    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        // Unlike Umeng, no stored authorization is cleared.
        answer(platform, ACTION_DELETE, new HashMap<String, String>(), listener);
    }

    private void answer(final SHARE_MEDIA platform, final int action, final Map<String, String> data, final UMAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onComplete(platform, action, data);
            }
        });
    }
}
