/*
 * Finishes an account whose unionid, avatar and name arrive as intent extras by asking for an
 * invite code. reg() posts those values with the code to a login endpoint, and on success stores
 * the returned user info and closes. The paste button fills the invite field from the clipboard
 * and then empties the clipboard. A link to ServiceActivity is shown only when the
 * "show_invitecode_none" value in the "config" preferences is nonzero.
 */
package com.tk.daka0401.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;

import org.json.JSONObject;

public class RegCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These come from the intent extras and are put into the request as they are; any extra that
     * is absent stays null.
     */
    protected String unionid;
    protected String avatar;
    protected String name;
    protected EditText inviteEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg_code);
        Intent intent = getIntent();
        if(intent!=null) {
            this.unionid = intent.getStringExtra("unionid");
            this.avatar = intent.getStringExtra("avatar");
            this.name = intent.getStringExtra("name");
        }

        this.inviteEt = this.findViewById(R.id.inviteEt);


        this.findViewById(R.id.regBtn).setOnClickListener(this);
        this.findViewById(R.id.back_btn).setOnClickListener(this);
        this.findViewById(R.id.copy_btn).setOnClickListener(this);

        TextView noneBtn = this.findViewById(R.id.noneBtn);
        // setFlags replaces every paint flag, so anti-aliasing is turned back on right after
        // adding the underline.
        noneBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noneBtn.getPaint().setAntiAlias(true);
        noneBtn.setOnClickListener(this);


        SharedPreferences preferences = MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE);
        // A default of 0 keeps the link hidden when the key has never been written.
        int show_invitecode_none = preferences.getInt("show_invitecode_none", 0);
        if(show_invitecode_none==0){
            noneBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;

            case R.id.copy_btn:
            {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if(cmb!=null){
                    ClipData clipData = cmb.getPrimaryClip();
                    if(clipData!=null && clipData.getItemCount() > 0) {
                        ClipData.Item item = clipData.getItemAt(0);
                        CharSequence sequence = item.coerceToText(this);
                        String inviteCode = sequence.toString();
                        // Only non-empty text is pasted. After a paste the clipboard is replaced
                        // with an empty plain-text clip, so the same code is not still there for
                        // the next paste.
                        if(!TextUtils.isEmpty(inviteCode)){
                            inviteEt.setText(inviteCode);

                            cmb.setPrimaryClip(ClipData.newPlainText("text", ""));
                        }
                    }
                }
            }
            break;
            case R.id.regBtn:
                reg();
                break;

            case R.id.noneBtn:
            {
                startActivity(new Intent(RegCodeActivity.this, ServiceActivity.class));
            }
            break;
        }
    }

    protected void reg(){
        // An empty invite field stops here; the code is required, unlike on the registration
        // screen.
        if(null==inviteEt.getText() || inviteEt.getText().length()==0){
            MyToast.Toast("请输入邀请码");
            return;
        }

        ContentValues params = new ContentValues();
        params.put("unionid", this.unionid);
        params.put("avatar", this.avatar);
        params.put("name", this.name);

        params.put("invite", inviteEt.getText().toString());
        // The integer type 1 is sent with every request from this screen.
        params.put("type", 1);

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://app.example/api/user/wxlogin2", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String response, JSONObject result) {
                // On success the toast shows first, then the user info is stored, then the screen
                // closes; on any other code the server's response text is shown.
                if(code==200){
                    MyToast.Toast("注册成功");
                    NetUtils.storeUserInfo(result);
                    finish();
                }
                else{
                    MyToast.Toast(response);
                }
            }
        });
    }
}
