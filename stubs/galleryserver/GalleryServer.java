// Stand-in (replacement) for the picture gallery's web server, which can't be had.
// A small in-memory HTTP server on loopback: it answers the app's API calls from seeded
// data (users, posts, tags, stars, favorites) and serves generated images.
package galleryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in memory and is seeded anew at each start, so logins, votes, favorites and
 * registrations made against it vanish at stop; the real gallery keeps them.
 */
public class GalleryServer {
    static final String HOST = "https://gallery.example";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern PICTURE_NAME = Pattern.compile("(\\d+)(_sp|_bp)?");

    static final class User {
        final int id;
        final String login, password, email;
        final Set<Integer> stars = new HashSet<>();
        final Map<Integer, String> favorites = new LinkedHashMap<>(); // post id -> folder ("" = default)
        final List<String> folders = new ArrayList<>();

        User(int id, String login, String password, String email) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.email = email;
        }

        String avatar() {
            return HOST + "/avatars/" + id + ".png";
        }
    }

    static final class Post {
        int id, width, height, author, baseScore, views, status;
        long size;
        String ext;
        int[] color;
        LocalDateTime pubtime;
        final List<String> tags = new ArrayList<>();
    }

    record Reply(int code, String type, byte[] body) {}

    private final HttpServer server;
    private final List<Post> posts = new ArrayList<>();          // fixed after seeding
    private final Map<String, Integer> tagTypes = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();           // guarded by this
    private final Map<String, User> tokens = new HashMap<>();     // guarded by this
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final AtomicInteger appOpens = new AtomicInteger();
    private volatile int versionNumber = 1;
    private volatile String version = "1.0";

    private GalleryServer(HttpServer server) {
        this.server = server;
        seed();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "gallery-server");
            t.setDaemon(true);
            return t;
        }));
    }

    public static GalleryServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        try {
            GalleryServer s = new GalleryServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void setAppVersion(int versionNumber, String version) {
        this.versionNumber = versionNumber;
        this.version = version;
    }

    public int appOpens() {
        return appOpens.get();
    }

    public static void main(String[] args) throws Exception {
        GalleryServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            int n = Integer.parseInt(args[1]);
            s.setAppVersion(n, n + ".0");
        }
        System.out.println("gallery server: " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- seed data

    private void seed() {
        String[][] tagPool = {
            {"blue sky", "0"}, {"cat", "0"}, {"landscape", "0"}, {"red hair", "0"}, {"long hair", "0"},
            {"night", "0"}, {"flowers", "0"}, {"sword", "0"}, {"smile", "0"}, {"snow", "0"},
            {"original", "3"}, {"starlight saga", "3"}, {"mika artist", "1"}, {"kenji draws", "1"},
            {"hana (starlight saga)", "4"}, {"ren", "4"}};
        for (String[] t : tagPool) tagTypes.put(t[0], Integer.parseInt(t[1]));
        List<String> tagNames = new ArrayList<>(tagTypes.keySet());

        // Age in hours of posts 1..30: 1-12 older than a month, 13-20 within the month,
        // 21-26 within the week, 27-30 within the past day.
        int[] ageHours = {9000, 8000, 7000, 6000, 5000, 4000, 3000, 2500, 2000, 1500, 1000, 800,
            700, 640, 560, 480, 400, 320, 260, 200, 160, 130, 100, 70, 50, 30, 12, 6, 3, 1};
        int[][] sizes = {{1920, 1080}, {1080, 1920}, {800, 600}, {2560, 1440}, {600, 900}, {400, 300}, {1280, 720}};
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (int id = 1; id <= 30; id++) {
            Post p = new Post();
            p.id = id;
            p.ext = id % 5 == 0 ? ".gif" : id % 3 == 0 ? ".png" : ".jpg";
            p.width = sizes[id % sizes.length][0];
            p.height = sizes[id % sizes.length][1];
            p.size = (long) p.width * p.height / 4 + id * 1000L;
            p.color = new int[] {(id * 53) % 256, (id * 97 + 40) % 256, (id * 151 + 80) % 256};
            p.pubtime = now.minusHours(ageHours[id - 1]);
            p.author = (id - 1) % 3 + 1;
            p.baseScore = (id * 7) % 20;
            p.views = (id * 37) % 500 + 10;
            p.status = id == 13 ? 0 : 1;
            for (int j = 0; j < 2 + id % 4; j++) p.tags.add(tagNames.get((id * 3 + j * 7) % tagNames.size()));
            posts.add(p);
        }

        User alice = addUser("alice", "alice123", "alice@gallery.example");
        User bob = addUser("bob", "bob123", "bob@gallery.example");
        addUser("carol", "carol123", "carol@gallery.example");
        alice.folders.add("cats");
        alice.folders.add("sky");
        alice.favorites.put(3, "cats");
        alice.favorites.put(7, "cats");
        alice.favorites.put(12, "sky");
        alice.favorites.put(20, "");
        alice.favorites.put(25, "");
        alice.stars.addAll(List.of(2, 5, 9));
        bob.stars.addAll(List.of(5, 10));
        bob.favorites.put(4, "");
    }

    private User addUser(String login, String password, String email) {
        User u = new User(users.size() + 1, login, password, email);
        users.add(u);
        return u;
    }

    private User userById(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    private Post post(String id) {
        int n = intOr(id, -1);
        return n >= 1 && n <= posts.size() ? posts.get(n - 1) : null;
    }

    private int score(Post p) {
        int s = p.baseScore;
        for (User u : users) if (u.stars.contains(p.id)) s++;
        return s;
    }

    private int tagCount(String tag) {
        int n = 0;
        for (Post p : posts) if (p.tags.contains(tag)) n++;
        return n;
    }

    // ---------------------------------------------------------------- request plumbing

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            r = route(ex);
        } catch (Exception e) {
            r = errorReply(500, "Server error: " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type());
            boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(r.code(), head ? -1 : r.body().length);
            if (!head) ex.getResponseBody().write(r.body());
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Reply file = serveFile(path);
        if (file != null) return file;
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String[] seg = path.replaceAll("^/+|/+$", "").split("/+");
        String endpoint = seg.length >= 2 ? seg[0] + "/" + seg[1] : path;
        String arg = seg.length >= 3 ? seg[2] : "";
        synchronized (this) {
            User me = userFor(ex, q);
            switch (endpoint) {
                case "pictures/view_posts": return viewPosts(intOr(arg, 0), q);
                case "pictures/view_post": return viewPost(arg, me);
                case "pictures/vote": return vote(q, me);
                case "pictures/set_favorites": return setFavorite(arg, header(ex, "favorite_folder"), me);
                case "pictures/autocomplete_tag": return autocomplete(q.getOrDefault("tag", "").trim());
                case "profile/get_favorite_folders":
                    return me == null ? errorReply(401, "Not logged in") : reply(200, array(me.folders));
                case "profile/add_favorite_folder": return addFolder(header(ex, "name"), me);
                case "profile/del_favorite_folder": return deleteFolder(arg, me);
                case "profile/rename_favorite_folder": return renameFolder(arg, header(ex, "name"), me);
                case "login/app_open":
                    appOpens.incrementAndGet();
                    return success();
                case "login/app_login": return login(header(ex, "login"), header(ex, "password"));
                case "login/app_register": return register(header(ex, "login"), header(ex, "email"), header(ex, "password"));
                case "index/android_app_api":
                    return reply(200, new JSONObject().put("version_number", versionNumber).put("version", version)
                        .put("path", "/android_app/update.apk"));
                default: return errorReply(404, "Not found");
            }
        }
    }

    /** The user of the token in header "token", header "Authorization: Basic ..." or query "token". */
    private User userFor(HttpExchange ex, Map<String, String> q) {
        List<String> candidates = new ArrayList<>();
        candidates.add(header(ex, "token"));
        String auth = header(ex, "Authorization");
        if (auth.regionMatches(true, 0, "Basic ", 0, 6)) candidates.add(auth.substring(6).trim());
        candidates.add(q.getOrDefault("token", ""));
        for (String t : candidates) {
            User u = tokens.get(t.trim());
            if (u != null) return u;
        }
        return null;
    }

    /** A header's value, "" when absent; UTF-8 bytes sent raw are decoded as UTF-8. */
    static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        if (v == null) return "";
        String utf8 = new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        return (utf8.contains("\uFFFD") ? v : utf8).trim();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            q.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Reply reply(int code, Object json) {
        return new Reply(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply errorReply(int code, String message) {
        try {
            return reply(code, new JSONObject().put("success", false).put("errormsg", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray array(List<String> items) {
        JSONArray a = new JSONArray();
        for (String s : items) a.put(s);
        return a;
    }

    static Reply refusal(String message) {
        return errorReply(200, message);
    }

    static Reply success() throws Exception {
        return reply(200, new JSONObject().put("success", true));
    }

    // ---------------------------------------------------------------- pictures

    private Reply viewPosts(int page, Map<String, String> q) throws Exception {
        int perPage = intOr(q.get("posts_per_page"), 20);
        if (perPage <= 0) perPage = 20;
        String tag = q.getOrDefault("search_tag", "").trim();
        String author = q.getOrDefault("user", "").trim();
        String starsBy = q.getOrDefault("stars_by", "").trim();
        String favoriteBy = q.getOrDefault("favorite_by", "").trim();
        String folder = q.get("favorite_folder");
        if ("default".equals(folder)) folder = "";
        User starUser = starsBy.isEmpty() ? null : userById(intOr(starsBy, -1));
        User favUser = favoriteBy.isEmpty() ? null : userById(intOr(favoriteBy, -1));
        Set<String> exts = new HashSet<>();
        for (String e : List.of("jpg", "png", "gif")) if (!q.getOrDefault("ext_" + e, "").isEmpty()) exts.add("." + e);
        int minWidth = intOr(q.get("res_x"), 0), minHeight = intOr(q.get("res_y"), 0);
        int[] color = parseColor(q.getOrDefault("color", ""));
        int hours = switch (q.getOrDefault("ldate", "0")) {
            case "3" -> 24;
            case "1" -> 24 * 7;
            case "2" -> 24 * 30;
            default -> 0;
        };
        LocalDateTime since = LocalDateTime.now().minusHours(hours);

        List<Post> found = new ArrayList<>();
        for (Post p : posts) {
            if (!tag.isEmpty() && p.tags.stream().noneMatch(t -> t.equalsIgnoreCase(tag))) continue;
            if (!author.isEmpty() && p.author != intOr(author, -1)) continue;
            if (!starsBy.isEmpty() && (starUser == null || !starUser.stars.contains(p.id))) continue;
            if (!favoriteBy.isEmpty() && (favUser == null || !favUser.favorites.containsKey(p.id))) continue;
            if (favUser != null && folder != null && !folder.equals(favUser.favorites.get(p.id))) continue;
            if (!exts.isEmpty() && !exts.contains(p.ext)) continue;
            if (p.width < minWidth || p.height < minHeight) continue;
            if (color != null && distance(p.color, color) > color[3]) continue;
            if (hours > 0 && p.pubtime.isBefore(since)) continue;
            found.add(p);
        }
        Comparator<Post> oldest = Comparator.comparing((Post p) -> p.pubtime).thenComparingInt(p -> p.id);
        Map<Integer, Integer> scores = new HashMap<>();
        for (Post p : found) scores.put(p.id, score(p));
        found.sort(switch (q.getOrDefault("order_by", "date")) {
            case "date_r" -> oldest;
            case "rating" -> Comparator.comparingInt((Post p) -> -scores.get(p.id)).thenComparing(oldest.reversed());
            case "views" -> Comparator.comparingInt((Post p) -> -p.views).thenComparing(oldest.reversed());
            case "size" -> Comparator.comparingLong((Post p) -> -p.size).thenComparing(oldest.reversed());
            default -> oldest.reversed();
        });

        JSONArray list = new JSONArray();
        long from = (long) page * perPage;
        for (long i = from; page >= 0 && i < found.size() && i < from + perPage; i++) list.put(brief(found.get((int) i)));
        JSONObject out = new JSONObject().put("posts", list);
        if (!"1".equals(q.get("without_count"))) {
            out.put("max_pages", Math.max(0, (int) ((found.size() + (long) perPage - 1) / perPage) - 1));
        }
        return reply(200, out);
    }

    /** "R_G_B_D" -> {R, G, B, D}; D defaults to 150; null when empty or malformed. */
    static int[] parseColor(String s) {
        String[] parts = s.trim().split("_");
        if (parts.length < 3) return null;
        int[] c = {intOr(parts[0], -1), intOr(parts[1], -1), intOr(parts[2], -1), parts.length > 3 ? intOr(parts[3], 150) : 150};
        return c[0] < 0 || c[1] < 0 || c[2] < 0 ? null : c;
    }

    static double distance(int[] a, int[] b) {
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }

    private JSONObject brief(Post p) throws Exception {
        return new JSONObject()
            .put("id", p.id)
            .put("small_preview", HOST + "/previews/" + p.id + "_sp" + p.ext)
            .put("big_preview", HOST + "/previews/" + p.id + "_bp" + p.ext)
            .put("color", new JSONArray().put(p.color[0]).put(p.color[1]).put(p.color[2]))
            .put("pubtime", TIME.format(p.pubtime))
            .put("width", p.width)
            .put("height", p.height)
            .put("score_number", score(p));
    }

    private Reply viewPost(String id, User me) throws Exception {
        Post p = post(id);
        if (p == null) return errorReply(404, "No such post");
        User author = userById(p.author);
        JSONObject o = brief(p)
            .put("user_name", author.login)
            .put("user_id", author.id)
            .put("user_avatar", author.avatar())
            .put("size", p.size)
            .put("file_url", HOST + "/files/" + p.id + p.ext)
            .put("ext", p.ext)
            .put("status", p.status)
            .put("views", p.views);
        JSONArray tags = new JSONArray();
        for (String t : p.tags) tags.put(new JSONObject().put("type", tagTypes.get(t)).put("num", tagCount(t)).put("name", t));
        o.put("tags_full", tags);
        if (me != null) {
            String folder = me.favorites.get(p.id);
            o.put("star_it", me.stars.contains(p.id))
                .put("is_favorites", folder != null)
                .put("favorite_folder", folder == null ? "" : folder)
                .put("user_favorite_folders", array(me.folders));
        }
        return reply(200, o);
    }

    private Reply vote(Map<String, String> q, User me) throws Exception {
        if (me == null) return errorReply(403, "Log in to vote");
        Post p = post(q.get("post"));
        if (p == null) return errorReply(404, "No such post");
        switch (q.getOrDefault("vote", "")) {
            case "1" -> me.stars.add(p.id);
            case "0" -> me.stars.remove(p.id);
            default -> {
                return errorReply(400, "vote must be 1 or 0");
            }
        }
        return reply(200, new JSONObject().put("score_n", score(p)));
    }

    private Reply setFavorite(String id, String folder, User me) throws Exception {
        if (me == null) return refusal("Not logged in");
        Post p = post(id);
        if (p == null) return refusal("No such post");
        if (folder.equals("Null")) me.favorites.remove(p.id);
        else if (folder.isEmpty() || folder.equals("default")) me.favorites.put(p.id, "");
        else if (me.folders.contains(folder)) me.favorites.put(p.id, folder);
        else return refusal("No such folder");
        return success();
    }

    private Reply autocomplete(String text) throws Exception {
        List<String> hits = new ArrayList<>();
        String needle = text.toLowerCase();
        if (!needle.isEmpty()) for (String t : tagTypes.keySet()) if (t.toLowerCase().contains(needle)) hits.add(t);
        Map<String, Integer> counts = new HashMap<>();
        for (String t : hits) counts.put(t, tagCount(t));
        hits.sort(Comparator.comparingInt((String t) -> -counts.get(t)).thenComparing(t -> t));
        JSONArray list = new JSONArray();
        for (String t : hits.subList(0, Math.min(10, hits.size()))) {
            int at = t.toLowerCase().indexOf(needle), end = at + needle.length();
            String marked = t.substring(0, at) + "<b>" + t.substring(at, end) + "</b>" + t.substring(end);
            list.put(new JSONObject().put("t", marked).put("c", counts.get(t)));
        }
        return reply(200, new JSONObject().put("tags", list));
    }

    // ---------------------------------------------------------------- favorite folders

    private Reply addFolder(String name, User me) throws Exception {
        if (me == null) return refusal("Not logged in");
        String problem = badFolderName(name, me);
        if (problem != null) return refusal(problem);
        me.folders.add(name);
        return success();
    }

    private Reply deleteFolder(String index, User me) throws Exception {
        if (me == null) return refusal("Not logged in");
        int i = intOr(index, -1);
        if (i < 0 || i >= me.folders.size()) return refusal("No such folder");
        String name = me.folders.remove(i);
        me.favorites.values().removeIf(name::equals);
        return success();
    }

    private Reply renameFolder(String index, String name, User me) throws Exception {
        if (me == null) return refusal("Not logged in");
        int i = intOr(index, -1);
        if (i < 0 || i >= me.folders.size()) return refusal("No such folder");
        String old = me.folders.get(i);
        if (name.equals(old)) return success();
        String problem = badFolderName(name, me);
        if (problem != null) return refusal(problem);
        me.folders.set(i, name);
        me.favorites.replaceAll((post, folder) -> folder.equals(old) ? name : folder);
        return success();
    }

    static String badFolderName(String name, User me) {
        if (name.isEmpty()) return "Folder name is empty";
        if (name.equals("default") || name.equals("Null")) return "This folder name is reserved";
        if (me.folders.contains(name)) return "A folder with this name already exists";
        return null;
    }

    // ---------------------------------------------------------------- login

    private Reply login(String login, String password) throws Exception {
        for (User u : users) {
            if (!login.isEmpty() && u.login.equalsIgnoreCase(login) && u.password.equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u);
                return reply(200, new JSONObject().put("success", true).put("token", token).put("user_id", u.id)
                    .put("avatar", u.avatar()).put("name", u.login));
            }
        }
        return refusal("Wrong login or password");
    }

    private Reply register(String login, String email, String password) throws Exception {
        if (login.isEmpty() || email.isEmpty() || password.isEmpty()) return refusal("All fields are required");
        for (User u : users) if (u.login.equalsIgnoreCase(login)) return refusal("This login is already taken");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return refusal("Bad email address");
        addUser(login, password, email);
        return success();
    }

    // ---------------------------------------------------------------- files and images

    /** Images, fake mp4 previews and the update apk; null when the path is none of these. */
    private Reply serveFile(String path) {
        if (path.equals("/android_app/update.apk")) {
            return new Reply(200, "application/vnd.android.package-archive", media.computeIfAbsent(path, k -> fakeApk()));
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        String base = name.substring(0, dot), ext = name.substring(dot + 1).toLowerCase();
        boolean picture = ext.equals("jpg") || ext.equals("png") || ext.equals("gif");
        if (path.contains("/avatars/") && ext.equals("png")) {
            int seed = base.hashCode();
            int[] c = base.equals("anonym") ? new int[] {160, 160, 160}
                : new int[] {(seed * 71 & 0x7f) + 100, (seed * 29 & 0x7f) + 60, (seed * 13 & 0x7f) + 80};
            return image("avatars/" + base, ext, 96, 96, c);
        }
        boolean preview = path.contains("/previews/");
        if (!preview && !path.contains("/files/")) return null;
        Matcher m = PICTURE_NAME.matcher(base);
        Post p = m.matches() ? post(m.group(1)) : null;
        String kind = m.matches() && m.group(2) != null ? m.group(2) : "";
        if (p == null || preview == kind.isEmpty()) return errorReply(404, "No such picture");
        if (ext.equals("mp4") && kind.equals("_bp") && p.ext.equals(".gif")) {
            return new Reply(200, "video/mp4", media.computeIfAbsent(name, k -> fakeMp4(p.id)));
        }
        if (!picture) return errorReply(404, "Not found");
        if (kind.equals("_sp")) return image(name, ext, 150, 150, p.color);
        if (kind.equals("_bp")) return image(name, ext, 300, Math.max(1, Math.min(600, 300 * p.height / p.width)), p.color);
        return image(name, ext, Math.max(1, p.width / 10), Math.max(1, p.height / 10), p.color);
    }

    /**
     * Every picture, preview and avatar is one flat fill of a single color rather than real
     * artwork. Posts use their seeded color, so color search still matches what is shown. Bytes
     * are cached per name and extension, so repeated requests for a name get the same encoding.
     */
    private Reply image(String key, String ext, int width, int height, int[] rgb) {
        byte[] bytes = media.computeIfAbsent(key + "." + ext, k -> encode(ext, width, height, rgb));
        return new Reply(200, ext.equals("jpg") ? "image/jpeg" : "image/" + ext, bytes);
    }

    static byte[] encode(String ext, int width, int height, int[] rgb) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb[0], rgb[1], rgb[2]));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, ext.equals("jpg") ? "jpeg" : ext, out)) throw new IOException("no writer for " + ext);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A few hundred bytes that start like an mp4: an ftyp box, then a free and an mdat box. */
    static byte[] fakeMp4(int postId) {
        // The mdat box holds counting filler bytes rather than encoded frames, so unlike the real
        // animated previews nothing here plays as video.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", "isom\0\0\2\0isomiso2avc1mp41".getBytes(StandardCharsets.ISO_8859_1));
        box(out, "free", new byte[8]);
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (postId * 31 + i);
        box(out, "mdat", data);
        return out.toByteArray();
    }

    static void box(ByteArrayOutputStream out, String type, byte[] payload) {
        int size = 8 + payload.length;
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(payload);
    }

    /**
     * Only a zip signature and a label followed by zeros to 512 bytes, so unlike a real update it
     * cannot be installed.
     */
    static byte[] fakeApk() {
        byte[] apk = new byte[512];
        byte[] head = "PK\3\4gallery app update (stand-in)".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, apk, 0, head.length);
        return apk;
    }
}
