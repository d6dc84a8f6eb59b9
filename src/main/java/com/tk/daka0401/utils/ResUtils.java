package com.tk.daka0401.utils;

import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.tk.daka0401.MyApp;

import java.io.File;

public class ResUtils {
    /**
     * 不会检查资源是否真实存在
     */
    public static String toString(int resId) {
        Resources res = MyApp.context().getResources();
        String resTypeName = res.getResourceTypeName(resId);
        String name = res.getResourceName(resId);
        return resTypeName + "://" + name;
    }


    public static boolean isResUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else if (url.startsWith("mipmap://") || url.startsWith("drawable://")) {
                return true;
        }
        return false;
    }

    public static boolean isNetworkUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * 从资源地址（类型://名称）获取资源引用id
     */
    public static int valueRes(String path) {
        // getIdentifier accepts the fully qualified "pkg:type/entry" name in split[1] and returns
        // 0 when nothing matches; a path without "://" throws ArrayIndexOutOfBoundsException.
        String[] split = path.split("://");
        return MyApp.context().getResources().getIdentifier(split[1], split[0], MyApp.context().getPackageName());
    }

    public static boolean isFileUrl(String url) {
        if (url == null) return false;
        try {
            File file = new File(url);
            return file.exists() && file.isFile();
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }

    /**
     * 是否为文件uri地址
     * if <code>uri</code> start with "file://"
     *
     * @param uri uri string
     * @return is fileUri
     */
    public static boolean isFileUri(String uri) {
        return URLUtil.isFileUrl(uri);
    }


    /**
     * File 转换 uri
     *
     * @param file file
     */
    public static Uri formatFileToUri(File file) {
        return Uri.fromFile(file);
    }

    public static String formatFileToUriPath(File file) {
        return "file://" + file.getPath();
    }

}
