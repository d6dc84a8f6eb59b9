/*
 * Lets the user claim an order by its number. Confirming checks the length and posts the number to
 * the order-find API. Success shows a toast and closes the screen; failure shows the server's
 * message and stays open.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;

import org.json.JSONObject;

public class OrderFindActivity extends BaseActivity implements View.OnClickListener {
    protected EditText orderEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderfind);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);

        orderEt = findViewById(R.id.orderEt);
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
        // Numbers shorter than 10 characters are rejected before any request. Longer ones and any
        // characters are passed on for the server to check.
        if (orderEt.getText().length() < 10) {
            MyToast.Toast("请输入正确的订单号");
            return;
        }

        ContentValues params = new ContentValues();
        params.put("order", orderEt.getText().toString());

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://service.example/api/user/orderfind", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int status, String message, JSONObject resp) {
                // Only the status is used on success; the response body is ignored.
                if (status == 200) {
                    MyToast.Toast("订单找回成功");
                    finish();
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }
}
