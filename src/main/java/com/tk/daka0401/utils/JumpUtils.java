package com.tk.daka0401.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tk.daka0401.activity.DetailActivity;
import com.tk.daka0401.activity.DetailPddActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.EarningsActivity;
import com.tk.daka0401.activity.InviteActivity;
import com.tk.daka0401.activity.List2Activity;
import com.tk.daka0401.activity.ListActivity;
import com.tk.daka0401.activity.Reg2Activity;
import com.tk.daka0401.activity.ServiceActivity;
import com.tk.daka0401.activity.SharekuActivity;
import com.tk.daka0401.activity.TbSearchListActivity;
import com.tk.daka0401.activity.WebActivity;

public class JumpUtils {

    public static void jump2(Activity activity, String tb_id, String platform,  String callbackUrl) {
        // Returns silently when the activity is gone or closing, so late callbacks do not start
        // screens from a dead activity.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        // platform must be non-null, since equals is called on it; an empty tb_id skips the
        // store-app shortcut even for jd or taobao.
        if (platform.equals("jd") && !TextUtils.isEmpty(tb_id)) {
            Utils.openJd(activity, tb_id);
            return;
        }
        if (platform.equals("taobao") && !TextUtils.isEmpty(tb_id)) {
            Utils.openTaobao(activity, tb_id);
            return;
        }
        if (!TextUtils.isEmpty(callbackUrl)) {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.setData(Uri.parse(callbackUrl));
            // The resolve check only decides whether to use callbackUrl at all; jump then rebuilds
            // the intent through createdIntent, which may route a tbk or http link to an in-app
            // screen instead.
            if (it.resolveActivity(activity.getPackageManager()) != null) {
                jump(activity, callbackUrl);
                return;
            }
            // With no app for callbackUrl, tb_id itself is passed to jump as the link string.
            if (!TextUtils.isEmpty(tb_id)) {
                jump(activity, tb_id);
            }
        }else {
            if (!TextUtils.isEmpty(tb_id)) {
                jump(activity, tb_id);
            }
        }
    }
    public static void jump(Context context, String jumpUrl) {
        if (jumpUrl.startsWith("tbk://error/msg=")) {
            MyToast.Toast(jumpUrl.substring("tbk://error/msg=".length()));
            return;
        }
        Intent intent = createdIntent(context, jumpUrl);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static Intent createdIntent(Context context, String jumpUrl) {
        Intent intent;
        if (jumpUrl.startsWith("tbk://login")) {
            intent = new Intent(context, Reg2Activity.class);
        } else if (jumpUrl.startsWith("tbk://shouyi")) {
            // An empty access token from NetUtils sends the user to Reg2Activity instead of the
            // gated screen; the same check guards the invite branch.
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                intent = new Intent(context, Reg2Activity.class);
            } else {
                intent = new Intent(context, EarningsActivity.class);
            }
        } else if (jumpUrl.startsWith("tbk://service")) {
            intent = new Intent(context, ServiceActivity.class);
        } else if (jumpUrl.startsWith("tbk://yaoqing")) {
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                intent = new Intent(context, Reg2Activity.class);
            } else {
                intent = new Intent(context, InviteActivity.class);
            }
        } else if (jumpUrl.startsWith("tbk://shareku/info=")) {
            int offset = "tbk://shareku/info=".length();
            intent = new Intent(context, SharekuActivity.class);
            intent.putExtra("info", jumpUrl.substring(offset));
        } else if (jumpUrl.startsWith("tbk://item/tb_id=")) {
            int offset = "tbk://item/tb_id=".length();
            String tb_id = jumpUrl.substring(offset);
            // Id length picks the detail screen: "12345" opens DetailActivity, "123456" opens
            // DetailTbActivity; both receive the id as the tb_id extra.
            if (tb_id.length() <= 5) {
                intent = new Intent(context, DetailActivity.class);
            } else {
                intent = new Intent(context, DetailTbActivity.class);
            }
            intent.putExtra("tb_id", tb_id);
        } else if (jumpUrl.startsWith("tbk://item/pdd_id=")) {
            int offset = "tbk://item/pdd_id=".length();
            intent = new Intent(context, DetailPddActivity.class);
            String tb_id = jumpUrl.substring(offset);
            intent.putExtra("tb_id", tb_id);
        } else if (jumpUrl.startsWith("tbk://item/jd_id=")) {
            int offset = "tbk://item/jd_id=".length();
            intent = new Intent(context, DetailActivity.class);
            String tb_id = jumpUrl.substring(offset);
            // The jd, wph and sn branches share DetailActivity and differ only in the isPdd extra,
            // 2, 3 and 4 respectively; each id still travels under the tb_id key.
            int isPdd = 2;
            intent.putExtra("isPdd", isPdd);
            intent.putExtra("tb_id", tb_id);
        }else if (jumpUrl.startsWith("tbk://item/wph_id=")) {
            int offset = "tbk://item/wph_id=".length();
            intent = new Intent(context, DetailActivity.class);
            String tb_id = jumpUrl.substring(offset);
            int isPdd = 3;
            intent.putExtra("isPdd", isPdd);
            intent.putExtra("tb_id", tb_id);
        }else if (jumpUrl.startsWith("tbk://item/sn_id=")) {
            int offset = "tbk://item/sn_id=".length();
            intent = new Intent(context, DetailActivity.class);
            String tb_id = jumpUrl.substring(offset);
            int isPdd = 4;
            intent.putExtra("isPdd", isPdd);
            intent.putExtra("tb_id", tb_id);
        } else if (jumpUrl.startsWith("tbk://item/info=")) {
            int offset = "tbk://item/info=".length();
            intent = new Intent(context, DetailActivity.class);
            intent.putExtra("data", jumpUrl.substring(offset));
        } else if (jumpUrl.startsWith("tbk://list/keyword=")) {
            int offset = "tbk://list/keyword=".length();
            intent = new Intent(context, TbSearchListActivity.class);
            intent.putExtra("keyword", jumpUrl.substring(offset));
        } else if (jumpUrl.startsWith("tbk://plist/keyword=")) {
            int offset = "tbk://plist/keyword=".length();
            intent = new Intent(context, List2Activity.class);
            intent.putExtra("keyword", jumpUrl.substring(offset));
            // The plist and jlist branches both open List2Activity, told apart by isPdd 1 or 2.
            intent.putExtra("isPdd", 1);
        } else if (jumpUrl.startsWith("tbk://jlist/keyword=")) {
            int offset = "tbk://jlist/keyword=".length();
            intent = new Intent(context, List2Activity.class);
            intent.putExtra("keyword", jumpUrl.substring(offset));
            intent.putExtra("isPdd", 2);
        } else if (jumpUrl.startsWith("tbk://list/classify=")) {
            int offset = "tbk://list/classify=".length();
            intent = new Intent(context, ListActivity.class);
            intent.putExtra("classify", jumpUrl.substring(offset));
        } else if (jumpUrl.startsWith("tbk://list/activity=")) {
            int offset = "tbk://list/".length();
            intent = new Intent(context, ListActivity.class);
            String tag = jumpUrl.substring(offset);
            String[] tag_arr = tag.split("&");
            for (String pair : tag_arr) {
                String[] tag2_arr = pair.split("=");
                // Only pairs that split into exactly two parts count: "a=b=c" is skipped, and so
                // is "show_sort=" because split drops the trailing empty part; unknown keys are
                // ignored.
                if (tag2_arr.length == 2) {
                    if (tag2_arr[0].equals("activity")) {
                        intent.putExtra("activity", tag2_arr[1]);
                    } else if (tag2_arr[0].equals("show_classify")) {
                        intent.putExtra("show_classify", tag2_arr[1]);
                    } else if (tag2_arr[0].equals("show_sort")) {
                        intent.putExtra("show_sort", tag2_arr[1]);
                    }
                }
            }
        } else if (jumpUrl.startsWith("http://") || jumpUrl.startsWith("https://")) {
            // Web links in this branch open in WebActivity, not in an external browser.
            intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", jumpUrl);
        } else {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.setData(Uri.parse(jumpUrl));
            // A scheme some installed app handles is returned as a bare ACTION_VIEW intent;
            // otherwise the string still goes to WebActivity.
            if (it.resolveActivity(context.getPackageManager()) != null) {
                return it;
            }
            intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", jumpUrl);
        }
        return intent;
    }

}
