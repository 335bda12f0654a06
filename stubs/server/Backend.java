// Stand-in for every server HCamera calls: its backend (contest, profile, feedback, force update, shop, share to
// Facebook/Twitter, stat log), MyLife (SSO login, token check, profile by token, share, social connection check), the
// carrier's MSISDN gate, Facebook profile pictures, Twitter's OAuth steps and reverse geocoding.
// JDK only, state in memory; every answer is computed from the request and that state.
// Start from the project root:  java stubs/server/Backend.java [port]   (default 8089)
// The carrier gate answers "n/a" until a caller sets a number: POST /msisdn with number=...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Backend {

    static final String APP_ID = "hcamera-android"; // the X-App-Id header AuthGenerate sends
    static final Pattern PICTURE = Pattern.compile("^/(?:mylife/)?([^/]+)/picture$");
    static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    // Province centroids for reverse geocoding: name, latitude, longitude.
    static final Object[][] PROVINCES = {
            {"Bangkok", 13.75, 100.50}, {"Chiang Mai", 18.79, 98.98}, {"Phuket", 7.88, 98.39},
            {"Khon Kaen", 16.43, 102.83}, {"Chon Buri", 13.36, 100.98}, {"Nakhon Ratchasima", 14.97, 102.10},
            {"Songkhla", 7.19, 100.59}, {"Ubon Ratchathani", 15.24, 104.85}, {"Surat Thani", 9.14, 99.33},
            {"Phitsanulok", 16.82, 100.26}};

    static class Contest { int id; String title; Instant start, end; }
    static class User { String username, password, first, last, msisdn, displayName = ""; Upload picture; int version; }
    static class Entry {
        int id, contestId, votes; String username, caption, province; Instant created; Upload photo;
        Set<String> reporters = new HashSet<>();
    }
    static class MyLifeUser { String ssoId, name; }
    static class RequestToken { String secret, callback, verifier, screenName; }
    static class AccessToken { String secret, userId, screenName; }
    record Upload(byte[] bytes, String type) {}
    record Res(int status, String type, byte[] body, String location) {}

    final Path shopDir;
    final SecureRandom random = new SecureRandom();
    final Map<Integer, Contest> contests = new LinkedHashMap<>();
    final Map<String, User> users = new HashMap<>();
    final Map<Integer, Entry> entries = new LinkedHashMap<>();
    final Map<String, MyLifeUser> myLifeUsers = new HashMap<>(); // by name
    final Map<String, MyLifeUser> tokens = new HashMap<>();
    final Map<String, RequestToken> requestTokens = new HashMap<>();
    final Map<String, AccessToken> accessTokens = new HashMap<>();
    int feedback, statLogs, myLifeShares, socialShares; // how many of each were received
    String subscriber; // the number the carrier gate answers; null = none
    String latestVersion = "1.0";
    int nextEntryId = 1, nextSsoId = 1001;

    Backend(Path shopDir) {
        this.shopDir = shopDir;
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        addContest("Songkran Splash", now.minus(60, ChronoUnit.DAYS), now.minus(30, ChronoUnit.DAYS));
        addContest("City Lights", now.minus(10, ChronoUnit.DAYS), now.plus(20, ChronoUnit.DAYS));
    }

    void addContest(String title, Instant start, Instant end) {
        Contest c = new Contest();
        c.id = contests.size() + 1; c.title = title; c.start = start; c.end = end;
        contests.put(c.id, c);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Backend backend = new Backend(Paths.get(System.getProperty("hcamera.shop", "stubs/server/shop")));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("HCamera stand-in listening on http://localhost:" + port);
    }

    void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            res = route(new Req(ex));
        } catch (Exception e) {
            res = json(500, obj("code", 500, "message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        if (res.location != null) ex.getResponseHeaders().set("Location", res.location);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    synchronized Res route(Req r) throws IOException {
        String p = r.path;
        switch (p) {
            case "/contest/current": return currentContest(r);
            case "/contest/list": return contestList(r);
            case "/contest/submit": return submit(r);
            case "/contest/delete": return delete(r);
            case "/contest/register": return register(r);
            case "/profile": return profile(r);
            case "/feedback": return feedback(r);
            case "/update": return update(r);
            case "/shop/items": return shopItems(r);
            case "/rest/": return myLifeApi(r);
            case "/checkAuthorize.php": return checkToken(r);
            case "/accounts/login": return login(r);
            case "/social/share": return shareSocial(r);
            case "/msisdn": return msisdn(r);
            case "/stat/msisdn": return statLog(r);
            case "/maps/api/geocode/json": return geocode(r);
            case "/oauth/request_token": return twitterRequestToken(r);
            case "/oauth/authenticate": return twitterAuthorize(r);
            case "/oauth/access_token": return twitterAccessToken(r);
        }
        if (p.startsWith("/contest/entries/")) return feed(r, p.substring(17).split("\\|")[0]);
        if (p.startsWith("/contest/report/")) return report(r, r.ex.getRequestURI().getRawPath().substring(16));
        if (p.startsWith("/contest/photo/")) {
            Entry e = entries.get(toInt(p.substring(15)));
            return e == null ? notFound() : new Res(200, e.photo.type, e.photo.bytes, null);
        }
        if (p.startsWith("/contest/banner/")) {
            Contest c = contests.get(toInt(p.substring(16).replace(".png", "")));
            return c == null ? notFound() : png(640, 200, 0x3060C0 + c.id * 0x402000);
        }
        if (p.startsWith("/profile/picture/")) {
            User u = users.get(p.substring(17));
            return u == null || u.picture == null ? notFound() : new Res(200, u.picture.type, u.picture.bytes, null);
        }
        if (p.startsWith("/shop/files/")) return shopFile(p.substring(12));
        Matcher m = PICTURE.matcher(p);
        // This answers with a solid-colour PNG whose colour comes from the name's hash, whereas
        // Facebook's picture endpoint redirects to the real photo.
        if (m.matches()) return png(200, 200, m.group(1).hashCode() & 0xFFFFFF); // Facebook and MyLife avatars
        return notFound();
    }

    // ---- contest ----

    Contest currentContest() {
        Instant now = Instant.now();
        return contests.values().stream().filter(c -> !c.start.isAfter(now))
                .max(Comparator.comparing(c -> c.start)).orElse(null);
    }

    boolean inPeriod(Contest c) {
        Instant now = Instant.now();
        return !now.isBefore(c.start) && now.isBefore(c.end);
    }

    Map<String, Object> contestJson(Req r, Contest c) {
        return obj("id", c.id, "title", c.title, "banner", r.base + "/contest/banner/" + c.id + ".png",
                "start_date", c.start.toString(), "end_date", c.end.toString(), "url", r.base + "/contest/page/" + c.id,
                "launched", true, "period", inPeriod(c));
    }

    Res currentContest(Req r) {
        Contest c = currentContest();
        return json(200, obj("launched", c != null, "period", c != null && inPeriod(c),
                "contest", c == null ? null : contestJson(r, c)));
    }

    Res contestList(Req r) {
        Instant now = Instant.now();
        List<Object> list = new ArrayList<>();
        contests.values().stream().filter(c -> !c.start.isAfter(now))
                .sorted(Comparator.comparing((Contest c) -> c.start).reversed()).forEach(c -> list.add(contestJson(r, c)));
        return json(200, obj("contests", list));
    }

    Res feed(Req r, String list) {
        List<Entry> found = new ArrayList<>(entries.values());
        String key;
        if (list.equals("mine")) {
            key = "my_entries";
            found.removeIf(e -> !e.username.equals(r.param("username")));
        } else if (list.equals("live") || list.equals("top")) {
            Contest current = currentContest();
            int contestId = r.param("contest_id").isEmpty() ? (current == null ? 0 : current.id) : toInt(r.param("contest_id"));
            found.removeIf(e -> e.contestId != contestId);
            key = list.equals("live") ? "live_feed" : "leaderboard";
        } else {
            return notFound();
        }
        Comparator<Entry> newest = Comparator.comparing((Entry e) -> e.id).reversed();
        found.sort(key.equals("leaderboard") ? Comparator.comparing((Entry e) -> -e.votes).thenComparing(e -> e.id) : newest);
        List<Object> out = new ArrayList<>();
        for (Entry e : found) {
            User u = users.get(e.username);
            out.add(obj("id", "" + e.id, "display_name", u.displayName, "display_picture", pictureUrl(r, u), "caption", e.caption,
                    "vote", "" + e.votes, "created_on", e.created.toString(), "url", r.base + "/contest/photo/" + e.id,
                    "province", e.province, "reports", e.reporters.size()));
        }
        return json(200, obj(key, out));
    }

    /** The contest user named by the Basic credentials; null when absent; "" when they are wrong. */
    String credentialsUser(Req r) {
        String auth = r.header("Authorization");
        if (!auth.startsWith("Basic ")) return null;
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        User u = users.get(pair[0]);
        return u != null && pair.length == 2 && u.password.equals(pair[1]) ? u.username : "";
    }

    /** null when the request may act for the user; else the refusal. */
    Res refuseCredentials(Req r, String username) {
        String user = credentialsUser(r);
        return user == null || user.equals(username) ? null : code(401, "wrong contest credentials");
    }

    Res submit(Req r) {
        String username = r.param("username");
        Res refused = refuseCredentials(r, username);
        if (refused != null) return refused;
        if (!users.containsKey(username)) return code(404, "unknown contest user");
        if (subscriber == null || !subscriber.equals(r.param("msisdn"))) return code(401, "not a TrueH number");
        if (r.param("carrier").isEmpty()) return code(400, "carrier missing");
        Contest c = contests.get(toInt(r.param("contest_id")));
        if (c == null) return code(404, "no such contest");
        if (!inPeriod(c)) return code(403, "contest closed");
        Upload image = r.files.get("image");
        if (image == null || image.bytes.length == 0) return code(400, "image missing");
        Entry e = new Entry();
        e.id = nextEntryId++; e.contestId = c.id; e.username = username; e.caption = r.param("caption");
        e.province = r.param("province"); e.created = Instant.now().truncatedTo(ChronoUnit.SECONDS); e.photo = image;
        entries.put(e.id, e);
        return json(200, obj("code", 200, "id", "" + e.id, "message", "entry stored"));
    }

    Res delete(Req r) {
        String username = r.param("username");
        Res refused = refuseCredentials(r, username);
        if (refused != null) return refused;
        Entry e = entries.get(toInt(r.param("content_id")));
        if (e == null) return code(404, "no such entry");
        if (!e.username.equals(username)) return code(403, "not your entry");
        entries.remove(e.id);
        return code(200, "entry deleted");
    }

    Res register(Req r) {
        if (!APP_ID.equals(r.header("X-App-Id"))) return code(401, "unknown client");
        String username = r.param("username");
        if (username.isEmpty()) return code(400, "username missing");
        User u = users.get(username);
        String message = "welcome back";
        if (u == null) {
            u = new User();
            u.username = username;
            u.password = hex(6);
            u.first = r.param("firstname"); u.last = r.param("lastname");
            u.displayName = (u.first + " " + u.last).trim();
            users.put(username, u);
            message = "registered";
        }
        u.msisdn = r.param("msisdn");
        if (r.files.containsKey("picture")) { u.picture = r.files.get("picture"); u.version++; }
        return json(200, obj("message", message, "username", u.username, "password", u.password));
    }

    Res report(Req r, String pathUser) {
        String reporter = URLDecoder.decode(pathUser, StandardCharsets.UTF_8);
        if (reporter.isEmpty() || !reporter.equals(r.param("username"))) return code(400, "reporter missing");
        Entry e = entries.get(toInt(r.param("content_id")));
        if (e == null) return code(404, "no such entry");
        e.reporters.add(reporter);
        User u = users.get(reporter);
        return json(200, obj("data", profileData(reporter, u == null ? reporter : u.displayName,
                u == null ? "" : u.first, u == null ? "" : u.last, pictureUrl(r, u), u == null ? "" : u.msisdn)));
    }

    // ---- profile ----

    String pictureUrl(Req r, User u) {
        return u == null || u.picture == null ? ""
                : r.base + "/profile/picture/" + URLEncoder.encode(u.username, StandardCharsets.UTF_8) + "?v=" + u.version;
    }

    Res profile(Req r) {
        User u = users.get(r.param("username"));
        if (u == null) return json(404, obj("code", 404, "message", "unknown user"));
        if (r.method.equals("POST")) {
            if (!r.param("display_name").isEmpty()) u.displayName = r.param("display_name");
            if (r.files.containsKey("display_picture")) { u.picture = r.files.get("display_picture"); u.version++; }
        }
        return json(200, obj("profile", obj("username", u.username, "display_name", u.displayName,
                "display_picture", pictureUrl(r, u))));
    }

    Res feedback(Req r) {
        if (r.param("message").trim().isEmpty()) return json(400, obj("code", "400", "message", "empty message"));
        return json(200, obj("code", "200", "id", ++feedback));
    }

    Res update(Req r) {
        if (r.method.equals("POST") && !r.param("version").isEmpty()) latestVersion = r.param("version");
        return json(200, obj("version", latestVersion,
                "update_message_en", "HCamera " + latestVersion + " is available. Update now?",
                "update_message_th", "HCamera \u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e0a\u0e31\u0e19 " + latestVersion
                        + " \u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e43\u0e2b\u0e49\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15\u0e41\u0e25\u0e49\u0e27",
                "update_url", "market://details?id=com.vellelia.hcamera"));
    }

    // ---- shop: the items listed in stubs/server/shop/items.txt, and their files beside it ----

    Res shopItems(Req r) throws IOException {
        String type = r.param("type").equals("1") ? "S" : r.param("type").equals("2") ? "F" : null;
        if (type == null) return json(400, obj("code", 400, "items", List.of()));
        List<Object> items = new ArrayList<>();
        for (String line : Files.readAllLines(shopDir.resolve("items.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length < 4 || !f[0].equals(type)) continue;
            String lock = f.length > 4 ? f[4] : "";
            String files = r.base + "/shop/files/" + f[3];
            items.add(obj("title", f[1], "type", f[0], "price", f[2], "file_url", files + ".zip",
                    "cover_url", files + "-cover.png", "preview_url", files + "-preview.png",
                    "locked", !lock.isEmpty(), "lock_message", lock));
        }
        return json(200, obj("items", items));
    }

    Res shopFile(String name) throws IOException {
        Path file = shopDir.resolve(name);
        if (!name.matches("[A-Za-z0-9_.-]+") || !Files.isRegularFile(file)) return notFound();
        return new Res(200, name.endsWith(".zip") ? "application/zip" : "image/png", Files.readAllBytes(file), null);
    }

    // ---- MyLife ----

    Res login(Req r) {
        String name = r.param("username").trim();
        if (name.isEmpty()) return json(400, obj("method", "login_failed"));
        MyLifeUser u = myLifeUsers.computeIfAbsent(name, n -> {
            MyLifeUser created = new MyLifeUser();
            created.ssoId = "" + nextSsoId++; created.name = n;
            return created;
        });
        String token = hex(16);
        tokens.put(token, u);
        return json(200, obj("method", "login_success", "parameters", obj("sso_id", u.ssoId, "access_token", token,
                "user_id", u.ssoId, "role_id", "1", "employee_id", "", "birthday", "", "email", email(u),
                "gender", "", "mobile", "", "name", u.name, "verify_status", 1)));
    }

    String email(MyLifeUser u) {
        return u.name.replaceAll("[^A-Za-z0-9._-]", "_") + "@mylife.example";
    }

    Res checkToken(Req r) {
        MyLifeUser u = tokens.get(r.param("access_token"));
        return json(200, obj("jsonReturn", u == null ? obj("status", "401", "message", "invalid access token")
                : obj("status", "200", "sso_id", u.ssoId)));
    }

    Map<String, Object> profileData(String userid, String display, String first, String last, String avatar, String mobile) {
        return obj("userid", userid, "display", display, "first_name", first, "last_name", last, "birthday", "",
                "email", "", "gender", "", "device", "", "register_longitude", "", "register_latitude", "",
                "af8point", 0, "avatar", avatar, "mobile", mobile == null ? "" : mobile, "mobile_contact", "",
                "email_contact", "");
    }

    Res myLifeApi(Req r) {
        String method = r.param("method");
        MyLifeUser u = tokens.get(r.param("access_token"));
        switch (method) {
            case "get_profile_by_access_token": {
                if (u == null) return json(401, obj("status", "401", "message", "invalid access token"));
                String[] names = (u.name + " ").split(" ", 2);
                Map<String, Object> data = profileData(u.name, u.name, names[0], names[1].trim(),
                        r.base + "/mylife/" + u.ssoId + "/picture", "");
                data.put("email", email(u));
                return json(200, obj("status", "200", "data", data));
            }
            case "get_social_connection": { // connections are made on MyLife's own pages, none here
                String network = r.param("network");
                if (u == null) return json(401, obj("status", "401", "connected", false));
                if (!network.equals("facebook") && !network.equals("twitter")) return json(400, obj("status", "400", "connected", false));
                return json(200, obj("status", "200", "network", network, "connected", false));
            }
            case "share_photo": return shareMyLife(r, u);
        }
        return json(400, obj("status", "400", "message", "unknown method"));
    }

    Res shareMyLife(Req r, MyLifeUser u) {
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(r.param("image"));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        int status;
        String text;
        if (image.length == 0 || r.param("access_trans").isEmpty()) { status = 400; text = "Bad Request"; }
        else if (u == null || !u.ssoId.equals(r.param("user_id"))) { status = 404; text = "Not a member"; }
        else if (subscriber == null || !subscriber.equals(r.param("x_msisdn"))) { status = 401; text = "Not TrueH"; }
        else if (!r.param("is_trueh").equals("TRUEH")) { status = 402; text = "Not TrueH"; }
        else {
            return json(200, obj("status_code", 200, "status_text", "OK",
                    "description", "photo " + ++myLifeShares + " shared by " + u.name));
        }
        return json(status, obj("status_code", status, "status_text", text, "description", text + " (" + r.param("x_msisdn") + ")"));
    }

    // ---- Facebook / Twitter through the backend ----

    Res shareSocial(Req r) {
        boolean facebook = r.param("is_facebook").equals("1"), twitter = r.param("is_twitter").equals("1");
        Upload image = r.files.get("image");
        if (!facebook && !twitter || image == null || image.bytes.length == 0) return code(400, "nothing to share");
        if (facebook && (r.param("fb_token").isEmpty() || r.param("fb_user_id").isEmpty())) return code(401, "no Facebook session");
        AccessToken tw = accessTokens.get(r.param("tw_token"));
        if (twitter && (tw == null || !tw.secret.equals(r.param("tw_token_secret")))) return code(401, "unknown Twitter token");
        return json(200, obj("code", 200, "id", ++socialShares, "facebook", facebook, "twitter", twitter));
    }

    Map<String, String> oauthParams(Req r) {
        Map<String, String> params = new HashMap<>(r.params());
        Matcher m = OAUTH_PARAM.matcher(r.header("Authorization"));
        while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        return params;
    }

    Res twitterRequestToken(Req r) {
        Map<String, String> oauth = oauthParams(r);
        // Only the presence of a consumer key is checked here; Twitter also validates the key and
        // the request's OAuth signature, so any key and any signature are accepted by this stub.
        if (oauth.getOrDefault("oauth_consumer_key", "").isEmpty()) return text(401, "consumer key missing");
        RequestToken t = new RequestToken();
        t.secret = hex(16);
        t.callback = oauth.get("oauth_callback");
        String token = "rt" + hex(12);
        requestTokens.put(token, t);
        return text(200, "oauth_token=" + token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
    }

    /** The page the user would sign in on: here the sign-in is granted at once and the browser sent back. */
    Res twitterAuthorize(Req r) {
        String token = r.param("oauth_token");
        RequestToken t = requestTokens.get(token);
        if (t == null) return text(404, "unknown request token");
        t.verifier = hex(8);
        // Here screen_name decides the signed-in account, or "hcamera_user" when it is absent; on
        // Twitter it only fills in the sign-in form.
        t.screenName = r.param("screen_name").isEmpty() ? "hcamera_user" : r.param("screen_name");
        String back = t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + t.verifier;
        return new Res(302, "text/plain", new byte[0], back);
    }

    Res twitterAccessToken(Req r) {
        Map<String, String> oauth = oauthParams(r);
        RequestToken t = requestTokens.get(oauth.getOrDefault("oauth_token", ""));
        if (t == null || t.verifier == null || !t.verifier.equals(oauth.get("oauth_verifier"))) return text(401, "invalid verifier");
        requestTokens.remove(oauth.get("oauth_token"));
        AccessToken a = new AccessToken();
        // The user id comes from the screen name's hash, so one name always gets the same id,
        // unlike Twitter, which returns the account's own numeric id.
        a.userId = "" + (Math.abs(t.screenName.hashCode()) % 1000000 + 1);
        a.secret = hex(16);
        a.screenName = t.screenName;
        String token = a.userId + "-" + hex(12);
        accessTokens.put(token, a);
        return text(200, "oauth_token=" + token + "&oauth_token_secret=" + a.secret + "&user_id=" + a.userId
                + "&screen_name=" + a.screenName);
    }

    // ---- carrier ----

    Res msisdn(Req r) {
        if (r.method.equals("POST")) subscriber = r.param("number").isEmpty() ? null : r.param("number");
        return json(200, obj("msisdn", subscriber == null ? "n/a" : subscriber));
    }

    Res statLog(Req r) {
        if (r.param("msisdn").isEmpty()) return code(400, "msisdn missing");
        return json(200, obj("code", 200, "count", ++statLogs));
    }

    // ---- reverse geocoding: the nearest province centroid ----

    Res geocode(Req r) {
        // Only latlng is read; Google's other parameters, such as language or result_type, are
        // ignored here.
        String[] latlng = r.param("latlng").split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(latlng[0]);
            lng = Double.parseDouble(latlng[1]);
        } catch (RuntimeException e) {
            return json(200, obj("status", "INVALID_REQUEST", "results", List.of()));
        }
        Object[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] p : PROVINCES) {
            double dLat = lat - (Double) p[1], dLng = (lng - (Double) p[2]) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLng * dLng < bestDistance) { bestDistance = dLat * dLat + dLng * dLng; best = p; }
        }
        // Google returns the actual address with its components and geometry, but this stub names
        // only the nearest of ten province centroids and always puts the point in Thailand.
        // Distance is in degrees, with longitude scaled by cos(latitude), so 13.80,100.52 comes
        // out as Bangkok.
        return json(200, obj("status", "OK", "results", List.of(
                obj("formatted_address", String.format("%.4f,%.4f, %s, Thailand", lat, lng, best[0]), "types", List.of("point_of_interest")),
                obj("formatted_address", best[0] + ", Thailand", "types", List.of("administrative_area_level_1")),
                obj("formatted_address", "Thailand", "types", List.of("country")))));
    }

    // ---- helpers ----

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static int toInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String toJson(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> m) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet()) s.append(s.length() > 1 ? "," : "").append(toJson(e.getKey().toString())).append(':').append(toJson(e.getValue()));
            return s.append('}').toString();
        }
        if (o instanceof Collection<?> c) {
            StringBuilder s = new StringBuilder("[");
            for (Object x : c) s.append(s.length() > 1 ? "," : "").append(toJson(x));
            return s.append(']').toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') s.append('\\').append(ch);
            else if (ch < 0x20) s.append(String.format("\\u%04x", (int) ch));
            else s.append(ch);
        }
        return s.append('"').toString();
    }

    static Res json(int status, Object body) {
        return new Res(status, "application/json; charset=utf-8", toJson(body).getBytes(StandardCharsets.UTF_8), null);
    }

    static Res code(int status, String message) {
        return json(status, obj("code", status, "message", message));
    }

    static Res text(int status, String body) {
        return new Res(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null);
    }

    static Res notFound() {
        return code(404, "not found");
    }

    /** A placeholder picture: one solid colour. */
    static Res png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        Arrays.fill(row, rgb & 0xFFFFFF);
        for (int y = 0; y < height; y++) image.setRGB(0, y, width, 1, row, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Res(200, "image/png", out.toByteArray(), null);
    }

    /** One request: its query, form fields (urlencoded or multipart) and uploaded files. */
    static class Req {
        final String method, path, base;
        final Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
            parseForm(ex.getRequestURI().getRawQuery(), query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = header("Content-Type");
            if (type.startsWith("multipart/form-data")) parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.ISO_8859_1), form);
        }

        String header(String name) {
            String value = ex.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        String param(String name) {
            return form.getOrDefault(name, query.getOrDefault(name, ""));
        }

        Map<String, String> params() {
            Map<String, String> all = new HashMap<>(query);
            all.putAll(form);
            return all;
        }

        static void parseForm(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length + 2; // past the delimiter and its CRLF (or "--" at the end)
                int next = indexOf(body, delimiter, start);
                if (next < 0) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\s;]+)").matcher(headers);
                if (name.find()) {
                    if (file.find()) files.put(name.group(1), new Upload(content, type.find() ? type.group(1) : "application/octet-stream"));
                    else form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
