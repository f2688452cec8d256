// Stand-in for the app's servers and the outside services it calls, none of which is reachable
// here: the app's own APIs (api.shop.example, app.shop.example, app.backend.example,
// app.server.example), Taobao and Tmall (uland.taobao.com, s.click.taobao.com, g.click.taobao.com,
// hws.m.taobao.com, detail.m.tmall.com, world.taobao.com, item.taobao.com, h5.m.taobao.com),
// Weibo's short-link API (api.weibo.com) with t.cn, and the image hosts (img.alicdn.com,
// gw.alicdn.com, imagehost.example, avatar.example). One HTTP and one HTTPS port (Relay.java, which
// also repairs request lines HttpServer would refuse) lead to one internal HttpServer that serves
// every host, routed by the Host header. Each answer is computed from the request and the data in
// stubs/data (items.json, config.json, users.json; directory from system property stub.data).
//
// HTTPS uses the keystore named by system property stub.keystore (password stub.keystore.password,
// default "changeit"). stubs/make-keystore.sh OUT makes it (SAN list taken from stubs/hosts):
//   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12
//     -keystore OUT -storepass changeit -keypass changeit -dname CN=localhost
//     -ext SAN=dns:localhost,dns:api.shop.example,dns:app.shop.example,dns:app.backend.example,
//       dns:app.server.example,dns:uland.taobao.com,dns:s.click.taobao.com,dns:g.click.taobao.com,
//       dns:hws.m.taobao.com,dns:detail.m.tmall.com,dns:world.taobao.com,dns:item.taobao.com,
//       dns:h5.m.taobao.com,dns:api.weibo.com,dns:t.cn,dns:img.alicdn.com,dns:gw.alicdn.com,
//       dns:imagehost.example,dns:avatar.example,dns:demoshop.example,ip:127.0.0.1
// A test JVM needs -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=OUT
// -Djavax.net.ssl.trustStorePassword=changeit -Dstub.keystore=OUT.
package stubserver;

import com.google.gson.*;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import model.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** One request as received; path and query are still percent-encoded. */
    public static final class Req {
        public final String method, scheme, host, path, query;
        public final Map<String, String> headers;   // lower-case names, first values
        public final byte[] body;

        Req(String method, String scheme, String host, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method; this.scheme = scheme; this.host = host; this.path = path; this.query = query;
            this.headers = headers; this.body = body;
        }

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }
        public String param(String name) { return params(query).get(name); }

        @Override
        public String toString() {
            return method + " " + scheme + "://" + host + path + (query == null ? "" : "?" + query)
                    + (body.length > 0 ? " (" + body.length + " bytes)" : "");
        }
    }

    private record Reply(int status, String type, byte[] body, String location) { }

    /** Every request received, oldest first; tests may read and clear it. */
    public static final List<Req> lastRequests = Collections.synchronizedList(new ArrayList<>());
    private static final List<Object[]> failures = new ArrayList<>();   // {String urlPart, int[] left}
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String TEXT = "text/plain;charset=UTF-8", HTML = "text/html;charset=UTF-8";
    private static final String[] FILTER_FLAGS = {null, "isTmall", "isPinPai", "isBaoKuan", "isJHS", "isGYD"};
    private static Store store;

    private final HttpServer backend;
    private final ServerSocket http, https;
    private final ExecutorService pool;

    private StubServer(HttpServer backend, ServerSocket http, ServerSocket https, ExecutorService pool) {
        this.backend = backend; this.http = http; this.https = https; this.pool = pool;
    }

    /** A copy of the requests so far whose host + path contains urlPart ("" for all). */
    public static List<Req> requests(String urlPart) {
        synchronized (lastRequests) {
            return lastRequests.stream().filter(r -> (r.host + r.path).contains(urlPart)).collect(Collectors.toList());
        }
    }

    /** The next count requests are answered with HTTP 500. */
    public static void failNext(int count) { failNext(count, ""); }

    /** The next count requests whose host + path contains urlPart are answered with HTTP 500. */
    public static synchronized void failNext(int count, String urlPart) {
        failures.add(new Object[]{urlPart, new int[]{count}});
    }

    /** The next count requests whose host + path contains urlPart get no answer: the connection is closed. */
    public static synchronized void dropNext(int count, String urlPart) {
        failures.add(new Object[]{urlPart, new int[]{count}, "drop"});
    }

    /** Forgets the requests, pending failures and every change made to the data (rereads stubs/data). */
    public static synchronized void reset() throws IOException {
        lastRequests.clear();
        failures.clear();
        store = new Store(Path.of(System.getProperty("stub.data", "stubs/data")));
    }

    public static StubServer start() throws IOException { return start(80, 443); }

    /** Starts on 127.0.0.1 (port 0: any free port; httpsPort below 0: no HTTPS) with fresh data. */
    public static synchronized StubServer start(int httpPort, int httpsPort) throws IOException {
        reset();
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        SSLContext ssl = httpsPort < 0 ? null : sslContext();
        ServerSocket http = new ServerSocket(httpPort, 50, loopback), https = null;
        try {
            if (ssl != null) https = ssl.getServerSocketFactory().createServerSocket(httpsPort, 50, loopback);
        } catch (IOException e) {
            http.close();
            throw e;
        }
        HttpServer backend = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        backend.createContext("/", StubServer::handle);
        backend.setExecutor(pool);
        backend.start();
        Relay.listen(http, "http", backend.getAddress(), pool);
        if (https != null) Relay.listen(https, "https", backend.getAddress(), pool);
        return new StubServer(backend, http, https, pool);
    }

    public int httpPort() { return http.getLocalPort(); }
    public int httpsPort() { return https == null ? -1 : https.getLocalPort(); }

    public void stop() {
        for (ServerSocket s : new ServerSocket[]{http, https}) try { if (s != null) s.close(); } catch (IOException e) { /* closed */ }
        backend.stop(0);
        pool.shutdownNow();
    }

    /** Starts on 80 and 443 (or the two ports given) and runs until killed. */
    public static void main(String[] args) throws Exception {
        StubServer s = args.length == 2 ? start(Integer.parseInt(args[0]), Integer.parseInt(args[1])) : start();
        System.out.println("stub server: http " + s.httpPort() + ", https " + s.httpsPort());
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("stub.keystore");
        if (path == null) throw new IOException("no -Dstub.keystore (make one with stubs/make-keystore.sh)");
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(path), password), password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("keystore " + path + ": " + e, e);
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            String scheme = ex.getRequestHeaders().getFirst(Relay.SCHEME_HEADER);
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "localhost" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            headers.remove(Relay.SCHEME_HEADER.toLowerCase(Locale.ROOT));
            Req r = new Req(ex.getRequestMethod(), scheme, host, ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), headers, ex.getRequestBody().readAllBytes());
            lastRequests.add(r);
            Reply reply;
            synchronized (StubServer.class) {
                Object[] failure = failing(r);
                if (failure != null && failure.length > 2) return;   // dropped: ex.close() without an answer
                try {
                    reply = failure != null ? text(500, "stub failure: " + r) : route(r);
                } catch (InvalidProtocolBufferException e) {
                    reply = text(400, "bad protobuf body: " + e.getMessage());
                } catch (RuntimeException e) {
                    reply = text(500, "stub error: " + e);
                }
            }
            if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        } catch (IOException e) {
            System.err.println("stub server: " + e);
        } finally {
            ex.close();
        }
    }

    private static Object[] failing(Req r) {
        for (Object[] f : failures) if (((int[]) f[1])[0] > 0 && (r.host + r.path).contains((String) f[0])) return ((int[]) f[1])[0]-- > 0 ? f : null;
        return null;
    }

    private static Reply route(Req r) throws IOException {
        Map<String, String> q = params(r.query);
        String p = r.path;
        switch (r.host) {
            case "api.shop.example":
                if (p.equals("/api/item") || p.equals("/api/itemmid")) {
                    return itemList(ShopInfor.ShopInfoParams.parseFrom(r.body), p.endsWith("mid"));
                }
                break;
            case "app.shop.example":
                if (p.equals("/api/search")) return search(ShopInfor.ShopSearchParams.parseFrom(r.body));
                if (p.equals("/share")) return sharePage(q.getOrDefault("A", ""));
                if (!p.startsWith("/api/")) return page(r, q);
                break;
            case "app.backend.example":
                if (p.equals("/api/pid")) return pidData();
                if (p.equals("/api/newlogin")) return login(TbNewLogin.TbNewLoginParams.parseFrom(r.body));
                if (p.equals("/api/appset/invite")) return invite(Invite.InviteParams.parseFrom(r.body));
                if (p.startsWith("/api/appset/")) {
                    String tbId = ExchangeInvite.ExchangeInviteParams.parseFrom(r.body).getTbId();
                    Store.User u = store.users.get(tbId.isEmpty() ? store.tbIdByOpenId.getOrDefault(r.headers.get("openid"), "") : tbId);
                    if (p.equals("/api/appset/exchangeinvite")) return exchange(u);
                    if (p.equals("/api/appset/orderlist")) return orders(u);
                    if (p.equals("/api/appset/exchangelist")) return exchanges(u);
                }
                break;
            case "app.server.example":
                if (p.equals("/api/itemplan")) return itemPlan(JumpPlan.JumpPlanParams.parseFrom(r.body));
                if (p.equals("/api/searchplan")) return searchPlan(TbSearchPlan.SearchPlanParams.parseFrom(r.body));
                if (p.equals("/api/bannerplan")) return bannerPlan(BannerPlan.BannerPlanParams.parseFrom(r.body));
                if (p.equals("/api/itemurl")) return itemUrl(JumpUrl.JumpUrlParams.parseFrom(r.body));
                break;
            case "uland.taobao.com":
                if (p.equals("/cp/coupon")) return coupon(number(q.get("itemId")), pid(q.getOrDefault("pid", "")));
                if (p.startsWith("/coupon/edetail")) return edetailPage(q);
                break;
            case "g.click.taobao.com":
                if (p.equals("/display")) return tdj(q);
                break;
            case "s.click.taobao.com":
                if (p.equals("/t")) {
                    String[] e = q.getOrDefault("e", "").split("-", 2);
                    return itemPage("推广链接", item(number(e[0])), e[0], "pid: " + (e.length > 1 ? e[1] : ""));
                }
                break;
            case "api.weibo.com":
                if (p.equals("/2/short_url/shorten.json")) return shorten(r.query);
                break;
            case "t.cn":
                String longUrl = store.longByCode.get(p.substring(1));
                if (longUrl != null) return new Reply(302, TEXT, bytes(longUrl), longUrl);
                break;
            case "hws.m.taobao.com":
                if (p.startsWith("/cache/mtop.wdetail.getItemDescx/")) return descJson(dec(r.query == null ? "" : r.query));
                break;
            case "detail.m.tmall.com":
            case "world.taobao.com":
                return detailPages(r.host.startsWith("detail"), p, q);
            case "img.alicdn.com":
            case "gw.alicdn.com":
            case "imagehost.example":
            case "avatar.example":
                return png(r.host + p);
            default:
                return page(r, q);
        }
        return text(404, "stub: nothing at " + r);
    }

    // ---- api.shop.example, app.shop.example: item lists and search

    private static Reply itemList(ShopInfor.ShopInfoParams p, boolean theme) {
        int filter = p.getFilter();
        List<JsonObject> page = store.page(it -> (p.getCategory() == 0 || Store.num(it, "cat") == p.getCategory())
                && (theme ? Store.has(it, "outIds", p.getOutId())
                : (p.getPid() == 0 || Store.has(it, "pids", p.getPid()))
                && (filter == 0 || filter < FILTER_FLAGS.length && Store.num(it, FILTER_FLAGS[filter]) == 1)),
                p.getSort(), p.getPage());
        ShopInfor.ShopInfoData.Builder b = ShopInfor.ShopInfoData.newBuilder();
        page.forEach(it -> b.addData(store.model(it)));
        return proto(b.build());
    }

    private static Reply search(ShopInfor.ShopSearchParams p) {
        String key = p.getKeyword().trim().toLowerCase(Locale.ROOT);
        JsonArray items = new JsonArray();
        for (JsonObject it : store.page(it -> title(it).toLowerCase(Locale.ROOT).contains(key), p.getSort(), p.getPage())) {
            items.add(obj("nid", it.get("itemId"), "title", title(it), "pic", it.get("pic"), "price", Store.finalPrice(it) / 100.0,
                    "SKUPrice", Store.num(it, "showPrice") / 100.0, "quanMoney", Store.num(it, "quanAmount") / 100.0,
                    "sealCount", Store.num(it, "sealCount"), "isTmall", Store.num(it, "isTmall"),
                    "itemType", Store.num(it, "rateType") == 3 ? 3 : 1, "activityId", it.get("quanActivityId"),
                    "usernumberid", it.get("sellerId"), "extid", it.get("extId"), "recommend", it.get("recommend"),
                    "itemcolumns", String.valueOf(Store.num(it, "cat"))));
        }
        return json(obj("result", obj("keyword", p.getKeyword(), "page", Math.max(1, p.getPage()), "items", items)));
    }

    // ---- app.backend.example: start data, login, invites, points

    private static Reply pidData() {
        Pid.BaoInfo.Builder bao = Pid.BaoInfo.newBuilder();
        store.items.stream().filter(it -> Store.num(it, "isBaoKuan") == 1)
                .sorted(Comparator.comparingInt(it -> -Store.num(it, "sealCount")))
                .forEach(it -> bao.addData(store.model(it)));
        return proto(Pid.PidData.newBuilder().addAllHotKey(store.hotKeys).setBaoInfo(bao).setConfig(store.config).build());
    }

    private static Reply login(TbNewLogin.TbNewLoginParams p) {
        TbNewLogin.LoginModel.Builder m = TbNewLogin.LoginModel.newBuilder();
        if (p.getOpenId().isEmpty()) {
            m.setMessage("登录失败：缺少 openId");
        } else {
            Store.User u = store.users.get(store.login(p.getOpenId(), p.getNick()));
            m.setTbId(u.tbId).setMessage((u.seen ? "欢迎回来，" : "欢迎新用户，") + (u.nick == null ? u.tbId : u.nick));
            u.seen = true;
        }
        return proto(TbNewLogin.TbNewLoginData.newBuilder().setData(m).build());
    }

    private static Reply invite(Invite.InviteParams p) {
        Store.User u = store.users.get(p.getTbId());
        if (u != null && !p.getNick().isEmpty()) u.nick = p.getNick();
        return proto(Invite.InviteData.newBuilder().setInviteResult(Invite.InviteResult.newBuilder()
                .setInviteNum(u == null ? 0 : u.inviteNum).setInviteScore(u == null ? 0 : u.score)).build());
    }

    /** Status 1: exchanged (all points used, code made); 3: too few points; 4: unknown user. */
    private static Reply exchange(Store.User u) {
        ExchangeInvite.ExchangeInviteResult.Builder b = ExchangeInvite.ExchangeInviteResult.newBuilder();
        int min = store.config.getInviteMinScore();
        if (u == null) {
            b.setExchangeStatus(4).setMessage("未找到用户，请重新登录后再兑换");
        } else if (u.score < min) {
            b.setExchangeStatus(3).setMessage("积分不足：满" + min + "积分才可兑换，当前" + u.score + "积分");
        } else {
            String code = "DH" + UUID.randomUUID().toString().replace("-", "").substring(0, 6).toUpperCase(Locale.ROOT);
            int used = u.score;
            u.score = 0;
            b.setExchangeStatus(1).setExchangeCode(code).setCopyText("兑换码：" + code)
                    .setMessage("兑换成功，使用" + used + "积分。兑换码 {Code}，请添加客服微信 {WeiXin} 领取奖励");
            u.exchanges.add(ExchangeList.ExchangeListResult.newBuilder().setExchangeText("邀请积分兑换（" + used + "积分）")
                    .setStatus(1).setCodeText(code).setCreateTime(LocalDateTime.now().format(Store.TIME))
                    .setCopyText("兑换码：" + code).build());
        }
        return proto(ExchangeInvite.ExchangeInviteData.newBuilder().setResult(b).build());
    }

    /** The user's orders of the last orderDayNum days (all when 0), newest first. */
    private static Reply orders(Store.User u) {
        int days = store.config.getOrderDayNum();
        String since = days > 0 ? store.now.minusDays(days).format(Store.TIME) : "";
        List<OrderList.OrderListResult> list = u == null ? List.of() : u.orders.stream()
                .filter(o -> o.getOrderTime().compareTo(since) >= 0)
                .sorted(Comparator.comparing(OrderList.OrderListResult::getOrderTime).reversed()).collect(Collectors.toList());
        return proto(OrderList.OrderListData.newBuilder().addAllResult(list).build());
    }

    private static Reply exchanges(Store.User u) {
        List<ExchangeList.ExchangeListResult> list = u == null ? List.of() : u.exchanges.stream()
                .sorted(Comparator.comparing(ExchangeList.ExchangeListResult::getCreateTime).reversed()).collect(Collectors.toList());
        return proto(ExchangeList.ExchangeListData.newBuilder().addAllResult(list).build());
    }

    // ---- app.server.example: plans. An item's "plan" in items.json: 1 promotion link, 2 coupon link,
    // 3 refused with a remark, 0 or absent (and unknown items) local routing.

    private static Pid.TKInfo tk(Pid.TKInfo in) {
        Pid.Config c = store.config;
        Pid.TKInfo.Builder b = in.toBuilder();
        if (b.getWebUrl().isEmpty()) b.setWebUrl(c.getWebUrl());
        if (b.getAndroidPid().isEmpty()) b.setAndroidPid(c.getTkPid());
        if (b.getNick().isEmpty()) b.setNick(c.getNick());
        if (b.getAccessToken().isEmpty()) b.setAccessToken(c.getAccessToken());
        if (b.getAccessTokenTime().isEmpty()) b.setAccessTokenTime(c.getAccessTokenTime());
        if (b.getRefreshTokenTime().isEmpty()) b.setRefreshTokenTime(c.getAccessRefresh());
        return b.build();
    }

    private static Reply itemPlan(JumpPlan.JumpPlanParams p) {
        JsonObject it = item(p.getItemId());
        String pid = pid(p.getPid());
        int plan = it == null ? 0 : Store.num(it, "plan");
        JumpPlan.JumpPlanData.Builder b = JumpPlan.JumpPlanData.newBuilder().setTkInfo(tk(p.getTkInfo()));
        if (!p.getSealStartTime().isEmpty() && !store.past(p.getSealStartTime())) {
            b.setResultType(3).setQuanRemark(p.getSealStartTime() + " 开抢，请稍后再来");
        } else if (store.past(p.getSealEndTime())) {
            b.setResultType(3).setQuanRemark("活动已于 " + p.getSealEndTime() + " 结束");
        } else if (plan == 1) {
            b.setResultType(1).setTgUrl(sclick(p.getItemId(), pid));
        } else if (plan == 2) {
            b.setResultType(1).setTgUrl("https://uland.taobao.com/coupon/edetail?activityId=" + Store.str(it, "quanActivityId")
                    + "&itemId=" + p.getItemId() + "&pid=" + pid + "&src=ztt_ztt");
        } else if (plan == 3) {
            b.setResultType(3).setQuanRemark(store.past(Store.str(it, "quanEndTime"))
                    ? "优惠券已于 " + Store.str(it, "quanEndTime") + " 过期" : "「" + title(it) + "」的优惠券已领完");
        }
        return proto(b.build());
    }

    private static Reply searchPlan(TbSearchPlan.SearchPlanParams p) {
        JsonObject it = item(p.getItemId());
        int plan = it == null ? 0 : Store.num(it, "plan");
        TbSearchPlan.SearchPlanData.Builder b = TbSearchPlan.SearchPlanData.newBuilder().setTkInfo(tk(p.getTkInfo()));
        if (plan == 1) {
            b.setResultType(1).setTgUrl(sclick(p.getItemId(), pid(p.getPid())))
                    .setQuanRemark("领券立减" + yuan(Store.num(it, "quanAmount")) + "元");
        } else if (plan == 2) {   // empty remark: the app looks the coupon up with tgUrl's query
            b.setResultType(1).setTgUrl("https://uland.taobao.com/cp/coupon?itemId=" + p.getItemId()
                    + "&pid=" + pid(p.getPid()) + "&src=ztt_ztt");
        }
        return proto(b.build());
    }

    /** Banner ids are item ids. */
    private static Reply bannerPlan(BannerPlan.BannerPlanParams p) {
        JsonObject it = item(p.getBannerId());
        BannerPlan.BannerPlanData.Builder b = BannerPlan.BannerPlanData.newBuilder().setTkInfo(tk(p.getTkInfo()));
        if (it != null && (Store.num(it, "plan") == 1 || Store.num(it, "plan") == 2)) {
            b.setResultType(1).setTgUrl(sclick(p.getBannerId(), pid(p.getPid())));
        }
        return proto(b.build());
    }

    /** The item's own tgUrl with {pid} filled, else its promotion link. */
    private static Reply itemUrl(JumpUrl.JumpUrlParams p) {
        JsonObject it = item(p.getItemId());
        String tgUrl = it != null && it.has("tgUrl") ? Store.str(it, "tgUrl").replace("{pid}", pid(p.getPid()))
                : sclick(p.getItemId(), pid(p.getPid()));
        return proto(JumpUrl.JumpUrlData.newBuilder().setTgUrl(tgUrl).build());
    }

    // ---- Taobao: coupon lookup, click lookup, item description

    /** clickUrl only for a known item with a coupon that has not expired; otherwise null. */
    private static Reply coupon(long itemId, String pid) {
        JsonObject it = item(itemId);
        boolean ok = it != null && Store.num(it, "quanAmount") > 0 && !store.past(Store.str(it, "quanEndTime"));
        return json(obj("result", obj("item", obj("itemId", itemId, "title", it == null ? null : title(it),
                "couponAmount", it == null ? null : yuan(Store.num(it, "quanAmount")), "couponEndTime", it == null ? null : it.get("quanEndTime"),
                "clickUrl", ok ? sclick(itemId, pid) : null))));
    }

    /** JSONP: "jsonpNNNN(" (10 characters) + JSON without ")" + ")"; items empty for an unknown item. */
    private static Reply tdj(Map<String, String> q) {
        long itemId = number(q.getOrDefault("ct", "").replace("itemid", ""));
        JsonArray items = new JsonArray();
        if (item(itemId) != null) items.add(obj("ds_nid", itemId, "ds_item_click",
                sclick(itemId, pid(q.getOrDefault("pid", ""))) + "&pgid=" + q.getOrDefault("pgid", "")));
        String body = String.format("jsonp%04d(", ++store.seq % 10000) + GSON.toJson(obj("data", obj("items", items))).replace(")", "\\u0029") + ")";
        return new Reply(200, "application/javascript;charset=UTF-8", bytes(body), null);
    }

    private static Reply descJson(String query) {
        Matcher m = Pattern.compile("item_num_id:(\\d+)").matcher(query);
        JsonObject it = m.find() ? item(Long.parseLong(m.group(1))) : null;
        return json(obj("api", "mtop.wdetail.getItemDescx", "data", obj("images", it == null ? List.of() : images(it))));
    }

    /** The item's "imgs" description pictures. */
    private static List<String> images(JsonObject it) {
        List<String> list = new ArrayList<>();
        for (int k = 1; k <= Store.num(it, "imgs"); k++) list.add("https://img.alicdn.com/imgextra/i" + k + "/" + it.get("sellerId") + "/" + it.get("itemId") + "_desc" + k + ".jpg");
        return list;
    }

    /**
     * The detail pages AppSearchDetailActivity scrapes and their description pages. Tmall:
     * ..."httpsDescUrl":"//detail.m.tmall.com/desc/ID.htm"},... (substring(15, y - 2)); Taobao:
     * ..."descUrl":"//world.taobao.com/desc/ID.htm",... (substring(10, y - 1)), described in GBK.
     */
    private static Reply detailPages(boolean tmall, String p, Map<String, String> q) {
        Matcher desc = Pattern.compile("/desc/(\\d+)\\.htm").matcher(p), item = Pattern.compile("/item/(\\d+)\\.htm").matcher(p);
        if (tmall && p.equals("/item.htm") || !tmall && item.matches()) {
            JsonObject it = item(number(tmall ? q.get("id") : item.group(1)));
            if (it == null) return text(404, "no such item");
            long id = it.get("itemId").getAsLong();
            String html = "<html><head><meta charset=\"utf-8\"><title>" + esc(title(it)) + "</title></head><body><h1>"
                    + esc(title(it)) + "</h1><script>var g_config = {\"itemId\":\"" + id + "\",\"sellerId\":\"" + it.get("sellerId") + "\"};\n"
                    + (tmall ? "var _DATA_Desc = {\"httpsDescUrl\":\"//detail.m.tmall.com/desc/" + id + ".htm\"},_DATA_Mdskip = {};"
                    : "var g_desc = {\"descUrl\":\"//world.taobao.com/desc/" + id + ".htm\",\"counterApi\":\"\"};")
                    + "\n</script></body></html>";
            return new Reply(200, HTML, bytes(html), null);
        }
        if (desc.matches()) {
            JsonObject it = item(number(desc.group(1)));
            if (it == null) return text(404, "no such item");
            Charset cs = tmall ? StandardCharsets.UTF_8 : Charset.forName("GBK");
            StringBuilder b = new StringBuilder("<html><head><meta charset=\"" + cs.name() + "\"></head><body><p>" + esc(title(it)) + "</p>");
            List<String> pics = new ArrayList<>(List.of(Store.str(it, "pic")));
            pics.addAll(images(it));
            pics.forEach(pic -> b.append("<img src=\"").append(pic).append("\">"));
            return new Reply(200, "text/html;charset=" + cs.name(), b.append("</body></html>").toString().getBytes(cs), null);
        }
        if (!tmall && p.startsWith("/search/")) {
            String key = q.getOrDefault("q", "");
            List<String> lines = store.items.stream().filter(it -> title(it).toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT)))
                    .map(it -> it.get("itemId") + " " + title(it)).collect(Collectors.toList());
            lines.add(0, lines.size() + " 件商品");
            return html("全网搜索：" + key, lines);
        }
        return text(404, "stub: nothing at " + p);
    }

    // ---- Weibo short links

    private static Reply shorten(String query) {
        // Only url_long is read and no access_token or source parameter is checked, so any caller
        // gets a short link, unlike Weibo's API, which refuses a call that carries neither. When
        // url_long is repeated, only the first value is kept, so the answer always holds a single
        // entry, whereas Weibo shortens each URL given.
        String longUrl = params(query).get("url_long");
        if (longUrl == null) return new Reply(400, "application/json", bytes("{\"error\":\"url_long missing\",\"error_code\":10016}"), null);
        JsonArray urls = new JsonArray();
        urls.add(obj("result", true, "url_short", "http://t.cn/" + store.shortCode(longUrl), "url_long", longUrl, "type", 0));
        return json(obj("urls", urls));
    }

    // ---- pages and pictures

    private static Reply edetailPage(Map<String, String> q) {
        JsonObject it = item(number(q.get("itemId")));
        String activity = q.getOrDefault("activityId", "");
        return itemPage("领券", it, q.get("itemId"), "activityId: " + activity, "pid: " + q.getOrDefault("pid", ""),
                it == null ? "" : activity.equals(Store.str(it, "quanActivityId")) ? "优惠券可领取" : "优惠券活动不存在");
    }

    /** sharePicUrl?A=base64("a=ITEM&b=TOKEN&c=PID&d=CHANNEL"). */
    private static Reply sharePage(String a) {
        Map<String, String> share = params(new String(Base64.getMimeDecoder().decode(a), StandardCharsets.UTF_8));
        return itemPage("分享", item(number(share.get("a"))), share.get("a"), "pid: " + share.getOrDefault("c", ""),
                "token: " + share.getOrDefault("b", ""), "channel: " + share.getOrDefault("d", ""));
    }

    /** Any other page: names the host, path and parameters (and the item of an id or itemId parameter). */
    private static Reply page(Req r, Map<String, String> q) {
        String id = q.getOrDefault("id", q.getOrDefault("itemId", ""));
        List<String> lines = q.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).collect(Collectors.toList());
        JsonObject it = item(number(id));
        if (it != null) lines.add(0, title(it));
        return html(r.host + dec(r.path), lines);
    }

    private static Reply itemPage(String what, JsonObject it, String id, String... more) {
        List<String> lines = new ArrayList<>(List.of(it == null ? "未知商品 " + id : title(it) + "：原价" + yuan(Store.num(it, "showPrice"))
                + "元，券" + yuan(Store.num(it, "quanAmount")) + "元，券后" + yuan(Store.finalPrice(it)) + "元"));
        lines.addAll(List.of(more));
        return html(what + " " + id, lines);
    }

    private static Reply html(String title, List<String> lines) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>");
        lines.forEach(l -> b.append("<p>").append(esc(l)).append("</p>"));
        return new Reply(200, HTML, bytes(b.append("</body></html>").toString()), null);
    }

    /** A 16x16 PNG in one colour chosen by the path. */
    private static Reply png(String key) throws IOException {
        // Every path gets a 16x16 PNG of one colour taken from the hash of host plus path, even a
        // path ending in .jpg or one that names no picture. The real image hosts serve the stored
        // picture in its own format and answer 404 for a path that holds none.
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, key.hashCode() & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray(), null);
    }

    // ---- helpers

    private static JsonObject item(long id) { return store.byId.get(id); }
    private static String title(JsonObject it) { return Store.str(it, "showTitle"); }
    private static String pid(String pid) { return pid.isEmpty() ? store.config.getAndroidPid() : pid; }
    private static String sclick(long itemId, String pid) { return "https://s.click.taobao.com/t?e=" + itemId + "-" + pid; }
    private static String yuan(int cents) { return cents % 100 == 0 ? String.valueOf(cents / 100) : String.valueOf(cents / 100.0); }
    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    private static Reply proto(Message m) { return new Reply(200, "application/x-protobuf", m.toByteArray(), null); }
    /** A JSON object of name, value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], kv[i + 1] instanceof JsonElement
                ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static Reply json(JsonObject o) { return new Reply(200, "application/json;charset=UTF-8", bytes(GSON.toJson(o)), null); }
    private static Reply text(int status, String s) { return new Reply(status, TEXT, bytes(s), null); }

    private static long number(String s) {
        return s != null && s.trim().matches("\\d{1,18}") ? Long.parseLong(s.trim()) : -1;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Query parameters, percent-decoded ("+" stays "+"); the first of repeated names wins. */
    static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.putIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    /** Percent-decodes; unlike form decoding, "+" stays "+". */
    static String dec(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
