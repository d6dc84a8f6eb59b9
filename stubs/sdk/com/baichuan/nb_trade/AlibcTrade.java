// Stand-in for Baichuan's AlibcTrade: no Taobao app here, so the URL goes to the registered IUrlNavigate.
package com.baichuan.nb_trade;

import android.app.Activity;
import android.util.Log;

import com.alibaba.alibcprotocol.callback.AlibcTradeCallback;
import com.alibaba.alibcprotocol.param.AlibcShowParams;
import com.alibaba.alibctriver.AlibcNavigateCenter;

import java.util.Map;

public class AlibcTrade {

    /**
     * Ignores taokeParams and trackParams, which the SDK uses for affiliate attribution and
     * tracking.
     */
    public static void openByUrl(Activity activity, String url, AlibcShowParams showParams, Object taokeParams,
                                 Map<String, String> trackParams, AlibcTradeCallback callback) {
        Log.d("AlibcTrade", "openByUrl " + url + " (" + showParams + ")");
        AlibcNavigateCenter.IUrlNavigate navigate = AlibcNavigateCenter.getNavigate();
        if (navigate == null) {
            callback.onFailure(-1, "no IUrlNavigate registered");
        } else if (navigate.openUrl(activity, url)) {
            callback.onSuccess(0);
        } else {
            callback.onFailure(-2, "url not handled: " + url);
        }
    }
}
