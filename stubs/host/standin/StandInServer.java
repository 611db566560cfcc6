/*
 * Stand-in for the app's server, which can't be had here. An HTTPS server on this machine (the
 * endpoint in assets billing/trial-config.json; its key, certificate, signing key and data in
 * stubs/server) that computes every answer from the request and stubs/server/library.json and
 * signs like the real one. Reading is real work; sign-in and billing are plain stand-ins that
 * answer unpaid: trial grants only, gifts refused, no receipt accepted unless the store stand-in
 * signed it, which it does only when a test made it paid. It prints what it refuses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer implements HttpHandler {
    private static final String RUNNING = "standin.server.running";
    private static final List<String> CACHED = Arrays.asList("state", "index", "page", "pages", "poem", "narration");
    private static final String ICON_PREFIX = "https://icons.example/__app/saadi/app-icons/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StandInServer instance;

    public final JSONObject library;
    private final PrivateKey signingKey;
    private final PublicKey verifyKey;
    private final PublicKey storeKey;
    private final HttpServer[] servers;
    /** Device hash to the end of its paid period, in seconds; only valid store receipts and tests set it. */
    public final Map<String, Long> paidUntil = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JSONObject>> fortunes = new ConcurrentHashMap<>();
    private final Map<String, String> phoneSessions = new ConcurrentHashMap<>();
    private final Map<String, String> recoveryKeys = new ConcurrentHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> threads = new ConcurrentHashMap<>();
    private final AtomicLong sessionIds = new AtomicLong();
    /** Poet sessions numbered at or below this are refused as session_required. */
    public volatile long revokedSessions;
    public volatile String lastOtpCode = "";

    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String code) { super(code); this.status = status; }
    }

    /** Refuses every poet session issued so far, as an expired or restarted server would. */
    public void revokeSessions() {
        revokedSessions = sessionIds.get();
    }

    /** Starts the stand-in once per class loader; a copy left by another loader is stopped first. */
    public static synchronized StandInServer start() throws Exception {
        if (instance != null) return instance;
        Object previous = System.getProperties().get(RUNNING);
        if (previous instanceof HttpServer[]) for (HttpServer server : (HttpServer[]) previous) server.stop(0);
        instance = new StandInServer();
        System.getProperties().put(RUNNING, instance.servers);
        return instance;
    }

    private StandInServer() throws Exception {
        Path dir = Paths.get(System.getProperty("standin.dir", "stubs/server"));
        library = new JSONObject(Files.readString(dir.resolve("library.json")));
        KeyFactory ed = KeyFactory.getInstance("Ed25519");
        signingKey = ed.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(Files.readString(dir.resolve("signing-key.txt")).trim())));
        JSONObject config = new JSONObject(Files.readString(Paths.get("src/main/assets/billing/trial-config.json")));
        verifyKey = ed.generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(config.getString("public_key"))));
        JSONObject store = new JSONObject(Files.readString(Paths.get("src/main/assets/billing/bazaar-config.json")));
        storeKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(store.getString("public_key"))));
        SSLContext tls = tls();
        int port = URI.create(config.getString("endpoint")).getPort();
        // The API on the configured port; the icons' host on 443 when this machine lets it bind there.
        int[] ports = {port, 443};
        HttpServer[] started = new HttpServer[2];
        int count = 0;
        for (int each : ports) {
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", each), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", this);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                started[count++] = server;
            } catch (java.net.BindException busy) {
                if (each == port) throw busy;
                System.out.println("[stand-in] icons host not served: port 443 is not free");
            }
        }
        servers = Arrays.copyOf(started, count);
    }

    /** The server's TLS key and certificate, the one that the app pins. */
    public static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(Paths.get(System.getProperty("standin.dir", "stubs/server"), "server.p12").toFile())) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }

    @Override
    public void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/health")) {
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/__app/saadi/app-icons/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", icon(path));
            } else {
                if (!"POST".equals(exchange.getRequestMethod())) throw new Refusal(405, "invalid_request");
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (path.equals("/v1/poet/narration/file")) {
                    JSONObject narration = poet("narration", body);
                    send(exchange, 200, "audio/mpeg", audio(narration.getString("cache_key")));
                } else {
                    JSONObject reply = path.startsWith("/v1/poet/") ? poet(path.substring(9), body) : account(path, body);
                    send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception error) {
            int status = error instanceof Refusal ? ((Refusal) error).status : 500;
            String code = error instanceof Refusal ? error.getMessage() : "server_error";
            System.out.println("[stand-in] refused " + path + ": " + code + (status == 500 ? " (" + error + ")" : ""));
            try {
                send(exchange, status, "application/json", new JSONObject().put("error", code).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    // ---- reading: /v1/poet/<name> ----

    private JSONObject poet(String name, JSONObject body) throws Exception {
        String device = body.optString("device_id");
        if (!"com.example.poetapp".equals(body.optString("package")) || !device.matches("[0-9a-f]{64}") || body.optString("nonce").length() < 16) {
            throw new Refusal(400, "invalid_request");
        }
        long now = now();
        if (name.equals("session")) {
            return sign(new JSONObject().put("package", "com.example.poetapp").put("device_id", device)
                    .put("nonce", body.getString("nonce")).put("kind", "poet_session").put("sid", sessionIds.incrementAndGet())
                    .put("server_time", now).put("expires_at", now + 900));
        }
        checkSession(body, device, now);
        boolean premium = paidUntil.getOrDefault(device, 0L) > now;
        JSONObject value;
        switch (name) {
            case "state": {
                JSONArray catalogue = new JSONArray();
                for (int index = 0; index < collections().length(); index++) {
                    JSONObject item = collections().getJSONObject(index);
                    catalogue.put(new JSONObject().put("collection", item.getString("collection"))
                            .put("title", item.getString("title")).put("pages", item.getInt("pages")));
                }
                value = new JSONObject().put("premium", premium).put("remaining", remaining(device, premium)).put("catalogue", catalogue);
                break;
            }
            case "index": {
                JSONObject collection = collection(body.optString("collection"));
                JSONArray pages = new JSONArray();
                for (int page = 0; page < collection.getInt("pages"); page++) {
                    pages.put(new JSONObject().put("page", page).put("title", pageTitle(page))
                            .put("poem_id", poemId(collection, page)).put("locked", page >= 2 && !premium));
                }
                value = new JSONObject().put("collection", collection.getString("collection"))
                        .put("title", collection.getString("title")).put("total", pages.length()).put("pages", pages);
                break;
            }
            case "page": {
                JSONObject collection = collection(body.optString("collection"));
                int page = pageNumber(collection, body.optInt("page", -1));
                if (page >= 2 && !premium) throw new Refusal(403, "subscription_required");
                value = page(collection, page);
                break;
            }
            case "pages": {
                JSONObject collection = collection(body.optString("collection"));
                int start = body.optInt("start", -1);
                int count = body.optInt("count", 8);
                if (start < 0 || count < 1 || count > 12) throw new Refusal(400, "invalid_request");
                JSONArray pages = new JSONArray();
                for (int page = start; page < Math.min(collection.getInt("pages"), start + count); page++) {
                    pages.put(page >= 2 && !premium ? new JSONObject().put("page", page).put("locked", true) : page(collection, page));
                }
                value = new JSONObject().put("collection", collection.getString("collection")).put("start", start)
                        .put("total", collection.getInt("pages")).put("pages", pages);
                break;
            }
            case "poem": {
                int poemId = body.optInt("poem_id", -1);
                int index = poemId / 1000 - 1;
                if (index < 0 || index >= collections().length()) throw new Refusal(404, "invalid_request");
                JSONObject collection = collections().getJSONObject(index);
                int page = pageNumber(collection, poemId % 1000);
                if (page >= 2 && !premium) throw new Refusal(403, "subscription_required");
                value = page(collection, page);
                break;
            }
            case "fortune":
                value = fortune(device, body.optString("request_id", ""), premium);
                break;
            case "narrators":
                value = new JSONObject().put("narrators", library.getJSONArray("readers"));
                break;
            case "updates": {
                JSONObject release = library.getJSONObject("releases").optJSONObject(body.optString("store"));
                if (release == null) throw new Refusal(404, "invalid_request");
                value = new JSONObject(release.toString()).put("store", body.optString("store"))
                        .put("update_available", body.optInt("installed_version") < release.getInt("version_code"));
                break;
            }
            case "narration":
                value = narration(body, premium);
                break;
            default:
                throw new Refusal(404, "invalid_request");
        }
        if (body.optBoolean("offline_cache") && CACHED.contains(name)) {
            long expires = premium ? paidUntil.get(device) : now + 30L * 86400;
            value.put("_offline", sign(new JSONObject().put("kind", "poet_offline_v1").put("package", "com.example.versereader")
                    .put("device_id", device).put("resource", resource(name, body)).put("nonce", body.getString("nonce"))
                    .put("server_time", now).put("expires_at", expires).put("premium", premium)
                    .put("value", new JSONObject(value.toString()))));
        }
        return value;
    }

    private void checkSession(JSONObject body, String device, long now) throws Exception {
        try {
            JSONObject session = verify(body.getJSONObject("session"));
            if ("poet_session".equals(session.getString("kind")) && device.equals(session.getString("device_id"))
                    && session.getLong("expires_at") > now && session.getLong("sid") > revokedSessions) {
                return;
            }
        } catch (Exception invalid) {
            // falls through to the refusal
        }
        throw new Refusal(401, "session_required");
    }

    private JSONArray collections() throws Exception {
        return library.getJSONArray("collections");
    }

    private JSONObject collection(String name) throws Exception {
        for (int index = 0; index < collections().length(); index++) {
            if (collections().getJSONObject(index).getString("collection").equals(name)) return collections().getJSONObject(index);
        }
        throw new Refusal(404, "invalid_request");
    }

    private static int pageNumber(JSONObject collection, int page) throws Exception {
        if (page < 0 || page >= collection.getInt("pages")) throw new Refusal(404, "invalid_request");
        return page;
    }

    private int poemId(JSONObject collection, int page) throws Exception {
        for (int index = 0; index < collections().length(); index++) {
            if (collections().getJSONObject(index) == collection) return (index + 1) * 1000 + page;
        }
        return -1;
    }

    private static String pageTitle(int page) {
        return "صفحهٔ " + (page + 1);
    }

    private JSONObject page(JSONObject collection, int page) throws Exception {
        JSONArray source = library.getJSONArray("verses");
        JSONArray verses = new JSONArray();
        int poemId = poemId(collection, page);
        for (int line = 0; line < 4; line++) verses.put(source.getString((poemId + page * 3 + line) % source.length()));
        return new JSONObject().put("collection", collection.getString("collection")).put("page", page)
                .put("title", pageTitle(page)).put("poem_id", poemId).put("verses", verses);
    }

    private int remaining(String device, boolean premium) throws Exception {
        int used = fortunes.getOrDefault(device, Map.of()).size();
        return premium ? library.getInt("free_fortunes") : Math.max(0, library.getInt("free_fortunes") - used);
    }

    private JSONObject fortune(String device, String requestId, boolean premium) throws Exception {
        if (requestId.isEmpty()) requestId = randomToken(12);
        if (!requestId.matches("[A-Za-z0-9_-]{1,64}")) throw new Refusal(400, "invalid_request");
        Map<String, JSONObject> given = fortunes.computeIfAbsent(device, key -> new ConcurrentHashMap<>());
        synchronized (given) {
            JSONObject earlier = given.get(requestId);
            if (earlier != null) return new JSONObject(earlier.toString());
            if (!premium && remaining(device, false) == 0) throw new Refusal(403, "subscription_required");
            byte[] hash = sha256((device + "|" + requestId).getBytes(StandardCharsets.UTF_8));
            JSONObject collection = collections().getJSONObject((hash[0] & 0xff) % collections().length());
            JSONArray notes = library.getJSONArray("fortune_notes");
            JSONObject fortune = page(collection, (hash[1] & 0xff) % collection.getInt("pages"))
                    .put("request_id", requestId).put("interpretation", notes.getString((hash[2] & 0xff) % notes.length()));
            given.put(requestId, fortune);
            return new JSONObject(fortune.toString()).put("remaining", remaining(device, premium));
        }
    }

    private JSONObject narration(JSONObject body, boolean premium) throws Exception {
        JSONObject collection = collection(body.optString("collection"));
        int page = pageNumber(collection, body.optInt("page", -1));
        String part = body.optString("part", "poem");
        String reader = body.optString("reader", "reader_one");
        if (!"page".equals(body.optString("mode")) || !Arrays.asList("poem", "meaning").contains(part)) throw new Refusal(400, "invalid_request");
        JSONObject narrator = null;
        JSONArray readers = library.getJSONArray("readers");
        for (int index = 0; index < readers.length(); index++) {
            if (readers.getJSONObject(index).getString("reader").equals(reader)) narrator = readers.getJSONObject(index);
        }
        if (narrator == null || !narrator.getJSONArray("collections").toString().contains("\"" + collection.getString("collection") + "\"")
                || page >= narrator.getInt("pages")) {
            throw new Refusal(404, "reader_unavailable");
        }
        if (page >= 2 && !premium) throw new Refusal(403, "subscription_required");
        String key = hex(sha256(("narration|" + collection.getString("collection") + "|" + page + "|" + part + "|" + reader)
                .getBytes(StandardCharsets.UTF_8)));
        byte[] audio = audio(key);
        JSONArray cues = new JSONArray();
        for (int verse = 0; verse < 4; verse++) cues.put(new JSONObject().put("verse", verse).put("start", verse * 1.5).put("end", verse * 1.5 + 1.5));
        return new JSONObject().put("ready", true).put("cache_key", key).put("sha256", hex(sha256(audio)))
                .put("bytes", audio.length).put("word_timing", "asr_aligned_approximate").put("verse_cues", cues).put("word_cues", new JSONArray());
    }

    /** A plain placeholder sound: an ID3 tag naming the key, then silent MPEG-1 Layer III frames. */
    private static byte[] audio(String key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] title = ("\0" + key).getBytes(StandardCharsets.ISO_8859_1);
        int tagSize = 10 + title.length;
        out.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (tagSize >> 7), (byte) (tagSize & 0x7f)});
        out.writeBytes(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, (byte) title.length, 0, 0});
        out.writeBytes(title);
        for (int frame = 0; frame < 6; frame++) {
            byte[] data = new byte[417];
            data[0] = (byte) 0xFF;
            data[1] = (byte) 0xFB;
            data[2] = (byte) 0x90;
            data[3] = (byte) 0x64;
            out.writeBytes(data);
        }
        return out.toByteArray();
    }

    static String resource(String action, JSONObject request) throws Exception {
        switch (action) {
            case "state": return "state";
            case "index": return "index|" + request.optString("collection");
            case "pages": return "pages|" + request.optString("collection") + "|" + request.optInt("start", -1) + "|" + request.optInt("count", 8);
            case "page": return "page|" + request.optString("collection") + "|" + request.optInt("page", -1);
            case "poem": return "poem|" + request.optInt("poem_id", -1);
            default: return "narration|" + resource(request.optString("mode"), request) + "|" + request.optString("part", "poem")
                    + "|" + request.optString("reader", "reader_one");
        }
    }

    // ---- accounts and billing ----

    private JSONObject account(String path, JSONObject body) throws Exception {
        String device = body.optString("device_id");
        if (body.optString("package").isEmpty() || !device.matches("[0-9a-f]{64}") || body.optString("nonce").isEmpty()) {
            throw new Refusal(400, "invalid_request");
        }
        long now = now();
        JSONObject reply = new JSONObject().put("package", body.getString("package")).put("device_id", device)
                .put("nonce", body.getString("nonce")).put("server_time", now);
        String session = body.optString("session");
        String phone = phoneSessions.get(session);
        boolean myket = path.startsWith("/v1/myket/");
        switch (myket ? path.replace("/v1/myket/", "/v1/") : path) {
            case "/v1/trial/restore":
            case "/v1/account/restore":
                grant(reply, device, now);
                break;
            case "/v1/gifts/redeem":
                throw new Refusal(400, "gift_invalid");
            case "/v1/account/contact/start":
                phoneSession(reply, phone(body), now);
                break;
            case "/v1/account/otp/start": {
                String challenge = randomToken(24);
                String code = String.format("%06d", RANDOM.nextInt(1_000_000));
                challenges.put(challenge, phone(body) + "|" + code);
                lastOtpCode = code;
                System.out.println("[stand-in] SMS to " + phone(body) + ": code " + code);
                reply.put("kind", "otp_challenge").put("challenge", challenge).put("expires_at", now + 300);
                break;
            }
            case "/v1/account/otp/verify": {
                String expected = challenges.get(body.optString("challenge"));
                if (expected == null || !expected.equals(phone(body) + "|" + body.optString("code"))) throw new Refusal(400, "otp_invalid");
                challenges.remove(body.optString("challenge"));
                phoneSession(reply, phone(body), now);
                break;
            }
            case "/v1/account/recovery": {
                String owner = recoveryKeys.get(body.optString("recovery_key"));
                if (owner == null) throw new Refusal(400, "recovery_invalid");
                phoneSession(reply, owner, now);
                break;
            }
            case "/v1/account/logout":
                phoneSessions.remove(session);
                reply.put("kind", "phone_logout");
                break;
            case "/v1/account/content":
                content(reply, phone, now);
                break;
            case "/v1/account/subscription-visit":
                reply.put("kind", "subscription_visit").put("visit_id", randomToken(12)).put("premium", paidUntil.getOrDefault(device, 0L) > now);
                break;
            case "/v1/account/support/sync":
            case "/v1/account/support/send":
                reply.put("kind", "support_conversation").put("messages", support(phone, path.endsWith("/send") ? body.optString("text") : null, now));
                break;
            case "/v1/web/billing/intent": {
                if (phone == null) throw new Refusal(401, "login_required");
                String order = randomToken(16);
                reply.put("kind", "purchase_intent").put("payment_store", "web").put("period_days", 30).put("sku", "02")
                        .put("checkout_url", "https://poetry.example/poets/saadi/checkout/?order=" + order).put("payload", order);
                break;
            }
            case "/v1/billing/intent":
            case "/v1/billing/restore-intent":
                reply.put("kind", path.endsWith("/restore-intent") ? "restore_intent" : "purchase_intent")
                        .put("payment_store", myket ? "myket" : "bazaar").put("period_days", 30).put("sku", "02").put("payload", randomToken(16));
                if (myket) reply.put("product_sku", "myket_30d");
                break;
            case "/v1/billing/verify":
            case "/v1/billing/restore":
                acceptReceipt(body, device, myket ? "myket_30d" : "02", now);
                grant(reply, device, now);
                break;
            default:
                throw new Refusal(404, "invalid_request");
        }
        return sign(reply);
    }

    private void grant(JSONObject reply, String device, long now) throws Exception {
        long until = paidUntil.getOrDefault(device, 0L);
        if (until > now) {
            reply.put("kind", "subscription").put("status", "active").put("started_at", Math.max(0, until - 30L * 86400))
                    .put("expires_at", until).put("verified_until", now + 60).put("period_days", 30).put("sku", "02");
        } else {
            reply.put("kind", "trial").put("status", "expired").put("started_at", now).put("expires_at", now);
        }
    }

    /** Accepts only purchase data signed with the store's key, for this package and product. */
    private void acceptReceipt(JSONObject body, String device, String product, long now) throws Exception {
        try {
            String receipt = body.getString("receipt");
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(storeKey);
            verifier.update(receipt.getBytes(StandardCharsets.UTF_8));
            JSONObject data = new JSONObject(receipt);
            if (verifier.verify(Base64.getDecoder().decode(body.getString("signature")))
                    && data.getString("packageName").equals(body.getString("package")) && data.getString("productId").equals(product)
                    && data.optInt("purchaseState") == 0 && data.getLong("purchaseTime") / 1000 + 30L * 86400 > now) {
                paidUntil.put(device, data.getLong("purchaseTime") / 1000 + 30L * 86400);
                return;
            }
        } catch (Exception invalid) {
            // falls through to the refusal
        }
        throw new Refusal(400, "receipt_invalid");
    }

    private static String phone(JSONObject body) throws Exception {
        StringBuilder digits = new StringBuilder();
        for (char c : body.optString("phone").toCharArray()) {
            if (c >= '۰' && c <= '۹') digits.append((char) ('0' + c - '۰'));
            else if (c >= '٠' && c <= '٩') digits.append((char) ('0' + c - '٠'));
            else if (c == '+' || (c >= '0' && c <= '9')) digits.append(c);
            else if (c != ' ' && c != '-') throw new Refusal(400, "invalid_phone");
        }
        String phone = digits.toString().replaceFirst("^(\\+98|0098)", "0");
        if (!phone.matches("09[0-9]{9}")) throw new Refusal(400, "invalid_phone");
        return phone;
    }

    private void phoneSession(JSONObject reply, String phone, long now) throws Exception {
        String session = randomToken(36);
        phoneSessions.put(session, phone);
        String recovery = null;
        for (Map.Entry<String, String> entry : recoveryKeys.entrySet()) if (entry.getValue().equals(phone)) recovery = entry.getKey();
        if (recovery == null) {
            recovery = randomToken(32);
            recoveryKeys.put(recovery, phone);
        }
        reply.put("kind", "phone_session").put("session", session).put("expires_at", now + 30L * 86400)
                .put("phone_hint", phone.substring(0, 4) + "***" + phone.substring(8)).put("recovery_key", recovery);
    }

    private void content(JSONObject reply, String phone, long now) throws Exception {
        JSONObject icons = new JSONObject();
        JSONArray names = library.getJSONArray("icons");
        for (int index = 0; index < names.length(); index++) {
            icons.put(names.getString(index), ICON_PREFIX + hex(sha256(names.getString(index).getBytes(StandardCharsets.UTF_8))).substring(0, 32) + ".png");
        }
        JSONArray notices = new JSONArray();
        JSONArray source = library.getJSONArray("notices");
        for (int index = 0; index < source.length(); index++) {
            JSONObject notice = new JSONObject(source.getJSONObject(index).toString());
            notices.put(notice.put("id", hex(sha256(notice.getString("title").getBytes(StandardCharsets.UTF_8))).substring(0, 32))
                    .put("starts_at", now - 60).put("expires_at", now + notice.getLong("days") * 86400));
        }
        reply.put("kind", "app_content").put("content", new JSONObject().put("texts", new JSONObject()).put("icons", icons)
                .put("notices", notices).put("releases", library.getJSONObject("releases")));
        JSONArray thread = phone == null ? null : threads.get(phone);
        if (thread != null && thread.length() > 0) {
            JSONObject last = thread.getJSONObject(thread.length() - 1);
            if ("support".equals(last.getString("from"))) reply.put("support_reply", new JSONObject().put("id", last.getLong("id")).put("body", last.getString("text")));
        }
    }

    private JSONArray support(String phone, String text, long now) throws Exception {
        if (phone == null) throw new Refusal(401, "login_required");
        JSONArray thread = threads.computeIfAbsent(phone, key -> new JSONArray());
        synchronized (thread) {
            if (text != null) {
                if (text.trim().isEmpty() || text.length() > 2000) throw new Refusal(400, "invalid_request");
                thread.put(new JSONObject().put("id", thread.length() + 1).put("from", "user").put("text", text.trim()).put("time", now));
                thread.put(new JSONObject().put("id", thread.length() + 1).put("from", "support")
                        .put("text", "پیامت رسید؛ پشتیبانی نمونه به‌زودی پاسخ می‌دهد.").put("time", now));
            }
            return new JSONArray(thread.toString());
        }
    }

    /** A small solid PNG whose colour comes from the requested name. */
    private static byte[] icon(String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.matches("[a-f0-9]{32}\\.png")) throw new Refusal(404, "invalid_request");
        byte[] colour = sha256(name.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int row = 0; row < 16; row++) {
            raw.write(0);
            for (int column = 0; column < 16; column++) raw.write(colour, 0, 3);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] compressed = new byte[4096];
        int length = deflater.deflate(compressed);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", Arrays.copyOf(compressed, length));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.writeBytes(name);
        out.writeBytes(data);
        long sum = crc.getValue();
        out.writeBytes(new byte[]{(byte) (sum >> 24), (byte) (sum >> 16), (byte) (sum >> 8), (byte) sum});
    }

    // ---- signing and helpers ----

    public JSONObject sign(JSONObject payload) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(signingKey);
        signer.update(bytes);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return new JSONObject().put("payload", encoder.encodeToString(bytes)).put("signature", encoder.encodeToString(signer.sign()));
    }

    private JSONObject verify(JSONObject signed) throws Exception {
        byte[] payload = Base64.getUrlDecoder().decode(signed.getString("payload"));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(verifyKey);
        verifier.update(payload);
        if (!verifier.verify(Base64.getUrlDecoder().decode(signed.getString("signature")))) throw new SecurityException("signature");
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String randomToken(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format("%02x", item & 0xff));
        return text.toString();
    }
}
