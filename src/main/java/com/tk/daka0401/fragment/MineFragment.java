/*
 * Shows the user's profile and earnings figures from the user SharedPreferences and sends taps on
 * this screen to other activities. Each time the fragment resumes or is shown again, it redraws
 * from stored values. It also asks the server for fresh user info, which is stored and redrawn on
 * success, and shows or hides a prompt depending on whether notifications are allowed. initView,
 * run from onActivityCreated, binds the widgets that the redraw methods write to, so it has to run
 * first. Most destinations need an access token, and several also need a stored level of 2;
 * otherwise the tap leads to Reg2Activity or SupervipActivity.
 */
package com.tk.daka0401.fragment;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.activity.BindActivity;
import com.tk.daka0401.activity.BindAlipayActivity;
import com.tk.daka0401.activity.EarningsActivity;
import com.tk.daka0401.activity.FansActivity;
import com.tk.daka0401.activity.FavoriteActivity;
import com.tk.daka0401.activity.InviteActivity;
import com.tk.daka0401.activity.OrdersActivity;
import com.tk.daka0401.activity.Reg2Activity;
import com.tk.daka0401.activity.ServiceActivity;
import com.tk.daka0401.activity.SettingActivity;
import com.tk.daka0401.activity.SupervipActivity;
import com.tk.daka0401.activity.VisitActivity;
import com.tk.daka0401.activity.WebActivity;
import com.tk.daka0401.activity.WithdrawalActivity;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.CustomNetworkImageView;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;
import com.tk.daka0401.utils.Utils;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bound in initView from whichever info box is visible, so it points into either infoBox1 or
     * infoBox2.
     */
    private CustomNetworkImageView avatarView;
    private TextView nickTv;
    private View loginView;
    private View unloginView;
    /**
     * Filled from last_month_estimate in updateUserInfoView.
     */
    private TextView fansTv;
    private View notice_box;
    private TextView balanceTv;
    /**
     * Hidden together with loginView when no access token is stored.
     */
    private View overview;
    private TextView monthTv;
    private TextView todayTv;
    private TextView invite_copy_btn;
    private TextView inviteCodeTv;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Widgets are bound here, which comes before onResume in the lifecycle; onResume reads
        // them through updateUserInfoView and noticeStatus.
        initView();
    }

    /**
     * Show and hide transactions do not run onResume again, so the same three refresh steps are
     * repeated here when the fragment becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateUserInfoView();
            userinfoApi();
            noticeStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUserInfoView();
        userinfoApi();
        noticeStatus();
    }

    /**
     * The prompt becomes visible again on every refresh while notifications stay off, even after
     * notice_box_dismiss has hidden it.
     */
    private void noticeStatus() {
        if (isNotificationEnable()) {
            notice_box.setVisibility(View.GONE);
        } else {
            notice_box.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        // Returns early when the fragment is not attached, which leaves every widget field null.
        if (!isAdded()) {
            return;
        }
        View view = getView();
        loginView = view.findViewById(R.id.loginView);
        // show_invitecode comes from the config preferences. A value of 1 selects infoBox2, and
        // any other value, including the default 0, selects infoBox1.
        SharedPreferences sp = MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE);
        int show_invitecode = sp.getInt("show_invitecode", 0);
        View infoBox1 = loginView.findViewById(R.id.infoBox1);
        View infoBox2 = loginView.findViewById(R.id.infoBox2);
        inviteCodeTv = loginView.findViewById(R.id.inviteCodeTv);
        invite_copy_btn = loginView.findViewById(R.id.invite_copy_btn);
        invite_copy_btn.setOnClickListener(this);
        if (show_invitecode == 1) {
            infoBox1.setVisibility(View.GONE);
            infoBox2.setVisibility(View.VISIBLE);

            // Both boxes contain views with the same ids, so the lookups are scoped to the chosen
            // box.
            avatarView = infoBox2.findViewById(R.id.avatarView);
            nickTv = infoBox2.findViewById(R.id.nickTv);
        } else {
            infoBox1.setVisibility(View.VISIBLE);
            infoBox2.setVisibility(View.GONE);

            avatarView = infoBox1.findViewById(R.id.avatarView);
            nickTv = infoBox1.findViewById(R.id.nickTv);
        }

        unloginView = view.findViewById(R.id.unloginView);
        balanceTv = view.findViewById(R.id.balanceTv);
        overview = view.findViewById(R.id.overview);
        monthTv = view.findViewById(R.id.monthTv);
        todayTv = view.findViewById(R.id.todayTv);
        fansTv = view.findViewById(R.id.fansTv);
        notice_box = view.findViewById(R.id.notice_box);
        avatarView.setOnClickListener(this);
        view.findViewById(R.id.notice_box_dismiss).setOnClickListener(this);
        view.findViewById(R.id.openNotice).setOnClickListener(this);
        view.findViewById(R.id.mine_withdraw).setOnClickListener(this);
        view.findViewById(R.id.loginBtn).setOnClickListener(this);
        view.findViewById(R.id.setting).setOnClickListener(this);
        view.findViewById(R.id.earningsBox_0).setOnClickListener(this);
        view.findViewById(R.id.earningsBox_1).setOnClickListener(this);
        view.findViewById(R.id.earningsBox_2).setOnClickListener(this);
        view.findViewById(R.id.favorite_btn).setOnClickListener(this);
        view.findViewById(R.id.supervip_btn).setOnClickListener(this);
        view.findViewById(R.id.faq_btn).setOnClickListener(this);
        view.findViewById(R.id.visit_btn).setOnClickListener(this);
        view.findViewById(R.id.service_btn).setOnClickListener(this);
        view.findViewById(R.id.orders_box).setOnClickListener(this);
        view.findViewById(R.id.fans_box).setOnClickListener(this);
        view.findViewById(R.id.invite_box).setOnClickListener(this);
        view.findViewById(R.id.my_fans_view).setOnClickListener(this);

        // The banner shows a bundled default image, and a tap opens the same screen as
        // supervip_btn.
        NetworkImageView bannerView = view.findViewById(R.id.bannerView);
        bannerView.setDefaultImageResId(R.mipmap.vipbanner); //mipmap 文件夹中加载
        bannerView.setOnClickListener(this);
    }

    /**
     * 进行判断，判断此apk是否有通知栏权限
     *
     * @return true 有通知栏权限，false 没有通知栏权限
     */
    private boolean isNotificationEnable() {
        // Looks up checkOpNoThrow and OP_POST_NOTIFICATION on AppOpsManager by reflection, then
        // asks whether this app's uid and package may post notifications.
        AppOpsManager mAppOps = (AppOpsManager) MyApp.context().getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = MyApp.context().getApplicationInfo();
        String pkg = MyApp.context().getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        boolean isOpened = false;
        try {
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // OP_POST_NOTIFICATION is read as a static field, so the argument passed to get is
            // ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; any other mode returns false and shows the
            // prompt.
            isOpened = ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure reports notifications as enabled, which keeps the prompt
            // hidden.
            return true;
        }

        return isOpened;
    }

    /**
     * Opens the system app-details settings page for this package. An exception while building or
     * starting the intent is only logged.
     */
    private void toAppSettingActivity() {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final String packageName = MyApp.context().getApplicationContext().getPackageName();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateUserInfoView() {
        if (!isAdded()) {
            return;
        }
        // The access token alone decides between the logged-in and logged-out layouts; the
        // remaining keys fill the text fields, with fallbacks when they are absent.
        SharedPreferences sp = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
        String accesstoken = sp.getString("accesstoken", "");
        if (TextUtils.isEmpty(accesstoken)) {
            loginView.setVisibility(View.GONE);
            overview.setVisibility(View.GONE);
            unloginView.setVisibility(View.VISIBLE);
        } else {
            loginView.setVisibility(View.VISIBLE);
            overview.setVisibility(View.VISIBLE);
            unloginView.setVisibility(View.GONE);
        }

        String avatar = sp.getString("avatar", "");
        // The default avatar is shown until an image loads and also when loading fails; no image
        // URL is set when avatar is empty.
        avatarView.setDefaultImageResId(R.mipmap.default_avatar);
        avatarView.setErrorImageResId(R.mipmap.default_avatar);

        if (!TextUtils.isEmpty(avatar)) {
            avatarView.setImageUrlCircle(avatar);
        }

        String nickname = sp.getString("nickname", "");
        if (!TextUtils.isEmpty(nickname)) {
            nickTv.setText(nickname);
        } else {
            // Falls back to a fixed placeholder name when no nickname is stored.
            nickTv.setText("木有名字");
        }
        String invitecode = sp.getString("invitecode", "");
        inviteCodeTv.setText("邀请码：" + invitecode);

        // Money values are stored as ints and formatted by Utils.convertMax2Point; a missing key
        // formats as 0.
        int balance = sp.getInt("balance", 0);
        balanceTv.setText("¥ " + Utils.convertMax2Point(balance));
        //本月预估
        int current_month_estimate = sp.getInt("current_month_estimate", 0);
        monthTv.setText("¥ " + Utils.convertMax2Point(current_month_estimate));

        int today_estimate = sp.getInt("today_estimate", 0);
        todayTv.setText("¥ " + Utils.convertMax2Point(today_estimate));

        int last_month_estimate = sp.getInt("last_month_estimate", 0);
        fansTv.setText("¥ " + Utils.convertMax2Point(last_month_estimate));
    }

    /**
     * 个人信息
     */
    protected void userinfoApi() {
        // Makes no request without a token, so a logged-out screen shows only the stored values.
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            return;
        }
        ContentValues params = new ContentValues();
        // Replaces the shared apiAsyncTask reference; a reply other than 200 is ignored without
        // any message.
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://api.example/api/user/info", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int errcode, String errmsg, JSONObject result) {
                if (errcode == 200) {
                    // The reply is stored before redrawing, because updateUserInfoView reads only
                    // from SharedPreferences.
                    NetUtils.storeUserInfo(result);
                    updateUserInfoView();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Activity act = getActivity();
        // Taps that arrive while the fragment is detached, or without an activity, are ignored.
        if (!isAdded() || act == null) {
            return;
        }
        switch (v.getId()) {
            // bannerView and supervip_btn fall through to the same destination.
            case R.id.bannerView:
            case R.id.supervip_btn: {
                Intent intent = new Intent(act, SupervipActivity.class);
                act.startActivity(intent);
            }
            break;
            case R.id.my_fans_view:
            case R.id.earningsBox_0:
            case R.id.earningsBox_1:
            case R.id.earningsBox_2: {
                Intent intent;
                // Shared gate for these four views: no access token opens Reg2Activity, level 2
                // opens EarningsActivity, and any other level, including a missing one read as 0,
                // opens SupervipActivity.
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    intent = new Intent(act, Reg2Activity.class);
                } else {
                    SharedPreferences sp = act.getSharedPreferences("user", Context.MODE_PRIVATE);
                    int level = sp.getInt("level", 0);
                    if (level == 2) {
                        intent = new Intent(act, EarningsActivity.class);
                    } else {
                        intent = new Intent(act, SupervipActivity.class);
                    }
                }
                startActivity(intent);
            }
            break;
            case R.id.setting: {
                Intent intent;
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    intent = new Intent(act, Reg2Activity.class);
                } else {
                    intent = new Intent(act, SettingActivity.class);
                }
                startActivity(intent);
            }
            break;
            case R.id.loginBtn: {
                Intent intent = new Intent(act, Reg2Activity.class);
                startActivity(intent);
            }
            break;
            case R.id.mine_withdraw: {
                Intent intent;
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    intent = new Intent(act, Reg2Activity.class);
                } else {
                    SharedPreferences sp = act.getSharedPreferences("user", Context.MODE_PRIVATE);
                    int level = sp.getInt("level", 0);
                    // Withdrawal at level 2 needs a stored mobile first and then an alipay value,
                    // and the first missing one decides the screen. For example, a stored mobile
                    // with an empty alipay opens BindAlipayActivity.
                    if (level == 2) {
                        String mobile = sp.getString("mobile", "");
                        String alipay = sp.getString("alipay", "");
                        if (TextUtils.isEmpty(mobile)) {
                            intent = new Intent(act, BindActivity.class);
                        } else if (TextUtils.isEmpty(alipay)) {
                            intent = new Intent(act, BindAlipayActivity.class);
                        } else {
                            intent = new Intent(act, WithdrawalActivity.class);
                        }
                    } else {
                        intent = new Intent(act, SupervipActivity.class);
                    }
                }
                act.startActivity(intent);
            }
            break;
            case R.id.faq_btn: {
                // faq_url comes from the config preferences and is an empty string when it was
                // never stored.
                SharedPreferences sp = act.getSharedPreferences("config", Context.MODE_PRIVATE);
                Intent intent = new Intent(act, WebActivity.class);
                intent.putExtra("title", "常见问题");
                intent.putExtra("url", sp.getString("faq_url", ""));
                act.startActivity(intent);
            }
            break;
            case R.id.service_btn: {
                Intent intent = new Intent(act, ServiceActivity.class);
                act.startActivity(intent);
            }
            break;

            case R.id.visit_btn: {
                Intent intent;
                // Only a token is needed here, with no level check; fans_box, invite_box and
                // favorite_btn follow the same rule.
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    intent = new Intent(act, Reg2Activity.class);
                } else {
                    intent = new Intent(act, VisitActivity.class);
                }
                act.startActivity(intent);
            }
            break;

            // Orders use the same token-then-level gate as the earnings boxes.
            case R.id.orders_box: {
                Intent intent;
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    intent = new Intent(act, Reg2Activity.class);
                } else {
                    SharedPreferences sp = act.getSharedPreferences("user", Context.MODE_PRIVATE);
                    int level = sp.getInt("level", 0);
                    if (level == 2) {
                        intent = new Intent(act, OrdersActivity.class);
                    } else {
                        intent = new Intent(act, SupervipActivity.class);
                    }
                }
                act.startActivity(intent);
            }
            break;
            case R.id.fans_box: {
                Intent intent;
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    intent = new Intent(act, Reg2Activity.class);
                } else {
                    intent = new Intent(act, FansActivity.class);
                }
                act.startActivity(intent);
            }
            break;
            case R.id.invite_box: {
                Intent intent;
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    intent = new Intent(act, Reg2Activity.class);
                } else {
                    intent = new Intent(act, InviteActivity.class);
                }
                act.startActivity(intent);
            }
            break;

            case R.id.favorite_btn: {
                Intent intent;
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    intent = new Intent(act, Reg2Activity.class);
                } else {
                    intent = new Intent(act, FavoriteActivity.class);
                }
                startActivity(intent);
            }
            break;
            case R.id.notice_box_dismiss:
                // Hides the prompt only until the next noticeStatus call, which runs on resume or
                // show.
                notice_box.setVisibility(View.GONE);
                break;
            case R.id.openNotice:
                toAppSettingActivity();
                break;
            case R.id.invite_copy_btn: {
                // Copies the stored invite code, an empty string if there is none, and shows the
                // confirmation toast only when the clipboard service is available.
                ClipboardManager clipboardManager = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    SharedPreferences sp = act.getSharedPreferences("user", Context.MODE_PRIVATE);
                    String invitecode = sp.getString("invitecode", "");
                    ClipData textCd = ClipData.newPlainText("邀请码", invitecode + "");
                    clipboardManager.setPrimaryClip(textCd);
                    MyToast.Toast("复制成功");
                }
            }
            break;
        }
    }
}
