/*
 * Opens a product list for a keyword, shop or seller and records the keyword in the search
 * history. The list itself is a ListFragment that receives isPdd, keyword and shop_id as
 * arguments, while this activity only sets the title and handles back.
 */
package com.tk.daka0401.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.fragment.ListFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class List2Activity extends BaseActivity implements View.OnClickListener {
    TextView titleTv;

    /**
     * Platform flag from the caller, 0 when absent; it is passed to the fragment unchanged.
     */
    int isPdd;

    ListFragment fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list2);

        findViewById(R.id.back_btn).setOnClickListener(this);

        Intent intent = getIntent();
        String keyword = "";
        String shop_id = "";
        String seller = "";
        if (intent != null){
            // Missing extras come back as null; a null keyword fails the isEmpty check, so it is
            // not saved to history.
            keyword = intent.getStringExtra("keyword");
            shop_id = intent.getStringExtra("shop_id");
            seller = intent.getStringExtra("seller");
            isPdd = intent.getIntExtra("isPdd", 0);
        }
        if (!TextUtils.isEmpty(keyword)) {
            // History is a JSON array of strings stored under "json_words", oldest first;
            // unreadable data is replaced with an empty array.
            SharedPreferences history = getSharedPreferences("history", MODE_PRIVATE);
            SharedPreferences.Editor editor = history.edit();
            String json_words = history.getString("json_words", "[]");
            JSONArray words;
            try {
                words = new JSONArray(json_words);
            } catch (JSONException e) {
                e.printStackTrace();
                words = new JSONArray();
            }
            // Only a repeat of the most recent entry is skipped. For example, ["a","b"] plus "b"
            // stays the same, but plus "a" becomes ["a","b","a"].
            if (words.length() == 0 || !keyword.equals(words.optString(words.length() - 1))) {
                words.put(keyword);
            }
            // Keeps at most 30 entries by dropping the oldest one. JSONArray.remove needs KitKat,
            // so on older devices the list is not trimmed.
            if (words.length() > 30) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    words.remove(0);
                }
            }
            editor.putString("json_words", words.toString());
            editor.apply();
        }

        titleTv = findViewById(R.id.titleTv);
        // The seller name takes priority over the keyword as the title.
        if (!TextUtils.isEmpty(seller)) {
            titleTv.setText(seller);
        } else titleTv.setText(keyword);

        FragmentTransaction ft =  getFragmentManager().beginTransaction();
        fragment = new ListFragment();
        Bundle args = new Bundle();
        args.putInt("isPdd", isPdd);
        args.putString("keyword", keyword);
        args.putString("shop_id", shop_id);
        fragment.setArguments(args);
        ft.add(R.id.content, fragment);
        // commitAllowingStateLoss lets the fragment be added even if the state has already been
        // saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
