/*
 * A search entry screen. The user picks one of five platforms, kept as 0 to 4 in isPdd, then types
 * a keyword or taps a history chip. Searching opens TbSearchListActivity for the first platform,
 * or List2Activity with isPdd for the others. History is a JSON array under "json_words" in the
 * "history" preferences; onResume rebuilds it as tagged chips, newest first, and the clear button
 * removes the key. This class only reads and clears the history; it never adds words to it.
 */
package com.tk.daka0401.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.XCFlowLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 淘宝\拼多多切换按钮对象
     */
    View tbBtn, pddBtn, jdBtn, wphBtn, snBtn;
    /**
     * The keyword box; it starts with the intent's "word" when one is given, and it is emptied
     * each time a search starts.
     */
    EditText search_input;
    /**
     * Keyword passed in by the caller; null or empty leaves the box blank.
     */
    String word;

    XCFlowLayout flowlayout;

    /**
     * Platform index 0 to 4; 0 is the default and is the only one that opens TbSearchListActivity.
     */
    int isPdd;
    /**
     * Parsed again on every initChildViews call; it is never written back.
     */
    private JSONArray history;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        tbBtn = this.findViewById(R.id.search_tb);
        pddBtn = this.findViewById(R.id.search_pdd);
        jdBtn = this.findViewById(R.id.search_jd);
        wphBtn = this.findViewById(R.id.search_wph);
        snBtn = this.findViewById(R.id.search_sn);

        tbBtn.setOnClickListener(this);
        pddBtn.setOnClickListener(this);
        jdBtn.setOnClickListener(this);
        wphBtn.setOnClickListener(this);
        snBtn.setOnClickListener(this);
        flowlayout = findViewById(R.id.flowlayout);
        this.findViewById(R.id.search_btn).setOnClickListener(this);
        this.findViewById(R.id.back_btn).setOnClickListener(this);
        this.findViewById(R.id.clear_btn).setOnClickListener(this);

        // The second and third platform buttons are made visible only when this MyApp status call
        // returns 1; otherwise their visibility is whatever the layout sets.
        if(MyApp.review_status()==1) {
            pddBtn.setVisibility(View.VISIBLE);
            jdBtn.setVisibility(View.VISIBLE);
        }

        search_input = this.findViewById(R.id.search_input);
        isPdd = 0;
        Intent intent = getIntent();
        if(null != intent){
            isPdd = intent.getIntExtra("isPdd", 0);
            word = intent.getStringExtra("word");
        }

        if (!TextUtils.isEmpty(word)) {
            search_input.setText(word);
        }

        // Any value outside 1 to 4 selects the first button. isPdd keeps that value until a
        // platform is tapped, but navigation goes by which button is selected.
        if (isPdd == 4) {
            snBtn.setSelected(true);
        } else if (isPdd == 3) {
            wphBtn.setSelected(true);
        } else if (isPdd == 2) {
            jdBtn.setSelected(true);
        } else if (isPdd == 1) {
            pddBtn.setSelected(true);
        } else {
            tbBtn.setSelected(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on every resume means the chips match the stored list each time the screen
        // returns to the front.
        initChildViews();
    }

    private void initChildViews() {
        flowlayout.removeAllViews();
        // One shared LayoutParams object is passed to every chip, and the 8-pixel margins are raw
        // pixels, not dp.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        margin.leftMargin = 8;
        margin.rightMargin = 8;
        margin.topMargin = 8;
        margin.bottomMargin = 8;

        SharedPreferences preferences = getSharedPreferences("history", Context.MODE_PRIVATE);
        // The "[]" default gives an empty list when the key is missing, for example after clear;
        // unparseable text also falls back to an empty list.
        String json_words = preferences.getString("json_words", "[]");
        try {
            this.history = new JSONArray(json_words);
        } catch (JSONException e) {
            e.printStackTrace();
            this.history = new JSONArray();
        }

        // Walks the array from the end, so the last stored word shows first: ["a","b","c"] becomes
        // the chips c, b, a.
        for (int i = this.history.length()-1; i>=0; i--) {
            String word = this.history.optString(i);
            TextView tv = new TextView(this);
            tv.setText(word);
            tv.setTextColor(0xFF303030);
            tv.setBackgroundColor(0xFFE0E0E0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tv.setPadding(15, 8, 15, 8);
            // The tag is what marks a view as a chip; onClick checks for a tag before it checks
            // view ids.
            tv.setTag(word);
            tv.setOnClickListener(this);
            flowlayout.addView(tv, margin);
        }
    }

    @Override
    public void onClick(View view) {
        // Only chips get a tag in this class, so any tagged view is a history tap.
        if(view.getTag()!=null){
            search_input.setText(view.getTag().toString());
            // Reuses the search button's path, which empties the box and opens results for the
            // platform selected at that moment.
            findViewById(R.id.search_btn).performClick();
            return;
        }
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.search_tb:
                isPdd = 0;
                tbBtn.setSelected(true);
                pddBtn.setSelected(false);
                jdBtn.setSelected(false);
                wphBtn.setSelected(false);
                snBtn.setSelected(false);
                break;
            case R.id.search_pdd:
                isPdd = 1;
                tbBtn.setSelected(false);
                pddBtn.setSelected(true);
                jdBtn.setSelected(false);
                wphBtn.setSelected(false);
                snBtn.setSelected(false);
                break;
            case R.id.search_jd:
                isPdd = 2;
                tbBtn.setSelected(false);
                pddBtn.setSelected(false);
                jdBtn.setSelected(true);
                wphBtn.setSelected(false);
                snBtn.setSelected(false);
                break;
            case R.id.search_wph:
                isPdd = 3;
                tbBtn.setSelected(false);
                pddBtn.setSelected(false);
                jdBtn.setSelected(false);
                wphBtn.setSelected(true);
                snBtn.setSelected(false);
                break;
            case R.id.search_sn:
                isPdd = 4;
                tbBtn.setSelected(false);
                pddBtn.setSelected(false);
                jdBtn.setSelected(false);
                wphBtn.setSelected(false);
                snBtn.setSelected(true);
                break;
            case R.id.clear_btn:
            {
                // apply() writes in the background, but the in-memory preferences change at once,
                // so the rebuild below already sees the key as gone.
                SharedPreferences.Editor editor = getSharedPreferences("history", Context.MODE_PRIVATE).edit();
                editor.remove("json_words");
                editor.apply();

                this.initChildViews();
            }
            break;
            case R.id.search_btn: {
                String keyword = this.search_input.getText().toString();
                // An empty keyword does nothing; text is not trimmed, so a keyword of only spaces
                // still searches.
                if(keyword.length()>0){
                    search_input.setText("");

                    Intent intent;
                    // The target is chosen by the first button's selected state, not by isPdd;
                    // List2Activity receives isPdd so it knows which platform to use.
                    if (tbBtn.isSelected()) {
                        intent = new Intent(this, TbSearchListActivity.class);
                    } else {
                        intent = new Intent(this, List2Activity.class); //跳的是List2类
                        intent.putExtra("isPdd", isPdd);
                    }
                    intent.putExtra("keyword", keyword);
                    startActivity(intent);
                }
            }
            break;
        }
    }

}
