// A replacement of the app's backend, for running and testing the app here: the REST API under /api, avatar
// images under /media/ and the chat WebSocket's events, all in memory. Every answer is computed from the requests
// and the state below; WoT tokens and accounts are checked against the WoT stand-in (Wot).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

final class Backend {
    static final Set<String> TYPES = Set.of("platoon", "team", "absolute", "champion", "middle", "junior", "training", "strongholds", "clan_wars");
    static final Set<String> PRIVACIES = Set.of("ALL", "FOLLOWING", "PRIVATE");
    static final int DIALOGS_PAGE = 20;

    static final class User {
        int id, virtual;
        String nickname, avatar;
        long accountId, createdAt;
        JsonElement clan;
        final Set<Integer> followers = new LinkedHashSet<>(), following = new LinkedHashSet<>();
        final Map<Integer, String> memoBy = new HashMap<>(); // viewer -> his memo on this user
    }

    static final class Member {
        boolean invited, followed, accepted;
    }

    static final class Battle {
        int id, owner;
        long groupId, clanId, battleDate, createDate;
        String descr, type, privacy;
        JsonElement reminders;
        final Map<Integer, Member> members = new LinkedHashMap<>();
    }

    static final class Group {
        int id, owner;
        String name, descr;
        final Set<Integer> followers = new LinkedHashSet<>();
    }

    static final class Msg { // kind: chat (sid -> rid), battle, group or clan (to target)
        long id, createDate, target;
        int sid, rid;
        String kind, text;
        boolean read;
    }

    static final class Note {
        long id, createDate, mid; // mid: the chat message a chat notification is about
        int uid, from, battleId;
        String type, text;
        boolean read;
    }

    private final Wot wot;
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 1, nextBattle = 1, nextGroup = 1;
    private long nextId = 1; // messages, notifications, avatars
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, Battle> battles = new LinkedHashMap<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<Integer, Set<WebSocket>> sockets = new HashMap<>();

    Backend(Wot wot) {
        this.wot = wot;
    }

    // ---------------------------------------------------------------- HTTP

    static final class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    synchronized StubServer.Resp http(StubServer.Req r) {
        if (r.path.startsWith("/media/")) {
            byte[] img = media.get(r.path.substring("/media/".length()));
            return img == null ? StubServer.Resp.json(404, Map.of("error", "not found")) : new StubServer.Resp(200, "image/jpeg", img);
        }
        if (!r.path.startsWith("/api/")) return StubServer.Resp.json(404, Map.of("error", "not found"));
        try {
            StubServer.Resp resp = StubServer.Resp.json(200, route(r, r.path.substring(4)));
            if (r.setCookie != null) resp.headers.put("Set-Cookie", r.setCookie);
            return resp;
        } catch (NotFound e) {
            return StubServer.Resp.json(404, Map.of("error", "not found"));
        }
    }

    private String[] seg;
    private final long[] num = new long[2];

    /** Matches method and path against a pattern whose "#" segments are numbers (kept in num). */
    private boolean at(StubServer.Req r, String method, String pattern) {
        String[] p = pattern.split("/");
        if (!r.method.equals(method) || p.length != seg.length) return false;
        int k = 0;
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("#")) {
                if (!seg[i].matches("-?\\d{1,18}")) return false;
                num[k++] = Long.parseLong(seg[i]);
            } else if (!p[i].equals(seg[i])) return false;
        }
        return true;
    }

    private Object route(StubServer.Req r, String path) {
        seg = path.replaceAll("/+$", "").split("/");
        int me = userOfSession(StubServer.cookie(r.cookie, "sessionid"));
        int offset = intParam(r, "offset", 0), count = intParam(r, "count", DIALOGS_PAGE);
        boolean m;

        // sessions and users
        if (at(r, "GET", "/user/wot")) return register(r, r.query.get("access_token"), parseLong(r.query.get("account_id")));
        if (at(r, "GET", "/user/logout")) {
            String sid = StubServer.cookie(r.cookie, "sessionid");
            if (sid != null) sessions.remove(sid);
            r.setCookie = "sessionid=; Path=/; Max-Age=0";
            return 1;
        }
        if (at(r, "GET", "/user")) return me == 0 ? Map.of("id", 0) : userJson(users.get(me), me);
        if (at(r, "POST", "/hello")) return Math.round((StubServer.now() - body(r).getAsLong()) / 60.0);
        if (at(r, "POST", "/user/follow/diff")) {
            Set<Long> ids = new HashSet<>();
            for (JsonElement e : body(r).getAsJsonArray()) if (!e.isJsonNull()) ids.add(e.getAsLong());
            return users.values().stream()
                    .filter(u -> u.virtual == 0 && u.id != me && ids.contains(u.accountId) && !u.followers.contains(me))
                    .map(u -> userJson(u, me)).collect(Collectors.toList());
        }
        if (at(r, "POST", "/user/avatar")) return me == 0 ? -2 : avatar(r, me);
        if (at(r, "GET", "/user/allowed/battles"))
            return battleList(me, offset, count, x -> canFollow(x, me) && !followed(x, me));
        if (at(r, "GET", "/user/followed/battles")) return battleList(me, offset, count, x -> followed(x, me));
        if (at(r, "POST", "/register/#/follow")) {
            if (me == 0) return -2;
            User u = userOfAccount(num[0]);
            return u == null ? -1 : follow(me, u);
        }
        if ((m = at(r, "GET", "/user/#")) || at(r, "POST", "/user/#/memo") || at(r, "POST", "/user/#/follow")
                || at(r, "POST", "/user/#/unfollow") || at(r, "GET", "/user/#/followers") || at(r, "GET", "/user/#/following")
                || at(r, "GET", "/user/#/battles") || at(r, "GET", "/user/#/groups")) {
            User u = users.get((int) num[0]);
            String what = seg.length > 3 ? seg[3] : "";
            if (u == null) return m || what.equals("memo") ? notFound() : what.equals("follow") || what.equals("unfollow") ? -1 : List.of();
            switch (what) {
                case "memo":
                    if (me == 0) return -2;
                    u.memoBy.put(me, body(r).getAsString());
                    return 1;
                case "follow": return me == 0 ? -2 : follow(me, u);
                case "unfollow":
                    if (me == 0) return -2;
                    u.followers.remove(me);
                    users.get(me).following.remove(u.id);
                    return u.followers.size();
                case "followers": return usersPage(u.followers, me, offset, count);
                case "following": return usersPage(u.following, me, offset, count);
                case "battles": return battleList(me, offset, count, x -> x.owner == u.id);
                case "groups":
                    return page(newest(groups.values()).stream().filter(g -> g.owner == u.id || g.followers.contains(u.id))
                            .map(g -> groupJson(g, me)).collect(Collectors.toList()), offset, count);
                default: return userJson(u, me);
            }
        }

        // battles
        if (at(r, "POST", "/battle")) return createBattle(r, me, 0, 0);
        if (at(r, "POST", "/group/#/battle")) {
            Group g = groups.get((int) num[0]);
            if (me > 0 && (g == null || (g.owner != me && !g.followers.contains(me)))) return -1;
            return createBattle(r, me, num[0], 0);
        }
        if (at(r, "POST", "/clan/#/battle")) {
            if (me > 0 && clanOf(users.get(me)) != num[0]) return -1;
            return createBattle(r, me, 0, num[0]);
        }
        if (at(r, "GET", "/battles/all")) return battleList(me, offset, count, x -> true);
        if (at(r, "GET", "/group/#/battles")) return battleList(me, offset, count, x -> x.groupId == num[0]);
        if (at(r, "GET", "/clan/#/battles")) return battleList(me, offset, count, x -> x.clanId == num[0]);
        if (r.method.equals("GET") && seg.length >= 3 && seg[1].equals("battle") || r.method.equals("POST") && seg.length >= 4 && seg[1].equals("battle")) {
            Battle x = battles.get(seg[2].matches("\\d{1,9}") ? Integer.parseInt(seg[2]) : 0);
            if (x == null) return notFound();
            if (at(r, "GET", "/battle/#")) return battleJson(x, me);
            if (at(r, "GET", "/battle/#/followers"))
                return page(new ArrayList<>(x.members.keySet()), offset, count).stream().map(id -> {
                    Map<String, Object> j = userJson(users.get(id), me);
                    j.put("is_invited", x.members.get(id).invited ? 1 : 0);
                    j.put("is_accepted", x.members.get(id).accepted ? 1 : 0);
                    return j;
                }).collect(Collectors.toList());
            if (at(r, "GET", "/battle/#/unread"))
                return page(newestNotes(n -> n.uid == me && !n.read && n.battleId == x.id), offset, count);
            if (at(r, "GET", "/battle/#/chat_history")) return history("battle", x.id, me, offset, count);
            if (!r.method.equals("POST")) return notFound();
            if (me == 0) return -2;
            if (at(r, "POST", "/battle/#/follow")) {
                if (!canFollow(x, me)) return -1;
                Member mb = x.members.computeIfAbsent(me, k -> new Member());
                if (!mb.followed) {
                    mb.followed = true;
                    if (mb.invited) mb.accepted = true; // an invitation the user takes up counts as accepted
                    mb.invited = false;
                    notify(x.owner, "battle", me, x.id, "wants to join your battle", 0);
                }
                return followers(x);
            }
            if (at(r, "POST", "/battle/#/unfollow")) {
                x.members.remove(me);
                return followers(x);
            }
            if (at(r, "POST", "/battle/#/follow/#")) return x.owner != me ? -1 : invite(x, users.get((int) num[1]));
            if (at(r, "POST", "/battle/#/register/#")) return x.owner != me ? -1 : invite(x, userOfAccount(num[1]));
            if ((m = at(r, "POST", "/battle/#/accept/#")) || at(r, "POST", "/battle/#/reject/#")) {
                Member mb = x.members.get((int) num[1]);
                if (x.owner != me || mb == null || !mb.followed) return -1;
                if (mb.accepted != m) {
                    mb.accepted = m;
                    notify((int) num[1], "battle", me, x.id, m ? "accepted you to a battle" : "took back your place in a battle", 0);
                }
                return accepted(x);
            }
            if (x.owner != me) return -1;
            if (at(r, "POST", "/battle/#/update")) {
                JsonObject o = body(r).getAsJsonObject();
                if (!validBattle(o)) return -3;
                fill(x, o);
                return x.id;
            }
            if (at(r, "POST", "/battle/#/delete")) {
                battles.remove(x.id);
                notes.removeIf(n -> n.battleId == x.id);
                return 1;
            }
            return notFound();
        }

        // groups and clans
        if (at(r, "GET", "/groups/all"))
            return page(newest(groups.values()).stream().map(g -> groupJson(g, me)).collect(Collectors.toList()), offset, count);
        if (at(r, "POST", "/group")) {
            if (me == 0) return -2;
            JsonObject o = body(r).getAsJsonObject();
            if (blank(o, "name") || blank(o, "descr")) return -3;
            Group g = new Group();
            g.id = nextGroup++;
            g.owner = me;
            g.name = o.get("name").getAsString();
            g.descr = o.get("descr").getAsString();
            groups.put(g.id, g);
            return g.id;
        }
        if (seg.length == 4 && seg[1].equals("group") && seg[2].matches("\\d{1,9}")) {
            Group g = groups.get(Integer.parseInt(seg[2]));
            if (g == null) return notFound();
            if (at(r, "GET", "/group/#/users")) return usersPage(g.followers, me, offset, count);
            if (at(r, "GET", "/group/#/chat_history")) return history("group", g.id, me, offset, count);
            if (me == 0) return -2;
            if (at(r, "POST", "/group/#/update")) {
                if (g.owner != me) return -1;
                JsonObject o = body(r).getAsJsonObject();
                if (blank(o, "name") || blank(o, "descr")) return -3;
                g.name = o.get("name").getAsString();
                g.descr = o.get("descr").getAsString();
                return g.id;
            }
            if (at(r, "POST", "/group/#/follow")) {
                g.followers.add(me);
                return g.followers.size();
            }
            if (at(r, "POST", "/group/#/unfollow")) {
                g.followers.remove(me);
                return g.followers.size();
            }
        }
        if (at(r, "POST", "/clan")) {
            if (me == 0) return -2;
            JsonElement clan = body(r);
            if (!clan.isJsonObject() || !clan.getAsJsonObject().has("clan_id")) return -3;
            users.get(me).clan = clan;
            return 1;
        }
        if (at(r, "GET", "/clan/#/users"))
            return usersPage(users.values().stream().filter(u -> clanOf(u) == num[0]).map(u -> u.id).collect(Collectors.toList()), me, offset, count);
        if (at(r, "GET", "/clan/#/chat_history")) return history("clan", num[0], me, offset, count);

        // notifications and private chat
        if (at(r, "GET", "/chat/unread/count")) return unreadCount(me);
        if (at(r, "GET", "/chat/unread")) return page(newestNotes(n -> n.uid == me && !n.read), offset, count);
        if (at(r, "GET", "/chat/read/#/#")) {
            for (Note n : notes)
                if (n.id == num[1] && n.uid == me && me > 0) {
                    n.read = true;
                    if (n.mid > 0) readMessage(me, n.mid);
                    pushUnread(me);
                    return 1;
                }
            return 0;
        }
        if (at(r, "GET", "/chat/dialogs")) {
            Set<Integer> seen = new HashSet<>();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Msg x = messages.get(i);
                if (!x.kind.equals("chat") || me == 0 || (x.sid != me && x.rid != me)) continue;
                int other = x.sid == me ? x.rid : x.sid;
                if (!seen.add(other)) continue;
                Map<String, Object> row = msgJson(x, me);
                row.put("companion", userJson(users.get(other), me));
                rows.add(row);
            }
            return page(rows, offset, DIALOGS_PAGE);
        }
        if (at(r, "GET", "/chat/#/history")) {
            int other = (int) num[0];
            List<Msg> list = new ArrayList<>();
            for (Msg x : messages)
                if (x.kind.equals("chat") && me > 0 && (x.sid == me && x.rid == other || x.sid == other && x.rid == me)) list.add(x);
            Collections.reverse(list);
            return page(list, offset, count).stream().map(x -> msgJson(x, me)).collect(Collectors.toList());
        }
        return notFound();
    }

    private static Object notFound() {
        throw new NotFound();
    }

    private static int intParam(StubServer.Req r, String name, int def) {
        String v = r.query.get(name);
        return v == null || !v.matches("\\d{1,9}") ? def : Integer.parseInt(v);
    }

    private static long parseLong(String s) {
        return s == null || !s.matches("\\d{1,18}") ? 0 : Long.parseLong(s);
    }

    private static JsonElement body(StubServer.Req r) {
        return JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
    }

    private static boolean blank(JsonObject o, String k) {
        return !o.has(k) || o.get(k).isJsonNull() || o.get(k).getAsString().trim().isEmpty();
    }

    static <T> List<T> page(List<T> list, int offset, int count) {
        if (count <= 0) count = DIALOGS_PAGE;
        return offset >= list.size() ? List.of() : new ArrayList<>(list.subList(offset, Math.min(list.size(), offset + count)));
    }

    private static <T> List<T> newest(java.util.Collection<T> values) {
        List<T> l = new ArrayList<>(values);
        Collections.reverse(l);
        return l;
    }

    // ---------------------------------------------------------------- users and sessions

    synchronized int userOfSession(String sid) {
        Integer uid = sid == null ? null : sessions.get(sid);
        return uid == null ? 0 : uid;
    }

    private int register(StubServer.Req r, String token, long accountId) {
        if (accountId == 0 || wot.accountOf(token) != accountId) return 0;
        User u = userOfAccount(accountId);
        u.virtual = 0;
        u.nickname = wot.nickname(accountId);
        String sid = String.format("%032x", new java.math.BigInteger(128, random));
        sessions.put(sid, u.id);
        r.setCookie = "sessionid=" + sid + "; Path=/";
        return u.id;
    }

    /** The user of a WoT account; one that is not on the service yet becomes a virtual user. Null for unknown accounts. */
    private User userOfAccount(long accountId) {
        for (User u : users.values()) if (u.accountId == accountId) return u;
        String nick = wot.nickname(accountId);
        if (nick == null) return null;
        User u = new User();
        u.id = nextUser++;
        u.accountId = accountId;
        u.nickname = nick;
        u.virtual = 1;
        u.createdAt = StubServer.now();
        users.put(u.id, u);
        return u;
    }

    private int follow(int me, User u) {
        if (u.id == me) return -1;
        if (u.followers.add(me)) {
            users.get(me).following.add(u.id);
            notify(u.id, "user", me, 0, "follows you", 0);
        }
        return u.followers.size();
    }

    private static long clanOf(User u) {
        return u == null || u.clan == null || u.clan.getAsJsonObject().get("clan_id").isJsonNull() ? 0 : u.clan.getAsJsonObject().get("clan_id").getAsLong();
    }

    private Map<String, Object> userJson(User u, int viewer) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", u.id);
        j.put("nickname", u.nickname);
        j.put("avatar", u.avatar);
        j.put("created_at", u.createdAt);
        j.put("create_date", u.createdAt);
        j.put("virtual", u.virtual);
        j.put("is_follow", u.followers.contains(viewer) ? 1 : 0);
        j.put("is_online", sockets.getOrDefault(u.id, Set.of()).isEmpty() ? 0 : 1);
        j.put("account_id", u.accountId);
        j.put("clan", u.clan);
        j.put("followers", u.followers.size());
        j.put("memo", u.memoBy.get(viewer));
        return j;
    }

    private List<Map<String, Object>> usersPage(java.util.Collection<Integer> ids, int me, int offset, int count) {
        return page(newest(ids), offset, count).stream().map(id -> userJson(users.get(id), me)).collect(Collectors.toList());
    }

    /** Stores the "photo" part of a multipart body as the user's avatar, in three sizes. */
    private int avatar(StubServer.Req r, int me) {
        String ct = r.contentType == null ? "" : r.contentType;
        int bi = ct.indexOf("boundary=");
        if (bi < 0) return 0;
        String boundary = "--" + ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(r.body, StandardCharsets.ISO_8859_1); // one char per byte
        byte[] photo = null;
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).matches("(?is).*content-disposition:[^\r\n]*name=\"?photo\"?.*")) continue;
            String data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            photo = data.getBytes(StandardCharsets.ISO_8859_1);
        }
        if (photo == null || photo.length == 0) return 0;
        String name = "avatar" + me + "_" + nextId++;
        media.put(name + ".jpg", photo);
        media.put(name + "_m.jpg", scaled(photo, 200));
        media.put(name + "_s.jpg", scaled(photo, 64));
        users.get(me).avatar = name;
        return 1;
    }

    private static byte[] scaled(byte[] jpeg, int size) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (src == null) return jpeg;
            double f = Math.min(1.0, (double) size / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) (src.getWidth() * f)), h = Math.max(1, (int) (src.getHeight() * f));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return jpeg;
        }
    }

    // ---------------------------------------------------------------- battles and groups

    private static boolean validBattle(JsonObject o) {
        return !blank(o, "type") && TYPES.contains(o.get("type").getAsString())
                && !blank(o, "privacy") && PRIVACIES.contains(o.get("privacy").getAsString()) && !blank(o, "descr");
    }

    private static void fill(Battle x, JsonObject o) {
        x.type = o.get("type").getAsString();
        x.privacy = o.get("privacy").getAsString();
        x.descr = o.get("descr").getAsString();
        x.battleDate = o.has("battle_date") ? o.get("battle_date").getAsLong() : 0;
        x.reminders = o.has("reminders") ? o.get("reminders") : new JsonArray();
    }

    private int createBattle(StubServer.Req r, int me, long groupId, long clanId) {
        if (me == 0) return -2;
        JsonElement e = body(r);
        // the app hides the privacy choice for group and clan battles and sends none: open to all
        if (e.isJsonObject() && (groupId > 0 || clanId > 0) && blank(e.getAsJsonObject(), "privacy")) e.getAsJsonObject().addProperty("privacy", "ALL");
        if (!e.isJsonObject() || !validBattle(e.getAsJsonObject())) return -3;
        Battle x = new Battle();
        x.id = nextBattle++;
        x.owner = me;
        x.groupId = groupId;
        x.clanId = clanId;
        x.createDate = StubServer.now();
        fill(x, e.getAsJsonObject());
        battles.put(x.id, x);
        return x.id;
    }

    /** ALL for everyone; FOLLOWING for those who follow the creator; PRIVATE for the invited; all for the owner. */
    private boolean canSee(Battle x, int me) {
        if (x.owner == me || x.privacy.equals("ALL") || x.members.containsKey(me)) return true;
        return x.privacy.equals("FOLLOWING") && me > 0 && users.get(x.owner).followers.contains(me);
    }

    private boolean canFollow(Battle x, int me) {
        return me > 0 && x.owner != me && canSee(x, me);
    }

    private static boolean followed(Battle x, int me) {
        Member mb = x.members.get(me);
        return mb != null && mb.followed;
    }

    private static int followers(Battle x) {
        return (int) x.members.values().stream().filter(mb -> mb.followed).count();
    }

    private static int accepted(Battle x) {
        return (int) x.members.values().stream().filter(mb -> mb.accepted).count();
    }

    private int invite(Battle x, User u) {
        if (u == null || u.id == x.owner) return -1;
        Member mb = x.members.computeIfAbsent(u.id, k -> new Member());
        if (!mb.followed && !mb.invited) {
            mb.invited = true;
            notify(u.id, "battle", x.owner, x.id, "invites you to a battle", 0);
        }
        return 1;
    }

    private List<Map<String, Object>> battleList(int me, int offset, int count, Predicate<Battle> filter) {
        return page(newest(battles.values()).stream().filter(x -> canSee(x, me) && filter.test(x))
                .map(x -> battleJson(x, me)).collect(Collectors.toList()), offset, count);
    }

    private Map<String, Object> battleJson(Battle x, int me) {
        Member mb = x.members.get(me);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", x.id);
        j.put("user", userJson(users.get(x.owner), me));
        j.put("descr", x.descr);
        j.put("type", x.type);
        j.put("privacy", x.privacy);
        j.put("followers", followers(x));
        j.put("accepted", accepted(x));
        j.put("create_date", x.createDate);
        j.put("battle_date", x.battleDate);
        j.put("is_follow", mb != null && mb.followed ? 1 : 0);
        j.put("is_invited", mb != null && mb.invited ? 1 : 0);
        j.put("is_accepted", x.owner == me || mb != null && mb.accepted ? 1 : 0); // the owner is in the battle's chat
        j.put("reminders", x.reminders);
        return j;
    }

    private Map<String, Object> groupJson(Group g, int me) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", g.id);
        j.put("user", userJson(users.get(g.owner), me));
        j.put("is_follow", g.followers.contains(me) ? 1 : 0);
        j.put("name", g.name);
        j.put("descr", g.descr);
        j.put("followers", g.followers.size());
        return j;
    }

    // ---------------------------------------------------------------- notifications and chat

    private void notify(int uid, String type, int from, int battleId, String text, long mid) {
        if (uid == from) return;
        Note n = new Note();
        n.id = nextId++;
        n.uid = uid;
        n.type = type;
        n.from = from;
        n.battleId = battleId;
        n.text = text;
        n.mid = mid;
        n.createDate = StubServer.now();
        notes.add(n);
        pushUnread(uid);
    }

    private List<Map<String, Object>> newestNotes(Predicate<Note> filter) {
        return newest(notes).stream().filter(filter).map(this::noteJson).collect(Collectors.toList());
    }

    private Map<String, Object> noteJson(Note n) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", n.id);
        j.put("create_date", n.createDate);
        j.put("is_read", n.read);
        j.put("type", n.type);
        j.put("user", userJson(users.get(n.from), n.uid));
        j.put("text", n.text);
        j.put("battle_id", n.battleId);
        return j;
    }

    private int unreadCount(int uid) {
        return (int) notes.stream().filter(n -> n.uid == uid && !n.read && uid > 0).count();
    }

    /** unread event: the user's unread count and his newest unread notification. */
    private void pushUnread(int uid) {
        List<Map<String, Object>> unread = newestNotes(n -> n.uid == uid && !n.read);
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("count", unread.size());
        content.put("message", unread.isEmpty() ? null : unread.get(0));
        send(uid, "unread", content);
    }

    private Map<String, Object> msgJson(Msg x, int viewer) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", x.id);
        j.put("create_date", x.createDate);
        j.put("rid", x.rid);
        j.put("sid", x.sid);
        j.put("is_read", x.read);
        j.put("user", userJson(users.get(x.sid), viewer));
        j.put("text", x.text);
        if (!x.kind.equals("chat")) j.put(x.kind + "_id", x.target);
        return j;
    }

    private List<Map<String, Object>> history(String kind, long target, int me, int offset, int count) {
        List<Msg> list = newest(messages).stream().filter(x -> x.kind.equals(kind) && x.target == target).collect(Collectors.toList());
        return page(list, offset, count).stream().map(x -> msgJson(x, me)).collect(Collectors.toList());
    }

    /** Marks a private message read by its recipient and tells its author (read_chat with sid = the reader). */
    private boolean readMessage(int reader, long mid) {
        for (Msg x : messages) {
            if (x.id != mid || !x.kind.equals("chat") || x.rid != reader || x.read) continue;
            x.read = true;
            for (Note n : notes) if (n.mid == mid) n.read = true;
            send(x.sid, "read_chat", Map.of("mid", mid, "sid", reader));
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- the WebSocket

    synchronized void socketOpened(int uid, WebSocket conn) {
        sockets.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(conn);
    }

    synchronized void socketClosed(int uid, WebSocket conn) {
        Set<WebSocket> s = sockets.get(uid);
        if (s != null && s.remove(conn) && s.isEmpty()) sockets.remove(uid);
    }

    private void send(int uid, String type, Object content) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("type", type);
        frame.put("content", content);
        String text = StubServer.GSON.toJson(frame);
        for (WebSocket c : sockets.getOrDefault(uid, Set.of())) if (c.isOpen()) c.send(text);
    }

    /** One frame {type, content} from a signed-in user's socket. */
    synchronized void frame(int me, String text) {
        JsonObject f;
        try {
            f = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = f.has("type") ? f.get("type").getAsString() : "";
        JsonObject c = f.has("content") && f.get("content").isJsonObject() ? f.getAsJsonObject("content") : new JsonObject();
        if (type.equals("read_chat")) {
            if (c.has("mid") && readMessage(me, c.get("mid").getAsLong())) pushUnread(me);
            return;
        }
        if (!Arrays.asList("chat", "battle_chat", "group_chat", "clan_chat").contains(type) || blank(c, "text")) return;
        Msg x = new Msg();
        x.sid = me;
        x.text = c.get("text").getAsString();
        x.kind = type.equals("chat") ? "chat" : type.substring(0, type.indexOf('_'));
        Set<Integer> to = new LinkedHashSet<>();
        to.add(me);
        if (x.kind.equals("chat")) {
            x.rid = c.has("rid") ? c.get("rid").getAsInt() : 0;
            if (!users.containsKey(x.rid)) return;
            to.add(x.rid);
        } else {
            String key = x.kind + "_id";
            x.target = c.has(key) ? c.get(key).getAsLong() : 0;
            if (x.kind.equals("battle")) {
                Battle b = battles.get((int) x.target);
                if (b == null) return;
                to.add(b.owner);
                b.members.forEach((id, mb) -> { if (mb.accepted) to.add(id); });
            } else if (x.kind.equals("group")) {
                Group g = groups.get((int) x.target);
                if (g == null) return;
                to.addAll(g.followers);
            } else {
                for (User u : users.values()) if (clanOf(u) == x.target && x.target != 0) to.add(u.id);
            }
        }
        x.id = nextId++;
        x.createDate = StubServer.now();
        messages.add(x);
        for (int uid : to) send(uid, type, msgJson(x, uid));
        if (x.kind.equals("chat") && x.rid != me) notify(x.rid, "chat", me, 0, x.text, x.id);
    }
}
