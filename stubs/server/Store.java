/*
 * Answers the app's API requests from in-memory maps, so all accounts, sessions and messages are
 * lost with this object. handle routes on method plus path: account create, login and the two
 * password routes run without a session, and every other route needs r.session to name a token
 * that loggedIn issued as the session cookie, or it gets 403. Users, contacts, participants and
 * senders are all keyed by the lower-cased username, so lookups ignore case. Conversations,
 * actions and nudges refer to each other by random UUID ids.
 */
package server;

// Stand-in for the app's backend, which can't be had: the in-memory store and the endpoint logic.
// StubServer reads the requests, Store answers them; the rules it follows are listed in StubServer.

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class Store {

    /** What the real backend would have sent by mail or push: reset links and nudges, also printed. */
    public final List<String> outbox = new ArrayList<String>();
    /** StatsD lines from stats/flush. */
    public final List<String> stats = new ArrayList<String>();
    /** {ts, lvl, tag, msg} maps from logs/flush. */
    public final List<Map<String, Object>> logEvents = new ArrayList<Map<String, Object>>();
    /** The send_logs value of every onboarding status. */
    public boolean sendLogs;

    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{1,30}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+");

    static final class User {
        final String username;
        String password, email, displayName, phone, registrationId, resetToken, imageType;
        byte[] image;
        final Set<String> contacts = new LinkedHashSet<String>();
        final Set<String> blocked = new LinkedHashSet<String>();
        final Set<String> hidden = new HashSet<String>();

        User(String username) {
            this.username = username;
        }

        String key() {
            return lower(username);
        }
    }

    static final class Conversation {
        final String id = newId();
        final List<String> participants;
        final List<Action> actions = new ArrayList<Action>();

        Conversation(List<String> participants) {
            this.participants = participants;
        }
    }

    static final class Action {
        final String id = newId();
        final long created = now();
        String sender, caption, mediaType, shortLink, nudgeId;
        int type;
        byte[] media;
        Conversation conversation;
        boolean worldwide;
        final Map<String, Long> viewed = new HashMap<String, Long>();
        final Set<String> hearts = new HashSet<String>();
        final Set<String> offensive = new HashSet<String>();
    }

    static final class Nudge {
        final String id = newId();
        String sender, text;
        Set<String> recipients;
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private final Map<String, Action> actions = new LinkedHashMap<String, Action>();
    private final Map<String, Nudge> nudges = new HashMap<String, Nudge>();

    StubServer.Reply handle(StubServer.Req r) {
        String route = r.method + " " + r.path;
        if (route.equals("POST account/create")) return createAccount(r.json);
        if (route.equals("POST account/login")) return login(r.json);
        if (route.equals("POST account/password/reset")) return resetPassword(r.json, r.host);
        if (route.equals("POST account/password/change")) return changePassword(r.json);

        String name = r.session == null ? null : sessions.get(r.session);
        if (name == null) return StubServer.status(403);
        User me = users.get(name);
        Map<String, Object> in = r.json;
        if (route.equals("GET account/view")) return viewAccount(me);
        if (route.equals("POST account/edit")) return editAccount(me, in);
        if (route.equals("POST user/image/upload")) return uploadImage(me, r);
        if (route.equals("GET user/profile")) return profile(me, me);
        if (route.equals("GET user/onboarding_status")) return onboardingStatus(me);
        if (route.equals("GET users/all")) return allUsers(me);
        if (route.equals("GET contacts")) return users(me, "contacts");
        if (route.equals("GET contactors")) return users(me, "contactors");
        if (route.equals("GET contacts/blocked")) return users(me, "blocked");
        if (route.equals("GET contacts/roulette")) return users(me, "roulette");
        if (route.startsWith("POST contacts/") && Arrays.asList("add", "remove", "block", "unblock")
                .contains(r.path.substring(9))) return modifyContacts(me, r.path.substring(9), in);
        if (route.equals("POST contacts/find_new")) return findNew(me, in);
        if (route.equals("GET conversations/actionable")) return actionable(me);
        if (route.equals("POST conversations/hide")) return hide(me, in);
        if (route.equals("POST action/create")) return createAction(me, r);
        if (route.equals("POST nudge/create")) return nudge(me, in);
        if (route.equals("POST stats/flush")) return flushStats(in);
        if (route.equals("POST logs/flush")) return flushLogs(in);

        String[] s = r.segments;
        if (r.method.equals("GET") && s.length == 3 && s[0].equals("user")) {
            User user = users.get(lower(s[1]));
            if (user == null) return StubServer.status(404);
            if (s[2].equals("profile")) return profile(me, user);
            if (s[2].equals("image")) return userImage(user, StubServer.intParam(r.query.get("size")));
        }
        if (s.length >= 3 && s[0].equals("action")) {
            Action a = actions.get(s[1]);
            boolean visible = a != null && (a.conversation == null || a.conversation.participants.contains(me.key()));
            if (r.method.equals("POST") && s.length == 4 && s[2].equals("mark")) {
                return visible ? mark(me, a, s[3]) : StubServer.fail("other");
            }
            if (r.method.equals("GET") && s.length == 3 && visible && s[2].equals("view")) {
                return new StubServer.Reply(200, a.mediaType, a.media);
            }
            if (r.method.equals("GET") && s.length == 3 && visible && s[2].equals("sample_frame")) {
                int width = StubServer.intParam(r.query.get("width"));
                return StubServer.image(width > 0 ? width : 320, a.id, "jpeg");
            }
        }
        return StubServer.status(404);
    }

    /** The GCM registration id the user's last sign-up or login carried (the backend's push target). */
    public synchronized String registrationId(String username) {
        User u = users.get(lower(username));
        return u == null ? null : u.registrationId;
    }

    // Accounts

    private StubServer.Reply createAccount(Map<String, Object> in) {
        String username = str(in, "username"), password = str(in, "password"), email = str(in, "email");
        List<String> errors = new ArrayList<String>();
        if (username == null || !USERNAME.matcher(username).matches()) errors.add("username_invalid");
        if (password == null || password.isEmpty()) errors.add("password_invalid");
        if (email == null || !EMAIL.matcher(email).matches()) errors.add("email_invalid");
        if (username != null && users.containsKey(lower(username))) errors.add("username_exists");
        if (email != null && find(email) != null) errors.add("email_exists");
        if (!errors.isEmpty()) return StubServer.fail(errors.toArray(new String[0]));
        User u = new User(username);
        u.password = password;
        u.email = email;
        u.registrationId = str(in, "registration_id");
        users.put(u.key(), u);
        return loggedIn(u, StubServer.ok(null));
    }

    private StubServer.Reply login(Map<String, Object> in) {
        User u = find(str(in, "username_or_email"));
        if (u != null && u.resetToken != null && u.resetToken.equals(str(in, "password"))) {
            return StubServer.ok(map("reset_token", u.resetToken, "username", u.username));
        }
        if (u == null || !u.password.equals(str(in, "password"))) return StubServer.fail("invalid_login");
        if (str(in, "registration_id") != null) u.registrationId = str(in, "registration_id");
        return loggedIn(u, StubServer.ok(map("username", u.username)));
    }

    private StubServer.Reply resetPassword(Map<String, Object> in, String host) {
        String given = str(in, "username_or_email");
        User u = find(given == null ? null : given.trim());
        if (u != null) {
            u.resetToken = newToken();
            send("mail to " + u.email + ": http://" + host + "/reset_password?u="
                    + StubServer.encode(u.username) + "&t=" + u.resetToken);
        }
        return StubServer.ok(null);
    }

    private StubServer.Reply changePassword(Map<String, Object> in) {
        User u = find(str(in, "username_or_email"));
        String token = str(in, "reset_token"), password = str(in, "new_password");
        if (u == null || u.resetToken == null || !u.resetToken.equals(token)) {
            return StubServer.fail("reset_token_invalid");
        }
        if (password == null || password.isEmpty()) return StubServer.fail("password_invalid");
        u.password = password;
        u.resetToken = null;
        return loggedIn(u, StubServer.ok(null));
    }

    private StubServer.Reply loggedIn(User u, StubServer.Reply reply) {
        String token = newToken();
        sessions.put(token, u.key());
        reply.cookie = "session=" + token + "; Path=/";
        return reply;
    }

    private StubServer.Reply viewAccount(User me) {
        return StubServer.ok(map("account",
                map("username", me.username, "email", me.email, "display_name", me.displayName, "phone", me.phone)));
    }

    private StubServer.Reply editAccount(User me, Map<String, Object> in) {
        String email = str(in, "email");
        if (email == null || !EMAIL.matcher(email).matches()) return StubServer.fail("email_invalid");
        User other = find(email);
        if (other != null && other != me) return StubServer.fail("email_exists");
        me.email = email;
        if (str(in, "display_name") != null) me.displayName = str(in, "display_name");
        if (str(in, "phone") != null) me.phone = str(in, "phone");
        return StubServer.ok(null);
    }

    // Users

    private StubServer.Reply uploadImage(User me, StubServer.Req r) {
        int[] size = StubServer.imageSize(r.media);
        if (size == null) return StubServer.fail("unknown");
        if (size[0] != size[1]) return StubServer.fail("not_square");
        me.image = r.media;
        me.imageType = r.mediaType;
        return StubServer.ok(null);
    }

    private StubServer.Reply userImage(User user, int size) {
        if (user.image == null) return StubServer.image(size > 0 ? size : 128, user.username, "png");
        return size > 0 ? StubServer.scaled(user.image, size) : new StubServer.Reply(200, user.imageType, user.image);
    }

    private StubServer.Reply profile(User me, User user) {
        int sent = 0, received = 0;
        for (Action a : actions.values()) {
            if (a.sender.equals(user.key())) {
                sent++;
            } else if (a.conversation != null && a.conversation.participants.contains(user.key())) {
                received++;
            }
        }
        return StubServer.ok(map("profile", map("username", user.username, "display_name", user.displayName,
                "contact_status", status(me, user), "hoots_sent", sent, "hoots_received", received)));
    }

    private StubServer.Reply onboardingStatus(User me) {
        Long created = null, wwCreated = null, viewed = null, wwViewed = null, nudged = null;
        for (Action a : actions.values()) {
            if (a.sender.equals(me.key())) {
                created = a.created;
                if (a.worldwide) wwCreated = a.created;
                if (a.nudgeId != null) nudged = a.created;
            } else if (a.viewed.containsKey(me.key())) {
                viewed = max(viewed, a.viewed.get(me.key()));
                if (a.worldwide) wwViewed = max(wwViewed, a.viewed.get(me.key()));
            }
        }
        return StubServer.ok(map("status", map("last_action_created_ts", created,
                "last_worldwide_action_created_ts", wwCreated, "last_action_viewed_ts", viewed,
                "last_worldwide_action_viewed_ts", wwViewed, "last_nudge_responded_ts", nudged,
                "send_logs", sendLogs)));
    }

    private StubServer.Reply allUsers(User me) {
        List<Object> list = new ArrayList<Object>();
        for (User u : users.values()) {
            list.add(map("username", u.username, "display_name", u.displayName, "contact_status", status(me, u)));
        }
        return StubServer.ok(map("users", list));
    }

    private static String status(User me, User user) {
        if (me == user) return "self";
        boolean contact = me.contacts.contains(user.key());
        if (me.blocked.contains(user.key())) return contact ? "blocked_contact" : "blocked";
        return contact ? "contact" : "no_status";
    }

    // Contacts

    private boolean isContact(User owner, User user) {
        return owner.contacts.contains(user.key()) && !owner.blocked.contains(user.key());
    }

    private StubServer.Reply users(User me, String which) {
        List<Object> list = new ArrayList<Object>();
        for (User u : users.values()) {
            boolean in;
            if (which.equals("contacts")) in = isContact(me, u);
            else if (which.equals("contactors")) in = isContact(u, me) && !me.blocked.contains(u.key());
            else if (which.equals("blocked")) in = me.blocked.contains(u.key());
            else in = u != me && !me.contacts.contains(u.key()) && !me.blocked.contains(u.key());
            if (in) list.add(map("username", u.username, "display_name", u.displayName));
        }
        return StubServer.ok(map("users", list, "contacts", list));
    }

    private StubServer.Reply modifyContacts(User me, String op, Map<String, Object> in) {
        for (String name : strings(in.get("usernames"))) {
            User u = users.get(lower(name));
            if (u == null || u == me) continue;
            if (op.equals("add")) me.contacts.add(u.key());
            if (op.equals("remove")) me.contacts.remove(u.key());
            if (op.equals("block")) me.blocked.add(u.key());
            if (op.equals("unblock")) me.blocked.remove(u.key());
        }
        return StubServer.ok(null);
    }

    private StubServer.Reply findNew(User me, Map<String, Object> in) {
        Set<User> found = new LinkedHashSet<User>();
        Object potential = in.get("potential_contacts");
        for (Object o : potential instanceof List ? (List<?>) potential : Collections.emptyList()) {
            String value = o instanceof Map ? str((Map<?, ?>) o, "email_or_phone") : null;
            if (value == null) continue;
            for (User u : users.values()) {
                boolean phone = !digits(value).isEmpty() && u.phone != null && digits(value).equals(digits(u.phone));
                if (u != me && !me.contacts.contains(u.key()) && (value.trim().equalsIgnoreCase(u.email) || phone)) {
                    found.add(u);
                }
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (User u : found) list.add(map("username", u.username, "display_name", u.displayName));
        return StubServer.ok(map("users", list));
    }

    // Conversations and actions

    private StubServer.Reply actionable(User me) {
        List<Action> newestFirst = new ArrayList<Action>(actions.values());
        Collections.reverse(newestFirst);
        Set<Conversation> mine = new LinkedHashSet<Conversation>();
        for (Action a : newestFirst) {
            Conversation c = a.conversation;
            if (c != null && c.participants.contains(me.key()) && !me.hidden.contains(c.id)) mine.add(c);
        }
        List<Object> list = new ArrayList<Object>();
        for (Conversation c : mine) {
            List<Object> participants = new ArrayList<Object>();
            for (String p : c.participants) {
                participants.add(map("username", users.get(p).username, "display_name", users.get(p).displayName));
            }
            List<Object> items = new ArrayList<Object>();
            for (Action a : c.actions) {
                List<Integer> viewed = new ArrayList<Integer>();
                for (int i = 0; i < c.participants.size(); i++) {
                    if (a.viewed.containsKey(c.participants.get(i))) viewed.add(i);
                }
                items.add(map("action_id", a.id, "action_type", a.type, "created_ts", a.created,
                        "viewed_ts", a.viewed.get(me.key()), "username", users.get(a.sender).username,
                        "display_name", users.get(a.sender).displayName, "viewed", viewed, "caption_text", a.caption));
            }
            list.add(map("conversation_id", c.id, "participants", participants, "actions", items));
        }
        List<Object> worldwide = new ArrayList<Object>();
        for (Action a : actions.values()) {
            if (a.worldwide && !a.viewed.containsKey(me.key()) && !a.offensive.contains(me.key())) {
                worldwide.add(map("action_id", a.id, "action_type", a.type, "location", "Unknown",
                        "caption_text", a.caption, "created_ts", a.created));
            }
        }
        return StubServer.ok(map("conversations", list, "worldwide", map("actions", worldwide),
                "db_timestamp", now(), "username", me.username));
    }

    private StubServer.Reply hide(User me, Map<String, Object> in) {
        List<String> ids = strings(in.get("conversation_ids"));
        for (String id : ids) {
            if (conversation(me, id) == null) return StubServer.fail("other");
        }
        me.hidden.addAll(ids);
        return StubServer.ok(null);
    }

    private StubServer.Reply createAction(User me, StubServer.Req r) {
        Map<String, Object> in = r.json;
        Object type = in.get("action_type");
        if (!(type instanceof Integer) || ((Integer) type < 0 || (Integer) type > 1)) {
            return StubServer.fail("invalid_action_type");
        }
        if (r.media == null || r.media.length == 0) return StubServer.fail("malformatted_video");
        Conversation c = null;
        Nudge nudge = null;
        if (in.get("nudge_id") != null) {
            nudge = nudges.get(str(in, "nudge_id"));
            if (nudge == null || !nudge.recipients.contains(me.key())) return StubServer.fail("other");
            c = conversationOf(Arrays.asList(me.key(), nudge.sender));
        } else if (in.get("conversation_id") != null) {
            c = conversation(me, str(in, "conversation_id"));
            if (c == null) return StubServer.fail("invalid_conversation_id");
        } else if (in.get("recipients") != null) {
            List<String> people = new ArrayList<String>(Collections.singleton(me.key()));
            for (String name : strings(in.get("recipients"))) {
                User u = find(name);
                if (u == null) return StubServer.fail("other");
                if (!people.contains(u.key())) people.add(u.key());
            }
            if (people.size() < 2) return StubServer.fail("other");
            c = conversationOf(people);
        } else if (!Boolean.TRUE.equals(in.get("worldwide")) && str(in, "short_link") == null) {
            return StubServer.fail("other");
        }
        boolean worldwide = c == null && Boolean.TRUE.equals(in.get("worldwide"));
        String shortLink = c == null && !worldwide ? str(in, "short_link") : null;
        for (Action a : actions.values()) {
            if (a.sender.equals(me.key()) && a.conversation == c && a.worldwide == worldwide
                    && Objects.equals(a.shortLink, shortLink) && Arrays.equals(a.media, r.media)) {
                return StubServer.ok(null);  // a retried upload
            }
        }
        Action a = new Action();
        a.sender = me.key();
        a.type = (Integer) type;
        a.caption = str(in, "caption_text");
        a.media = r.media;
        a.mediaType = r.mediaType;
        a.conversation = c;
        a.worldwide = worldwide;
        a.shortLink = shortLink;
        a.nudgeId = nudge == null ? null : nudge.id;
        a.viewed.put(me.key(), a.created);
        actions.put(a.id, a);
        if (c != null) {
            c.actions.add(a);
            for (String p : c.participants) users.get(p).hidden.remove(c.id);
        }
        return StubServer.ok(null);
    }

    private StubServer.Reply mark(User me, Action a, String how) {
        if (how.equals("viewed")) {
            if (!a.viewed.containsKey(me.key())) a.viewed.put(me.key(), now());
        } else if (how.equals("hearted")) {
            if (a.hearts.add(me.key()) && a.worldwide) {
                send("push ww_heart to " + users.get(a.sender).username + ": action_id=" + a.id + " total_hearts="
                        + a.hearts.size());
            }
        } else if (how.equals("offensive")) {
            a.offensive.add(me.key());
        } else {
            return StubServer.fail("other");
        }
        return StubServer.ok(null);
    }

    private StubServer.Reply nudge(User me, Map<String, Object> in) {
        Nudge n = new Nudge();
        n.sender = me.key();
        n.text = str(in, "nudge_text");
        n.recipients = new LinkedHashSet<String>();
        for (String name : strings(in.get("recipients"))) {
            if (!users.containsKey(lower(name))) return StubServer.fail("other");
            n.recipients.add(lower(name));
        }
        if (n.recipients.isEmpty() || n.text == null || n.text.isEmpty()) return StubServer.fail("other");
        nudges.put(n.id, n);
        for (String p : n.recipients) {
            send("push nudge to " + users.get(p).username + ": nudge_id=" + n.id + " from_username=" + me.username
                    + " nudge_text=" + n.text);
        }
        return StubServer.ok(null);
    }

    private StubServer.Reply flushStats(Map<String, Object> in) {
        for (String line : strings(in.get("stats"))) {
            stats.add(line);
            System.out.println("stub stats: " + line);
        }
        return StubServer.ok(null);
    }

    @SuppressWarnings("unchecked")
    private StubServer.Reply flushLogs(Map<String, Object> in) {
        Object events = in.get("log_events");
        for (Object o : events instanceof List ? (List<?>) events : Collections.emptyList()) {
            Map<String, Object> e = (Map<String, Object>) o;
            logEvents.add(e);
            System.out.println("stub log: " + e.get("ts") + " " + e.get("lvl") + " " + e.get("tag") + ": " + e.get("msg"));
        }
        return StubServer.ok(null);
    }

    private Conversation conversation(User me, String id) {
        for (Conversation c : conversations) {
            if (c.id.equals(id) && c.participants.contains(me.key())) return c;
        }
        return null;
    }

    /** The conversation whose participants are exactly these, or a new one in this order. */
    private Conversation conversationOf(List<String> people) {
        for (Conversation c : conversations) {
            if (new HashSet<String>(c.participants).equals(new HashSet<String>(people))) return c;
        }
        Conversation c = new Conversation(people);
        conversations.add(c);
        return c;
    }

    private User find(String usernameOrEmail) {
        if (usernameOrEmail == null) return null;
        User u = users.get(lower(usernameOrEmail));
        if (u != null) return u;
        for (User each : users.values()) {
            if (each.email.equalsIgnoreCase(usernameOrEmail)) return each;
        }
        return null;
    }

    /**
     * No mail or push is delivered. Each message is only appended to outbox and printed to
     * standard output.
     */
    private void send(String message) {
        outbox.add(message);
        System.out.println("stub " + message);
    }

    // Helpers

    private static Long max(Long a, Long b) {
        return a == null || b > a ? b : a;
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.US);
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    /** The server's clock: the machine's, set off by system property stub.clock.skew (seconds). */
    static long now() {
        return System.currentTimeMillis() / 1000 + Long.getLong("stub.clock.skew", 0);
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String str(Map<?, ?> in, String key) {
        Object v = in.get(key);
        return v instanceof String ? (String) v : null;
    }

    private static List<String> strings(Object list) {
        List<String> out = new ArrayList<String>();
        if (list instanceof List) {
            for (Object o : (List<?>) list) {
                if (o instanceof String) out.add((String) o);
            }
        }
        return out;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
