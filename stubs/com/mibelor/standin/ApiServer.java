// Stand-in for the app's remote .asmx JSON service (it cannot be had here), for the image host, for Google's
// reverse geocoding and for Twitter's OAuth 1.0a endpoints. Every answer is computed from what it stored.
// Start it with `java ... com.mibelor.standin.ApiServer <port>` or in-process with start(port).
package com.mibelor.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * All state lives in the in-memory collections below and nothing is written to disk. Service
 * calls, image reads and the OAuth steps each lock this instance, so the executor threads never
 * touch those collections at once.
 */
public class ApiServer {
    /**
     * The name every anonymous account gets; byName skips such accounts, and isValidName and
     * checkName refuse it in any letter case, so no named user can take it.
     */
    static final String ANONYMOUS = "Anonymous";
    /**
     * Rows per page in page() and in GetYipers; each page also says in Data whether rows remain
     * past it.
     */
    static final int PAGE = 10;
    /**
     * Radius for the near lookups (GetYipers, near inspiration, friki), measured with the
     * haversine metres().
     */
    static final double NEAR_METRES = 5000;
    /**
     * Matches /api/<any segment>/<Api>.asmx/<Method>; groups 1 and 2 build the "Api/Method" key
     * that call switches on, e.g. /api/v1/User.asmx/Create gives User/Create.
     */
    static final Pattern SERVICE = Pattern.compile("^/api/[^/]+/([A-Za-z]+)\\.asmx/([A-Za-z]+)$");
    /**
     * Allowed name characters only; the length limits of 3 to 20 are checked separately.
     */
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]+");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /**
     * An account; id is a decimal string from nextId, follows and blocked hold other users' ids,
     * and favourites and subscriptions hold yipi ids.
     */
    static class User {
        String id, name, password, email = "", description = "", url = "";
        long created = System.currentTimeMillis();
        int notificationFlags;
        final Set<String> follows = new HashSet<String>();
        final Set<String> blocked = new HashSet<String>();
        final Set<String> favourites = new HashSet<String>();
        final Set<String> subscriptions = new HashSet<String>();
        /**
         * Device token to language, written by device(); a later login from the same device
         * overwrites its entry.
         */
        final Map<String, String> devices = new HashMap<String, String>();
        boolean anonymous() {
            return ANONYMOUS.equals(name);
        }
    }

    /**
     * A posted message; the create cases use type 1 for a placed yipi, 3 for global and 4 for
     * private, and positionId is the position cell for type 1 and the author's id otherwise.
     */
    static class Yipi {
        String id, positionId, userId, message, photo = "", shortUrl;
        int type;
        double latitude, longitude;
        long created;
    }

    /**
     * positionId is copied from the yipi when the comment is made.
     */
    static class Comment {
        String id, yipiId, positionId, userId, message;
        long created;
    }

    /**
     * A linked social account; type is the socialType, which call limits to 1 or 2, and number
     * counts up per user in addLogin.
     */
    static class Login {
        String id, userId, socialId, userName, token, data;
        int type, number;
    }

    /**
     * One row of stubs/gazetteer.tsv; nearest() picks the row closest to a point for yipi cities
     * and geocode replies.
     */
    static class Gazetteer {
        double latitude, longitude;
        String number, street, city, region, country, establishment;
    }

    private final Gson gson = new Gson();
    /**
     * Linked maps keep insertion order, so endpoints that walk users or comments list them oldest
     * first.
     */
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /**
     * Session token to user id; one user may hold many tokens, one per session() call.
     */
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, Yipi> yipis = new LinkedHashMap<String, Yipi>();
    private final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
    private final List<Login> logins = new ArrayList<Login>();
    /**
     * User id to the one pending reset key; a new request replaces the old key and a successful
     * reset removes it.
     */
    private final Map<String, String> resetKeys = new HashMap<String, String>();
    /**
     * Switches served by Generic/getVariable; an unknown name gives a null Value.
     */
    private final Map<String, Boolean> variables = new HashMap<String, Boolean>();
    /**
     * Request path to encoded image bytes, filled by User/Update and Yipi/CreateYipi and read by
     * image().
     */
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final List<String> outbox = new ArrayList<String>();
    /**
     * Every service body by "Api/Method", recorded before dispatch, so refused and unknown calls
     * are listed too.
     */
    private final Map<String, List<JsonObject>> requests = new HashMap<String, List<JsonObject>>();
    /**
     * Request token to {callback, verifier, user id, screen name}; the last three stay null until
     * the authorize step fills them.
     */
    private final Map<String, String[]> oauthRequests = new HashMap<String, String[]>();
    private final List<Gazetteer> gazetteer = new ArrayList<Gazetteer>();
    /**
     * One counter shared by users, yipis, comments and logins, so ids never clash across kinds;
     * the first id handed out is 1000.
     */
    private long nextId = 1000;
    private HttpServer server;

    /**
     * Reads the gazetteer relative to the working directory, so the server must start where stubs/
     * can be found; a missing file aborts construction.
     */
    public ApiServer() {
        variables.put("routes", true);
        try {
            for (String line : Files.readAllLines(Paths.get("stubs", "gazetteer.tsv"), StandardCharsets.UTF_8)) {
                // The limit -1 keeps trailing empty columns, so a row whose establishment is blank
                // still has eight fields.
                String[] f = line.split("\t", -1);
                // Comment lines and rows with fewer than eight fields are skipped; a coordinate
                // that is not a number throws NumberFormatException out of the constructor.
                if (line.startsWith("#") || f.length < 8) {
                    continue;
                }
                Gazetteer g = new Gazetteer();
                g.latitude = Double.parseDouble(f[0]);
                g.longitude = Double.parseDouble(f[1]);
                g.street = f[2];
                g.number = f[3];
                g.city = f[4];
                g.region = f[5];
                g.country = f[6];
                g.establishment = f[7];
                gazetteer.add(g);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stubs/gazetteer.tsv is needed for reverse geocoding", e);
        }
    }

    public static void main(String[] args) throws IOException {
        // The port defaults to 8080 when no argument is given.
        new ApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public ApiServer start(int port) throws IOException {
        // Binds to loopback only; port 0 lets the system choose, and getPort then reports the
        // chosen one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // Four worker threads; the synchronized service and image code still handles one request
        // at a time.
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    public int getPort() {
        // Only valid after start, since server is assigned there.
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** The bodies that the service method ("Api/Method") has received, oldest first. */
    public synchronized List<JsonObject> requests(String method) {
        // A copy, so the caller may keep or change it while the server records more bodies.
        return new ArrayList<JsonObject>(requests.getOrDefault(method, new ArrayList<JsonObject>()));
    }

    /** The mails the service has sent (reset keys), newest last, as "to\tbody". */
    public synchronized List<String> getOutbox() {
        // A copy, as with requests().
        return new ArrayList<String>(outbox);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        // Routes by path: service calls, stored or generated images, reverse geocoding, the OAuth
        // steps, and 404 for anything else.
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher service = SERVICE.matcher(path);
            if (service.matches()) {
                // Every service body must be a JSON object; anything else throws and ends as a 500
                // below.
                JsonObject body = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
                JsonObject reply;
                try {
                    // Success wraps call's value and data with ErrorNumber 0; a Refusal becomes
                    // its code with null Value and Data, still under HTTP 200.
                    reply = envelope(0, call(service.group(1) + "/" + service.group(2), body));
                } catch (Refusal refusal) {
                    reply = envelope(refusal.code, null);
                }
                exchange.getResponseHeaders().set("Cache-Control", "no-cache");
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/users-photos/") || path.startsWith("/photos/") || path.startsWith("/images/")) {
                byte[] image = image(path);
                // A missing image gives an empty 404; the content type follows only the extension,
                // png or else jpeg.
                send(exchange, image == null ? 404 : 200, "image/" + (path.endsWith(".png") ? "png" : "jpeg"), image == null ? new byte[0] : image);
            } else if (path.equals("/maps/api/geocode/json")) {
                // Expects latlng=lat,lng; a missing parameter or a bad number throws and becomes a
                // 500.
                String[] latlng = query(exchange).get("latlng").split(",");
                byte[] json = gson.toJson(geocode(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]))).getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json; charset=utf-8", json);
            } else if (path.startsWith("/oauth/")) {
                oauth(exchange, path.substring("/oauth/".length()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, which an empty reply needs; the later
        // write of zero bytes then does nothing.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the body stream is what ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /**
     * Splits an x-www-form-urlencoded string: pairs without '=' or with an empty name are dropped,
     * a repeated name keeps its last value, and only values are decoded, e.g. a=1&b=x%20y gives
     * {a=1, b=x y}.
     */
    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /**
     * Builds {"d": {ErrorNumber, Value, Data}}; a null valueAndData gives null Value and Data, as
     * refusals need.
     */
    private static JsonObject envelope(int error, JsonElement[] valueAndData) {
        JsonObject d = new JsonObject();
        d.addProperty("ErrorNumber", error);
        d.add("Value", valueAndData == null ? JsonNull.INSTANCE : valueAndData[0]);
        d.add("Data", valueAndData == null ? JsonNull.INSTANCE : valueAndData[1]);
        JsonObject root = new JsonObject();
        root.add("d", d);
        return root;
    }

    /**
     * Carries a service error number out of call to handle; the super call turns off the stack
     * trace, so throwing one records no stack.
     */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    /**
     * Value with null Data; a Java null becomes JSON null.
     */
    private static JsonElement[] value(JsonElement value) {
        return new JsonElement[]{value == null ? JsonNull.INSTANCE : value, JsonNull.INSTANCE};
    }

    /**
     * Neither element is replaced, so a caller wanting JSON null must pass JsonNull itself.
     */
    private static JsonElement[] pair(JsonElement value, JsonElement data) {
        return new JsonElement[]{value, data};
    }

    /**
     * The reply of calls that only change state: null Value and null Data.
     */
    private static JsonElement[] none() {
        return value(null);
    }

    // ---------------------------------------------------------------- the service

    private synchronized JsonElement[] call(String method, JsonObject b) {
        // Dispatches one service method under the instance lock; each case reads its fields from b
        // and returns {Value, Data} or throws a Refusal whose code becomes ErrorNumber. Missing
        // string fields read as empty through str, but a missing number field makes dbl or
        // get(...).getAsInt throw, which handle turns into a 500. The body is logged first, so
        // refused and unknown methods are recorded too.
        requests.computeIfAbsent(method, m -> new ArrayList<JsonObject>()).add(b);
        switch (method) {
            // An anonymous account has no password, is named like every other anonymous account,
            // and gets a session at once.
            case "User/CreateAnonymous": {
                User user = newUser(ANONYMOUS, "");
                device(user, str(b, "deviceInfo"));
                return value(session(user));
            }
            case "User/Create": {
                // Checks run name, then password length, then email, so a request with several
                // faults gets the first code in that order.
                String name = str(b, "name"), email = str(b, "email").trim();
                checkName(name);
                if (str(b, "password").length() < 6) throw new Refusal(24);
                checkEmail(email);
                User user = newUser(name, str(b, "password"));
                user.email = email;
                device(user, str(b, "deviceInfo"));
                return value(session(user));
            }
            // Reports availability without refusing: true only for a valid name that no named user
            // holds, compared ignoring case.
            case "User/VerifyName":
                return value(bool(isValidName(str(b, "name")) && byName(str(b, "name")) == null));
            case "User/VerifyEmail":
                return value(bool(EMAIL.matcher(str(b, "email")).matches() && byEmail(str(b, "email")) == null));
            case "User/VerifyPasswordFormat":
                return value(bool(str(b, "password").length() >= 6));
            case "LoginService/Login": {
                // userId carries the user name here and token the plain password; anonymous
                // accounts cannot log in this way and get code 2, a wrong password 7.
                User user = byName(str(b, "userId"));
                if (user == null || user.anonymous()) throw new Refusal(2);
                if (!user.password.equals(str(b, "token"))) throw new Refusal(7);
                device(user, str(b, "deviceInfo"));
                return value(session(user));
            }
            // Both methods share one path: an existing link for this network and social id logs
            // its user in, otherwise a new account is made and linked.
            case "LoginService/LoginFromSocial":
            case "User/CreateFromSocial": {
                int type = b.get("socialType").getAsInt();
                if (type != 1 && type != 2) throw new Refusal(6);
                Login login = login(type, str(b, "userId"));
                User user = login == null ? null : users.get(login.userId);
                if (user == null) {
                    // A new account needs an email: empty gives 4, a malformed or taken one 25 or
                    // 31.
                    String email = str(b, "email").trim();
                    if (email.isEmpty()) throw new Refusal(4);
                    checkEmail(email);
                    // Only NAME characters are kept, and a name left shorter than 3 becomes
                    // user<nextId>; a taken name gets a counter, e.g. Ana Ruiz becomes AnaRuiz,
                    // then AnaRuiz2 if that is taken.
                    String name = str(b, "name").replaceAll("[^A-Za-z0-9._-]", "");
                    String unique = name.length() < 3 ? "user" + nextId : name;
                    for (int i = 2; byName(unique) != null; i++) unique = name + i;
                    // A random password means the account can be entered only through its social
                    // link until a password reset sets one.
                    user = newUser(unique, UUID.randomUUID().toString());
                    user.email = email;
                    addLogin(user, type, str(b, "userId"), str(b, "name"), str(b, "token"), str(b, "data"));
                }
                device(user, str(b, "deviceInfo"));
                return value(session(user));
            }
            case "LoginService/Logout":
                // The token must belong to userId before it is dropped; the user's other sessions
                // stay valid.
                auth(b);
                tokens.remove(str(b, "token"));
                return none();
            case "LoginService/SetDeviceInfo":
                device(auth(b), str(b, "deviceInfo"));
                return none();
            case "LoginService/GetLogins": {
                User user = auth(b);
                JsonArray list = new JsonArray();
                for (Login login : logins) {
                    if (login.userId.equals(user.id)) list.add(loginJson(login));
                }
                return value(list);
            }
            // Linking a social id already tied to another user gives code 31; one already tied to
            // this user is left as it is and still succeeds.
            case "LoginService/AddLogin": {
                User user = auth(b);
                int type = b.get("socialType").getAsInt();
                if (type != 1 && type != 2) throw new Refusal(6);
                Login other = login(type, str(b, "userSocialId"));
                if (other != null && !other.userId.equals(user.id)) throw new Refusal(31);
                if (other == null) {
                    addLogin(user, type, str(b, "userSocialId"), str(b, "userName"), str(b, "externalToken"), str(b, "data"));
                }
                return none();
            }
            case "LoginService/RemoveLogin": {
                User user = auth(b);
                // Only the caller's own logins can be removed; an unknown loginId removes nothing
                // and still succeeds.
                logins.removeIf(l -> l.userId.equals(user.id) && l.id.equals(str(b, "loginId")));
                return none();
            }
            case "User/GetUserWithId":
                // No session needed; with no viewer, IsFriend, IsFollowed and Blocked are all
                // false.
                return value(userJson(existing(str(b, "userId")), null));
            case "User/GetUser": {
                // The session must match userId, while userToGetId names the profile, whose flags
                // are seen from the caller's side.
                User me = auth(b);
                return value(userJson(existing(str(b, "userToGetId")), me));
            }
            case "User/Update": {
                User user = auth(b);
                String newName = str(b, "newName");
                // A new name is checked only when it differs beyond letter case, so renaming ana
                // to Ana skips the taken-name refusal that byName would give for the user's own
                // record.
                if (!newName.isEmpty() && !newName.equalsIgnoreCase(user.name)) checkName(newName);
                if (!newName.isEmpty()) user.name = newName;
                if (!str(b, "newPassword").isEmpty()) {
                    if (str(b, "newPassword").length() < 6) throw new Refusal(24);
                    user.password = str(b, "newPassword");
                }
                String email = str(b, "email").trim();
                // The same case-insensitive rule for the email; when both stored and new email are
                // empty, as for anonymous accounts, no check runs.
                if (!email.equalsIgnoreCase(user.email)) checkEmail(email);
                user.email = email;
                user.url = str(b, "url");
                user.description = str(b, "description");
                if (str(b, "description").length() > 256) throw new Refusal(9);
                byte[] photo = photo(str(b, "photoBase64"));
                if (photo != null) {
                    // Three JPEG sizes go under /users-photos/<id>.<width>.jpg; scaled never
                    // enlarges, so a 200-pixel-wide photo is stored at 140, 200 and 200 wide.
                    for (int width : new int[]{140, 300, 650}) {
                        images.put("/users-photos/" + user.id + "." + width + ".jpg", scaled(photo, width));
                    }
                }
                return none();
            }
            case "User/SendResetPasswordKey": {
                User user = byEmail(str(b, "email"));
                if (user == null) throw new Refusal(30);
                // A 32-hex-digit key that replaces any earlier one for this user; an unknown email
                // gives code 30.
                String key = UUID.randomUUID().toString().replace("-", "");
                resetKeys.put(user.id, key);
                // Outbox entries are the address, a tab, then the reset link with the key and the
                // URL-encoded user name; nothing is actually mailed.
                outbox.add(user.email + "\thttp://sampleapp.example/reset?restoreKey=" + key + "&userName="
                        + URLEncoder.encode(user.name, StandardCharsets.UTF_8));
                return none();
            }
            case "User/ResetPassword": {
                // userId carries the user name here; the key must match the pending one (code 26),
                // the new password must have 6 or more characters (24), and the key works once.
                User user = byName(str(b, "userId"));
                if (user == null) throw new Refusal(2);
                if (!str(b, "key").equals(resetKeys.get(user.id))) throw new Refusal(26);
                if (str(b, "password").length() < 6) throw new Refusal(24);
                user.password = str(b, "password");
                resetKeys.remove(user.id);
                return none();
            }
            case "User/Delete": {
                User user = auth(b);
                // Removes the account, its sessions, yipis and logins, and drops it from other
                // users' follow sets.
                users.remove(user.id);
                tokens.values().removeIf(user.id::equals);
                yipis.values().removeIf(y -> y.userId.equals(user.id));
                logins.removeIf(l -> l.userId.equals(user.id));
                for (User other : users.values()) other.follows.remove(user.id);
                return none();
            }
            case "User/Block":
                // Blocking needs the target to exist (code 29); unblocking does not, and removing
                // an absent id changes nothing.
                auth(b).blocked.add(existing(str(b, "userToBlockId")).id);
                return none();
            case "User/Unblock":
                auth(b).blocked.remove(str(b, "userToUnblockId"));
                return none();
            case "User/GetBlockedUsers": {
                User me = auth(b);
                JsonArray list = new JsonArray();
                // Ids of users deleted since they were blocked are skipped.
                for (String id : me.blocked) if (users.containsKey(id)) list.add(userJson(users.get(id), me));
                return value(list);
            }
            case "User/Follow": {
                User me = auth(b);
                // friendId is an array; the caller's own id is ignored, and an unknown id gives
                // code 29 after the ids before it in the array have already been added.
                for (JsonElement id : b.getAsJsonArray("friendId")) {
                    if (!id.getAsString().equals(me.id)) me.follows.add(existing(id.getAsString()).id);
                }
                return none();
            }
            case "User/Unfollow":
                auth(b).follows.remove(str(b, "friendId"));
                return none();
            case "User/GetFollowers":
            case "User/GetFollowings": {
                // No session needed; followers are users whose follow set holds the target,
                // followings come from the target's own set, both in account creation order and
                // with flags seen from the target's side.
                User target = existing(str(b, "userId"));
                boolean followers = method.endsWith("Followers");
                JsonArray list = new JsonArray();
                for (User other : users.values()) {
                    if (followers ? other.follows.contains(target.id) : target.follows.contains(other.id)) {
                        list.add(userJson(other, target));
                    }
                }
                return value(list);
            }
            case "User/GetAllSocialFriends": {
                User me = auth(b);
                JsonArray networks = new JsonArray();
                // One friend array per network, index 0 for type 1 and 1 for type 2; a caller with
                // no link of a type gets an empty array for it, otherwise every other user linked
                // to that type counts as a friend.
                for (int type = 1; type <= 2; type++) {
                    JsonArray friends = new JsonArray();
                    if (hasLogin(me.id, type)) {
                        for (User other : users.values()) {
                            if (!other.id.equals(me.id) && hasLogin(other.id, type)) friends.add(userJson(other, me));
                        }
                    }
                    networks.add(friends);
                }
                return value(networks);
            }
            case "User/GetNotifications":
                return value(num(auth(b).notificationFlags));
            case "User/SetNotifications":
                // The flags are stored as given, without checking which bits are set.
                auth(b).notificationFlags = b.get("flags").getAsInt();
                return none();
            case "User/CheckFavouriteYipi":
            case "User/UncheckFavouriteYipi": {
                // Anonymous sessions get code 20 and an unknown yipi -1; marking twice or
                // unmarking an unmarked yipi changes nothing.
                User me = writer(b);
                Yipi yipi = yipi(str(b, "yipiId"));
                if (method.startsWith("User/Check")) me.favourites.add(yipi.id); else me.favourites.remove(yipi.id);
                return none();
            }
            case "User/GetFavouriteYipis": {
                // The session is checked against userLoggedId here, while userId names whose
                // favourites are listed.
                User me = auth(b, "userLoggedId");
                User owner = existing(str(b, "userId"));
                List<Yipi> list = visible(me, y -> owner.favourites.contains(y.id));
                // skip is the start row; owner fields are added because the favourites may come
                // from any author.
                return page(list, b.get("skip").getAsInt(), me, true);
            }
            case "User/GetYipers":
            case "User/GetMoreYipers": {
                User me = auth(b);
                double lat = dbl(b, "latitude"), lon = dbl(b, "longitude");
                // Placed yipis within NEAR_METRES, newest first, with only a short summary per
                // yipi.
                List<Yipi> list = visible(me, y -> y.type == 1 && distance(lat, lon, y) <= NEAR_METRES);
                // An absent startRowIndex counts as 0; the Data flag is true while rows remain
                // past the page, e.g. 25 rows from 10 give rows 10 to 19 and true.
                int from = b.has("startRowIndex") ? b.get("startRowIndex").getAsInt() : 0;
                JsonArray yipers = new JsonArray();
                for (Yipi y : list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size()))) {
                    JsonObject yiper = new JsonObject();
                    yiper.addProperty("PositionId", y.positionId);
                    yiper.addProperty("CreationTime", date(y.created));
                    yiper.addProperty("UserId", y.userId);
                    yiper.addProperty("UserName", users.get(y.userId).name);
                    yiper.addProperty("YipiId", y.id);
                    yipers.add(yiper);
                }
                return pair(yipers, bool(from + PAGE < list.size()));
            }
            case "Yipi/CreateYipi": {
                User me = writer(b);
                // newYipi runs the message and coordinate checks before anything is stored.
                Yipi yipi = newYipi(me, 1, str(b, "message"), dbl(b, "latitude"), dbl(b, "longitude"));
                byte[] photo = photo(str(b, "photoBase64"));
                if (photo != null) {
                    // Photo names are p<yipi id>, stored 360 and 800 wide under
                    // /photos/<name>_0.<width>.jpg.
                    yipi.photo = "p" + yipi.id;
                    for (int width : new int[]{360, 800}) {
                        images.put("/photos/" + yipi.photo + "_0." + width + ".jpg", scaled(photo, width));
                    }
                }
                return value(yipiJson(yipi, me));
            }
            case "Yipi/CreateGlobalYipi":
                // Global yipis carry no place: positionId is the author's id and the coordinates
                // are 0, 0.
                return value(yipiJson(newYipi(writer(b), 3, str(b, "message"), 0, 0), null));
            case "Yipi/CreatePrivateYipi": {
                User me = auth(b);
                // Checked here by hand with the same code 20 that writer() gives.
                if (me.anonymous()) throw new Refusal(20);
                return value(yipiJson(newYipi(me, 4, str(b, "message"), 0, 0), me));
            }
            case "Yipi/DeleteYipi": {
                User me = auth(b);
                Yipi yipi = yipi(str(b, "yipiId"));
                // Only the author may delete (code 10); the yipi's comments are removed with it.
                if (!yipi.userId.equals(me.id)) throw new Refusal(10);
                yipis.remove(yipi.id);
                comments.values().removeIf(c -> c.yipiId.equals(yipi.id));
                return none();
            }
            case "Yipi/CreateYipiComment": {
                User me = writer(b);
                Yipi yipi = yipi(str(b, "yipiId"));
                String message = str(b, "message");
                // The same message rules as yipis: blank gives 8, more than 256 characters 9.
                if (message.trim().isEmpty()) throw new Refusal(8);
                if (message.length() > 256) throw new Refusal(9);
                Comment comment = new Comment();
                comment.id = Long.toString(nextId++);
                comment.yipiId = yipi.id;
                comment.positionId = yipi.positionId;
                comment.userId = me.id;
                comment.message = message;
                comment.created = System.currentTimeMillis();
                comments.put(comment.id, comment);
                return value(commentJson(comment));
            }
            case "Yipi/DeleteYipiComment": {
                User me = auth(b);
                // rowKey is the comment id; an unknown one gives -1 and another user's comment 10.
                Comment comment = comments.get(str(b, "rowKey"));
                if (comment == null) throw new Refusal(-1);
                if (!comment.userId.equals(me.id)) throw new Refusal(10);
                comments.remove(comment.id);
                return none();
            }
            case "Yipi/GetYipiComments": {
                // No session needed; comments come in creation order and Data is always false, so
                // everything fits on one page.
                JsonArray list = new JsonArray();
                for (Comment comment : comments.values()) {
                    if (comment.yipiId.equals(str(b, "yipiId"))) list.add(commentJson(comment));
                }
                return pair(list, bool(false));
            }
            case "Yipi/GetFavouriteUsers": {
                JsonArray list = new JsonArray();
                for (User user : users.values()) {
                    // No session needed; users come in creation order and without viewer flags.
                    if (user.favourites.contains(str(b, "yipiId"))) list.add(userJson(user, null));
                }
                return value(list);
            }
            case "Yipi/ActivateYipiCommentNotifications":
            case "Yipi/DeactivateYipiCommentNotifications": {
                User me = writer(b);
                // rowKey names the yipi here; subscriptions show up as NotifyToUser in yipiJson.
                Yipi yipi = yipi(str(b, "rowKey"));
                if (method.startsWith("Yipi/Activate")) me.subscriptions.add(yipi.id);
                else me.subscriptions.remove(yipi.id);
                return none();
            }
            case "Yipi/Check": {
                User me = auth(b);
                // Finds the cell of the given point and reports whether someone else left a placed
                // yipi there: Value 1 with the newest such yipi in Data, or 0 with an empty array.
                String cell = cell(dbl(b, "latitude"), dbl(b, "longitude"));
                List<Yipi> here = visible(me, y -> y.type == 1 && y.positionId.equals(cell) && !y.userId.equals(me.id));
                JsonArray data = new JsonArray();
                if (!here.isEmpty()) data.add(yipiJson(here.get(0), me));
                return pair(num(here.isEmpty() ? 0 : 1), data);
            }
            case "Yipi/Read":
            case "Yipi/ReadMore": {
                User me = auth(b);
                String cell = cell(dbl(b, "latitude"), dbl(b, "longitude"));
                // The cell's placed yipis newest first; yipiId is the last one the client holds,
                // so paging resumes just after it.
                List<Yipi> here = visible(me, y -> y.type == 1 && y.positionId.equals(cell));
                JsonElement[] page = page(here, after(here, str(b, "yipiId")), me, false);
                if (method.equals("Yipi/Read")) {
                    // The global yipis of the last day come with the first page of every place.
                    long since = System.currentTimeMillis() - 24 * 3600 * 1000L;
                    // They are appended after the page rows, so they count neither toward PAGE nor
                    // toward the more-rows flag.
                    for (Yipi global : visible(me, y -> y.type == 3 && y.created > since)) page[0].getAsJsonArray().add(yipiJson(global, me));
                }
                return page;
            }
            case "Yipi/GetYipi":
                return value(yipiJson(yipi(str(b, "yipiId")), null));
            // Unlike GetYipi, an unknown id gives a null Value rather than code -1.
            case "Yipi/GetYipiWithFavourite": {
                User me = auth(b);
                Yipi yipi = yipis.get(str(b, "yipiId"));
                return value(yipi == null ? null : yipiJson(yipi, me));
            }
            case "Yipi/ReadYipi": {
                User me = auth(b);
                for (Yipi yipi : yipis.values()) {
                    // shortUrl is the base-36 form of the id set in newYipi; no match gives a null
                    // Value.
                    if (yipi.shortUrl.equals(str(b, "shortUrl"))) return value(yipiJson(yipi, me));
                }
                return none();
            }
            case "Yipi/GetByUser":
            case "Yipi/GetByUserMore": {
                User me = auth(b);
                // Value holds the owner's profile and a page of their placed yipis; Data says
                // whether more pages remain.
                User owner = existing(str(b, "requestedUserId"));
                List<Yipi> written = visible(me, y -> y.type == 1 && y.userId.equals(owner.id));
                JsonElement[] page = page(written, after(written, str(b, "yipiId")), me, false);
                JsonObject withYipis = new JsonObject();
                withYipis.add("User", userJson(owner, me));
                withYipis.add("Yipis", page[0]);
                return pair(withYipis, page[1]);
            }
            case "Yipi/GetPrivateYipis": {
                User me = auth(b);
                // Only the caller's own private yipis are listed, paged by the yipiId cursor.
                List<Yipi> mine = visible(me, y -> y.type == 4 && y.userId.equals(me.id));
                return page(mine, after(mine, str(b, "yipiId")), me, false);
            }
            case "Yipi/GetNearInspirationYipis":
            case "Yipi/GetMoreNearInspirationYipis": {
                User me = auth(b);
                double lat = dbl(b, "latitude"), lon = dbl(b, "longitude");
                // Super yipis within NEAR_METRES, reordered nearest first and paged by
                // startRowIndex.
                List<Yipi> supers = visible(me, y -> isSuper(y) && distance(lat, lon, y) <= NEAR_METRES);
                // The sort is stable, so yipis at equal distance keep their newest-first order.
                supers.sort(Comparator.comparingDouble(y -> distance(lat, lon, y)));
                return page(supers, b.has("startRowIndex") ? b.get("startRowIndex").getAsInt() : 0, me, false);
            }
            case "Yipi/GetRecentInspirationYipis":
            case "Yipi/GetMoreRecentInspirationYipis": {
                User me = auth(b);
                List<Yipi> supers = visible(me, this::isSuper);
                JsonElement[] page = page(supers, after(supers, str(b, "rowKey")), me, false);
                // An empty page is answered with a null Value instead of an empty array.
                return page[0].getAsJsonArray().size() == 0 ? pair(JsonNull.INSTANCE, bool(false)) : page;
            }
            case "Yipi/GetFrikiYipis": {
                User me = auth(b);
                double lat = dbl(b, "latitude"), lon = dbl(b, "longitude");
                // Nearby placed yipis that have comments, most commented first; only the first
                // page is ever returned.
                List<Yipi> commented = visible(me, y -> y.type == 1 && distance(lat, lon, y) <= NEAR_METRES && commentCount(y) > 0);
                commented.sort(Comparator.comparingInt(y -> -commentCount(y)));
                return page(commented, 0, me, false);
            }
            case "Yipi/GetHashtagList": {
                User me = auth(b);
                // The tag text is quoted, so it matches literally, must follow '#' and end at a
                // word boundary, in any letter case: #sol matches "#Sol!" but not "#solar".
                Pattern tag = Pattern.compile("#" + Pattern.quote(str(b, "hashtag")) + "\\b", Pattern.CASE_INSENSITIVE);
                List<Yipi> tagged = visible(me, y -> y.type == 1 && tag.matcher(y.message).find());
                int from = b.get("startRowIndex").getAsInt() + 1;
                int to = Math.min(tagged.size(), from + b.get("maximumRows").getAsInt());
                JsonArray list = new JsonArray();
                for (Yipi y : tagged.subList(Math.min(from, to), to)) list.add(yipiJson(y, me));
                return pair(list, bool(to < tagged.size()));
            }
            case "Generic/getVariable": {
                // Only "routes" is set, to true, by the constructor.
                Boolean value = variables.get(str(b, "name"));
                return value(value == null ? null : bool(value));
            }
            default:
                // Unknown methods give code -1.
                throw new Refusal(-1);
        }
    }

    // ---------------------------------------------------------------- rules

    private User newUser(String name, String password) {
        // users is keyed by the new id, so insertion order is creation order.
        User user = new User();
        user.id = Long.toString(nextId++);
        user.name = name;
        user.password = password;
        users.put(user.id, user);
        return user;
    }

    private JsonObject session(User user) {
        // Each call adds a fresh token; older ones stay valid until Logout or account deletion.
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id);
        JsonObject session = new JsonObject();
        session.addProperty("UserName", user.name);
        session.addProperty("UserId", user.id);
        session.addProperty("Token", token);
        // NewUser is always false, even for an account this call just made.
        session.addProperty("NewUser", false);
        return session;
    }

    private void device(User user, String deviceInfo) {
        // Only text starting with '{' is parsed and anything else is ignored; a missing or null
        // DeviceToken keys the entry by the empty string, a missing Language stores EN, and
        // malformed JSON throws into a 500.
        if (deviceInfo.startsWith("{")) {
            JsonObject info = JsonParser.parseString(deviceInfo).getAsJsonObject();
            String device = info.has("DeviceToken") && !info.get("DeviceToken").isJsonNull() ? info.get("DeviceToken").getAsString() : "";
            user.devices.put(device, info.has("Language") && !info.get("Language").isJsonNull() ? info.get("Language").getAsString() : "EN");
        }
    }

    private User auth(JsonObject b) {
        return auth(b, "userId");
    }

    private User auth(JsonObject b, String idField) {
        String owner = tokens.get(str(b, "token"));
        // The token must map to a user, that user must be the one named in idField, and the user
        // must still exist; any miss gives code 5.
        if (owner == null || !owner.equals(str(b, idField)) || !users.containsKey(owner)) throw new Refusal(5);
        return users.get(owner);
    }

    /** A session that may write: anonymous users only read. */
    private User writer(JsonObject b) {
        User user = auth(b);
        if (user.anonymous()) throw new Refusal(20);
        return user;
    }

    private static boolean isValidName(String name) {
        // The same rules as checkName, including uniqueness left to the caller, but as a boolean
        // instead of a refusal.
        return name.length() >= 3 && name.length() <= 20 && NAME.matcher(name).matches() && !ANONYMOUS.equalsIgnoreCase(name);
    }

    private void checkName(String name) {
        // The order decides which code a caller sees: reserved name 19, too short 21, too long 22,
        // bad characters 23, taken 27.
        if (ANONYMOUS.equalsIgnoreCase(name)) throw new Refusal(19);
        if (name.length() < 3) throw new Refusal(21);
        if (name.length() > 20) throw new Refusal(22);
        if (!NAME.matcher(name).matches()) throw new Refusal(23);
        if (byName(name) != null) throw new Refusal(27);
    }

    private void checkEmail(String email) {
        // Format first (25), then uniqueness ignoring case (31).
        if (!EMAIL.matcher(email).matches()) throw new Refusal(25);
        if (byEmail(email) != null) throw new Refusal(31);
    }

    private User byName(String name) {
        // Case-insensitive, first match in creation order; anonymous accounts are never found.
        for (User user : users.values()) if (!user.anonymous() && user.name.equalsIgnoreCase(name)) return user;
        return null;
    }

    private User byEmail(String email) {
        // Users with no email are skipped, so an empty query never matches anyone.
        for (User user : users.values()) if (!user.email.isEmpty() && user.email.equalsIgnoreCase(email.trim())) return user;
        return null;
    }

    private User existing(String id) {
        User user = users.get(id);
        if (user == null) throw new Refusal(29);
        return user;
    }

    private Login login(int type, String socialId) {
        // A social id is unique only within its type, so the same id may be linked once per
        // network.
        for (Login login : logins) if (login.type == type && login.socialId.equals(socialId)) return login;
        return null;
    }

    private boolean hasLogin(String userId, int type) {
        for (Login login : logins) if (login.type == type && login.userId.equals(userId)) return true;
        return false;
    }

    private void addLogin(User user, int type, String socialId, String name, String token, String data) {
        Login login = new Login();
        login.id = Long.toString(nextId++);
        login.userId = user.id;
        login.type = type;
        login.socialId = socialId;
        login.userName = name;
        login.token = token;
        login.data = data;
        int number = 0;
        // number is one above the highest among the user's logins, so the first is 0 and, with 0
        // and 2 left, the next is 3.
        for (Login other : logins) if (other.userId.equals(user.id)) number = Math.max(number, other.number + 1);
        login.number = number;
        logins.add(login);
    }

    private Yipi newYipi(User author, int type, String message, double lat, double lon) {
        // Validates before touching state: blank message 8, more than 256 characters 9, latitude
        // beyond ±90 gives 11, longitude beyond ±180 gives 12.
        if (message.trim().isEmpty()) throw new Refusal(8);
        if (message.length() > 256) throw new Refusal(9);
        if (Math.abs(lat) > 90) throw new Refusal(11);
        if (Math.abs(lon) > 180) throw new Refusal(12);
        Yipi yipi = new Yipi();
        yipi.id = Long.toString(nextId++);
        yipi.type = type;
        yipi.userId = author.id;
        yipi.message = message;
        yipi.latitude = lat;
        yipi.longitude = lon;
        // Only placed yipis get a position cell; the others are grouped under the author's id.
        yipi.positionId = type == 1 ? cell(lat, lon) : author.id;
        // Base 36 of the numeric id, e.g. 1000 gives rs; unique because the ids are.
        yipi.shortUrl = Long.toString(Long.parseLong(yipi.id), 36);
        yipi.created = System.currentTimeMillis();
        yipis.put(yipi.id, yipi);
        return yipi;
    }

    private Yipi yipi(String id) {
        Yipi yipi = yipis.get(id);
        if (yipi == null) throw new Refusal(-1);
        return yipi;
    }

    /** The yipis that the reader may see (not from blocked users), newest first. */
    private List<Yipi> visible(User reader, java.util.function.Predicate<Yipi> filter) {
        // A null reader, as userJson passes, sees every yipi that passes the filter.
        List<Yipi> list = new ArrayList<Yipi>();
        for (Yipi yipi : yipis.values()) {
            if (filter.test(yipi) && (reader == null || !reader.blocked.contains(yipi.userId))) list.add(yipi);
        }
        // Newest first by creation millis, with the larger id first when two yipis share a
        // millisecond.
        list.sort(Comparator.comparingLong((Yipi y) -> y.created).thenComparing(y -> Long.parseLong(y.id)).reversed());
        return list;
    }

    /** The index after the yipi with this id (a paging cursor), or 0 for an empty cursor. */
    private static int after(List<Yipi> list, String cursor) {
        // An id found at index i resumes at i + 1; an id not in the list, such as a deleted yipi,
        // gives the list size and so an empty page.
        if (cursor.isEmpty()) return 0;
        for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(cursor)) return i + 1;
        return list.size();
    }

    private JsonElement[] page(List<Yipi> list, int from, User reader, boolean ownerFields) {
        JsonArray page = new JsonArray();
        // Rows from..from+PAGE-1, clipped to the list; a start past the end gives an empty page,
        // and Data is true while rows remain, e.g. 12 rows from 10 give two rows and false.
        int to = Math.min(list.size(), from + PAGE);
        for (Yipi yipi : list.subList(Math.min(from, to), to)) {
            JsonObject json = yipiJson(yipi, reader);
            if (ownerFields) {
                // Extra author fields for lists that mix authors, such as favourites.
                json.addProperty("OwnerUserId", yipi.userId);
                json.addProperty("OwnerName", users.get(yipi.userId).name);
            }
            page.add(json);
        }
        return pair(page, bool(to < list.size()));
    }

    /** A super yipi is one that a user other than its author has marked as favourite. */
    private boolean isSuper(Yipi yipi) {
        if (yipi.type != 1) return false;
        // The author's own favourite does not count.
        for (User user : users.values()) if (!user.id.equals(yipi.userId) && user.favourites.contains(yipi.id)) return true;
        return false;
    }

    private int commentCount(Yipi yipi) {
        int count = 0;
        for (Comment comment : comments.values()) if (comment.yipiId.equals(yipi.id)) count++;
        return count;
    }

    private int favouriteCount(Yipi yipi) {
        int count = 0;
        for (User user : users.values()) if (user.favourites.contains(yipi.id)) count++;
        return count;
    }

    /** The app's position cell (datatypes/Position): DDDMMSS of latitude+90 and longitude+180, interleaved. */
    static String cell(double lat, double lon) {
        // The shift makes both values non-negative; e.g. lat 40.5 and lon -3.25 become 130.5 and
        // 176.75, giving 1303000 and 1764500, interleaved to 11370634050000, so points in the same
        // whole-second square share a cell.
        String a = dms(lat + 90), b = dms(lon + 180);
        StringBuilder cell = new StringBuilder();
        for (int i = 0; i < a.length(); i++) cell.append(a.charAt(i)).append(b.charAt(i));
        return cell.toString();
    }

    private static String dms(double value) {
        // Truncates and never rounds: degrees, minutes and seconds are each cut to whole numbers
        // and zero-padded to 3, 2 and 2 digits.
        int degrees = (int) value;
        double minutes = (value - degrees) * 60;
        int mins = (int) minutes;
        int secs = Math.abs((int) ((minutes - mins) * 60));
        return String.format(Locale.US, "%03d%02d%02d", degrees, Math.abs(mins), secs);
    }

    static double distance(double lat, double lon, Yipi yipi) {
        // Distance in metres from the given point to the yipi's stored coordinates.
        return metres(lat, lon, yipi.latitude, yipi.longitude);
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine distance on a sphere of radius 6,371,000 m; one degree of latitude comes out
        // near 111,195 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- JSON shapes

    private static String str(JsonObject b, String name) {
        // Absent and JSON-null fields both read as empty and a number reads as its text, so
        // callers need no null checks.
        return b.has(name) && !b.get(name).isJsonNull() ? b.get(name).getAsString() : "";
    }

    private static double dbl(JsonObject b, String name) {
        // No default: a missing field throws, which becomes a 500 rather than a refusal.
        return b.get(name).getAsDouble();
    }

    private static JsonElement bool(boolean value) {
        return new com.google.gson.JsonPrimitive(value);
    }

    private static JsonElement num(int value) {
        return new com.google.gson.JsonPrimitive(value);
    }

    static String date(long millis) {
        // Milliseconds since the epoch wrapped as /Date(...)/, e.g. 1500 gives /Date(1500)/.
        return "/Date(" + millis + ")/";
    }

    private JsonObject userJson(User user, User viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("UserId", user.id);
        json.addProperty("Name", user.name);
        json.addProperty("Email", user.email);
        json.addProperty("Description", user.description);
        json.addProperty("Url", user.url);
        json.addProperty("CreationTime", date(user.created));
        // Counts use the user's placed yipis with no block filter; places written and places read
        // are both the number of distinct cells, and the viewer affects only the follow and block
        // flags.
        List<Yipi> written = visible(null, y -> y.type == 1 && y.userId.equals(user.id));
        Set<String> places = new HashSet<String>();
        for (Yipi y : written) places.add(y.positionId);
        int superCount = 0;
        for (Yipi y : written) if (isSuper(y)) superCount++;
        json.addProperty("NumberWrittenYipis", written.size());
        json.addProperty("NumberPlacesWritten", places.size());
        json.addProperty("NumberPlacesReaded", places.size());
        json.addProperty("NumberInspirationYipis", superCount);
        boolean follows = viewer != null && viewer.follows.contains(user.id);
        // IsFriend and IsFollowed both mean that the viewer follows this user.
        json.addProperty("IsFriend", follows);
        json.addProperty("IsFollowed", follows);
        json.addProperty("Blocked", viewer != null && viewer.blocked.contains(user.id));
        return json;
    }

    private JsonObject yipiJson(Yipi yipi, User reader) {
        JsonObject json = new JsonObject();
        json.addProperty("YipiId", yipi.id);
        json.addProperty("PositionId", yipi.positionId);
        // PartitionKey and RowKey repeat positionId and id.
        json.addProperty("PartitionKey", yipi.positionId);
        json.addProperty("RowKey", yipi.id);
        json.addProperty("Type", yipi.type);
        json.addProperty("UserId", yipi.userId);
        User author = users.get(yipi.userId);
        json.addProperty("UserName", author == null ? "" : author.name);
        json.addProperty("Message", yipi.message);
        json.addProperty("Latitude", yipi.latitude);
        json.addProperty("Longitude", yipi.longitude);
        json.addProperty("CreationTime", date(yipi.created));
        json.addProperty("Photo", yipi.photo);
        // A yipi has at most one photo.
        json.addProperty("PhotosNumber", yipi.photo.isEmpty() ? 0 : 1);
        // Counts and the super flag are recomputed on every call by scanning all users and
        // comments.
        json.addProperty("FavouriteCount", favouriteCount(yipi));
        json.addProperty("NumComments", commentCount(yipi));
        json.addProperty("IsFavourite", reader != null && reader.favourites.contains(yipi.id));
        json.addProperty("NotifyToUser", reader != null && reader.subscriptions.contains(yipi.id));
        boolean isSuper = isSuper(yipi);
        json.addProperty("IsSuperYipi", isSuper);
        Gazetteer place = nearest(yipi.latitude, yipi.longitude);
        // City is the nearest gazetteer row's, blank only when the gazetteer is empty.
        json.addProperty("City", place == null ? "" : place.city);
        json.addProperty("ShortUrl", yipi.shortUrl);
        return json;
    }

    private JsonObject commentJson(Comment comment) {
        JsonObject json = new JsonObject();
        json.addProperty("UserId", comment.userId);
        User author = users.get(comment.userId);
        json.addProperty("UserName", author == null ? "" : author.name);
        json.addProperty("Message", comment.message);
        json.addProperty("YipiCommentId", comment.id);
        json.addProperty("PartitionKey", comment.yipiId);
        json.addProperty("RowKey", comment.id);
        json.addProperty("CreationTime", date(comment.created));
        // TimeStamp repeats CreationTime.
        json.addProperty("TimeStamp", date(comment.created));
        return json;
    }

    private static JsonObject loginJson(Login login) {
        JsonObject json = new JsonObject();
        json.addProperty("LoginId", login.id);
        json.addProperty("Type", login.type);
        json.addProperty("NumLogin", login.number);
        json.addProperty("Token", login.token);
        json.addProperty("Data", login.data);
        json.addProperty("UserSocialId", login.socialId);
        json.addProperty("UserId", login.userId);
        json.addProperty("UserName", login.userName);
        // These two flags are fixed for every login.
        json.addProperty("IsValid", true);
        json.addProperty("IsFalseLogin", false);
        return json;
    }

    // ---------------------------------------------------------------- images

    private static byte[] photo(String base64) {
        // An empty string means no photo; the MIME decoder skips line breaks, and text it cannot
        // decode gives code -1.
        if (base64.isEmpty()) return null;
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Refusal(-1);
        }
    }

    /** The JPEG scaled down to at most this width. */
    private static byte[] scaled(byte[] jpeg, int width) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(jpeg));
            // ImageIO gives null for data it cannot decode, which is refused with code -1.
            if (source == null) throw new Refusal(-1);
            // The height keeps the aspect ratio by integer division with at least 1 pixel, e.g.
            // 1000x750 at width 300 gives 300x225.
            int w = Math.min(width, source.getWidth()), h = Math.max(1, source.getHeight() * w / source.getWidth());
            // TYPE_INT_RGB has no alpha channel, which the JPEG writer needs.
            BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = target.createGraphics();
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(target, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new Refusal(-1);
        }
    }

    /**
     * Synchronized because call writes images on other threads.
     */
    private synchronized byte[] image(String path) {
        if (path.startsWith("/images/secret_")) {
            // The freak-mode header: a plain placeholder, purple for English and orange for Spanish.
            BufferedImage header = new BufferedImage(320, 80, BufferedImage.TYPE_INT_RGB);
            // Drawn afresh on every request and never kept in images.
            Graphics2D g = header.createGraphics();
            g.setColor(path.contains("_es") ? new Color(0xFB8C00) : new Color(0x8E24AA));
            g.fillRect(0, 0, 320, 80);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(header, "png", out);
            } catch (IOException e) {
                // A write failure gives null, which handle serves as a 404.
                return null;
            }
            return out.toByteArray();
        }
        // Other paths are served only if stored; unknown ones give null and thus a 404.
        return images.get(path);
    }

    // ---------------------------------------------------------------- reverse geocoding

    private Gazetteer nearest(double lat, double lon) {
        // Linear scan by haversine distance; the first of equally near rows wins, and an empty
        // gazetteer gives null.
        Gazetteer best = null;
        for (Gazetteer g : gazetteer) {
            if (best == null || metres(lat, lon, g.latitude, g.longitude) < metres(lat, lon, best.latitude, best.longitude)) best = g;
        }
        return best;
    }

    /**
     * Replies in the shape of the public reverse-geocoding JSON: one result with components from
     * most to least specific, blank establishment, number or street left out, or no result and
     * ZERO_RESULTS when the gazetteer is empty.
     */
    private JsonObject geocode(double lat, double lon) {
        JsonObject reply = new JsonObject();
        JsonArray results = new JsonArray();
        Gazetteer place = nearest(lat, lon);
        if (place != null) {
            JsonArray components = new JsonArray();
            if (!place.establishment.isEmpty()) components.add(component(place.establishment, "establishment", "point_of_interest"));
            if (!place.number.isEmpty()) components.add(component(place.number, "street_number"));
            if (!place.street.isEmpty()) components.add(component(place.street, "route"));
            components.add(component(place.city, "locality", "political"));
            components.add(component(place.region, "administrative_area_level_1", "political"));
            components.add(component(place.country, "country", "political"));
            JsonObject result = new JsonObject();
            result.add("address_components", components);
            results.add(result);
        }
        reply.add("results", results);
        reply.addProperty("status", place == null ? "ZERO_RESULTS" : "OK");
        return reply;
    }

    private static JsonObject component(String name, String... types) {
        JsonObject json = new JsonObject();
        json.addProperty("long_name", name);
        // long_name and short_name carry the same text.
        json.addProperty("short_name", name);
        JsonArray list = new JsonArray();
        for (String type : types) list.add(type);
        json.add("types", list);
        return json;
    }

    // ---------------------------------------------------------------- Twitter OAuth 1.0a

    private void oauth(HttpExchange exchange, String step) throws IOException {
        // Parameters come from the quoted pairs of the Authorization header and then the form
        // body, whose values overwrite header ones of the same name; for one token the steps must
        // run request_token, authorize, access_token in that order.
        Map<String, String> header = new HashMap<String, String>();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            // Collects every name="value" pair, so the scheme word before them is passed over.
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
            while (m.find()) header.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        header.putAll(form(read(exchange.getRequestBody())));
        String answer;
        synchronized (this) {
            switch (step) {
                case "request_token": {
                    // Only a consumer key and a callback must be present; the secret returned is
                    // random and never stored.
                    if (!header.containsKey("oauth_consumer_key") || !header.containsKey("oauth_callback")) {
                        send(exchange, 401, "text/plain", new byte[0]);
                        return;
                    }
                    String token = "rt" + UUID.randomUUID().toString().replace("-", "");
                    oauthRequests.put(token, new String[]{header.get("oauth_callback"), null, null, null});
                    answer = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", "")
                            + "&oauth_callback_confirmed=true";
                    break;
                }
                case "authorize": {
                    // The person signing in gives their Twitter id and screen name here.
                    Map<String, String> q = query(exchange);
                    String[] request = oauthRequests.get(q.get("oauth_token"));
                    if (request == null || !q.containsKey("user_id") || !q.containsKey("screen_name")) {
                        send(exchange, 400, "text/plain", new byte[0]);
                        return;
                    }
                    // A fresh verifier on each authorize, so repeating it for the same token
                    // replaces the earlier one.
                    request[1] = UUID.randomUUID().toString().replace("-", "");
                    request[2] = q.get("user_id");
                    request[3] = q.get("screen_name");
                    // Redirects to the stored callback, joining the token and verifier with ? or
                    // with & when the callback already has a query.
                    exchange.getResponseHeaders().set("Location", request[0] + (request[0].contains("?") ? "&" : "?")
                            + "oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + request[1]);
                    send(exchange, 302, "text/plain", new byte[0]);
                    return;
                }
                case "access_token": {
                    String[] request = oauthRequests.get(header.get("oauth_token"));
                    // The verifier from authorize must match; before authorize it is null, so the
                    // exchange is refused with 401.
                    if (request == null || request[1] == null || !request[1].equals(header.get("oauth_verifier"))) {
                        send(exchange, 401, "text/plain", new byte[0]);
                        return;
                    }
                    // Removed so that a request token can be exchanged only once.
                    oauthRequests.remove(header.get("oauth_token"));
                    // The access token starts with the user id and a dash, and the user id and
                    // screen name given at authorize are echoed back.
                    answer = "oauth_token=" + request[2] + "-" + UUID.randomUUID().toString().replace("-", "")
                            + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", "")
                            + "&user_id=" + request[2] + "&screen_name=" + URLEncoder.encode(request[3], StandardCharsets.UTF_8);
                    break;
                }
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
            }
        }
        // Sent outside the lock; only request_token and access_token reach here with an answer.
        send(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }
}
