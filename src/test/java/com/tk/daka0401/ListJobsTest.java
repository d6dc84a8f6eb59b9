/*
 * Exercises the goods list screens against the test server: List2Activity for results on the
 * platforms chosen by isPdd 0 to 4, and ListActivity for classify and activity lists opened
 * through links. Most checks compare the shown titles with those the server returns for the same
 * query. Sort codes, page numbers and filters are thereby checked through the request the screen
 * must have made. Paging, pull to refresh, the coupon switch, the to-top button and a sort tap
 * made while a page is still loading are all covered. Every test runs on a fixed 411 by 891 dp
 * screen.
 */
package com.tk.daka0401;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.DetailActivity;
import com.tk.daka0401.activity.DetailPddActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.List2Activity;
import com.tk.daka0401.activity.ListActivity;
import com.tk.daka0401.activity.WebActivity;
import com.tk.daka0401.utils.JumpUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.tk.daka0401.HomeJobsTest.title;
import static com.tk.daka0401.HomeJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other platforms' results (List2Activity → ListFragment) and the classify/activity lists (ListActivity). */
@Config(qualifiers = "w411dp-h891dp")
public class ListJobsTest extends JobTestBase {

    /**
     * isPdd picks the platform: 0 gives the list whose rows open DetailTbActivity, 1 to 4 the
     * others; an empty keyword asks for the unfiltered list.
     */
    private static List2Activity results(int isPdd, String keyword) {
        return start(List2Activity.class, new Intent().putExtra("isPdd", isPdd).putExtra("keyword", keyword));
    }

    /**
     * Builds the intent exactly as a link would, so the extras under test are the ones JumpUtils
     * derives from it.
     */
    private static ListActivity open(String link) {
        return start(ListActivity.class, JumpUtils.createdIntent(MyApp.context(), link));
    }

    /**
     * Waits on both the count and the titles, since the count alone is also met by the previous
     * sort's page of the same size.
     */
    private static void waitFor(RecyclerView rv, List<String> want) {
        idleUntil(() -> rv.getAdapter().getItemCount() == want.size() && titles(rv, 0).equals(want));
    }

    @Test
    public void resultsSortPageRefreshAndFilterCoupons() throws Exception {
        List2Activity a = results(0, "");
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The first page holds ten goods. Scrolling to the end fetches a second page of three, and
        // reports() is expected to record an insertion of ten and then one of three.
        idleUntil(() -> rv.getAdapter().getItemCount() == 10);
        List<String> told = reports(rv);
        scrollToEnd(rv);
        idleUntil(() -> rv.getAdapter().getItemCount() == 13);
        assertEquals("[+10,3]", told.toString());
        // The to-top button is hidden at the top and appears once the last row is brought into
        // view. Tapping it scrolls back to position 0 within 50 ms of looper time.
        assertEquals(View.GONE, a.findViewById(R.id.to_top_btn).getVisibility());
        row(rv, 12);
        assertEquals(View.VISIBLE, a.findViewById(R.id.to_top_btn).getVisibility());
        a.findViewById(R.id.to_top_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(0, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());

        // coupons only: one goods of the 13 has none
        Switch coupons = a.findViewById(R.id.coupon_selector);
        coupons.setChecked(true);
        idleUntil(() -> rv.getAdapter().getItemCount() == 10);
        scrollToEnd(rv);
        idleUntil(() -> rv.getAdapter().getItemCount() == 12);
        // Tab 2 asks for sort 6, and its titles must match the server's page 1 for has_coupon=1
        // with that sort; the tab's selected state moves from tab 0.
        a.findViewById(R.id.tab_2).performClick();
        waitFor(rv, titles(post("index/list2", "has_coupon", "1", "sort", "6", "page", "1")));
        assertTrue(a.findViewById(R.id.tab_2).isSelected());
        assertFalse(a.findViewById(R.id.tab_0).isSelected());
        scrollToEnd(rv);
        idleUntil(() -> rv.getAdapter().getItemCount() == 12);
        SwipeRefreshLayout spinner = a.findViewById(R.id.swipeRefreshLayout);
        // A pull reloads page 1 only, so the count drops back to ten once the spinner stops.
        pull(spinner);
        idleUntil(() -> !spinner.isRefreshing() && rv.getAdapter().getItemCount() == 10);
        // Turning coupons off drops has_coupon from the query while keeping sort 6; all 13 goods
        // page in again.
        coupons.setChecked(false);
        waitFor(rv, titles(post("index/list2", "sort", "6", "page", "1")));
        scrollToEnd(rv);
        idleUntil(() -> rv.getAdapter().getItemCount() == 13);
        row(rv, 0).performClick();
        started(a, DetailTbActivity.class);
    }

    @Test
    public void eachPlatformListsItsOwnGoodsAndOpensItsDetail() throws Exception {
        // Both arrays are indexed by isPdd minus one, e.g. isPdd 3 expects wph/list and a second
        // tab labelled 折扣.
        String[] paths = {"pdd/list", "jd/list", "wph/list", "sn/list"};
        String[] secondTab = {"销量", "销量", "折扣", "佣金"};
        for (int p = 1; p <= 4; p++) {
            List2Activity a = results(p, "");
            RecyclerView rv = a.findViewById(R.id.recyclerView);
            // Each platform starts at opt_id 0, sort 0 and page 1; tab 1 switches to sort 1.
            waitFor(rv, titles(post(paths[p - 1], "opt_id", "0", "sort", "0", "page", "1")));
            assertEquals(secondTab[p - 1], ((TextView) a.findViewById(R.id.tab_tv_1)).getText().toString());
            // Only isPdd 1 and 2 show the coupon switch; 3 and 4 hide it.
            assertEquals(p > 2 ? View.GONE : View.VISIBLE, a.findViewById(R.id.coupon_view).getVisibility());
            a.findViewById(R.id.tab_1).performClick();
            waitFor(rv, titles(post(paths[p - 1], "opt_id", "0", "sort", "1", "page", "1")));
            row(rv, 0).performClick();
            // isPdd 1 opens DetailPddActivity; the others open DetailActivity carrying their own
            // isPdd value.
            if (p == 1) started(a, DetailPddActivity.class);
            else assertEquals(p, started(a, DetailActivity.class).getIntExtra("isPdd", -1));
        }
        // a keyword narrows the list and names the screen
        List2Activity jd = results(2, "大米");
        RecyclerView rv = jd.findViewById(R.id.recyclerView);
        idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("东北大米5kg新米", title(rv, 0));
        // The keyword also becomes the screen title.
        assertEquals("大米", ((TextView) jd.findViewById(R.id.titleTv)).getText().toString());
    }

    @Test
    public void classifyListHasItsStripSortTabsAndPaging() throws Exception {
        // A classify link sets the title and shows the classify strip and the sort bar, with the
        // help button hidden.
        ListActivity a = open("tbk://list/classify=女装");
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        idleUntil(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("女装", ((TextView) a.findViewById(R.id.titleTv)).getText().toString());
        ViewGroup strip = a.findViewById(R.id.classify_view);
        assertEquals(View.VISIBLE, a.findViewById(R.id.classify_scrollView).getVisibility());
        assertEquals("女装\n男装\n美食\n数码\n家居\n美妆\n", texts(strip));
        assertEquals(View.VISIBLE, a.findViewById(R.id.sort_box_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.help_btn).getVisibility());

        // Tapping the third strip entry selects it alone and reloads with classify 美食 and sort 0.
        // Tab 3 then uses sort 5 for the same classify, and the strip keeps its six entries.
        strip.getChildAt(2).performClick();
        assertTrue(strip.getChildAt(2).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());
        waitFor(rv, titles(post("index/list", "classify", "美食", "sort", "0", "page", "1")));
        a.findViewById(R.id.tab_3).performClick();
        waitFor(rv, titles(post("index/list", "classify", "美食", "sort", "5", "page", "1")));
        assertEquals(6, strip.getChildCount());

        // an empty classify lists all goods, a page at a time
        ListActivity all = open("tbk://list/classify=");
        RecyclerView allRv = all.findViewById(R.id.recyclerView);
        idleUntil(() -> allRv.getAdapter().getItemCount() == 10);
        List<String> told = reports(allRv);
        scrollToEnd(allRv);
        idleUntil(() -> allRv.getAdapter().getItemCount() == 13);
        assertEquals("[+10,3]", told.toString());
        SwipeRefreshLayout spinner = all.findViewById(R.id.swipeRefreshLayout);
        // A pull after paging shows only the first ten rows again.
        pull(spinner);
        idleUntil(() -> !spinner.isRefreshing() && allRv.getAdapter().getItemCount() == 10);

        // a sort tab tapped while the next page is on its way: the tab's first page alone is shown
        withAnswersHeld(() -> {
            // Both steps run under withAnswersHeld, so the page 2 request is still open when tab 2
            // is tapped.
            scrollToEnd(allRv);
            all.findViewById(R.id.tab_2).performClick();
        });
        List<String> cheapest = titles(post("index/list", "sort", "6", "page", "1"));
        waitFor(allRv, cheapest);
        // Checking again after a second shows that the late page 2 answer was not appended to the
        // sort 6 list.
        Thread.sleep(1000);
        waitFor(allRv, cheapest);
    }

    @Test
    public void activityListHidesItsBarsOpensHelpAndRowsByPlatform() throws Exception {
        // show_classify and show_sort set to -1 hide the strip and the sort bar, but the line
        // under the sort bar stays visible.
        ListActivity a = open("tbk://list/activity=hot&show_classify=-1&show_sort=-1");
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        waitFor(rv, titles(post("index/list", "activity", "hot", "sort", "0", "page", "1")));
        assertEquals("hot", ((TextView) a.findViewById(R.id.titleTv)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.classify_scrollView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sort_box_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sort_box_line).getVisibility());
        // Row 1 of this list opens DetailPddActivity, so each row goes to its own platform's
        // detail screen.
        row(rv, 1).performClick();
        started(a, DetailPddActivity.class);
        // Help opens the web screen titled 规则说明, with a URL ending in help_ plus the activity
        // name.
        a.findViewById(R.id.help_btn).performClick();
        Intent help = started(a, WebActivity.class);
        assertEquals("规则说明", help.getStringExtra("title"));
        assertTrue(help.getStringExtra("url").endsWith("/page/help_hot"));

        // without the flags the sort tabs stay
        ListActivity sorted = open("tbk://list/activity=hot");
        RecyclerView srv = sorted.findViewById(R.id.recyclerView);
        // Without the flags the activity list shows its seven goods and the sort bar; tab 2
        // requests sort 6 with the activity kept.
        idleUntil(() -> srv.getAdapter().getItemCount() == 7);
        assertEquals(View.VISIBLE, sorted.findViewById(R.id.sort_box_view).getVisibility());
        sorted.findViewById(R.id.tab_2).performClick();
        waitFor(srv, titles(post("index/list", "activity", "hot", "sort", "6", "page", "1")));
    }
}
