// A plain stand-in of the WoT API (sign-in page, token prolongation, account info and search, clan info),
// for running and testing the app here. Accounts and clans come from a data file (stubs/wot.json); the access
// tokens it issues live in memory. A prolonged token gets a successor; the old one keeps working until it expires.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Wot {
    static final long TOKEN_LIFE = 14 * 24 * 3600;

    final Map<Long, JsonObject> accounts = new LinkedHashMap<>();
    final Map<Long, JsonObject> clans = new LinkedHashMap<>();
    /** access token -> {account_id, expires_at (unix seconds)} */
    private final Map<String, long[]> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Wot(Path dataFile) throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        for (JsonElement a : root.getAsJsonArray("accounts"))
            accounts.put(a.getAsJsonObject().get("account_id").getAsLong(), a.getAsJsonObject());
        for (JsonElement c : root.getAsJsonArray("clans"))
            clans.put(c.getAsJsonObject().get("clan_id").getAsLong(), c.getAsJsonObject());
    }

    /** The account a live token was issued for, or 0. */
    synchronized long accountOf(String token) {
        long[] t = token == null ? null : tokens.get(token);
        return t != null && t[1] > StubServer.now() ? t[0] : 0;
    }

    synchronized String issue(long accountId) {
        String token = String.format("%040x", new java.math.BigInteger(160, random));
        tokens.put(token, new long[]{accountId, StubServer.now() + TOKEN_LIFE});
        return token;
    }

    synchronized long expiresAt(String token) {
        return tokens.get(token)[1];
    }

    String nickname(long accountId) {
        JsonObject a = accounts.get(accountId);
        return a == null ? null : a.get("nickname").getAsString();
    }

    StubServer.Resp handle(StubServer.Req r) {
        Map<String, String> q = new HashMap<>(r.query);
        if ("POST".equals(r.method)) q.putAll(StubServer.form(new String(r.body, StandardCharsets.UTF_8)));
        switch (r.path) {
            case "/wot/auth/login/": return login(q);
            case "/wot/auth/prolongate/": return prolongate(q.get("access_token"));
            case "/wot/account/info/": return accountInfo(q);
            case "/wot/account/list/": return accountList(q.getOrDefault("search", ""));
            case "/wot/clan/info/": return clanInfo(q);
            default: return error(404, "METHOD_NOT_FOUND", "method");
        }
    }

    private StubServer.Resp login(Map<String, String> q) {
        String redirect = q.getOrDefault("redirect_uri", "");
        String nick = q.get("nickname");
        // Without a nickname this serves its own form that asks only for a nickname and no
        // password, unlike the real WoT sign-in page, which asks for the account's credentials. A
        // nickname that matches no account in the data file (compared without case) is sent back
        // as AUTH_CANCEL with code 401, which the real API uses when the user cancels the sign-in.
        if (nick == null) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                    + "<form method=\"get\" action=\"/wot/auth/login/\">"
                    + "<label>Nickname <input type=\"text\" name=\"nickname\"></label>"
                    + "<input type=\"hidden\" name=\"application_id\" value=\"" + attr(q.getOrDefault("application_id", "")) + "\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + attr(redirect) + "\">"
                    + "<input type=\"submit\" value=\"Sign in\"></form></body></html>";
            return new StubServer.Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        JsonObject account = null;
        for (JsonObject a : accounts.values())
            if (a.get("nickname").getAsString().equalsIgnoreCase(nick.trim())) account = a;
        String params;
        if (account == null) {
            params = "status=error&code=401&message=AUTH_CANCEL";
        } else {
            long id = account.get("account_id").getAsLong();
            String token = issue(id);
            params = "status=ok&access_token=" + token + "&nickname=" + enc(account.get("nickname").getAsString())
                    + "&account_id=" + id + "&expires_at=" + expiresAt(token);
        }
        StubServer.Resp resp = new StubServer.Resp(302, "text/plain", new byte[0]);
        resp.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + params);
        return resp;
    }

    private StubServer.Resp prolongate(String token) {
        long id = accountOf(token);
        if (id == 0) return error(407, "INVALID_ACCESS_TOKEN", "access_token");
        String fresh = issue(id);
        JsonObject data = new JsonObject();
        data.addProperty("access_token", fresh);
        data.addProperty("account_id", id);
        data.addProperty("expires_at", expiresAt(fresh));
        return ok(data);
    }

    private StubServer.Resp accountInfo(Map<String, String> q) {
        String token = q.get("access_token");
        long owner = accountOf(token);
        if (token != null && !token.isEmpty() && owner == 0) return error(407, "INVALID_ACCESS_TOKEN", "access_token");
        JsonObject data = new JsonObject();
        for (String s : q.getOrDefault("account_id", "").split(",")) {
            if (s.isBlank()) continue;
            long id = Long.parseLong(s.trim());
            JsonObject a = accounts.get(id);
            if (a == null) { data.add(String.valueOf(id), JsonNull.INSTANCE); continue; }
            JsonObject full = new JsonObject();
            full.addProperty("account_id", id);
            full.add("nickname", a.get("nickname"));
            full.add("clan_id", a.has("clan_id") ? a.get("clan_id") : JsonNull.INSTANCE);
            full.add("global_rating", a.get("global_rating"));
            JsonObject all = new JsonObject();
            for (String k : new String[]{"battles", "wins", "losses"}) all.add(k, a.get(k));
            JsonObject stats = new JsonObject();
            stats.add("all", all);
            full.add("statistics", stats);
            JsonObject priv = null;
            if (owner == id) {
                priv = new JsonObject();
                priv.add("friends", a.has("friends") ? a.get("friends") : new JsonArray());
            }
            full.add("private", priv == null ? JsonNull.INSTANCE : priv);
            data.add(String.valueOf(id), pick(full, q.get("fields")));
        }
        return ok(data);
    }

    private StubServer.Resp accountList(String search) {
        JsonArray data = new JsonArray();
        String prefix = search.trim().toLowerCase();
        for (JsonObject a : accounts.values()) {
            if (prefix.isEmpty() || !a.get("nickname").getAsString().toLowerCase().startsWith(prefix)) continue;
            JsonObject row = new JsonObject();
            row.add("account_id", a.get("account_id"));
            row.add("nickname", a.get("nickname"));
            data.add(row);
        }
        return ok(data);
    }

    private StubServer.Resp clanInfo(Map<String, String> q) {
        JsonObject data = new JsonObject();
        for (String s : q.getOrDefault("clan_id", "").split(",")) {
            if (s.isBlank()) continue;
            long id = Long.parseLong(s.trim());
            JsonObject c = clans.get(id);
            data.add(String.valueOf(id), c == null ? JsonNull.INSTANCE : pick(c, q.get("fields")));
        }
        return ok(data);
    }

    /** Only the comma-separated (dotted) fields asked for; all of them when none are named. */
    static JsonElement pick(JsonObject full, String fields) {
        if (fields == null || fields.isBlank()) return full;
        JsonObject out = new JsonObject();
        for (String f : fields.split(",")) if (!f.isBlank()) copy(full, out, f.trim().split("\\."), 0);
        return out;
    }

    private static void copy(JsonObject from, JsonObject to, String[] path, int i) {
        JsonElement v = from.get(path[i]);
        if (v == null) return;
        if (i == path.length - 1 || !v.isJsonObject()) { to.add(path[i], v); return; }
        JsonObject sub = to.has(path[i]) && to.get(path[i]).isJsonObject() ? to.getAsJsonObject(path[i]) : new JsonObject();
        to.add(path[i], sub);
        copy(v.getAsJsonObject(), sub, path, i + 1);
    }

    private static StubServer.Resp ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.add("data", data);
        return StubServer.Resp.json(200, o);
    }

    private static StubServer.Resp error(int code, String message, String field) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        e.addProperty("field", field);
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.add("error", e);
        return StubServer.Resp.json(200, o);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
