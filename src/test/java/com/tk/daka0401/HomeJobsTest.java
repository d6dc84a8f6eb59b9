/*
 * Robolectric tests that drive MainActivity's home screen, RecommendsActivity and VideoActivity
 * against the ApiServer that JobTestBase starts, then check which screen each tap launches and
 * with what extras. home() stores the config answer before starting MainActivity and waits until
 * goods rows have arrived below the header. The helpers shown, page and list walk down to
 * whichever bottom tab and category is visible, so they are called again after every tab switch
 * rather than cached. Expected titles are often fetched with post from the same server, so the
 * assertions follow its data rather than fixed strings.
 */
package com.tk.daka0401;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.Detail2Activity;
import com.tk.daka0401.activity.DetailActivity;
import com.tk.daka0401.activity.DetailPddActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.List2Activity;
import com.tk.daka0401.activity.ListActivity;
import com.tk.daka0401.activity.MainActivity;
import com.tk.daka0401.activity.RecommendsActivity;
import com.tk.daka0401.activity.Reg2Activity;
import com.tk.daka0401.activity.VideoActivity;
import com.tk.daka0401.activity.WebActivity;
import com.tk.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab (HomeBaseFragment isPdd 0 → HomeFragment), the category tabs, recommends and the video player. */
@Config(qualifiers = "w411dp-h891dp")
public class HomeJobsTest extends JobTestBase {

    /**
     * Returns the first visible child in index order, which relies on inactive pages being hidden
     * rather than removed; a group whose children are all hidden or gone fails the test instead of
     * returning null.
     */
    private static View shown(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i).getVisibility() == View.VISIBLE) return g.getChildAt(i);
        throw new AssertionError("nothing shown");
    }

    /** The page on show: the selected category of the selected bottom tab. */
    private static View page(Activity main) {
        // The outer shown picks the visible bottom-tab page inside content, and the inner one
        // picks the visible category page inside that page's tab_content.
        return shown(shown(main.findViewById(R.id.content)).findViewById(R.id.tab_content));
    }

    private static RecyclerView list(Activity main) {
        // Looked up afresh on every call, so after a tab switch it returns the newly shown page's
        // list and not the previous one.
        return page(main).findViewById(R.id.recyclerView);
    }

    static String title(RecyclerView list, int pos) {
        // row scrolls the position into view before the title is read; trim makes comparisons
        // ignore leading and trailing whitespace.
        return ((TextView) row(list, pos).findViewById(R.id.title)).getText().toString().trim();
    }

    static List<String> titles(RecyclerView list, int from) {
        List<String> out = new ArrayList<>();
        // Reads titles from adapter position from to the end: from is 1 for the home list, whose
        // position 0 is the header, and 0 for lists without one.
        for (int i = from; i < list.getAdapter().getItemCount(); i++) out.add(title(list, i));
        return out;
    }

    static List<String> titles(JSONObject data) {
        List<String> out = new ArrayList<>();
        // A data object with no list array makes optJSONArray return null, and the loop then
        // throws.
        JSONArray a = data.optJSONArray("list");
        for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i).optString("title"));
        return out;
    }

    private MainActivity home() throws Exception {
        // The config answer is stored through NetUtils before the activity is created.
        NetUtils.storeConfig(post("index/config"));
        MainActivity main = start(MainActivity.class);
        // More than one row means at least one goods row has loaded next to the header at position
        // 0.
        idleUntil(() -> list(main).getAdapter().getItemCount() > 1);
        return main;
    }

    @Test
    public void headerBannersTilesSubjectsAndRecommendOpenTheirScreens() throws Exception {
        MainActivity main = home();
        View header = row(list(main), 0);
        ViewPager banners = header.findViewById(R.id.banners);
        LinearLayout dots = header.findViewById(R.id.indicators);
        // two banners are padded to four pages for circular paging, starting on the first real one
        assertEquals(4, banners.getAdapter().getCount());
        assertEquals(1, banners.getCurrentItem());
        assertEquals(2, dots.getChildCount());
        // Page 0 is the left padding page, so the pager moves to 2, the last real banner, and the
        // second dot is selected; page 3 is the right padding page and wraps to 1 with the first
        // dot.
        banners.setCurrentItem(0);
        // Idling lets the pager's page-change handling run before the current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, banners.getCurrentItem());
        assertTrue(dots.getChildAt(1).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());
        banners.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, banners.getCurrentItem());
        assertTrue(dots.getChildAt(0).isSelected());
        // ViewPager lays its children side by side, so the child whose left edge equals the scroll
        // offset is the page on screen, here the first real banner.
        for (int i = 0; i < banners.getChildCount(); i++)
            if (banners.getChildAt(i).getLeft() == banners.getScrollX()) banners.getChildAt(i).performClick();
        Intent it = started(main, ListActivity.class);
        assertEquals("hot", it.getStringExtra("activity"));
        assertEquals("-1", it.getStringExtra("show_sort"));

        // tiles and opens are parallel: the i-th tile must start the i-th class, and started
        // consumes each intent so the next check sees only the next launch.
        int[] tiles = {R.id.leftView, R.id.rightView, R.id.left2View, R.id.right2View, R.id.mid2View};
        List<Class<?>> opens = Arrays.asList(ListActivity.class, List2Activity.class, Reg2Activity.class,
                Reg2Activity.class, ListActivity.class);
        for (int i = 0; i < tiles.length; i++) {
            header.findViewById(tiles[i]).performClick();
            started(main, opens.get(i));
        }

        // texts collects visible text depth first, so the header's icon labels come before the
        // recommend section's title.
        assertTrue(texts(header).startsWith("9块9\n拼多多\n京东\n爆款\n新手教程\n今日补贴\n"));
        header.findViewById(R.id.icon1).performClick();
        // Icon taps start their screen only after work on the looper, so the test waits until an
        // intent is queued.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("jiu", started(main, ListActivity.class).getStringExtra("activity"));
        // 京东 opens on the JD platform, which (no JD app here) hands its page to WebActivity
        header.findViewById(R.id.icon3).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(started(main, WebActivity.class).getStringExtra("url").endsWith("/page/jd"));

        header.findViewById(R.id.recom_goods_01).performClick();
        // The tapped recommend's goods arrive as JSON in the data extra, checked through its
        // tb_id.
        assertEquals("610000000001", new JSONObject(started(main, Detail2Activity.class).getStringExtra("data")).getString("tb_id"));
        header.findViewById(R.id.more_btn).performClick();
        // follow actually creates RecommendsActivity from the intent, so its title view can be
        // read.
        RecommendsActivity recommends = follow(main, RecommendsActivity.class);
        assertEquals("今日补贴", ((TextView) recommends.findViewById(R.id.titleTv)).getText().toString());
    }

    @Test
    public void goodsListSortsPagesRefreshesAndOpensRows() throws Exception {
        MainActivity main = home();
        RecyclerView rv = list(main);
        View page = page(main);
        // 11 rows are the header plus the first page of 10; each stop at the end adds a page,
        // giving 21 and then 31.
        assertEquals(11, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, page.findViewById(R.id.sort_view).getVisibility());
        scrollToEnd(rv);
        idleUntil(() -> rv.getAdapter().getItemCount() == 21);
        scrollToEnd(rv);
        idleUntil(() -> rv.getAdapter().getItemCount() == 31);
        // The sort bar is hidden at the top and shown once the list is scrolled down, together
        // with the to-top button.
        assertEquals(View.VISIBLE, page.findViewById(R.id.sort_view).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.to_top_btn).getVisibility());

        // rows open the detail screen of their own platform
        row(rv, 1).performClick();
        // is_pdd 0 opens DetailTbActivity and 1 opens DetailPddActivity, both with a data JSON;
        // platform 2 opens DetailActivity with an isPdd int extra instead.
        assertEquals(0, new JSONObject(started(main, DetailTbActivity.class).getStringExtra("data")).getInt("is_pdd"));
        row(rv, 15).performClick();
        assertEquals(1, new JSONObject(started(main, DetailPddActivity.class).getStringExtra("data")).getInt("is_pdd"));
        row(rv, 22).performClick();
        assertEquals(2, started(main, DetailActivity.class).getIntExtra("isPdd", -1));
        // the video button shows only on goods with a video
        assertEquals(View.GONE, row(rv, 2).findViewById(R.id.video).getVisibility());
        row(rv, 1).findViewById(R.id.video).performClick();
        assertTrue(started(main, VideoActivity.class).getStringExtra("video").endsWith("/video/610000000001.mp4"));

        page.findViewById(R.id.to_top_btn).performClick();
        // The 50 ms idle lets the scroll back to the top finish before the first visible position
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(0, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());

        // 价格 sorts by the final price from page 1; the next pages follow in that order
        page.findViewById(R.id.tab_2).performClick();
        // The expected first page is requested with sort 6 straight from the server, so the check
        // holds for whatever order it returns.
        List<String> cheapest = titles(post("index/homelist", "sort", "6", "page", "1"));
        // Both conditions are needed because the count is already 11 before the sorted answer
        // replaces the rows.
        idleUntil(() -> rv.getAdapter().getItemCount() == 11 && title(rv, 1).equals(cheapest.get(0)));
        assertTrue(page.findViewById(R.id.tab_2).isSelected());
        assertEquals(cheapest, titles(rv, 1));
        // Three more pages give 21, 31 and 36 rows, so the fourth sorted page holds only 5 goods,
        // which are compared with page 4 from the server.
        for (int n : new int[]{21, 31, 36}) {
            scrollToEnd(rv);
            idleUntil(() -> rv.getAdapter().getItemCount() == n);
        }
        assertEquals(titles(post("index/homelist", "sort", "6", "page", "4")), titles(rv, 31));

        // a pull reloads the home answer in the chosen order and reopens paging
        SwipeRefreshLayout spinner = page.findViewById(R.id.swipeRefreshLayout);
        // pull runs the refresh listener directly; the spinner stopping marks the reload as done.
        pull(spinner);
        idleUntil(() -> !spinner.isRefreshing());
        assertEquals(11, rv.getAdapter().getItemCount());
        assertEquals(cheapest, titles(rv, 1));
        scrollToEnd(rv);
        // After the reload, paging starts again from page 2, so one stop at the end gives 21 rows.
        idleUntil(() -> rv.getAdapter().getItemCount() == 21);
    }

    @Test
    public void categoryTabsListTheirPlatformsGoods() throws Exception {
        MainActivity main = home();
        LinearLayout strip = main.findViewById(R.id.tab_strip);
        // The category strip of the home tab; child 1 is the first category after 首页.
        assertEquals("首页\n女装\n男装\n美食\n数码\n家居\n美妆\n", texts(strip));
        strip.getChildAt(1).performClick();
        // Category pages have no header, so 2 rows are the two goods and titles start at 0.
        idleUntil(() -> list(main).getAdapter().getItemCount() == 2);
        assertTrue(strip.getChildAt(1).isSelected());
        assertEquals(Arrays.asList("夏季纯棉短袖T恤女宽松百搭", "高腰阔腿牛仔裤女显瘦"), titles(list(main), 0));
        row(list(main), 0).performClick();
        started(main, DetailTbActivity.class);

        // the PDD tab: 精选 (opt_id 0) lists all of its goods, 美食 (opt_id 1) only those
        main.findViewById(R.id.tab_classify_btn).performClick();
        idleUntil(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 7);
        // The strip is searched inside the visible bottom page; a search from the activity could
        // return the home tab's strip.
        LinearLayout pddStrip = shown(main.findViewById(R.id.content)).findViewById(R.id.tab_strip);
        assertEquals("精选\n美食\n女装\n家居\n数码\n", texts(pddStrip));
        pddStrip.getChildAt(1).performClick();
        idleUntil(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("现烤鸡蛋糕早餐整箱2斤", "辣条大礼包童年零食"), titles(list(main), 0));
        row(list(main), 1).performClick();
        started(main, DetailPddActivity.class);

        // The JD tab follows the same pattern, and its goods open DetailActivity with isPdd 2 like
        // the JD rows of the home list.
        main.findViewById(R.id.tab_jd_btn).performClick();
        idleUntil(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 7);
        LinearLayout jdStrip = shown(main.findViewById(R.id.content)).findViewById(R.id.tab_strip);
        jdStrip.getChildAt(1).performClick();
        idleUntil(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 3);
        row(list(main), 0).performClick();
        assertEquals(2, started(main, DetailActivity.class).getIntExtra("isPdd", -1));
    }

    @Test
    public void recommendsListTheSubsidisedGoods() throws Exception {
        RecommendsActivity a = start(RecommendsActivity.class);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The recommends list has no header, so all 3 rows are goods and titles start at 0.
        idleUntil(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals(titles(post("index/recommendslist", "page", "1")), titles(rv, 0));
        // blankView stays gone when the list has rows.
        assertEquals(View.GONE, a.findViewById(R.id.blankView).getVisibility());
        row(rv, 2).performClick();
        assertEquals("610000000005", new JSONObject(started(a, Detail2Activity.class).getStringExtra("data")).getString("tb_id"));
        a.findViewById(R.id.back_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoPlaysItsLinkAndClosesWithoutOne() {
        // The link is built from api.host, as the app's own video links are.
        String url = System.getProperty("api.host") + "/video/610000000001.mp4";
        VideoActivity a = start(VideoActivity.class, new Intent().putExtra("video", url));
        VideoView v = a.findViewById(R.id.videoView);
        // The shadow records the URI handed to the VideoView, so the test can check it without
        // real playback.
        assertEquals(url, shadowOf(v).getVideoURIString());
        assertTrue(v.isPlaying());
        a.findViewById(R.id.back_btn).performClick();
        assertTrue(a.isFinishing());
        // without a link the screen closes at once
        assertTrue(start(VideoActivity.class).isFinishing());
    }
}
