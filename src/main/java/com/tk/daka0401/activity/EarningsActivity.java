/*
 * Shows the user's earnings summary. Balance and lifetime total come straight from the locally
 * stored "user" preferences, while the month, day and pending figures are filled in later by a
 * profit request started in onCreate. A notice from the "config" preferences appears only when it
 * is non-empty. Clicks lead to a rules page, to order lists picked by a type code, to an income
 * list, or, for withdrawal, through a chain of setup screens until the account has a token, a
 * mobile number and an Alipay account.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.NetUtils;
import com.tk.daka0401.utils.Utils;

import org.json.JSONObject;

public class EarningsActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * These labels are set only by the profit callback; until it arrives they keep whatever the
	 * layout gives them.
	 */
	private TextView will_income_lab;
	private TextView current_month_estimate_lab;
	private TextView last_month_estimate_lab;
	private TextView today_payment_nums_lab;
	private TextView today_estimate_lab;
	private TextView yesterday_payment_nums_lab;
	private TextView yesterday_estimate_lab;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_earnings);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.help_btn).setOnClickListener(this);
		findViewById(R.id.earnings_detail).setOnClickListener(this);
		findViewById(R.id.income_detail).setOnClickListener(this);
		findViewById(R.id.mine_withdraw).setOnClickListener(this);
		findViewById(R.id.will_income_box).setOnClickListener(this);
		TextView balanceTv = findViewById(R.id.balanceTv);
		TextView totalTv = findViewById(R.id.totalTv);
		will_income_lab = findViewById(R.id.will_income_lab);
		current_month_estimate_lab = findViewById(R.id.current_month_estimate_lab);
		last_month_estimate_lab = findViewById(R.id.last_month_estimate_lab);
		today_payment_nums_lab = findViewById(R.id.today_payment_nums_lab);
		today_estimate_lab = findViewById(R.id.today_estimate_lab);
		yesterday_payment_nums_lab = findViewById(R.id.yesterday_payment_nums_lab);
		yesterday_estimate_lab = findViewById(R.id.yesterday_estimate_lab);

		// The notice view keeps its layout default visibility unless a non-empty "notice2" string
		// is stored.
		String note2 = getSharedPreferences("config", Context.MODE_PRIVATE).getString("notice2", "");
		if (!TextUtils.isEmpty(note2))
		{
			TextView notice_tv = findViewById(R.id.notice_tv);
			notice_tv.setText(note2);
			notice_tv.setVisibility(View.VISIBLE);
		}
		SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
		// Both amounts are read as ints with a default of 0, so a user with nothing stored sees
		// the formatted zero value.
		balanceTv.setText("¥ " + Utils.convertMax2Point(sharedPreferences.getInt("balance", 0)));
		totalTv.setText("累计收益：¥ " + Utils.convertMax2Point(sharedPreferences.getInt("total", 0)));


		// The profit request sends no parameters, only an empty ContentValues.
		ContentValues contentValues = new ContentValues();
		apiAsyncTask = new ApiAsyncTask();
		apiAsyncTask.execute("https://backend.example/api/user/profit", contentValues, new ApiAsyncTask.OnApiListener()
		{
			@Override
			public void completionHandler(int code, String msg, JSONObject data)
			{
				// A non-200 reply is ignored without a message and the labels stay unchanged.
				// Missing keys give empty strings from optString. Payment counts are shown raw,
				// while every money field passes through convertMax2Point with a currency prefix.
				if (code == 200)
				{
					String last_month_estimate = data.optString("last_month_estimate");
					last_month_estimate_lab.setText("¥ " + Utils.convertMax2Point(last_month_estimate));
					String current_month_estimate = data.optString("current_month_estimate");
					current_month_estimate_lab.setText("¥ " + Utils.convertMax2Point(current_month_estimate));
					String will_income = data.optString("will_income");
					will_income_lab.setText("¥ " + Utils.convertMax2Point(will_income));
					String today_payment_nums = data.optString("today_payment_nums");
					today_payment_nums_lab.setText(today_payment_nums);
					String today_estimate = data.optString("today_estimate");
					today_estimate_lab.setText("¥ " + Utils.convertMax2Point(today_estimate));
					String yesterday_payment_nums = data.optString("yesterday_payment_nums");
					yesterday_payment_nums_lab.setText(yesterday_payment_nums);
					String yesterday_estimate = data.optString("yesterday_estimate");
					yesterday_estimate_lab.setText("¥ " + Utils.convertMax2Point(yesterday_estimate));
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
				finish();
				break;
			case R.id.help_btn:
				SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("title", "规则说明");
				// Falls back to an empty URL when the config has no "explain_url".
				intent.putExtra("url", sharedPreferences.getString("explain_url", ""));
				startActivity(intent);
				break;
			case R.id.earnings_detail:
				intent = new Intent(this, OrdersActivity.class);
				// OrdersActivity receives 2 here and -2 from the pending-income box; the two entry
				// points differ only in this number.
				intent.putExtra("type", 2);
				startActivity(intent);
				break;
			case R.id.will_income_box:
				intent = new Intent(this, OrdersActivity.class);
				intent.putExtra("type", -2);
				startActivity(intent);
				break;
			case R.id.income_detail:
				startActivity(new Intent(this, IncomeActivity.class));
				break;
			case R.id.mine_withdraw:
				// The checks run in a fixed order. With no access token the user goes to
				// Reg2Activity, then a missing mobile leads to BindActivity, then a missing Alipay
				// account leads to BindAlipayActivity. WithdrawalActivity opens only when all
				// three are set. The values are read at click time, so setup finished on those
				// screens takes effect on the next tap.
				if (TextUtils.isEmpty(NetUtils.accesstoken()))
				{
					startActivity(new Intent(this, Reg2Activity.class));
				}
				else
				{
					sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
					String alipay = sharedPreferences.getString("alipay", "");
					String mobile = sharedPreferences.getString("mobile", "");
					if (TextUtils.isEmpty(mobile))
					{
						startActivity(new Intent(this, BindActivity.class));
					}
					else
					{
						if (TextUtils.isEmpty(alipay))
						{
							startActivity(new Intent(this, BindAlipayActivity.class));
						}
						else
						{
							startActivity(new Intent(this, WithdrawalActivity.class));
						}
					}

				}
				break;
		}
	}
}
