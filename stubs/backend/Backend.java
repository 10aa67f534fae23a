// Stand-in for the app's backend, written from the app's own requests (ComService, CreateJson,
// serviceCall, task/*). It answers the commands with real work on in-memory accounts and on the
// news data in news.json beside this file; no network here (see Server for the HTTPS side).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Backend {

    /** Free accounts (request bdy.rmod 1) and user/password accounts (rmod 2). */
    private static final int RMOD_FREE = 1, RMOD_USRPASS = 2;
    private static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static final class Account {
        int id;
        String usr, pwd, dev, code;
        boolean free, active;
        int nwscz = 100;
        List<Integer> subc = new ArrayList<>();
        List<JsonObject> prof = new ArrayList<>();
        /** Ids of the news already sent to this account: g_news sends each one once. */
        Set<Integer> delivered = new HashSet<>();
    }

    private final Path dir;
    private final JsonObject data;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byUser = new HashMap<>();
    private final Map<Integer, Account> byId = new HashMap<>();
    private int nextUserId = 1, nextProfId = 1;

    /** Data from the folder given by -Dbackend.dir, else stubs/backend under the working directory. */
    public Backend() {
        this(Paths.get(System.getProperty("backend.dir", "stubs/backend")));
    }

    public Backend(Path dir) {
        this.dir = dir.toAbsolutePath().normalize();
        try (Reader r = Files.newBufferedReader(this.dir.resolve("news.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("backend data not found in " + this.dir, e);
        }
    }

    // ------------------------------------------------------------------ public contract

    /** cmd is u_reg, g_news, ...; returns the whole reply {"ret":{"err","bdy","sign"}}. */
    public synchronized String handle(String cmd, String requestJson) {
        JsonObject req;
        try {
            req = JsonParser.parseString(requestJson).getAsJsonObject();
        } catch (RuntimeException e) {
            return reply("1000", new JsonObject());
        }
        JsonObject bdy = obj(req, "bdy");
        try {
            switch (cmd) {
                case "u_reg": return register(req, bdy);
                case "u_sacod": return validate(bdy);
                case "u_gacod": return resendCode(bdy);
                case "u_rpass": return resetPassword(bdy);
                case "u_uppf": return updateProfile(req, bdy);
                case "g_news": return news(req, bdy);
                case "g_nwsdet": return newsDetails(req, bdy);
                case "g_nwspic": return newsPictures(req, bdy);
                case "s_all": return syncAll(req, bdy);
                default: return reply("1000", new JsonObject());
            }
        } catch (RuntimeException e) {
            return reply("1000", new JsonObject());
        }
    }

    /** path like "news/low/NAME", "publicities/NAME", "agencies/NAME"; null if there is none. */
    public byte[] image(String path) {
        if (path == null) return null;
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        if (p.startsWith("images/")) p = p.substring("images/".length());
        if (!p.matches("(news/(low|medium|high)|publicities|agencies)/[^/]+") || p.contains("..")) return null;
        Path f = dir.resolve("images").resolve(p).normalize();
        try {
            return Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The activation code now pending for the user, or null. */
    public synchronized String activationCode(String user) {
        Account a = user == null ? null : byUser.get(key(user));
        return a == null ? null : a.code;
    }

    // ------------------------------------------------------------------ accounts

    private String register(JsonObject req, JsonObject bdy) {
        int rmod = num(bdy, "rmod", 0);
        String usr = str(bdy, "usr").trim(), pwd = str(bdy, "pwd");
        if (rmod != RMOD_FREE && rmod != RMOD_USRPASS) return reply("1007", new JsonObject());
        if (!MAIL.matcher(usr).matches()) return reply("1002", new JsonObject());

        Account a = byUser.get(key(usr));
        if (a == null) {
            a = new Account();
            a.id = nextUserId++;
            a.usr = usr;
            a.pwd = pwd;
            a.dev = str(req, "dev");
            a.free = rmod == RMOD_FREE;
            a.active = a.free;
            JsonObject pfdt = obj(bdy, "pfdt");
            a.nwscz = num(pfdt, "nwscz", 100);
            a.subc = ints(pfdt.get("subc"));
            a.prof = newProfiles(pfdt.get("prof"));
            byUser.put(key(usr), a);
            byId.put(a.id, a);
            if (!a.active) newCode(a);
            return reply("0", registerBody(a, bdy));
        }
        if (!a.pwd.equals(pwd)) return reply("1008", new JsonObject());
        if (!a.active) return reply("1005", new JsonObject());
        return reply("2", registerBody(a, bdy));
    }

    private JsonObject registerBody(Account a, JsonObject bdy) {
        JsonObject b = new JsonObject();
        b.addProperty("id", a.id);
        b.add("catg", diff(arr(data, "categories"), bdy.get("catg")));
        b.add("subc", diff(arr(data, "subcategories"), bdy.get("subc")));
        JsonObject pfdt = new JsonObject();
        pfdt.addProperty("nwscz", a.nwscz);
        pfdt.add("subc", toArray(a.subc));
        JsonArray prof = new JsonArray();
        for (JsonObject p : a.prof) prof.add(p.deepCopy());
        pfdt.add("prof", prof);
        b.add("pfdt", pfdt);
        b.add("syngv", versions());
        return b;
    }

    /** One profile per connection (1 mail, 2 Wi-Fi, 3 mobile data), each with a new id. */
    private List<JsonObject> newProfiles(JsonElement sent) {
        Map<Integer, JsonObject> byConn = new HashMap<>();
        if (sent != null && sent.isJsonArray()) {
            for (JsonElement e : sent.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject p = e.getAsJsonObject();
                int conn = num(p, "conn", 0);
                if (conn >= 1 && conn <= 3 && !byConn.containsKey(conn)) {
                    byConn.put(conn, profile(conn, num(p, "nwsm", 1), num(p, "nwshpm", 0),
                            num(p, "nwsdpm", 0), num(p, "nwsqty", 10), num(p, "mqly", 1)));
                }
            }
        }
        // the app's own defaults for a connection the request left out
        if (!byConn.containsKey(1)) byConn.put(1, profile(1, 0, 0, 0, 10, 1));
        if (!byConn.containsKey(2)) byConn.put(2, profile(2, 1, 1, 3, 30, 3));
        if (!byConn.containsKey(3)) byConn.put(3, profile(3, 1, 1, 1, 20, 1));
        List<JsonObject> list = new ArrayList<>();
        for (int conn = 1; conn <= 3; conn++) list.add(byConn.get(conn));
        return list;
    }

    private JsonObject profile(int conn, int nwsm, int nwshpm, int nwsdpm, int nwsqty, int mqly) {
        JsonObject p = new JsonObject();
        p.addProperty("id", nextProfId++);
        p.addProperty("conn", conn);
        p.addProperty("nwsm", nwsm);
        p.addProperty("nwshpm", nwshpm);
        p.addProperty("nwsdpm", nwsdpm);
        p.addProperty("nwsqty", nwsqty);
        p.addProperty("mqly", mqly);
        return p;
    }

    private String validate(JsonObject bdy) {
        Account a = byUser.get(key(str(bdy, "usr")));
        if (a == null) return reply("1003", new JsonObject());
        if (a.free) return reply("1010", new JsonObject());
        if (a.code == null || !a.code.equals(str(bdy, "acod").trim())) return reply("1003", new JsonObject());
        a.active = true;
        a.code = null;
        return reply("0", new JsonObject());
    }

    private String resendCode(JsonObject bdy) {
        Account a = byUser.get(key(str(bdy, "usr")));
        if (a == null) return reply("1003", new JsonObject());
        if (a.free) return reply("1010", new JsonObject());
        newCode(a);
        return reply("0", new JsonObject());
    }

    private String resetPassword(JsonObject bdy) {
        Account a = byUser.get(key(str(bdy, "usr")));
        if (a == null) return reply("1003", new JsonObject());
        if (a.free) return reply("1010", new JsonObject());
        if (a.code == null || !a.code.equals(str(bdy, "acod").trim())) return reply("1003", new JsonObject());
        String pwd = str(bdy, "pwd");
        if (pwd.isEmpty()) return reply("1008", new JsonObject());
        a.pwd = pwd;
        a.active = true; // the code proves the mailbox
        a.code = null;
        return reply("0", new JsonObject());
    }

    private void newCode(Account a) {
        a.code = String.format("%04d", random.nextInt(10000));
        System.out.println("backend: activation code for " + a.usr + " is " + a.code);
        System.out.flush();
    }

    private String updateProfile(JsonObject req, JsonObject bdy) {
        Account a = byId.get(num(req, "id", 0));
        if (a == null || !a.active) return reply("1007", new JsonObject());
        JsonObject pfdt = obj(bdy, "pfdt");
        a.nwscz = num(pfdt, "nwscz", a.nwscz);
        List<Integer> subc = ints(pfdt.get("subc"));
        if (!subc.isEmpty()) a.subc = subc;
        JsonElement sent = pfdt.get("prof");
        if (sent != null && sent.isJsonArray()) {
            for (JsonElement e : sent.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject p = e.getAsJsonObject();
                JsonObject mine = null;
                for (JsonObject q : a.prof) if (q.get("id").getAsInt() == num(p, "id", -1)) mine = q;
                if (mine == null) for (JsonObject q : a.prof) if (q.get("conn").getAsInt() == num(p, "conn", -1)) mine = q;
                if (mine == null) continue;
                for (String k : new String[] {"nwsm", "nwshpm", "nwsdpm", "nwsqty", "mqly"}) {
                    mine.addProperty(k, num(p, k, mine.get(k).getAsInt()));
                }
            }
        }
        return reply("0", new JsonObject());
    }

    private Account user(JsonObject req) {
        Account a = byId.get(num(req, "id", 0));
        return a != null && a.active ? a : null;
    }

    private JsonObject profileFor(Account a, int conn) {
        for (JsonObject p : a.prof) if (p.get("conn").getAsInt() == conn) return p;
        return a.prof.get(conn == 1 ? 0 : 1);
    }

    // ------------------------------------------------------------------ news

    private String news(JsonObject req, JsonObject bdy) {
        Account a = user(req);
        if (a == null) return reply("1007", new JsonObject());
        JsonObject prof = profileFor(a, num(req, "conn", 2));
        int count = Math.max(1, num(prof, "nwsqty", 10));
        boolean full = num(prof, "nwsm", 1) == 1;
        int pics = picsWanted(prof);
        Set<Integer> subc = new LinkedHashSet<>(ints(bdy.get("subc")));
        if (subc.isEmpty()) subc.addAll(a.subc);
        int last = num(bdy, "lstmsg", 0);

        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement e : arr(data, "news")) {
            JsonObject n = e.getAsJsonObject();
            int id = n.get("id").getAsInt();
            if (id > last && !a.delivered.contains(id) && (subc.isEmpty() || subc.contains(n.get("subc").getAsInt()))) chosen.add(n);
        }
        chosen.sort((x, y) -> Integer.compare(y.get("id").getAsInt(), x.get("id").getAsInt())); // newest first
        JsonArray out = new JsonArray();
        for (int i = 0; i < chosen.size() && i < count; i++) {
            JsonObject n = chosen.get(i);
            a.delivered.add(n.get("id").getAsInt());
            JsonArray med = media(n);
            JsonObject o = new JsonObject();
            o.addProperty("id", n.get("id").getAsInt());
            o.addProperty("sta", 1);
            o.addProperty("date", n.get("date").getAsString());
            o.addProperty("nmqt", med.size());
            o.addProperty("hder", n.get("hder").getAsString());
            o.addProperty("brief", n.get("brief").getAsString());
            o.addProperty("det", full ? n.get("det").getAsString() : "");
            o.addProperty("wtr", n.get("wtr").getAsString());
            o.addProperty("subc", n.get("subc").getAsInt());
            o.addProperty("agen", n.get("agen").getAsInt());
            o.add("med", slice(med, 0, pics));
            out.add(o);
        }

        int lastPub = leadingInt(str(bdy, "lstpub"));
        int newLastPub = lastPub;
        JsonArray pubs = new JsonArray();
        for (JsonElement e : arr(data, "pubs")) {
            JsonObject p = e.getAsJsonObject();
            int id = p.get("id").getAsInt();
            if (id <= lastPub) continue;
            List<Integer> ps = ints(p.get("subc"));
            boolean match = ps.isEmpty() || subc.isEmpty();
            for (int s : ps) match |= subc.contains(s);
            if (!match) continue;
            pubs.add(p.deepCopy());
            newLastPub = Math.max(newLastPub, id);
        }

        JsonObject b = new JsonObject();
        b.add("news", out);
        b.add("pubs", pubs);
        b.addProperty("lstpub", String.valueOf(newLastPub));
        b.add("syngv", versions());
        return reply("0", b);
    }

    /** Pictures sent with a news: none without the picture flag, else the profile's count (1-6). */
    private static int picsWanted(JsonObject prof) {
        if (num(prof, "nwshpm", 0) <= 0) return 0;
        return Math.min(6, Math.max(1, num(prof, "nwsdpm", 1)));
    }

    private String newsDetails(JsonObject req, JsonObject bdy) {
        Account a = user(req);
        if (a == null) return reply("1007", new JsonObject());
        int pics = picsWanted(profileFor(a, num(req, "conn", 2)));
        JsonArray out = new JsonArray();
        for (int id : ints(bdy.get("idnws"))) {
            JsonObject n = findNews(id);
            if (n == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("det", n.get("det").getAsString());
            o.add("med", slice(media(n), 0, pics));
            out.add(o);
        }
        JsonObject b = new JsonObject();
        b.add("news", out);
        return reply("0", b);
    }

    /** bdy.news = [[newsId, wanted, alreadyLocal]]: the pictures alreadyLocal+1 .. alreadyLocal+wanted. */
    private String newsPictures(JsonObject req, JsonObject bdy) {
        if (user(req) == null) return reply("1007", new JsonObject());
        JsonArray out = new JsonArray();
        JsonElement asked = bdy.get("news");
        if (asked != null && asked.isJsonArray()) {
            for (JsonElement e : asked.getAsJsonArray()) {
                List<Integer> t = ints(e);
                if (t.size() < 3) continue;
                JsonObject n = findNews(t.get(0));
                if (n == null) continue;
                int from = Math.max(0, t.get(2));
                JsonObject o = new JsonObject();
                o.addProperty("id", t.get(0));
                o.add("med", slice(media(n), from, Math.max(0, t.get(1))));
                out.add(o);
            }
        }
        JsonObject b = new JsonObject();
        b.add("news", out);
        b.add("pubs", new JsonArray());
        return reply("0", b);
    }

    private String syncAll(JsonObject req, JsonObject bdy) {
        if (user(req) == null) return reply("1007", new JsonObject());
        JsonObject b = new JsonObject();
        b.add("catg", diff(arr(data, "categories"), bdy.get("catg")));
        b.add("subc", diff(arr(data, "subcategories"), bdy.get("subc")));
        b.add("agen", diff(arr(data, "agencies"), bdy.get("agen")));
        return reply("0", b);
    }

    private JsonObject findNews(int id) {
        for (JsonElement e : arr(data, "news")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray media(JsonObject n) {
        JsonElement m = n.get("med");
        return m != null && m.isJsonArray() ? m.getAsJsonArray() : new JsonArray();
    }

    private static JsonArray slice(JsonArray a, int from, int count) {
        JsonArray out = new JsonArray();
        for (int i = from; i < a.size() && i < from + count; i++) out.add(a.get(i));
        return out;
    }

    // ------------------------------------------------------------------ sync

    private JsonArray versions() {
        JsonObject v = obj(data, "versions");
        JsonArray a = new JsonArray();
        a.add(num(v, "catg", 1));
        a.add(num(v, "subc", 1));
        a.add(num(v, "agen", 1));
        return a;
    }

    /** Client list [[id,ver],...] against the server's items: {upd:[items], add:[items], del:[ids]}. */
    private static JsonObject diff(JsonArray server, JsonElement client) {
        Map<Integer, Integer> have = new HashMap<>();
        if (client != null && client.isJsonArray()) {
            for (JsonElement e : client.getAsJsonArray()) {
                List<Integer> pair = ints(e);
                if (pair.size() >= 2) have.put(pair.get(0), pair.get(1));
            }
        }
        JsonArray upd = new JsonArray(), add = new JsonArray(), del = new JsonArray();
        Set<Integer> known = new LinkedHashSet<>();
        for (JsonElement e : server) {
            JsonObject item = e.getAsJsonObject();
            int id = item.get("id").getAsInt();
            known.add(id);
            Integer ver = have.get(id);
            if (ver == null) add.add(item.deepCopy());
            else if (ver != item.get("ver").getAsInt()) upd.add(item.deepCopy());
        }
        for (int id : have.keySet()) if (!known.contains(id)) del.add(id);
        JsonObject d = new JsonObject();
        d.add("upd", upd);
        d.add("add", add);
        d.add("del", del);
        return d;
    }

    // ------------------------------------------------------------------ reply and helpers

    /** {"ret":{"err":..,"bdy":{..},"sign":"<HMAC-SHA256 hex, key "secret", of the ret without sign>"}}. */
    private String reply(String err, JsonObject bdy) {
        JsonObject ret = new JsonObject();
        ret.addProperty("err", err);
        ret.add("bdy", bdy);
        String r = gson.toJson(ret);
        return "{\"ret\":" + r.substring(0, r.length() - 1) + ",\"sign\":\"" + hmac(r) + "\"}}";
    }

    private static String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String usr) {
        return usr.trim().toLowerCase(Locale.ROOT);
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** Numbers or numeric strings, as the app's getInt coerces. */
    private static int num(JsonObject o, String k, int def) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) return def;
        try {
            return e.getAsInt();
        } catch (RuntimeException x) {
            return def;
        }
    }

    private static List<Integer> ints(JsonElement e) {
        List<Integer> list = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (!x.isJsonPrimitive()) continue;
                try {
                    list.add(x.getAsInt());
                } catch (RuntimeException ignored) {
                    // not a number: skipped
                }
            }
        }
        return list;
    }

    private static JsonArray toArray(List<Integer> list) {
        JsonArray a = new JsonArray();
        for (int i : list) a.add(i);
        return a;
    }

    private static int leadingInt(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        try {
            return i == 0 ? 0 : Integer.parseInt(s.substring(0, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
