/*
 * Stand-in for the app's backend API. A JDK HttpServer on
 * 127.0.0.1 that routes on the tail of the path ("index/config", "user/login"...), answers every
 * POST with HTTP 200 and {"code","msg","data"}, and serves its own pictures and small pages (GET).
 * Goods come from the catalogue in resources/apiserver; users, favourites, visits, orders and money
 * live in memory (Accounts), one state per start(). "{h}" in data stands for http://<request host>.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    static final int PAGE_SIZE = 10;
    static final String[] PLAT = {"index", "pdd", "jd", "wph", "sn"};
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An answer other than 200: its code and the message the app shows. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request: its form fields and the user its accesstoken names (null when none). */
    static class Req {
        final Map<String, String> p;
        Accounts.User user;

        Req(Map<String, String> p) {
            this.p = p;
        }

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        int i(String k, int d) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return d;
            }
        }
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    final JsonObject config = json("config.json").getAsJsonObject();
    private final JsonObject home = json("home.json").getAsJsonObject();
    final List<JsonObject> goods = new ArrayList<>();
    final Map<String, JsonObject> byId = new HashMap<>();
    private final Accounts accounts;

    private ApiServer(int port) throws IOException {
        JsonObject f = json("goods.json").getAsJsonObject();
        JsonArray cols = f.getAsJsonArray("cols");
        for (JsonElement row : f.getAsJsonArray("rows")) {
            JsonObject g = new JsonObject();
            for (int i = 0; i < cols.size(); i++) {
                g.add(cols.get(i).getAsString(), row.getAsJsonArray().get(i));
            }
            String id = str(g, "tb_id");
            int p = num(g, "is_pdd");
            int end = num(g, "price") - num(g, "coupon_value");
            String pic = "{h}/img/g" + p + ".png";
            g.addProperty("endprice", end);
            g.addProperty("expect", end * num(g, "rate") / 100);
            g.addProperty("picture", pic);
            JsonArray imgs = new JsonArray();
            imgs.add(pic + "?n=1");
            imgs.add(pic + "?n=2");
            g.add("small_images", imgs);
            g.addProperty("video_url", num(g, "video") == 1 ? "{h}/video/" + id + ".mp4" : "");
            g.remove("video");
            g.remove("rate");
            g.addProperty("ori_title", str(g, "title"));
            g.addProperty("guide_article", "【推荐理由】" + str(g, "title") + (num(g, "coupon_value") > 0
                    ? "，领券立减" + yuan(num(g, "coupon_value")) + "元" : "，到手价实惠"));
            g.addProperty("desc_txt", str(g, "seller") + "出品，" + str(g, "classify") + "热销好物");
            if (p == 1) {
                g.addProperty("search_id", "s" + id);
            }
            goods.add(g);
            byId.put(id, g);
        }
        accounts = new Accounts(this, json("orders.json").getAsJsonArray(), json("codes.json").getAsJsonArray());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(pool);
        server.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("api-server cannot start: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The SMS code last sent to mobile for reason (what a phone would show). */
    public String smsCode(int reason, String mobile) {
        return accounts.smsCode(reason, mobile);
    }

    /** Sets one field of the served config to a JSON value, as the operator of the backend would. */
    public synchronized void setConfig(String key, String json) {
        config.add(key, JsonParser.parseString(json));
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("[api-server] listening on http://127.0.0.1:" + s.port());
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
            System.out.println("[api-server] " + ex.getRequestMethod() + " " + path);
            if (path.startsWith("/img/")) {
                byte[] png = bytes("img/" + path.substring(5));
                send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                if (path.startsWith("/oauth/")) {
                    Map<String, String> q = new HashMap<>();
                    form(ex.getRequestURI().getRawQuery(), q);
                    synchronized (this) {
                        accounts.authorize(q.get("u"));
                    }
                }
                String t = path.startsWith("/go/") ? "商品购买" : path.startsWith("/shop/") ? "店铺"
                        : path.startsWith("/oauth/") ? "淘宝授权成功"
                        : path.startsWith("/invite") ? "邀请好友" : "页面";
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + t
                        + "</title></head><body><h3>" + t + "</h3><p>" + path + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, String> p = new HashMap<>();
                form(ex.getRequestURI().getRawQuery(), p);
                form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8), p);
                String[] seg = path.replaceAll("/+$", "").split("/");
                String route = seg.length < 2 ? path : seg[seg.length - 2] + "/" + seg[seg.length - 1];
                JsonObject env = new JsonObject();
                try {
                    JsonObject data;
                    synchronized (this) {
                        Req r = new Req(p);
                        r.user = accounts.byToken(r.s("accesstoken"));
                        data = dispatch(route, r);
                    }
                    env.addProperty("code", 200);
                    env.addProperty("msg", "ok");
                    env.add("data", data);
                } catch (Fail f) {
                    env.addProperty("code", f.code);
                    env.addProperty("msg", f.getMessage());
                    env.add("data", new JsonObject());
                }
                send(ex, 200, "application/json; charset=utf-8",
                        GSON.toJson(env).replace("{h}", base).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static void form(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private JsonObject dispatch(String route, Req r) {
        switch (route) {
            case "index/config": return config.deepCopy();
            case "index/checkword": return checkword(r.s("word"));
            case "index/home": return home(r);
            case "index/homelist": return page(query(r, -1), r);
            case "index/list": return list(r);
            case "index/list2": return page(query(r, 0), r);
            case "index/localsearch": return page(query(r, -1), r);
            case "index/recommendslist": return page(query(r, -2), r);
            case "pdd/list": return page(query(r, 1), r);
            case "jd/list": return page(query(r, 2), r);
            case "wph/list": return page(query(r, 3), r);
            case "sn/list": return page(query(r, 4), r);
            case "index/goodsinfo": case "pdd/detail": case "jd/detail": case "wph/detail": case "sn/detail":
                return detail(r);
            case "index/share": case "pdd/share": case "jd/share": case "wph/share": case "sn/share":
                return share(r, false);
            case "index/tljshare": return share(r, true);
            case "index/shoplink": return shoplink(r);
            case "index/subjectlink": return subjectlink(r.s("subject"));
            case "index/favorite": return accounts.favorite(r, item(r.s("tb_id")));
            case "index/favoritelist": return page(accounts.favorites(r), r);
            case "index/visitlist": return page(accounts.visits(r), r);
            case "index/visitlistclear": return accounts.clearVisits(r);
            default: return accounts.dispatch(route, r);
        }
    }

    // ---- goods ----

    JsonObject item(String id) {
        JsonObject g = byId.get(id);
        if (g == null) throw new Fail(400, "商品不存在或已下架");
        return g;
    }

    /** Goods of one platform (-1 all, -2 the subsidised picks) filtered, sorted as the app asks. */
    private List<JsonObject> query(Req r, int plat) {
        List<JsonObject> out = new ArrayList<>();
        String act = r.s("activity");
        String rel = r.s("good_id").isEmpty() ? r.s("tb_id") : r.s("good_id");
        JsonObject relItem = byId.get(rel);
        String cls = r.s("classify");
        int opt = r.i("opt_id", 0);
        if (opt > 0) {
            cls = null;
            for (JsonElement c : config.getAsJsonArray(plat == 2 ? "jd_classifies" : "pdd_classifies")) {
                if (num(c.getAsJsonObject(), "opt_id") == opt) cls = str(c.getAsJsonObject(), "name");
            }
        }
        if (cls == null || (!rel.isEmpty() && relItem == null)) return out;
        // a related-goods call (good_id, or tb_id with the keyword 相关推荐) ignores the keyword
        String[] words = relItem != null ? new String[0] : r.s("keyword").toLowerCase().split("\\s+");
        for (JsonObject g : goods) {
            int p = num(g, "is_pdd");
            boolean ok = act.isEmpty() ? plat == -1 || p == plat || (plat == -2 && num(g, "tlj") > 0) : activity(act, g);
            ok &= relItem == null || (g != relItem && str(g, "classify").equals(str(relItem, "classify")));
            ok &= cls.isEmpty() || cls.equals(str(g, "classify"));
            ok &= r.s("shop_id").isEmpty() || r.s("shop_id").equals(str(g, "shop_id"));
            ok &= r.s("seller").isEmpty() || r.s("seller").equals(str(g, "seller"));
            ok &= !"1".equals(r.s("has_coupon")) || num(g, "coupon_value") > 0;
            String text = (str(g, "title") + " " + str(g, "seller") + " " + str(g, "classify")).toLowerCase();
            for (String w : words) ok &= text.contains(w);
            if (ok) out.add(g);
        }
        // sort: 0 as listed, 1 sales (VIP: discount, Suning: commission), 6 final price up, 5 commission down
        Comparator<JsonObject> c = null;
        int sort = r.i("sort", 0);
        if (sort == 1 && plat == 3) {
            c = Comparator.comparingDouble(g -> num(g, "endprice") / (double) num(g, "price"));
        } else if (sort == 1 && plat != 4) {
            c = by("volume").reversed();
        } else if (sort == 1 || sort == 5) {
            c = by("expect").reversed();
        } else if (sort == 6) {
            c = by("endprice");
        }
        if (c != null) out.sort(c);
        return out;
    }

    private static boolean activity(String act, JsonObject g) {
        switch (act) {
            case "hot": return num(g, "volume") >= 100000;
            case "jiu": return num(g, "endprice") <= 1000;
            case "tlj": return num(g, "tlj") > 0;
            default: return false;
        }
    }

    private static Comparator<JsonObject> by(String f) {
        return Comparator.comparingInt(g -> num(g, f));
    }

    /** The page the request names ({"list":[]} past the end). */
    static JsonObject page(List<JsonObject> all, Req r) {
        int page = Math.max(1, r.i("page", 1));
        JsonArray a = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            a.add(all.get(i));
        }
        JsonObject d = new JsonObject();
        d.add("list", a);
        return d;
    }

    private JsonObject list(Req r) {
        JsonObject d = page(query(r, 0), r);
        // activity lists get no classify strip (their links hide it with show_classify=-1)
        if (r.s("activity").isEmpty()) d.add("classifies", config.get("classifies"));
        if (r.i("page", 1) <= 1) {
            d.addProperty("help", r.s("activity").isEmpty() ? "" : "{h}/page/help_" + r.s("activity"));
        }
        return d;
    }

    private JsonObject home(Req r) {
        JsonObject d = home.deepCopy();
        JsonArray rec = new JsonArray();
        for (JsonObject g : goods) {
            if (num(g, "tlj") > 0) rec.add(g);
        }
        d.add("recommend", rec);
        Req first = new Req(new HashMap<>(r.p));
        first.p.put("page", "1");
        d.add("list", page(query(first, -1), first).get("list"));
        JsonArray cls = new JsonArray();
        for (JsonElement c : config.getAsJsonArray("classifies")) {
            JsonObject o = new JsonObject();
            o.add("classify", c);
            cls.add(o);
        }
        d.add("classify", cls);
        return d;
    }

    private JsonObject detail(Req r) {
        JsonObject g = item(r.s("tb_id"));
        accounts.visit(r, str(g, "tb_id"));
        JsonObject d = new JsonObject();
        d.addProperty("isfavorite", accounts.isFavorite(r, str(g, "tb_id")) ? 1 : 0);
        d.add("info", g);
        d.add("small_images", g.get("small_images"));
        if (r.user == null) {
            JsonObject n = new JsonObject();
            n.addProperty("notice", "登录后下单预估返¥" + yuan(num(g, "expect")));
            n.addProperty("window_title", "返利说明");
            n.addProperty("window_content", "登录后通过本应用下单，确认收货后奖励计入余额，可提现到支付宝。");
            d.add("notice", n);
        }
        return d;
    }

    private JsonObject share(Req r, boolean tlj) {
        Accounts.User u = accounts.need(r);
        JsonObject g = item(r.s("tb_id"));
        if (tlj && num(g, "tlj") <= 0) throw new Fail(400, "该商品暂无补贴");
        String id = str(g, "tb_id");
        int p = num(g, "is_pdd");
        JsonObject d = new JsonObject();
        boolean buyOrShare = !r.s("fx").isEmpty() || !r.s("xd").isEmpty();
        if (p == 0 && !tlj && !u.tbAuth && buyOrShare) {
            // buying (xd) or sharing (fx) a Taobao item needs the user's Taobao authorization first:
            // its page (GET) grants it
            d.addProperty("oauth", "{h}/oauth/taobao?u=" + u.uid);
            d.addProperty("oauth_Title", "淘宝授权");
            d.addProperty("oauth_Message", "购买或分享淘宝商品前，请先授权淘宝账号，以便跟踪订单、发放奖励");
            d.addProperty("oauth_Button", "去授权");
            return d;
        }
        String buy = "{h}/go/" + PLAT[p] + "/" + id + "?u=" + u.uid + (tlj ? "&tlj=1" : "");
        String link = "{h}/s/" + id + "?u=" + u.uid;
        d.addProperty("url", p == 0 ? buy : link);
        d.addProperty("app_url", buy);
        d.addProperty("wx_url", buy + "&wx=1");
        d.addProperty("share_link", link);
        d.addProperty("expect", num(g, tlj ? "tlj" : "expect"));
        d.addProperty("shibboleth_info", "￥" + Integer.toString(Math.abs((id + u.uid).hashCode()), 36) + "￥ " + str(g, "title"));
        d.addProperty("share_content", str(g, "title") + "\n【原价】¥" + yuan(num(g, "price")) + "\n【券后价】¥"
                + yuan(num(g, "endprice")) + "\n下单链接：" + link);
        d.addProperty("invite_url", u.inviteUrl());
        JsonArray pics = new JsonArray();
        pics.add(str(g, "picture") + "?n=3");
        d.add("list", pics);
        oauth(d);
        return d;
    }

    private static void oauth(JsonObject d) {
        for (String k : new String[]{"oauth", "oauth_Title", "oauth_Message", "oauth_Button"}) {
            d.addProperty(k, "");
        }
    }

    private JsonObject shoplink(Req r) {
        accounts.need(r);
        for (JsonObject g : goods) {
            if (!r.s("shop_id").isEmpty() && r.s("shop_id").equals(str(g, "shop_id"))) {
                JsonObject d = new JsonObject();
                d.addProperty("link", "{h}/shop/" + r.s("shop_id"));
                oauth(d);
                return d;
            }
        }
        throw new Fail(400, "店铺不存在");
    }

    private JsonObject subjectlink(String subject) {
        for (JsonElement e : home.getAsJsonArray("subjects")) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "subject").equals(subject)) {
                JsonObject d = new JsonObject();
                d.addProperty("open", str(s, "open"));
                d.addProperty("link", str(s, "link"));
                d.addProperty("link_pdd", str(s, "link_pdd"));
                return d;
            }
        }
        throw new Fail(400, "专题不存在");
    }

    private JsonObject checkword(String word) {
        JsonObject d = new JsonObject();
        String[] keys = {"Title", "SubTitle", "Message", "Lbutton", "Lopen", "Llink", "LNlink",
                "Rbutton", "Ropen", "Rlink", "RNlink"};
        String[] vals = new String[keys.length];
        java.util.Arrays.fill(vals, "");
        for (JsonObject g : goods) {
            String t = str(g, "title");
            if (word.length() >= 2 && (word.contains(t) || t.contains(word))) {
                int p = num(g, "is_pdd");
                vals = new String[]{"发现商品", t, "券后价¥" + yuan(num(g, "endprice")) + "，预估返¥" + yuan(num(g, "expect")),
                        "查看详情", "", "tbk://item/" + (p == 0 ? "tb" : PLAT[p]) + "_id=" + str(g, "tb_id"), "",
                        "取消", "", "", ""};
                break;
            }
        }
        for (int i = 0; i < keys.length; i++) d.addProperty("window_" + keys[i], vals[i]);
        return d;
    }

    // ---- helpers ----

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String yuan(long fen) {
        return String.format("%.2f", fen / 100.0);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] bytes(String name) throws IOException {
        if (name.contains("..")) return null;
        try (InputStream in = ApiServer.class.getResourceAsStream("/apiserver/" + name)) {
            return in == null ? null : read(in);
        }
    }

    private static JsonElement json(String name) {
        try {
            return JsonParser.parseString(new String(bytes(name), StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("missing data file " + name, e);
        }
    }
}
