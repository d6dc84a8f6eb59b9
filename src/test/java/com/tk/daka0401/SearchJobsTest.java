/*
 * Drives SearchActivity and the two result lists under Robolectric. Typing a word and clicking
 * search_btn opens TbSearchListActivity or List2Activity, with the chosen platform passed in the
 * isPdd extra. Every searched word is appended to the "json_words" JSON array in the "history"
 * preferences, which SearchActivity shows in its flowlayout. The result tests wait for the
 * RecyclerView adapter to reach fixed row counts before each step. They then compare the rows with
 * titles fetched by post from the same list endpoint.
 */
package com.tk.daka0401;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.DetailPddActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.List2Activity;
import com.tk.daka0401.activity.SearchActivity;
import com.tk.daka0401.activity.TbSearchListActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.tk.daka0401.HomeJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SearchActivity and the Taobao results (TbSearchListActivity). */
@Config(qualifiers = "w411dp-h891dp")
public class SearchJobsTest extends JobTestBase {

    /**
     * Types word into search_input and clicks search_btn, so the activity's own empty-word check
     * and input clearing run as they would for a user.
     */
    private static void search(SearchActivity s, String word) {
        ((EditText) s.findViewById(R.id.search_input)).setText(word);
        s.findViewById(R.id.search_btn).performClick();
    }

    private static String history() {
        // The raw stored JSON text. "[]" is the default when nothing was saved, so a cleared
        // history and a never-written one compare the same.
        return MyApp.context().getSharedPreferences("history", Context.MODE_PRIVATE).getString("json_words", "[]");
    }

    @Test
    public void searchOpensThePlatformsResultsKeepsAndClearsHistory() {
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity s = c.get();
        View flow = s.findViewById(R.id.flowlayout);
        // By default the pdd button is shown and search_tb starts selected, so the first search
        // goes to the Taobao list.
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_pdd).getVisibility());
        assertTrue(s.findViewById(R.id.search_tb).isSelected());
        // an empty keyword is refused: nothing opens
        search(s, "");
        // getNextStartedActivity gives null when no Intent was started, which is how the refusal
        // shows.
        assertNull(shadowOf(s).getNextStartedActivity());

        search(s, "零食");
        // A successful search empties the input box, so the next search types into a blank field.
        assertEquals("", ((EditText) s.findViewById(R.id.search_input)).getText().toString());
        follow(s, TbSearchListActivity.class);
        // Picking search_pdd deselects search_tb, and the pdd choice stays until another platform
        // button is clicked.
        s.findViewById(R.id.search_pdd).performClick();
        assertFalse(s.findViewById(R.id.search_tb).isSelected());
        search(s, "数码");
        List2Activity pdd = follow(s, List2Activity.class);
        assertEquals(1, pdd.getIntent().getIntExtra("isPdd", -1));
        // The flowlayout is read only after a pause and resume, and it lists the newest word
        // first: 数码, then 零食.
        c.pause().resume();
        assertEquals("数码\n零食\n", texts(flow));

        // a history word searches again on the chosen platform
        s.findViewById(R.id.search_sn).performClick();
        ((android.view.ViewGroup) flow).getChildAt(1).performClick();
        // Child 1 is the older word 零食, and the search uses search_sn, the button picked just now,
        // giving isPdd 4 rather than the platform the word was first searched on.
        Intent again = started(s, List2Activity.class);
        assertEquals("零食", again.getStringExtra("keyword"));
        assertEquals(4, again.getIntExtra("isPdd", -1));

        // clear_btn empties both the flowlayout and the stored array, which then reads back as
        // "[]".
        s.findViewById(R.id.clear_btn).performClick();
        assertEquals("", texts(flow));
        assertEquals("[]", history());
    }

    @Test
    public void platformButtonsFollowReviewStatusAndTheCallersPlatform() {
        // review_status 0 is written before the activity starts, and with it both search_pdd and
        // search_jd come up GONE.
        MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putInt("review_status", 0).commit();
        // The caller's isPdd 3 preselects search_wph, and a search then carries 3 on to
        // List2Activity.
        SearchActivity s = start(SearchActivity.class, new Intent().putExtra("isPdd", 3));
        assertEquals(View.GONE, s.findViewById(R.id.search_pdd).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.search_jd).getVisibility());
        assertTrue(s.findViewById(R.id.search_wph).isSelected());
        search(s, "围巾");
        assertEquals(3, started(s, List2Activity.class).getIntExtra("isPdd", -1));
    }

    @Test
    public void historyDropsOnlyARepeatOfTheLastWordAndKeepsThirty() throws Exception {
        JSONArray words = new JSONArray();
        // Seeds a full history of 30 words, with w1 oldest at index 0 and w30 newest at index 29.
        for (int i = 1; i <= 30; i++) words.put("w" + i);
        MyApp.context().getSharedPreferences("history", Context.MODE_PRIVATE).edit().putString("json_words", words.toString()).commit();
        // w30 is already the last word, so searching it appends nothing and the length stays 30.
        start(TbSearchListActivity.class, new Intent().putExtra("keyword", "w30"));
        assertEquals(30, new JSONArray(history()).length());
        // w1 is present but not last, so it is appended again and the oldest entry leaves. The
        // list becomes w2 … w30, w1: still 30 long, with w1 at index 29.
        start(TbSearchListActivity.class, new Intent().putExtra("keyword", "w1"));
        JSONArray now = new JSONArray(history());
        assertEquals(30, now.length());
        assertEquals("w2", now.getString(0));
        assertEquals("w1", now.getString(29));
        // a word that does not parse as a list starts the history afresh
        MyApp.context().getSharedPreferences("history", Context.MODE_PRIVATE).edit().putString("json_words", "oops").commit();
        // List2Activity writes the same history, so a stored value that is not a JSON array is
        // replaced by a one-word array.
        start(List2Activity.class, new Intent().putExtra("keyword", "牛奶").putExtra("isPdd", 2));
        assertEquals("[\"牛奶\"]", history());
    }

    @Test
    public void taobaoResultsSortFilterCouponsPageAndRefresh() throws Exception {
        // For 店 the first page gives 10 goods and the second 3 more, 13 in all.
        TbSearchListActivity a = start(TbSearchListActivity.class, new Intent().putExtra("keyword", "店"));
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        idleUntil(() -> rv.getAdapter().getItemCount() == 10);
        // With a keyword the coupon_view is shown; the keyword-less list in the next test hides
        // it.
        assertEquals(View.VISIBLE, a.findViewById(R.id.coupon_view).getVisibility());
        java.util.List<String> told = reports(rv);
        scrollToEnd(rv);
        idleUntil(() -> rv.getAdapter().getItemCount() == 13);
        assertEquals("[+10,3]", told.toString());

        // coupons only: the one coupon-less goods of the 13 is gone, then 佣金 orders by commission
        ((Switch) a.findViewById(R.id.coupon_selector)).setChecked(true);
        // With coupons only, page 1 still holds 10 rows and page 2 holds 2, one fewer than the 13
        // before.
        idleUntil(() -> rv.getAdapter().getItemCount() == 10);
        scrollToEnd(rv);
        idleUntil(() -> rv.getAdapter().getItemCount() == 12);
        a.findViewById(R.id.tab_3).performClick();
        // The query the list is expected to send once tab_3 is clicked with the coupon switch on,
        // so the expected order comes straight from the server.
        String[] q = {"keyword", "店", "has_coupon", "1", "sort", "5", "page", "1"};
        java.util.List<String> byCommission = titles(post("index/list", q));
        // Both the count and the first title must match, so a page of 10 rows still in the old
        // order does not pass.
        idleUntil(() -> rv.getAdapter().getItemCount() == 10 && HomeJobsTest.title(rv, 0).equals(byCommission.get(0)));
        assertEquals(byCommission, titles(rv, 0));

        // a pull reloads page 1 of the same choice
        scrollToEnd(rv);
        idleUntil(() -> rv.getAdapter().getItemCount() == 12);
        SwipeRefreshLayout spinner = a.findViewById(R.id.swipeRefreshLayout);
        // The list has paged to 12 rows. The pull drops it back to page 1 with the same coupon and
        // sort choice, so it equals byCommission again.
        pull(spinner);
        idleUntil(() -> !spinner.isRefreshing());
        assertEquals(byCommission, titles(rv, 0));
        // Rows of the Taobao results open DetailTbActivity.
        row(rv, 0).performClick();
        started(a, DetailTbActivity.class);
    }

    @Test
    public void localTabSearchesEveryPlatformAndRowsOpenTheirOwnDetail() throws Exception {
        TbSearchListActivity a = start(TbSearchListActivity.class, new Intent().putExtra("keyword", "零食"));
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // For 零食 the opening tab shows one goods and tab_1 shows two.
        idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        a.findViewById(R.id.tab_1).performClick();
        idleUntil(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("手撕面包整箱早餐零食", "辣条大礼包童年零食"), titles(rv, 0));
        // The second row opens DetailPddActivity, not DetailTbActivity, so each row picks the
        // detail screen of its own platform.
        row(rv, 1).performClick();
        started(a, DetailPddActivity.class);
        // without a keyword: the general list, and no coupon switch
        TbSearchListActivity all = start(TbSearchListActivity.class);
        RecyclerView allRv = all.findViewById(R.id.recyclerView);
        idleUntil(() -> allRv.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, all.findViewById(R.id.coupon_view).getVisibility());
        // back_btn finishes the activity.
        all.findViewById(R.id.back_btn).performClick();
        assertTrue(all.isFinishing());
    }
}
