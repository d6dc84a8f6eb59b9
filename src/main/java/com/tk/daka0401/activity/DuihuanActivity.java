/*
 * Lets the user submit a code typed into a text field and closes the screen once the server
 * accepts it. The back and confirm buttons share one click handler. Confirm checks the field
 * first, then sends the code asynchronously and reacts in the callback.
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

public class DuihuanActivity extends BaseActivity implements View.OnClickListener
{
	protected EditText nickEt;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duihuan);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		nickEt = findViewById(R.id.nickEt);

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
				finish();
				break;
			case R.id.confirm:
				confirm();
				break;
		}
	}

	protected void confirm()
	{

		// An empty field stops here with a prompt and no request is sent; whitespace-only input
		// still counts as non-empty and is sent.
		if (nickEt.getText().length() == 0)
		{
			MyToast.Toast("请输入兑换码");
			return;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("code", nickEt.getText().toString());

		// apiAsyncTask is an inherited field, and a new task is created for every submit.
		apiAsyncTask = new ApiAsyncTask();
		apiAsyncTask.execute("https://backend.example/api/user/duihuan", contentValues, new ApiAsyncTask.OnApiListener()
		{
			@Override
			public void completionHandler(int code, String msg, JSONObject data)
			{
				// On success the server's own "msg" text inside data is shown if present,
				// otherwise the fixed success text. Any other code shows the top-level msg and
				// leaves the screen open for another try.
				if (code == 200)
				{
					MyToast.Toast(data.optString("msg", "兑换成功"));
					finish();
				}
				else
				{
					MyToast.Toast(msg);
				}
			}
		});
	}
}
