// Data and state of the stand-in server (see StubServer): the items, config and users read from
// stubs/data, plus what requests change (logins, scores, exchanges, short links).
package stubserver;

import com.google.gson.*;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import model.ExchangeList;
import model.OrderList;
import model.Pid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int PAGE = 20;
    private static final Pattern RELATIVE = Pattern.compile("([+-])(\\d+)([dhm])");

    final LocalDateTime now = LocalDateTime.now().withNano(0);
    final List<JsonObject> items = new ArrayList<>();
    final Map<Long, JsonObject> byId = new HashMap<>();
    final List<String> hotKeys = new ArrayList<>();
    final Pid.Config config;
    final Map<String, User> users = new LinkedHashMap<>();     // by tbId
    final Map<String, String> tbIdByOpenId = new HashMap<>();
    final Map<String, String> longByCode = new HashMap<>(), codeByLong = new HashMap<>();
    int seq;

    static final class User {
        String tbId, nick;
        int inviteNum, score;
        boolean seen;                     // logged in before (accounts in the data count as seen)
        final List<OrderList.OrderListResult> orders = new ArrayList<>();
        final List<ExchangeList.ExchangeListResult> exchanges = new ArrayList<>();
    }

    Store(Path dir) throws IOException {
        for (JsonElement e : read(dir.resolve("items.json")).getAsJsonArray()) {
            items.add(e.getAsJsonObject());
            byId.put(e.getAsJsonObject().get("itemId").getAsLong(), e.getAsJsonObject());
        }
        JsonObject conf = read(dir.resolve("config.json")).getAsJsonObject();
        conf.getAsJsonArray("hotKey").forEach(k -> hotKeys.add(k.getAsString()));
        config = fill(Pid.Config.newBuilder(), conf.getAsJsonObject("config")).build();
        for (JsonElement e : read(dir.resolve("users.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            User u = user(o.get("tbId").getAsString(), o.get("nick").getAsString());
            u.inviteNum = o.get("inviteNum").getAsInt();
            u.score = o.get("inviteScore").getAsInt();
            u.seen = true;
            tbIdByOpenId.put(o.get("openId").getAsString(), u.tbId);
            for (JsonElement oe : o.getAsJsonArray("orders")) {
                JsonObject order = oe.getAsJsonObject();
                JsonObject item = order.has("itemId") ? byId.get(order.get("itemId").getAsLong()) : null;
                if (!order.has("title") && item != null) order.add("title", item.get("showTitle"));
                u.orders.add(fill(OrderList.OrderListResult.newBuilder(), order).build());
            }
            for (JsonElement x : o.getAsJsonArray("exchanges")) {
                u.exchanges.add(fill(ExchangeList.ExchangeListResult.newBuilder(), x.getAsJsonObject()).build());
            }
        }
    }

    /** Reads a JSON file; every string like "+2h", "-3d" or "+30m" becomes that time from now. */
    private JsonElement read(Path p) throws IOException {
        return resolve(JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)));
    }

    private JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(en -> en.setValue(resolve(en.getValue())));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolve(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE.matcher(e.getAsString());
            if (m.matches()) {
                long n = Long.parseLong(m.group(2)) * (m.group(1).equals("-") ? -1 : 1);
                LocalDateTime t = m.group(3).equals("d") ? now.plusDays(n)
                        : m.group(3).equals("h") ? now.plusHours(n) : now.plusMinutes(n);
                return new JsonPrimitive(t.format(TIME));
            }
        }
        return e;
    }

    /** Sets every scalar field of b whose name is a key of o (field names = JSON keys). */
    static <B extends Message.Builder> B fill(B b, JsonObject o) {
        for (FieldDescriptor f : b.getDescriptorForType().getFields()) {
            JsonElement v = o.get(f.getName());
            if (v == null || v.isJsonNull() || f.isRepeated()) continue;
            switch (f.getJavaType()) {
                case INT: b.setField(f, v.getAsInt()); break;
                case LONG: b.setField(f, v.getAsLong()); break;
                case STRING: b.setField(f, v.getAsString()); break;
                default: break;
            }
        }
        return b;
    }

    static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    static boolean has(JsonObject o, String listKey, int value) {
        return o.has(listKey) && o.getAsJsonArray(listKey).contains(new JsonPrimitive(value));
    }

    Pid.ItemModel model(JsonObject item) {
        return fill(Pid.ItemModel.newBuilder(), item).build();
    }

    /** The price the lists show: showPrice minus the coupon, in cents. */
    static int finalPrice(JsonObject item) {
        return num(item, "showPrice") - num(item, "quanAmount");
    }

    /** "yyyy-MM-dd HH:mm:ss" before now (an empty time is never past). */
    boolean past(String time) {
        return !time.isEmpty() && time.compareTo(now.format(TIME)) < 0;
    }

    /**
     * Items matching the filter, in sort order (0 data order, 1 sealCount descending, 2 price
     * ascending, 3 price descending, 4 or 5 addTime newest first), cut to page (from 1) of 20.
     */
    List<JsonObject> page(Predicate<JsonObject> filter, int sort, int page) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject it : items) if (filter.test(it)) list.add(it);
        Comparator<JsonObject> c = sort == 1 ? Comparator.comparingInt((JsonObject o) -> -num(o, "sealCount"))
                : sort == 2 ? Comparator.comparingInt(Store::finalPrice)
                : sort == 3 ? Comparator.comparingInt((JsonObject o) -> -finalPrice(o))
                : sort == 4 || sort == 5 ? Comparator.comparing((JsonObject o) -> str(o, "addTime")).reversed()
                : null;
        if (c != null) list.sort(c);
        int from = Math.min(list.size(), (Math.max(page, 1) - 1) * PAGE);
        return list.subList(from, Math.min(list.size(), from + PAGE));
    }

    User user(String tbId, String nick) {
        User u = users.computeIfAbsent(tbId, k -> new User());
        u.tbId = tbId;
        if (nick != null && !nick.isEmpty()) u.nick = nick;
        return u;
    }

    /** The tbId of an openId: from the data, or derived from the openId and remembered. */
    String login(String openId, String nick) {
        String tbId = tbIdByOpenId.computeIfAbsent(openId,
                k -> "tb" + (100000000L + (k.hashCode() & 0x7fffffffL) % 900000000L));
        user(tbId, nick);
        return tbId;
    }

    /** The t.cn code of a long URL, made once and remembered both ways. */
    String shortCode(String longUrl) {
        return codeByLong.computeIfAbsent(longUrl, k -> {
            String code = Integer.toString(k.hashCode() & 0x7fffffff, 36);
            while (longByCode.containsKey(code)) code = Integer.toString((k.hashCode() + ++seq) & 0x7fffffff, 36);
            longByCode.put(code, k);
            return code;
        });
    }
}
