// Stand-in for the Alibaba push SDK's AndroidPopupActivity: a plain Activity with the notice-opened hook.
package com.alibaba.sdk.android.push;

import android.app.Activity;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    /**
     * Called by the push service when the user opens a system notice; nothing sends one here.
     */
    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);
}
