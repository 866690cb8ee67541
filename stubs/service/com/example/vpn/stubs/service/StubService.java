// Stand-in for the VPN service's backend API (the HTTP API behind API_BASE_URL) and, through
// Enrollment, its UDP enrollment service. In-memory state only; listens on loopback only.
package com.example.vpn.stubs.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.KeyPair;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubService {
    static final String CSRF_HEADER = "X-XSRF-TOKEN";
    static final String SESSION_COOKIE = "SESSION";
    static final String GOOGLE_CLIENT_ID = "100000000001-vpnstub.apps.googleusercontent.com";
    static final long TRIAL_BYTES = 1024L * 1024 * 1024;
    static final Duration TRIAL_TIME = Duration.ofHours(24);
    static final Duration CODE_TIME = Duration.ofMinutes(15);
    static final Duration ORDER_TIME = Duration.ofMinutes(30);
    static final int TRIAL_DEVICES = 1;
    static final int PAID_DEVICES = 5;
    static final String USDC = "0xaf88d065e77c8cC2239327C5EDb3A432268e5831";
    static final String USDT0 = "0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9";
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+");
    private static final Pattern DEVICE = Pattern.compile("/api/v1/devices/([0-9]+)");
    private static final Pattern CONNECTION = Pattern.compile("/api/v1/devices/([0-9]+)/connections/([a-z0-9-]{1,64})");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A request that ends with an HTTP error; the body carries the message. */
    static final class Failure extends RuntimeException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    static final class Code {
        final String value; final Instant expires; int attempts;
        Code(String value, Instant expires) { this.value = value; this.expires = expires; }
    }

    static final class Server {
        final String code, region, name, publicKey;
        Server(String code, String region, String name) {
            this.code = code; this.region = region; this.name = name;
            this.publicKey = new KeyPair().getPublicKey().toBase64();
        }
    }

    static final class Device {
        final long id; final String publicKey, name;
        final Map<String, Integer> hosts = new HashMap<>(); // server code -> host number of the address
        Device(long id, String publicKey, String name) { this.id = id; this.publicKey = publicKey; this.name = name; }
    }

    static final class Order {
        final String id, asset, recipient, requestId, priceUsd; final int days; final Instant expires;
        String status = "AWAITING_PAYMENT"; String transactionHash;
        Order(String asset, String requestId, JSONObject plan, Instant now) throws JSONException {
            this.id = UUID.randomUUID().toString(); this.asset = asset; this.requestId = requestId;
            this.priceUsd = plan.getString("priceUsd"); this.days = plan.getInt("durationDays");
            this.recipient = "0x" + hex(20); this.expires = now.plus(ORDER_TIME);
        }
    }

    static final class Account {
        final long id; final String email; String password; boolean verified;
        String googleSubject, googleEmail;
        Instant trialStarted, paidUntil, lastSample; long trialUsed;
        final String trialServer;
        final Map<String, long[]> traffic = new HashMap<>(); // month -> {uploaded, downloaded}
        final List<Device> devices = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        final List<JSONObject> tickets = new ArrayList<>();
        final Set<String> promos = new HashSet<>();
        Code emailCode;
        Account(long id, String email, String password, String trialServer) { this.id = id; this.email = email; this.password = password; this.trialServer = trialServer; }
    }

    static final class Promo {
        final int days, limit; int redeemed;
        Promo(int days, int limit) { this.days = days; this.limit = limit; }
    }

    static final class Challenge {
        final String mode, session; final Instant expires;
        Challenge(String mode, String session, Instant expires) { this.mode = mode; this.session = session; this.expires = expires; }
    }

    private final Map<String, Account> accounts = new HashMap<>(); // lower-case email -> account
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String> csrf = bounded(); // token -> session cookie it was issued to ("" for none)
    private final Map<String, Challenge> challenges = bounded();
    private final Map<String, Code> resetCodes = new HashMap<>();
    private final Map<String, Promo> promos = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Integer> nextHost = new HashMap<>(); // server code -> connections made
    private final List<Server> servers = new ArrayList<>();
    private final JSONObject plans;
    private JSONObject release;
    private Duration clockOffset = Duration.ZERO;
    private long nextId = 1;
    private final int port;
    private final ExecutorService executor;
    private final HttpServer route;
    private HttpServer direct;
    private final Enrollment enrollment;

    private StubService(int httpPort, int udpPort) throws Exception {
        servers.add(new Server("de-fra-1", "DE", "Frankfurt"));
        servers.add(new Server("nl-ams-1", "NL", "Amsterdam"));
        servers.add(new Server("fi-hel-1", "FI", "Helsinki"));
        plans = obj("plans", new JSONArray().put(obj("code", "month-1", "displayName", "1 month", "durationDays", 30, "priceUsd", "4.99")),
            "paymentsEnabled", true);
        release = new JSONObject(Files.readString(Path.of(System.getProperty("stub.release", "stubs/service/release.json"))));
        port = httpPort;
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-service");
            thread.setDaemon(true);
            return thread;
        });
        direct = listen("127.0.0.1");
        route = listen("127.0.0.2");
        enrollment = new Enrollment(udpPort);
    }

    /** Starts the HTTP API on 127.0.0.1 and 127.0.0.2 at httpPort and UDP enrollment on 127.0.0.1 at udpPort. */
    public static StubService start(int httpPort, int udpPort) throws Exception {
        return new StubService(httpPort, udpPort);
    }

    public synchronized void stop() {
        if (direct != null) direct.stop(0);
        direct = null;
        route.stop(0);
        enrollment.close();
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int http = Integer.getInteger("stub.http.port", 18080);
        int udp = Integer.getInteger("stub.udp.port", 18081);
        StubService service = start(http, udp);
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        System.out.println("Stub service: HTTP on 127.0.0.1:" + http + " and 127.0.0.2:" + http + ", UDP enrollment on 127.0.0.1:" + udp);
        Thread.currentThread().join();
    }

    // ---- Controls for tests (Java calls, no HTTP endpoint) ----

    /** Refuses (false) or again accepts (true) connections on 127.0.0.1; the 127.0.0.2 route stays up. */
    public synchronized void setDirectReachable(boolean reachable) throws IOException {
        if (reachable && direct == null) direct = listen("127.0.0.1");
        if (!reachable && direct != null) { direct.stop(0); direct = null; }
    }

    /** The last 8-digit code mailed to this address (verification or password reset), or null. */
    public synchronized String lastCode(String email) { return lastCodes.get(email.toLowerCase()); }

    public synchronized void markOrderPaid(String orderId) {
        for (Account account : accounts.values()) for (Order order : account.orders) {
            if (!order.id.equals(orderId)) continue;
            order.status = "PAID";
            order.transactionHash = "0x" + hex(32);
            extendAccess(account, order.days);
            return;
        }
        throw new IllegalArgumentException("no order " + orderId);
    }

    public synchronized void createPromo(String code, int days, int redemptions) { promos.put(code.toUpperCase(), new Promo(days, redemptions)); }

    /** Adds tunnel traffic of this account to the current month and to a running trial. */
    public synchronized void addTraffic(String email, long uploaded, long downloaded) {
        Account account = accounts.get(email.toLowerCase());
        long[] month = account.traffic.computeIfAbsent(month(), key -> new long[2]);
        month[0] += uploaded; month[1] += downloaded;
        account.lastSample = now();
        if (account.trialStarted != null) account.trialUsed += uploaded + downloaded;
    }

    /** Moves the stub's clock forward, e.g. past a trial's or an order's expiry. */
    public synchronized void advanceClock(Duration duration) { clockOffset = clockOffset.plus(duration); }

    public synchronized void setRelease(JSONObject value) { release = value; }

    // ---- HTTP ----

    private HttpServer listen(String address) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
        server.start();
        return server;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int status; Object body;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                Object result = handle(exchange, text);
                status = result == null ? 204 : 200;
                body = result;
            }
        } catch (Failure failure) {
            status = failure.status;
            body = error(status, failure.getMessage());
        } catch (JSONException | IllegalArgumentException failure) {
            status = 400;
            body = error(400, "Malformed request: " + failure.getMessage());
        } catch (Exception failure) {
            failure.printStackTrace();
            status = 500;
            body = error(500, "Internal error");
        }
        System.out.println("[stub] " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject error(int status, String message) {
        try { return obj("status", status, "message", message); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private Object handle(HttpExchange exchange, String text) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String session = cookie(exchange, SESSION_COOKIE);
        if (!method.equals("GET")) {
            String token = exchange.getRequestHeaders().getFirst(CSRF_HEADER);
            String boundTo = token == null ? null : csrf.remove(token);
            if (boundTo == null || !boundTo.equals(session == null ? "" : session)) throw new Failure(403, "Missing or invalid CSRF token");
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject json = type != null && type.startsWith("application/json") && !text.isBlank() ? new JSONObject(text) : new JSONObject();
        String route = method + " " + path;
        switch (route) {
            case "GET /actuator/health": return obj("status", "UP");
            case "GET /api/v1/app-release": return release;
            case "GET /api/v1/auth/csrf": {
                String token = hex(32);
                csrf.put(token, session == null ? "" : session);
                return obj("headerName", CSRF_HEADER, "token", token);
            }
            case "POST /api/v1/auth/register": return register(json.optString("email"), json.optString("password"));
            case "POST /api/v1/auth/login": {
                Map<String, String> form = form(text);
                Account account = accounts.get(form.getOrDefault("email", "").trim().toLowerCase());
                if (account == null || account.password == null || !account.password.equals(form.get("password"))) throw new Failure(401, "Incorrect email or password");
                return signIn(exchange, account);
            }
            case "POST /api/v1/auth/logout":
                if (session != null) sessions.remove(session);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0; HttpOnly");
                return null;
            case "POST /api/v1/auth/password/request": {
                Account account = accounts.get(json.getString("email").trim().toLowerCase());
                // The answer is the same whether or not the address has an account.
                if (account != null) resetCodes.put(account.email.toLowerCase(), mail(account.email, "Password reset code"));
                return null;
            }
            case "POST /api/v1/auth/password/reset": {
                String email = json.getString("email").trim().toLowerCase();
                Account account = accounts.get(email);
                checkPassword(json.getString("password"));
                if (account == null || !redeem(resetCodes.get(email), json.getString("code"))) throw new Failure(400, "The code is invalid or expired");
                resetCodes.remove(email);
                account.password = json.getString("password");
                sessions.values().removeIf(id -> id == account.id);
                return null;
            }
            case "GET /api/v1/auth/google/config": return obj("enabled", true, "clientId", GOOGLE_CLIENT_ID);
            case "POST /api/v1/auth/google/challenge": {
                String mode = json.getString("mode");
                if (!mode.equals("login") && !mode.equals("link")) throw new Failure(400, "Unknown mode");
                if (mode.equals("link")) account(session);
                byte[] nonce = new byte[32];
                RANDOM.nextBytes(nonce);
                String value = Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
                challenges.put(value, new Challenge(mode, session == null ? "" : session, now().plus(Duration.ofMinutes(10))));
                return obj("clientId", GOOGLE_CLIENT_ID, "nonce", value);
            }
            case "POST /api/v1/auth/google/login": return googleLogin(exchange, json.getString("idToken"), session);
            case "POST /api/v1/auth/google/link": return googleLink(json.getString("idToken"), session);
            case "GET /api/v1/auth/google/status": {
                Account account = account(session);
                return obj("linked", account.googleSubject != null, "email", account.googleEmail);
            }
            case "GET /api/v1/auth/me": return profile(account(session));
            case "GET /api/v1/auth/email": return obj("verified", account(session).verified, "deliveryEnabled", true);
            case "POST /api/v1/auth/email/request": {
                Account account = account(session);
                if (account.verified) throw new Failure(409, "The email is already verified");
                account.emailCode = mail(account.email, "Email verification code");
                return null;
            }
            case "POST /api/v1/auth/email/confirm": {
                Account account = account(session);
                if (!redeem(account.emailCode, json.getString("code"))) throw new Failure(400, "The code is invalid, expired or has no attempts left");
                account.emailCode = null;
                account.verified = true;
                return null;
            }
            case "POST /api/v1/promos/redeem": return redeemPromo(account(session), json.getString("code").trim());
            case "GET /api/v1/servers": {
                account(session);
                JSONArray list = new JSONArray();
                for (Server server : servers) list.put(obj("code", server.code, "region", server.region, "displayName", server.name));
                return list;
            }
            case "GET /api/v1/devices": {
                JSONArray list = new JSONArray();
                for (Device device : account(session).devices) list.put(obj("id", device.id, "publicKey", device.publicKey, "displayName", device.name, "state", "ACTIVE"));
                return list;
            }
            case "GET /api/v1/devices/limits": {
                Account account = account(session);
                return obj("maxDevices", maxDevices(account), "usedDevices", account.devices.size(), "paidMaxDevices", PAID_DEVICES);
            }
            case "POST /api/v1/devices": return registerDevice(account(session), json.getString("publicKey"), json.optString("displayName", ""));
            case "GET /api/v1/traffic": {
                Account account = account(session);
                long[] month = account.traffic.getOrDefault(month(), new long[2]);
                return obj("month", month(), "uploadedBytes", month[0], "downloadedBytes", month[1],
                    "lastSampleAt", account.lastSample == null ? null : account.lastSample.toString());
            }
            case "GET /api/v1/subscription": return subscription(account(session));
            case "GET /api/v1/plans": return plans;
            case "GET /api/v1/orders": {
                JSONArray list = new JSONArray();
                List<Order> orders = account(session).orders;
                for (int i = orders.size() - 1; i >= 0; i--) list.put(order(orders.get(i)));
                return list;
            }
            case "POST /api/v1/orders": return createOrder(account(session), json.getString("planCode"), json.getString("asset"), json.getString("requestId"));
            case "GET /api/v1/payment-support": {
                JSONArray list = new JSONArray();
                List<JSONObject> tickets = account(session).tickets;
                for (int i = tickets.size() - 1; i >= 0; i--) list.put(tickets.get(i));
                return list;
            }
            case "POST /api/v1/payment-support": return reportPayment(account(session), json);
            default:
        }
        Matcher device = DEVICE.matcher(path);
        if (method.equals("DELETE") && device.matches()) {
            Account account = account(session);
            if (!account.devices.removeIf(item -> item.id == Long.parseLong(device.group(1)))) throw new Failure(404, "No such device");
            return null;
        }
        Matcher connection = CONNECTION.matcher(path);
        if (method.equals("PUT") && connection.matches()) return connect(account(session), Long.parseLong(connection.group(1)), connection.group(2));
        throw new Failure(404, "Not found: " + method + " " + path);
    }

    // ---- Accounts ----

    private Object register(String email, String password) throws Exception {
        email = email.trim();
        if (email.length() > 254 || !EMAIL.matcher(email).matches()) throw new Failure(400, "Enter a valid email address");
        checkPassword(password);
        if (accounts.containsKey(email.toLowerCase())) throw new Failure(409, "This email is already registered");
        Account account = new Account(nextId++, email, password, servers.get(0).code);
        accounts.put(email.toLowerCase(), account);
        return profile(account);
    }

    private static void checkPassword(String password) {
        int bytes = password.getBytes(StandardCharsets.UTF_8).length;
        if (password.length() < 12 || bytes > 72) throw new Failure(400, "Passwords need at least 12 characters and at most 72 UTF-8 bytes");
    }

    private Object signIn(HttpExchange exchange, Account account) throws JSONException {
        String session = hex(32);
        sessions.put(session, account.id);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; Max-Age=2592000; HttpOnly; SameSite=Lax");
        return profile(account);
    }

    private Account account(String session) {
        Long id = session == null ? null : sessions.get(session);
        if (id != null) for (Account account : accounts.values()) if (account.id == id) return account;
        throw new Failure(401, "Your session has ended");
    }

    private static JSONObject profile(Account account) throws JSONException { return obj("id", account.id, "email", account.email); }

    private Code mail(String to, String subject) {
        String value = String.format("%08d", RANDOM.nextInt(100_000_000));
        lastCodes.put(to.toLowerCase(), value);
        System.out.println("[stub-mail] To: " + to + "\n[stub-mail] Subject: " + subject
            + "\n[stub-mail] Your code is " + value + ". It expires in 15 minutes.");
        return new Code(value, now().plus(CODE_TIME));
    }

    /** A code is good for five attempts until it expires. */
    private boolean redeem(Code code, String value) {
        if (code == null || !now().isBefore(code.expires) || code.attempts >= 5) return false;
        code.attempts++;
        return code.value.equals(value);
    }

    // ---- Google ----

    /** Reads the ID token's payload and checks it against a challenge this stub issued for mode. */
    private JSONObject googleToken(String token, String mode, String session) throws Exception {
        String[] parts = token.split("\\.");
        if (parts.length != 3) throw new Failure(400, "Malformed ID token");
        // Only the middle (payload) part of the token is Base64url-decoded; the header and
        // signature parts are never checked, and neither is the exp claim. A Google-issued ID
        // token is a signed JWT that Google's verifiers accept only with a valid signature and an
        // unexpired exp, but here any three-part token whose payload carries a known nonce and the
        // expected aud, iss, sub and email passes.
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        Challenge challenge = challenges.remove(payload.optString("nonce"));
        if (challenge == null || !challenge.mode.equals(mode) || !now().isBefore(challenge.expires)
            || !challenge.session.equals(session == null ? "" : session)) throw new Failure(400, "Unknown or expired nonce");
        if (!GOOGLE_CLIENT_ID.equals(payload.optString("aud")) || !payload.optString("iss").equals("https://accounts.google.com")
            || payload.optString("sub").isEmpty() || !EMAIL.matcher(payload.optString("email")).matches()) throw new Failure(400, "ID token rejected");
        return payload;
    }

    private Object googleLogin(HttpExchange exchange, String token, String session) throws Exception {
        JSONObject payload = googleToken(token, "login", session);
        String subject = payload.getString("sub");
        for (Account account : accounts.values()) if (subject.equals(account.googleSubject)) return signIn(exchange, account);
        String email = payload.getString("email");
        if (accounts.containsKey(email.toLowerCase())) throw new Failure(409, "An account with this email already exists; sign in with the password and link Google");
        Account account = new Account(nextId++, email, null, servers.get(0).code);
        account.verified = true;
        account.googleSubject = subject;
        account.googleEmail = email;
        accounts.put(email.toLowerCase(), account);
        return signIn(exchange, account);
    }

    private Object googleLink(String token, String session) throws Exception {
        Account account = account(session);
        JSONObject payload = googleToken(token, "link", session);
        String subject = payload.getString("sub");
        for (Account other : accounts.values()) if (subject.equals(other.googleSubject) && other != account) throw new Failure(409, "This Google account is linked to another profile");
        if (account.googleSubject != null && !account.googleSubject.equals(subject)) throw new Failure(409, "This profile is linked to another Google account");
        account.googleSubject = subject;
        account.googleEmail = payload.getString("email");
        return null;
    }

    // ---- Devices and connections ----

    private int maxDevices(Account account) { return paid(account) ? PAID_DEVICES : TRIAL_DEVICES; }

    private boolean paid(Account account) { return account.paidUntil != null && now().isBefore(account.paidUntil); }

    private Object registerDevice(Account account, String publicKey, String name) throws Exception {
        byte[] key;
        try { key = Base64.getDecoder().decode(publicKey); } catch (IllegalArgumentException e) { key = new byte[0]; }
        if (key.length != 32 || name.length() > 120) throw new Failure(400, "Invalid device key or name");
        for (Account other : accounts.values()) for (Device device : other.devices) {
            if (device.publicKey.equals(publicKey)) throw new Failure(409, "This key is already registered");
        }
        if (account.devices.size() >= maxDevices(account)) throw new Failure(422, "Device limit reached");
        Device device = new Device(nextId++, publicKey, name);
        account.devices.add(device);
        return obj("id", device.id, "publicKey", publicKey, "displayName", name, "state", "ACTIVE");
    }

    private Object connect(Account account, long deviceId, String serverCode) throws Exception {
        Device device = account.devices.stream().filter(item -> item.id == deviceId).findFirst().orElseThrow(() -> new Failure(404, "No such device"));
        Server server = servers.stream().filter(item -> item.code.equals(serverCode)).findFirst().orElseThrow(() -> new Failure(404, "No such server"));
        JSONObject subscription = subscription(account);
        String status = subscription.getString("status");
        String accessType;
        if (status.equals("ACTIVE")) accessType = "PAID";
        else if ((status.equals("TRIAL_AVAILABLE") || status.equals("TRIAL_ACTIVE")) && serverCode.equals(account.trialServer)) {
            accessType = "TRIAL";
            if (account.trialStarted == null) account.trialStarted = now();
        } else throw new Failure(403, "An active subscription is required to connect");
        Integer host = device.hosts.get(serverCode);
        if (host == null) {
            // Addresses are unique per server and never reused.
            host = nextHost.merge(serverCode, 1, Integer::sum) + 1;
            device.hosts.put(serverCode, host);
        }
        return obj("state", "ACTIVE",
            "ipv4Address", "10.8." + (host >> 8) + "." + (host & 255) + "/32",
            "ipv6Address", "fd00:8::" + Integer.toHexString(host) + "/128",
            "endpointHost", System.getProperty("stub.endpoint.host", "127.0.0.1"),
            "endpointPort", 51820 + servers.indexOf(server),
            "serverPublicKey", server.publicKey,
            "accessType", accessType);
    }

    // ---- Subscription, orders, promos, support ----

    private JSONObject subscription(Account account) throws JSONException {
        Instant now = now();
        String status; Instant expires = null; boolean allowed = false; boolean trial = false;
        if (paid(account)) { status = "ACTIVE"; expires = account.paidUntil; allowed = true; }
        else if (account.paidUntil != null) { status = "EXPIRED"; expires = account.paidUntil; }
        else if (!account.verified) status = "VERIFY_EMAIL";
        else {
            trial = true;
            if (account.trialStarted == null) { status = "TRIAL_AVAILABLE"; allowed = true; }
            else {
                expires = account.trialStarted.plus(TRIAL_TIME);
                if (account.trialUsed >= TRIAL_BYTES) status = "TRIAL_LIMIT_REACHED";
                else if (!now.isBefore(expires)) status = "TRIAL_EXPIRED";
                else { status = "TRIAL_ACTIVE"; allowed = true; }
            }
        }
        return obj("status", status, "expiresAt", expires == null ? null : expires.toString(), "serverTime", now.toString(),
            "accessAllowed", allowed,
            "trial", trial ? obj("trafficLimitBytes", TRIAL_BYTES, "usedBytes", account.trialUsed, "maxDevices", TRIAL_DEVICES, "serverCode", account.trialServer) : null);
    }

    private void extendAccess(Account account, int days) {
        Instant from = paid(account) ? account.paidUntil : now();
        account.paidUntil = from.plus(Duration.ofDays(days));
    }

    private JSONObject order(Order order) throws JSONException {
        if (order.status.equals("AWAITING_PAYMENT") && !now().isBefore(order.expires)) order.status = "EXPIRED";
        String contract = order.asset.equals("USDC") ? USDC : USDT0;
        String units = new BigDecimal(order.priceUsd).movePointRight(6).toBigIntegerExact().toString();
        return obj("id", order.id, "chainId", 42161, "asset", order.asset, "tokenContract", contract, "tokenDecimals", 6,
            "tokenAmount", order.priceUsd, "amountUnits", units, "priceUsd", order.priceUsd, "discountAmount", "0",
            "durationDays", order.days, "status", order.status, "recipientAddress", order.recipient,
            "expiresAt", order.expires.toString(), "serverTime", now().toString(), "paymentsEnabled", plans.getBoolean("paymentsEnabled"),
            "paymentNotice", "Send exactly this amount on Arbitrum One before the order expires.",
            "paymentUri", "ethereum:" + contract + "@42161/transfer?address=" + order.recipient + "&uint256=" + units,
            "transactionHash", order.transactionHash);
    }

    private Object createOrder(Account account, String planCode, String asset, String requestId) throws Exception {
        JSONObject plan = null;
        JSONArray list = plans.getJSONArray("plans");
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("code").equals(planCode)) plan = list.getJSONObject(i);
        if (plan == null || !(asset.equals("USDC") || asset.equals("USDT0")) || requestId.isBlank()) throw new Failure(400, "Unknown plan or asset");
        for (Order order : account.orders) {
            if (order.requestId.equals(requestId)) return order(order);
            if (order.asset.equals(asset) && order(order).getString("status").equals("AWAITING_PAYMENT")) throw new Failure(409, "An unpaid order already exists");
        }
        Order order = new Order(asset, requestId, plan, now());
        account.orders.add(order);
        return order(order);
    }

    private Object redeemPromo(Account account, String code) throws Exception {
        if (!code.matches("[A-Za-z0-9_-]{4,64}")) throw new Failure(400, "Promo codes need 4-64 Latin letters, digits, hyphens or underscores");
        String key = code.toUpperCase();
        Promo promo = promos.get(key);
        if (promo == null) throw new Failure(404, "Promo code not found");
        boolean already = account.promos.contains(key);
        if (!already) {
            if (promo.redeemed >= promo.limit) throw new Failure(409, "This promo code has reached its redemption limit");
            promo.redeemed++;
            account.promos.add(key);
            extendAccess(account, promo.days);
        }
        return obj("days", promo.days, "expiresAt", account.paidUntil.toString(), "alreadyApplied", already);
    }

    private Object reportPayment(Account account, JSONObject json) throws Exception {
        String orderId = json.getString("orderId");
        String reason = json.getString("reason");
        String hash = json.isNull("transactionHash") ? null : json.getString("transactionHash");
        String message = json.isNull("message") ? "" : json.getString("message");
        String reply = json.isNull("replyEmail") ? account.email : json.getString("replyEmail");
        if (account.orders.stream().noneMatch(order -> order.id.equals(orderId)) || !List.of("NOT_CREDITED", "WRONG_AMOUNT", "OTHER").contains(reason)
            || (hash != null && !hash.matches("0x[0-9a-fA-F]{64}")) || message.length() > 2000 || !EMAIL.matcher(reply).matches()) {
            throw new Failure(400, "Check the order, reason, transaction hash, message and reply address");
        }
        account.tickets.removeIf(ticket -> ticket.optString("orderId").equals(orderId));
        JSONObject ticket = obj("id", nextId++, "orderId", orderId, "reason", reason, "transactionHash", hash, "message", message,
            "replyEmail", reply, "status", "NEW", "createdAt", now().toString());
        account.tickets.add(ticket);
        return ticket;
    }

    // ---- Helpers ----

    private Instant now() { return Instant.now().plus(clockOffset).truncatedTo(ChronoUnit.MILLIS); }

    private String month() { return now().atZone(ZoneOffset.UTC).toString().substring(0, 7); }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    /** A JSON object from key, value pairs; a null value becomes JSON null. */
    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        return json;
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) return pair[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static <V> Map<String, V> bounded() {
        return new LinkedHashMap<>() {
            @Override protected boolean removeEldestEntry(Map.Entry<String, V> eldest) { return size() > 1000; }
        };
    }
}
