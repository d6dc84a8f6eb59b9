// Stand-in for Baichuan's AlibcNavigateCenter: holds the app's handler for URLs the trade SDK opens.
package com.alibaba.alibctriver;

import android.content.Context;

public class AlibcNavigateCenter {
    private static IUrlNavigate navigate;

    public interface IUrlNavigate {
        boolean openUrl(Context context, String url);
    }

    public static void registerNavigateUrl(IUrlNavigate urlNavigate) {
        navigate = urlNavigate;
    }

    public static IUrlNavigate getNavigate() {
        return navigate;
    }
}
