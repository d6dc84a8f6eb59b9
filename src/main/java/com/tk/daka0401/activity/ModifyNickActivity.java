/*
 * Lets the user edit their nickname. The field starts with the name stored in the "user"
 * preferences. Confirming sends the new name to the modify-nick API; on success the stored
 * nickname is updated and the screen closes, and on failure the server's message is shown.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;

import org.json.JSONObject;

public class ModifyNickActivity extends BaseActivity implements View.OnClickListener {
    protected EditText nickEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifynick);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);

        // The saved nickname defaults to an empty string, so a user with no stored name sees an
        // empty field.
        SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
        String nickname = sharedPreferences.getString("nickname", "");
        nickEt = findViewById(R.id.nickEt);
        nickEt.setText(nickname);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.confirm:
                confirm();
                break;
        }
    }

    protected void confirm() {
        // Only an empty name is rejected locally; length and content limits are left to the
        // server.
        if (nickEt.getText().length() == 0) {
            MyToast.Toast("请输入昵称");
            return;
        }

        ContentValues params = new ContentValues();
        params.put("nickname", nickEt.getText().toString());

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://service.example/api/user/modifynick", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int status, String message, JSONObject resp) {
                if (status == 200) {
                    SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Stores the nickname returned by the server rather than the typed text, so
                    // any change the server makes is what gets saved.
                    editor.putString("nickname", resp.optString("nickname"));
                    editor.apply();

                    MyToast.Toast("修改成功");

                    finish();
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }
}
