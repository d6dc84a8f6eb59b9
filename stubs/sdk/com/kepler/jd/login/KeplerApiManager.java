// Stand-in for JD Kepler's KeplerApiManager: there is no JD app here, so every page goes to the web.
package com.kepler.jd.login;

import android.app.Activity;

import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;

public class KeplerApiManager {
    public static final int STATUS_OPEN_URL = 3;
    private static final KeplerApiManager service = new KeplerApiManager();

    public static KeplerApiManager getWebViewService() {
        return service;
    }

    /**
     * Without the JD app the page can only be shown as a web page: reports status 3 with the url.
     */
    public void openAppWebViewPage(Activity activity, String url, KeplerAttachParameter parameter, OpenAppAction action) {
        // Never launches the JD app, unlike Kepler; activity and parameter are ignored.
        action.onStatus(STATUS_OPEN_URL, url);
    }
}
