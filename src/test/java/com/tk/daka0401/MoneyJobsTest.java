/*
 * Robolectric tests of the money screens against the stub server. member logs in, joins, claims
 * orders by number, stores config and fresh user info through NetUtils, and keeps the access token
 * in token for later server calls. bindAlipay requests an SMS code for reason 2 and binds a payout
 * account with the code the server recorded. toastAfter clears the toast record, runs a click and
 * waits for a toast, so each refusal or success is read from its message. Each test then starts a
 * screen, waits for rows or text, and compares the figures the server computed.
 */
package com.tk.daka0401;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.DuihuanActivity;
import com.tk.daka0401.activity.EarningsActivity;
import com.tk.daka0401.activity.IncomeActivity;
import com.tk.daka0401.activity.OrderFindActivity;
import com.tk.daka0401.activity.OrdersActivity;
import com.tk.daka0401.activity.TixianJiluActivity;
import com.tk.daka0401.activity.WebActivity;
import com.tk.daka0401.activity.WithdrawalActivity;
import com.tk.daka0401.utils.NetUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Earnings, orders and their claim, income, withdrawals, redeem codes. */
public class MoneyJobsTest extends JobTestBase {
    /**
     * Set by member; bindAlipay and the later posts send it, so member must run first in each
     * test.
     */
    private String token;

    /** A logged-in member (level 2) who claimed the given orders; the app's copy refreshed. */
    private JSONObject member(String mobile, String... orders) throws Exception {
        token = login(mobile).getString("accesstoken");
        post("user/join", "accesstoken", token);
        // Each suffix completes a 13-digit order number, for example "03" gives 2024060100003.
        for (String o : orders) post("user/orderfind", "accesstoken", token, "order", "20240601000" + o);
        // Config and user info are stored after joining and claiming, so the app starts with the
        // member level and the resulting balances.
        NetUtils.storeConfig(post("index/config"));
        JSONObject me = post("user/info", "accesstoken", token);
        NetUtils.storeUserInfo(me);
        return me;
    }

    private void bindAlipay(String mobile) throws Exception {
        post("user/sendauthcode", "accesstoken", token, "mobile", mobile, "reason", "2");
        // server.smsCode(2, mobile) reads the code sent for reason 2, which is why sendauthcode
        // must come first.
        NetUtils.storeUserInfo(post("user/bindalipay", "accesstoken", token, "alipay", "pay@example.com",
                "realname", "张三", "code", server.smsCode(2, mobile)));
    }

    private static String toastAfter(Runnable click) {
        // Cleared first so a toast from an earlier click cannot satisfy the wait.
        ShadowToast.reset();
        click.run();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void claimRefusalsThenOrderListed() throws Exception {
        member("13900000001");
        OrderFindActivity find = start(OrderFindActivity.class);
        EditText order = find.findViewById(R.id.orderEt);
        // A nine-digit number is refused as malformed and a well-formed unknown one as not found;
        // both leave the screen open, while a known order succeeds and finishes it.
        order.setText("202406010");
        assertEquals("请输入正确的订单号", toastAfter(() -> find.findViewById(R.id.confirm).performClick()));
        order.setText("2024060199999");
        assertEquals("未找到该订单，请核对订单号后再试", toastAfter(() -> find.findViewById(R.id.confirm).performClick()));
        assertFalse(find.isFinishing());
        order.setText("2024060100003");
        assertEquals("订单找回成功", toastAfter(() -> find.findViewById(R.id.confirm).performClick()));
        assertTrue(find.isFinishing());

        OrdersActivity orders = start(OrdersActivity.class);
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        rows(list, 1);
        String row = texts(row(list, 0));
        // The claimed order is listed with its number, as the user's own order, under the
        // pinduoduo source label.
        assertTrue(row, row.contains("订单号 2024060100003") && row.contains("自己") && row.contains("拼多多"));
    }

    @Test
    public void ordersTabsPagingCopyAndFaq() throws Exception {
        // Twelve claimed orders: the first page holds 10 and the second the remaining 2.
        member("13900000002", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12");
        OrdersActivity orders = start(OrdersActivity.class);
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        rows(list, 10);
        // two stops at the end before page 2 arrives load it once, told as inserted
        assertEquals("[+10,2]", twiceAtEnd(list, 12).toString());
        assertEquals(12, list.getAdapter().getItemCount());
        // Each pair is a tab and the row count it must show; the all tab returns to the first page
        // of 10.
        int[][] tabs = {{R.id.pay_btn, 3}, {R.id.confirm_btn, 5}, {R.id.invalid_btn, 1}, {R.id.will_btn, 6}, {R.id.all_btn, 10}};
        for (int[] tab : tabs) {
            orders.findViewById(tab[0]).performClick();
            rows(list, tab[1]);
            assertTrue(orders.findViewById(tab[0]).isSelected());
        }
        orders.findViewById(R.id.invalid_btn).performClick();
        rows(list, 1);
        assertTrue(texts(row(list, 0)).contains("失效订单"));

        // The only invalid order here is 2024060100005, so the copy button on its row must put
        // that number on the clipboard.
        row(list, 0).findViewById(R.id.cp_btn).performClick();
        ClipboardManager cm = (ClipboardManager) orders.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2024060100005", cm.getPrimaryClip().getItemAt(0).getText().toString());

        TextView faq = orders.findViewById(R.id.notice_tv);
        assertEquals("订单找不到？点这里", faq.getText().toString());
        orders.findViewById(R.id.notice_box).performClick();
        Intent web = started(orders, WebActivity.class);
        // The help notice opens WebActivity on a url ending in the order help page.
        assertTrue(web.getStringExtra("url").endsWith("/page/order_faq"));
    }

    @Test
    public void earningsOpenOrdersAndIncome() throws Exception {
        member("13900000003", "01", "02", "03", "04", "07", "09", "12");
        bindAlipay("13900000003");
        // Seven claimed orders, a bound payout account and six withdrawals of 1 give the balances
        // and daily figures asserted below.
        for (int i = 0; i < 6; i++) post("user/withdraw", "accesstoken", token, "amount", "1");
        EarningsActivity earn = start(EarningsActivity.class);
        TextView today = earn.findViewById(R.id.today_payment_nums_lab);
        idleUntil(() -> today.getText().toString().equals("1"));
        String shown = texts(earn.getWindow().getDecorView());
        assertTrue(shown, shown.contains("可提现余额\n¥ 87.53") && shown.contains("待结算收益\n¥ 11.24")
                && shown.contains("今日付款笔数\n1\n今日预估\n¥ 4.97\n昨日付款笔数\n1\n昨日预估\n¥ 6.27"));

        earn.findViewById(R.id.earnings_detail).performClick();
        // The earnings detail entry opens OrdersActivity with type 2, and the pending income box
        // opens it with the pending tab selected and 2 rows.
        assertEquals(2, started(earn, OrdersActivity.class).getIntExtra("type", 0));
        earn.findViewById(R.id.will_income_box).performClick();
        OrdersActivity will2 = follow(earn, OrdersActivity.class);
        assertTrue(will2.findViewById(R.id.will_btn).isSelected());
        rows(will2.findViewById(R.id.recyclerView), 2);

        earn.findViewById(R.id.income_detail).performClick();
        IncomeActivity income = follow(earn, IncomeActivity.class);
        RecyclerView list = income.findViewById(R.id.recyclerView);
        rows(list, 10);
        // The first row is a withdrawal shown with a minus amount of 1.00; the row on page two is
        // an order reward with a plus amount.
        assertTrue(texts(row(list, 0)).matches("提现到支付宝\n.*\n- ¥ 1.00\n"));
        // two stops at the end before page 2 arrives load it once, told as inserted
        assertEquals("[+10,1]", twiceAtEnd(list, 11).toString());
        assertEquals(11, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 10)).matches("订单奖励 2024060100001\n.*\n\\+ ¥ 9.80\n"));

        // withdrawals likewise
        for (int i = 0; i < 5; i++) post("user/withdraw", "accesstoken", token, "amount", "1");
        // Five more withdrawals make 11, so the withdrawal list also needs a second page of one
        // row.
        RecyclerView done = start(TixianJiluActivity.class).findViewById(R.id.recyclerView);
        rows(done, 10);
        assertEquals("[+10,1]", twiceAtEnd(done, 11).toString());
        assertEquals(11, done.getAdapter().getItemCount());
    }

    @Test
    public void withdrawRefusalsThenBalanceDrops() throws Exception {
        member("13900000004");
        // The HB500 code gives the balance of 5.00 that the withdrawal screen shows once the
        // account is bound.
        post("user/duihuan", "accesstoken", token, "code", "HB500");
        WithdrawalActivity w = start(WithdrawalActivity.class);
        EditText amount = w.findViewById(R.id.amountEt);
        amount.setText("3");
        // Before any payout account is bound, withdrawal is refused whatever the amount.
        assertEquals("请先绑定支付宝账号", toastAfter(() -> w.findViewById(R.id.submit).performClick()));

        bindAlipay("13900000004");
        WithdrawalActivity w2 = start(WithdrawalActivity.class);
        assertEquals("¥5.00", ((TextView) w2.findViewById(R.id.balanceEt)).getText().toString());
        EditText amount2 = w2.findViewById(R.id.amountEt);
        amount2.setText("0.5");
        // With 5.00 available, 0.5 is below the minimum of 1 and 6 exceeds the balance; 3
        // succeeds, leaving 200 in the balance preference, which holds hundredths: 500 - 300 =
        // 200.
        assertEquals("最低提现金额为1元", toastAfter(() -> w2.findViewById(R.id.submit).performClick()));
        amount2.setText("6");
        assertEquals("余额不足", toastAfter(() -> w2.findViewById(R.id.submit).performClick()));
        amount2.setText("3");
        assertEquals("提现成功", toastAfter(() -> w2.findViewById(R.id.submit).performClick()));
        assertEquals(200, w2.getSharedPreferences("user", 0).getInt("balance", -1));

        w2.findViewById(R.id.history).performClick();
        TixianJiluActivity history = follow(w2, TixianJiluActivity.class);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        rows(list, 1);
        // The history row names the payout account and the amount of 3.00.
        assertTrue(texts(row(list, 0)).matches("提现到支付宝 pay@example.com\n.*\n3.00元\n"));
    }

    @Test
    public void redeemCodeWorksOnce() throws Exception {
        member("13900000005");
        DuihuanActivity d = start(DuihuanActivity.class);
        // An empty code is refused before any redemption.
        assertEquals("请输入兑换码", toastAfter(() -> d.findViewById(R.id.confirm).performClick()));
        ((EditText) d.findViewById(R.id.nickEt)).setText("hb1000");
        // The lower-case code is accepted, adding 10; reusing it in upper case is refused as used,
        // so codes match regardless of case, and the balance stays at 1000 hundredths.
        assertEquals("兑换成功，余额增加10元", toastAfter(() -> d.findViewById(R.id.confirm).performClick()));
        assertTrue(d.isFinishing());
        DuihuanActivity again = start(DuihuanActivity.class);
        ((EditText) again.findViewById(R.id.nickEt)).setText("HB1000");
        assertEquals("兑换码已被使用", toastAfter(() -> again.findViewById(R.id.confirm).performClick()));
        assertEquals(1000, post("user/info", "accesstoken", token).getInt("balance"));
    }
}
