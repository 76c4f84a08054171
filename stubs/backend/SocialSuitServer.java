/*
 * Stand-in for the app's backend (its server can't be had): a small working HTTP server for the
 * endpoints of api.SocialSuitApi and the art-effect service, data in memory. See README.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Serves /Suit_App/SocialSuit/apiTest/*.php on 127.0.0.1. Answers carry ResponseCode "1" on
 * success and another code with a message otherwise.
 */
public class SocialSuitServer {
    public static final int DEFAULT_PORT = 8089;
    static final String API = "/Suit_App/SocialSuit/apiTest/";
    static final int PAGE_SIZE = 10;
    /** The effects the art service applies, by id. */
    static final String[][] ART_EFFECTS = {{"1", "toon"}, {"2", "hue"}};

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Map<String, String>> usersBySocialId = new LinkedHashMap<>();
    private final List<Map<String, Object>> posts = new ArrayList<>();
    private final Map<String, Set<String>> likesByPost = new HashMap<>();
    private final Map<String, Set<String>> blockedByUser = new HashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1;

    public SocialSuitServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new SocialSuitServer(port).start();
        System.out.println("SocialSuitServer listening on http://127.0.0.1:" + port + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if ("GET".equals(exchange.getRequestMethod()) && files.containsKey(path)) {
                send(exchange, 200, "image/jpeg", files.get(path));
                return;
            }
            if (path.startsWith("/art/")) {
                sendJson(exchange, applyArt(path.substring("/art/".length()), body));
                return;
            }
            if (!path.startsWith(API)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || auth.trim().isEmpty()) {
                sendJson(exchange, answer("0", "Unauthorized request"));
                return;
            }
            String endpoint = path.substring(API.length());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            sendJson(exchange, route(endpoint, body, type));
        } catch (Exception e) {
            sendJson(exchange, answer("0", "Server error: " + e.getMessage()));
        }
    }

    private Map<String, Object> route(String endpoint, byte[] body, String contentType) throws IOException {
        if (endpoint.equals("upload.php")) {
            return upload(Multipart.parse(body, contentType));
        }
        if (endpoint.equals("getArtEffects.php")) {
            List<Map<String, String>> effects = new ArrayList<>();
            for (String[] effect : ART_EFFECTS) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("id", effect[0]);
                item.put("artValue", effect[1]);
                effects.add(item);
            }
            Map<String, Object> result = answer("1", "Art effects");
            result.put("ArtEffects", effects);
            return result;
        }
        Map<String, String> in = body.length == 0 ? new HashMap<>()
                : gson.fromJson(new String(body, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
        switch (endpoint) {
            case "login.php": return login(in);
            case "add_post.php": return addPost(in);
            case "get_post.php": return listPosts(in.get("user_id"), in.get("list_count"), null);
            case "get_user_post.php": return listPosts(in.get("user_id"), in.get("list_count"), in.get("user_id"));
            case "add_remove_likes.php": return toggleLike(in.get("post_id"), in.get("user_id"));
            case "delete_post.php": return deletePost(in.get("post_id"), in.get("user_id"));
            case "addReportedPost.php": return report(in);
            case "getBlockedUsers.php": return blockedUsers(in.get("userId"));
            case "removeFromBlock.php": return unblock(in.get("userId"), in.get("blockedId"));
            case "getTotalUploadCount.php": return totals(in.get("user_id"));
            default: return answer("0", "Unknown endpoint " + endpoint);
        }
    }

    private static Map<String, Object> answer(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ResponseCode", code);
        result.put("ResponseMsg", message);
        return result;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private Map<String, String> userById(String uid) {
        for (Map<String, String> user : usersBySocialId.values()) {
            if (user.get("uid").equals(uid)) {
                return user;
            }
        }
        return null;
    }

    private long uploadsOf(String uid) {
        return posts.stream().filter(p -> uid.equals(p.get("user_id"))).count();
    }

    /** Creates the user on first login, else updates the posted fields; answers the user. */
    private Map<String, Object> login(Map<String, String> in) {
        String socialId = in.get("social_id");
        if (socialId == null || socialId.isEmpty()) {
            return answer("0", "social_id is required");
        }
        Map<String, String> user = usersBySocialId.get(socialId);
        if (user == null) {
            user = new LinkedHashMap<>();
            user.put("uid", String.valueOf(nextId++));
            user.put("social_id", socialId);
            user.put("status", "1");
            user.put("created_date", now());
            usersBySocialId.put(socialId, user);
        }
        user.put("login_type", in.get("type"));
        user.put("user_name", in.get("user_name"));
        user.put("full_name", in.get("full_name"));
        user.put("user_email", in.get("email"));
        user.put("user_token", in.get("fcm_code"));
        user.put("user_image", in.get("image"));
        Map<String, String> out = new LinkedHashMap<>(user);
        out.put("uploads", String.valueOf(uploadsOf(user.get("uid"))));
        Map<String, Object> result = answer("1", "Login successful");
        result.put("UserData", out);
        return result;
    }

    /** Keeps the posted file and answers the URL it is served at. */
    private Map<String, Object> upload(Map<String, byte[]> parts) {
        byte[] file = parts.get("file");
        if (file == null || file.length == 0 || !parts.containsKey("id")) {
            return answer("0", "id and file are required");
        }
        String path = "/uploads/" + (nextId++) + ".jpg";
        files.put(path, file);
        return answer("1", baseUrl() + path.substring(1));
    }

    private Map<String, Object> addPost(Map<String, String> in) {
        Map<String, String> user = userById(in.get("user_id"));
        if (user == null || in.get("post_image_url") == null) {
            return answer("0", "Unknown user or no image");
        }
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("post_id", String.valueOf(nextId++));
        post.put("post_image", in.get("post_image_url"));
        post.put("post_description", in.get("post_description"));
        post.put("user_id", user.get("uid"));
        post.put("image_app_url", in.get("post_app_url"));
        post.put("created_date", now());
        post.put("post_date", now());
        post.put("full_name", user.get("full_name"));
        post.put("user_image", user.get("user_image"));
        post.put("app_name", in.get("app_name"));
        posts.add(0, post);
        return answer("1", "Post added");
    }

    /**
     * One page of posts, newest first: every post (less those of users the asker blocked), or the
     * owner's alone. Each carries its like count and whether the asker liked it.
     */
    private Map<String, Object> listPosts(String askerId, String listCount, String ownerId) {
        Set<String> blocked = blockedByUser.getOrDefault(askerId, Set.of());
        List<Map<String, Object>> visible = new ArrayList<>();
        for (Map<String, Object> post : posts) {
            String author = (String) post.get("user_id");
            if (ownerId != null ? ownerId.equals(author) : !blocked.contains(author)) {
                visible.add(post);
            }
        }
        int page;
        try {
            page = Integer.parseInt(listCount);
        } catch (NumberFormatException e) {
            page = 0;
        }
        int from = page * PAGE_SIZE;
        if (page < 0 || from >= visible.size()) {
            return answer("0", "No posts found");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> post : visible.subList(from, Math.min(from + PAGE_SIZE, visible.size()))) {
            Map<String, Object> item = new LinkedHashMap<>(post);
            Set<String> likes = likesByPost.getOrDefault(post.get("post_id"), Set.of());
            item.put("post_like_count", String.valueOf(likes.size()));
            item.put("liked", likes.contains(askerId) ? 1 : 0);
            item.put("reaction", likes.contains(askerId) ? "like" : "");
            item.put("reactionsAll", String.valueOf(likes.size()));
            out.add(item);
        }
        Map<String, Object> result = answer("1", "Posts");
        result.put("Post", out);
        return result;
    }

    private Map<String, Object> findPost(String postId) {
        for (Map<String, Object> post : posts) {
            if (post.get("post_id").equals(postId)) {
                return post;
            }
        }
        return null;
    }

    /** Likes or unlikes: "1" when now liked, "2" when unliked, the message "text-count". */
    private Map<String, Object> toggleLike(String postId, String userId) {
        if (findPost(postId) == null || userId == null) {
            return answer("0", "No such post");
        }
        Set<String> likes = likesByPost.computeIfAbsent(postId, k -> new LinkedHashSet<>());
        if (likes.remove(userId)) {
            return answer("2", "Unliked-" + likes.size());
        }
        likes.add(userId);
        return answer("1", "Liked-" + likes.size());
    }

    private Map<String, Object> deletePost(String postId, String userId) {
        Map<String, Object> post = findPost(postId);
        if (post == null || !post.get("user_id").equals(userId)) {
            return answer("0", "Only the owner can delete a post");
        }
        posts.remove(post);
        likesByPost.remove(postId);
        return answer("1", "Post deleted");
    }

    /** Keeps the report; isBlocked "1" also blocks the reported user for the reporter. */
    private Map<String, Object> report(Map<String, String> in) {
        if (in.get("postId") == null || in.get("userId") == null) {
            return answer("0", "postId and userId are required");
        }
        reports.add(in);
        if ("1".equals(in.get("isBlocked")) && in.get("reportedUserid") != null) {
            blockedByUser.computeIfAbsent(in.get("userId"), k -> new LinkedHashSet<>()).add(in.get("reportedUserid"));
            return answer("1", "User blocked");
        }
        return answer("1", "Post reported");
    }

    private Map<String, Object> blockedUsers(String userId) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String blockedId : blockedByUser.getOrDefault(userId, Set.of())) {
            Map<String, String> blocked = userById(blockedId);
            Map<String, String> item = new LinkedHashMap<>();
            item.put("blocked_id", blockedId);
            item.put("user_id", userId);
            item.put("full_name", blocked == null ? "" : blocked.get("full_name"));
            item.put("user_image", blocked == null ? "" : blocked.get("user_image"));
            out.add(item);
        }
        if (out.isEmpty()) {
            return answer("0", "No blocked users");
        }
        Map<String, Object> result = answer("1", "Blocked users");
        result.put("BlockedUsers", out);
        return result;
    }

    private Map<String, Object> unblock(String userId, String blockedId) {
        Set<String> blocked = blockedByUser.get(userId);
        if (blocked == null || !blocked.remove(blockedId)) {
            return answer("0", "User was not blocked");
        }
        return answer("1", "User unblocked");
    }

    /** The message "uploads#likes received" of the user. */
    private Map<String, Object> totals(String userId) {
        if (userId == null || userById(userId) == null) {
            return answer("0", "Unknown user");
        }
        long likes = 0;
        for (Map<String, Object> post : posts) {
            if (userId.equals(post.get("user_id"))) {
                likes += likesByPost.getOrDefault(post.get("post_id"), Set.of()).size();
            }
        }
        return answer("1", uploadsOf(userId) + "#" + likes);
    }

    /**
     * The art service: "<effect>.php" takes a form whose field "image" holds a Base64 JPEG, applies
     * the effect and answers {"output": file name}, served under /art/output/.
     */
    private Map<String, Object> applyArt(String name, byte[] body) throws IOException {
        String effect = name.endsWith(".php") ? name.substring(0, name.length() - 4) : name;
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String image = form.get("image");
        BufferedImage source = image == null ? null : ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(image)));
        if (source == null || !(effect.equals("toon") || effect.equals("hue"))) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("error", source == null ? "No image" : "Unknown effect " + effect);
            return result;
        }
        BufferedImage out = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                out.setRGB(x, y, effect.equals("toon") ? posterize(source.getRGB(x, y)) : rotateHue(source.getRGB(x, y)));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        String fileName = effect + "_" + (nextId++) + ".jpg";
        files.put("/art/output/" + fileName, bytes.toByteArray());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("output", fileName);
        return result;
    }

    /** Cartoon look: each channel cut to four levels. */
    static int posterize(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        return (level(r) << 16) | (level(g) << 8) | level(b);
    }

    private static int level(int channel) {
        return Math.min(255, (channel / 64) * 85);
    }

    /** The hue turned a third of the way round the colour wheel. */
    static int rotateHue(int rgb) {
        float[] hsb = java.awt.Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, null);
        return java.awt.Color.HSBtoRGB((hsb[0] + 1f / 3f) % 1f, hsb[1], hsb[2]) & 0xffffff;
    }

    private void sendJson(HttpExchange exchange, Map<String, Object> result) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Reads a multipart/form-data body into its parts by name. */
    static final class Multipart {
        static Map<String, byte[]> parse(byte[] body, String contentType) {
            Map<String, byte[]> parts = new HashMap<>();
            int at = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (at < 0) {
                return parts;
            }
            byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headersStart = start + boundary.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, boundary, headersStart);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                    int dataStart = headersEnd + 4;
                    int dataEnd = next - 2;
                    byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                    System.arraycopy(body, dataStart, data, 0, data.length);
                    parts.put(name, data);
                }
                start = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
