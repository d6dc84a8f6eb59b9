/*
 * Lets the trade SDK's navigation center hand URLs to JumpUtils.jump, always reporting them as
 * handled.
 */
package com.tk.daka0401.utils;

import android.content.Context;

import com.alibaba.alibctriver.AlibcNavigateCenter;

public class ShareImpl implements AlibcNavigateCenter.IUrlNavigate {


    @Override
    public boolean openUrl(Context context, String url) {
        JumpUtils.jump(context, url);
        return true;
    }
}
