/*
 * Stand-in for the app's backend API, accounts part: users (SMS codes, passwords, WeChat sign-in,
 * invite codes, tokens), their favourites and visits, claimed orders, income, withdrawals and
 * redeem codes. All in memory, one state per ApiServer.start().
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static apiserver.ApiServer.num;
import static apiserver.ApiServer.str;
import static apiserver.ApiServer.yuan;

class Accounts {

    static class User {
        int uid;
        int level = 1;
        long balance;
        long total;
        long regAt = now();
        String mobile = "";
        String pwd = "";
        String nickname = "";
        String avatar = "{h}/img/avatar.png";
        String unionid = "";
        String alipay = "";
        String realname = "";
        String invitecode;
        /** Taobao account authorized (through the oauth page) for buying and sharing Taobao goods. */
        boolean tbAuth;
        String token = UUID.randomUUID().toString().replace("-", "");
        User inviter;
        final LinkedHashMap<String, Long> favs = new LinkedHashMap<>();
        final List<JsonObject> income = new ArrayList<>();
        final List<JsonObject> tixian = new ArrayList<>();

        String inviteUrl() {
            return "{h}/invite?code=" + invitecode;
        }
    }

    private static final String[] TAGS = {"淘宝", "拼多多", "京东", "唯品会", "苏宁"};
    private final ApiServer api;
    private final Random rnd = new Random();
    private final List<User> users = new ArrayList<>();
    /** "reason|mobile" (and "reason|u<uid>" when asked logged in) to the code last sent. */
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, User> owners = new LinkedHashMap<>();
    private final Map<String, JsonObject> codes = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    /** "u<uid>" or "d<device_id>" to the goods seen, oldest first. */
    private final Map<String, LinkedHashMap<String, Long>> visits = new HashMap<>();

    Accounts(ApiServer api, JsonArray orderData, JsonArray codeData) {
        this.api = api;
        long now = now();
        for (JsonElement e : orderData) {
            JsonObject src = e.getAsJsonObject();
            JsonObject g = api.item(str(src, "tb_id"));
            int p = num(g, "is_pdd");
            int status = num(src, "order_status");
            long created = now - num(src, "days") * 86400L - 60;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"tb_id", "title", "is_pdd", "is_tmall"}) o.add(k, g.get(k));
            o.add("order_no", src.get("order_no"));
            o.addProperty("pic", "{h}/img/g" + p + ".png");
            o.add("payment_amount", src.get("payment_amount"));
            o.addProperty("expect", (long) num(src, "payment_amount") * num(g, "expect") / num(g, "endprice"));
            o.addProperty("order_status", status);
            o.addProperty("settlement_status", status == 3 ? 1 : 0);
            o.addProperty("order_created_at", created);
            o.addProperty("settlement_at", status == 3 ? Math.min(created + 7 * 86400L, now) : 0);
            o.addProperty("tag", p == 0 && num(g, "is_tmall") == 1 ? "天猫" : TAGS[p]);
            o.addProperty("note", status == -1 ? "订单已退款" : status == 1 ? "已付款" : status == 2 ? "已收货，待结算" : "已结算");
            o.addProperty("parent", "");
            o.addProperty("grandpa", "");
            orders.put(str(o, "order_no"), o);
        }
        for (JsonElement e : codeData) codes.put(str(e.getAsJsonObject(), "code").toUpperCase(), e.getAsJsonObject());
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static ApiServer.Fail no(String msg) {
        return new ApiServer.Fail(400, msg);
    }

    User byToken(String token) {
        for (User u : users) if (u.token.equals(token)) return u;
        return null;
    }

    /** The oauth page was opened for uid: that user's Taobao links may be made from now on. */
    void authorize(String uid) {
        for (User u : users) if (String.valueOf(u.uid).equals(uid)) u.tbAuth = true;
    }

    User need(ApiServer.Req r) {
        if (r.user == null) throw new ApiServer.Fail(1004, "请先登录");
        return r.user;
    }

    JsonObject dispatch(String route, ApiServer.Req r) {
        switch (route) {
            case "user/sendauthcode": return sendCode(r);
            case "user/register": return register(r);
            case "user/login": return login(r);
            case "user/resetpwd": return resetpwd(r);
            case "user/wxlogin2": return wxlogin(r);
            case "user/info": return json(need(r));
            case "user/bindmobile": return bindmobile(r);
            case "user/bindalipay": return bindalipay(r);
            case "user/modifynick": return modifynick(r);
            case "user/join": return join(r);
            case "user/withdraw": return withdraw(r);
            case "user/tixianlist": return ApiServer.page(newestFirst(need(r).tixian), r);
            case "user/incomelist": return ApiServer.page(newestFirst(need(r).income), r);
            case "user/fanslist": return fans(r);
            case "user/profit": return profit(need(r));
            case "user/orderlist": return orderlist(r);
            case "user/orderfind": return orderfind(r);
            case "user/duihuan": return duihuan(r);
            default: throw new ApiServer.Fail(404, "接口不存在");
        }
    }

    // ---- sign-up, sign-in ----

    private JsonObject sendCode(ApiServer.Req r) {
        String mobile = r.s("mobile");
        String reason = r.s("reason");
        boolean valid = mobile.matches("1\\d{10}");
        if (!reason.matches("[0-3]")) throw no("参数错误");
        if (!valid && !("2".equals(reason) && r.user != null)) throw no("请输入正确的手机号");
        User owner = valid ? byMobile(mobile) : null;
        if ("0".equals(reason) && owner != null) throw no("该手机号已注册，请直接登录");
        if ("1".equals(reason) && owner == null) throw no("该手机号未注册");
        if ("3".equals(reason) && owner != null) {
            throw no(owner == r.user ? "新手机号不能与原手机号相同" : "该手机号已被其他账号绑定");
        }
        String code = String.format("%06d", rnd.nextInt(1000000));
        if (valid) sms.put(reason + "|" + mobile, code);
        if (r.user != null) sms.put(reason + "|u" + r.user.uid, code);
        System.out.println("[api-server] SMS code " + code + " for " + (valid ? mobile : "uid " + r.user.uid)
                + " (reason " + reason + ")");
        return new JsonObject();
    }

    /** The code last sent to mobile for reason, as its owner reads it on the phone. */
    String smsCode(int reason, String mobile) {
        return sms.get(reason + "|" + mobile);
    }

    /** The key of the SMS code that matches, to drop once the request succeeds. */
    private String codeKey(String code, String... keys) {
        for (String k : keys) if (!code.isEmpty() && code.equals(sms.get(k))) return k;
        throw no("验证码错误或已失效");
    }

    private static void checkMobilePwd(String mobile, String pwd) {
        if (!mobile.matches("1\\d{10}")) throw no("请输入正确的手机号");
        if (pwd.length() < 6 || pwd.length() > 32) throw no("密码长度为6-32位");
    }

    private User byMobile(String mobile) {
        for (User u : users) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    private User inviter(String invite) {
        if (invite.isEmpty()) {
            if (num(api.config, "must_invitecode") == 1) throw no("请输入邀请码");
            return null;
        }
        for (User u : users) if (u.invitecode.equalsIgnoreCase(invite)) return u;
        throw no("邀请码无效");
    }

    private User create(User inviter) {
        User u = new User();
        u.uid = 10001 + users.size();
        u.inviter = inviter;
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(abc.charAt(rnd.nextInt(abc.length())));
            u.invitecode = b.toString();
        } while (byInvite(u.invitecode));
        users.add(u);
        return u;
    }

    private boolean byInvite(String code) {
        for (User u : users) if (u.invitecode.equals(code)) return true;
        return false;
    }

    private JsonObject register(ApiServer.Req r) {
        String mobile = r.s("mobile");
        checkMobilePwd(mobile, r.s("pwd"));
        if (byMobile(mobile) != null) throw no("该手机号已注册，请直接登录");
        String key = codeKey(r.s("code"), "0|" + mobile);
        User inviter = inviter(r.s("invite"));
        sms.remove(key);
        User u = create(inviter);
        u.mobile = mobile;
        u.pwd = r.s("pwd");
        u.nickname = "用户" + mobile.substring(7);
        return json(u);
    }

    private JsonObject login(ApiServer.Req r) {
        User u = byMobile(r.s("mobile"));
        if (u == null) throw no("该手机号未注册");
        if (u.pwd.isEmpty() || !u.pwd.equals(r.s("pwd"))) throw no("密码错误");
        return json(u);
    }

    private JsonObject resetpwd(ApiServer.Req r) {
        String mobile = r.s("mobile");
        checkMobilePwd(mobile, r.s("pwd"));
        User u = byMobile(mobile);
        if (u == null) throw no("该手机号未注册");
        sms.remove(codeKey(r.s("code"), "1|" + mobile));
        u.pwd = r.s("pwd");
        return json(u);
    }

    /** type 0 signs in (a new user too unless invite codes are a must), type 1 signs up. */
    private JsonObject wxlogin(ApiServer.Req r) {
        String unionid = r.s("unionid");
        if (unionid.isEmpty()) throw no("微信授权失败，请重试");
        for (User u : users) if (u.unionid.equals(unionid)) return json(u);
        if (r.i("type", 0) == 0 && num(api.config, "must_invitecode") == 1) throw no("该微信尚未注册，请先注册");
        User u = create(inviter(r.s("invite")));
        u.unionid = unionid;
        u.nickname = r.s("name").isEmpty() ? "微信用户" + u.uid : r.s("name");
        if (!r.s("avatar").isEmpty()) u.avatar = r.s("avatar");
        return json(u);
    }

    // ---- profile ----

    private JsonObject bindmobile(ApiServer.Req r) {
        User u = need(r);
        String mobile = r.s("mobile");
        if (!mobile.matches("1\\d{10}")) throw no("请输入正确的手机号");
        User other = byMobile(mobile);
        if (other != null) throw no(other == u ? "新手机号不能与原手机号相同" : "该手机号已被其他账号绑定");
        sms.remove(codeKey(r.s("code"), "3|" + mobile));
        u.mobile = mobile;
        return json(u);
    }

    private JsonObject bindalipay(ApiServer.Req r) {
        User u = need(r);
        if (r.s("alipay").length() < 3 || r.s("realname").length() < 2) throw no("请填写正确的支付宝账号和真实姓名");
        sms.remove(codeKey(r.s("code"), "2|" + u.mobile, "2|u" + u.uid));
        u.alipay = r.s("alipay");
        u.realname = r.s("realname");
        return json(u);
    }

    private JsonObject modifynick(ApiServer.Req r) {
        User u = need(r);
        String nick = r.s("nickname");
        if (nick.isEmpty()) throw no("昵称不能为空");
        if (nick.length() > 20) throw no("昵称不能超过20个字");
        u.nickname = nick;
        return json(u);
    }

    private JsonObject join(ApiServer.Req r) {
        User u = need(r);
        if (u.level == 2) throw no("您已是超级会员");
        u.level = 2;
        return json(u);
    }

    /** The full user as NetUtils.storeUserInfo reads it, token included. */
    JsonObject json(User u) {
        JsonObject o = new JsonObject();
        long[] e = estimates(u);
        int sons = 0;
        for (User f : users) if (f.inviter == u) sons++;
        o.addProperty("uid", String.valueOf(u.uid));
        o.addProperty("nickname", u.nickname);
        o.addProperty("mobile", u.mobile);
        o.addProperty("wx_bind", u.unionid.isEmpty() ? "0" : "1");
        o.addProperty("balance", u.balance);
        o.addProperty("total", u.total);
        o.addProperty("sons_num", sons);
        o.addProperty("level", u.level);
        o.addProperty("is_paid_vip", 0);
        o.addProperty("paid_vip_expire_at", 0);
        o.addProperty("alipay", u.alipay);
        o.addProperty("realname", u.realname);
        o.addProperty("avatar", u.avatar);
        o.addProperty("accesstoken", u.token);
        o.addProperty("current_month_estimate", e[2]);
        o.addProperty("last_month_estimate", e[3]);
        o.addProperty("today_estimate", e[0]);
        o.addProperty("invitecode", u.invitecode);
        JsonObject pic = new JsonObject();
        pic.addProperty("pic", "{h}/img/poster.png");
        int[] dims = {750, 1334, 260, 860, 1180, 40};
        String[] names = {"w", "h", "qr_w", "qr_y", "code_y", "code_size"};
        for (int i = 0; i < dims.length; i++) pic.addProperty(names[i], dims[i]);
        JsonArray pics = new JsonArray();
        pics.add(pic);
        for (String pre : new String[]{"", "code_"}) {
            o.addProperty(pre + "invite_url", u.inviteUrl() + (pre.isEmpty() ? "" : "&from=code"));
            o.addProperty(pre + "invite_title", u.nickname + "邀请你一起领券省钱");
            o.addProperty(pre + "invite_desc", "用邀请码" + u.invitecode + "注册，领券下单还有返利");
            o.add(pre + "invite_pics", pics);
        }
        return o;
    }

    private JsonObject fans(ApiServer.Req r) {
        User u = need(r);
        boolean grand = r.i("sons", 1) == 2;
        List<JsonObject> out = new ArrayList<>();
        for (int i = users.size() - 1; i >= 0; i--) {
            User f = users.get(i);
            if (f.inviter == null || (grand ? f.inviter.inviter : f.inviter) != u) continue;
            JsonObject o = new JsonObject();
            o.addProperty("uid", String.valueOf(f.uid));
            o.addProperty("ori_nickname", f.nickname);
            o.addProperty("picture", f.avatar);
            o.addProperty("reg_at", f.regAt);
            o.addProperty("show_mobile", f.mobile.isEmpty() ? "未绑定手机" : f.mobile.substring(0, 3) + "****" + f.mobile.substring(7));
            out.add(o);
        }
        return ApiServer.page(out, r);
    }

    // ---- orders and money ----

    /** Owned valid orders: today, yesterday, this month, last month, today's count, yesterday's, unsettled. */
    private long[] estimates(User u) {
        ZoneId z = ZoneId.systemDefault();
        LocalDate d = LocalDate.now(z);
        long today = d.atStartOfDay(z).toEpochSecond();
        long yesterday = d.minusDays(1).atStartOfDay(z).toEpochSecond();
        long month = d.withDayOfMonth(1).atStartOfDay(z).toEpochSecond();
        long lastMonth = d.withDayOfMonth(1).minusMonths(1).atStartOfDay(z).toEpochSecond();
        long[] v = new long[7];
        for (Map.Entry<String, User> e : owners.entrySet()) {
            JsonObject o = orders.get(e.getKey());
            int status = num(o, "order_status");
            if (e.getValue() != u || status == -1) continue;
            long t = o.get("order_created_at").getAsLong();
            long ex = num(o, "expect");
            if (t >= today) {
                v[0] += ex;
                v[4]++;
            } else if (t >= yesterday) {
                v[1] += ex;
                v[5]++;
            }
            if (t >= month) v[2] += ex;
            else if (t >= lastMonth) v[3] += ex;
            if (status != 3) v[6] += ex;
        }
        return v;
    }

    private JsonObject profit(User u) {
        long[] v = estimates(u);
        String[] keys = {"today_estimate", "yesterday_estimate", "current_month_estimate", "last_month_estimate",
                "today_payment_nums", "yesterday_payment_nums", "will_income"};
        JsonObject d = new JsonObject();
        for (int i = 0; i < keys.length; i++) d.addProperty(keys[i], v[i]);
        return d;
    }

    /** type: 0 all, 1 paid, 2 settled, -1 invalid, -2 income still to come (paid or received). */
    private JsonObject orderlist(ApiServer.Req r) {
        User u = need(r);
        String uid = String.valueOf(u.uid);
        int type = r.i("type", 0);
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, User> e : owners.entrySet()) {
            JsonObject o = orders.get(e.getKey());
            int st = num(o, "order_status");
            boolean mine = e.getValue() == u || uid.equals(str(o, "parent")) || uid.equals(str(o, "grandpa"));
            boolean typed = type == 0 || (type == 1 && st == 1) || (type == 2 && st == 3) || (type == -1 && st == -1)
                    || (type == -2 && (st == 1 || st == 2));
            if (mine && typed) out.add(o);
        }
        out.sort(Comparator.comparingLong((JsonObject o) -> o.get("order_created_at").getAsLong()).reversed());
        return ApiServer.page(out, r);
    }

    private JsonObject orderfind(ApiServer.Req r) {
        User u = need(r);
        String no = r.s("order");
        JsonObject o = orders.get(no);
        if (o == null) throw no("未找到该订单，请核对订单号后再试");
        User owner = owners.get(no);
        if (owner != null) throw no(owner == u ? "该订单已找回，无需重复操作" : "该订单已被其他账号找回");
        owners.put(no, u);
        o.addProperty("parent", u.inviter == null ? "" : String.valueOf(u.inviter.uid));
        o.addProperty("grandpa", u.inviter == null || u.inviter.inviter == null ? "" : String.valueOf(u.inviter.inviter.uid));
        if (num(o, "order_status") == 3) credit(u, "订单奖励 " + no, num(o, "expect"));
        return o;
    }

    private void credit(User u, String note, long fen) {
        u.balance += fen;
        u.total += fen;
        u.income.add(income(note, 1, fen));
    }

    private static JsonObject income(String note, int type, long fen) {
        JsonObject o = new JsonObject();
        o.addProperty("note", note);
        o.addProperty("type", type);
        o.addProperty("amount", fen);
        o.addProperty("created_at", now());
        return o;
    }

    private JsonObject duihuan(ApiServer.Req r) {
        User u = need(r);
        String code = r.s("code").toUpperCase();
        JsonObject c = codes.get(code);
        if (c == null) throw no("兑换码无效");
        if (!usedCodes.add(code)) throw no("兑换码已被使用");
        if (num(c, "balance") > 0) credit(u, "兑换码 " + code, num(c, "balance"));
        u.level = Math.max(u.level, num(c, "level"));
        JsonObject d = new JsonObject();
        d.addProperty("msg", str(c, "msg"));
        return d;
    }

    /** amount is typed in yuan; withdraw_min is in yuan, the balance in fen. */
    private JsonObject withdraw(ApiServer.Req r) {
        User u = need(r);
        long fen;
        try {
            fen = new BigDecimal(r.s("amount")).movePointRight(2).longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            fen = 0;
        }
        if (fen <= 0) throw no("请输入正确的提现金额");
        if (u.alipay.isEmpty()) throw no("请先绑定支付宝账号");
        int min = num(api.config, "withdraw_min");
        if (fen < min * 100L) throw no("最低提现金额为" + min + "元");
        if (fen > u.balance) throw no("余额不足");
        u.balance -= fen;
        JsonObject t = new JsonObject();
        t.addProperty("title", "提现到支付宝 " + u.alipay);
        t.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        t.addProperty("amount", yuan(fen) + "元");
        u.tixian.add(t);
        u.income.add(income("提现到支付宝", 2, fen));
        JsonObject d = new JsonObject();
        d.addProperty("balance", u.balance);
        d.addProperty("amount", fen);
        return d;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> l) {
        List<JsonObject> out = new ArrayList<>(l);
        Collections.reverse(out);
        return out;
    }

    // ---- favourites and visits ----

    /** favorite: 1 adds, -1 removes, anything else toggles; answers the state now. */
    JsonObject favorite(ApiServer.Req r, JsonObject g) {
        User u = need(r);
        String id = str(g, "tb_id");
        String f = r.s("favorite");
        boolean on = "1".equals(f) || (!"-1".equals(f) && !u.favs.containsKey(id));
        u.favs.remove(id);
        if (on) u.favs.put(id, now());
        JsonObject d = new JsonObject();
        d.addProperty("favorite", on ? 1 : 0);
        return d;
    }

    boolean isFavorite(ApiServer.Req r, String id) {
        return r.user != null && r.user.favs.containsKey(id);
    }

    List<JsonObject> favorites(ApiServer.Req r) {
        return rows(need(r).favs, false);
    }

    private String visitKey(ApiServer.Req r) {
        return r.user != null ? "u" + r.user.uid : r.s("device_id").isEmpty() ? null : "d" + r.s("device_id");
    }

    void visit(ApiServer.Req r, String id) {
        String key = visitKey(r);
        if (key == null) return;
        if (!visits.containsKey(key)) visits.put(key, new LinkedHashMap<String, Long>());
        visits.get(key).remove(id);
        visits.get(key).put(id, now());
    }

    List<JsonObject> visits(ApiServer.Req r) {
        LinkedHashMap<String, Long> m = visits.get(visitKey(r));
        return m == null ? new ArrayList<JsonObject>() : rows(m, true);
    }

    JsonObject clearVisits(ApiServer.Req r) {
        visits.remove(visitKey(r));
        return new JsonObject();
    }

    /** Goods rows newest first: visits carry lastvisit, favourites an unselected select toggle. */
    private List<JsonObject> rows(LinkedHashMap<String, Long> m, boolean visit) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : m.entrySet()) {
            JsonObject g = api.byId.get(e.getKey()).deepCopy();
            if (visit) g.addProperty("lastvisit", e.getValue());
            else g.addProperty("selected", false);
            out.add(0, g);
        }
        return out;
    }
}
