/*
 * STAND-IN, not the real service: a small in-memory server for the sign-in HTTP API that the
 * request classes call at ApiProperties.getBaseUrl, for the tests and the README example. It keeps
 * devices, users, tokens and accounts in memory and computes every answer from the request. A renewal
 * retires the token that it replaces.
 *
 * In-process: SignInApiStandIn.start(0, lifetimeSeconds) on a free loopback port.
 * By itself:  java stubs/SignInApiStandIn.java <port> [tokenLifetimeSeconds]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignInApiStandIn {
    private static final Pattern IDENTITY = Pattern.compile("\"identity\"\\s*:\\s*\"embryo:android-([^\"]+)\"");
    private static final Pattern ACCOUNTS_PATH = Pattern.compile("/users/([^/]+)/accounts");
    private static final Pattern SIGN_IN_CODES_PATH = Pattern.compile("/users/([^/]+)/apps/([^/]+)/sign-in-codes");

    private final HttpServer server;
    private final long tokenLifetimeSeconds;
    private final byte[] key = new byte[32];
    private final Map<String, String> userIdByDevice = new HashMap<>();
    private final Set<String> refusedDevices = new HashSet<>();
    /** token to {userId, expiresAt in unix seconds} */
    private final Map<String, String[]> tokens = new HashMap<>();
    /** userId to its {accountId, appId} pairs */
    private final Map<String, List<String[]>> accounts = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private int lastUserId = 0;

    private SignInApiStandIn(int port, long tokenLifetimeSeconds) throws IOException {
        this.tokenLifetimeSeconds = tokenLifetimeSeconds;
        new SecureRandom().nextBytes(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SignInApiStandIn start(int port, long tokenLifetimeSeconds) throws IOException {
        return new SignInApiStandIn(port, tokenLifetimeSeconds);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** From now on POST /tokens answers 403 for this device. */
    public synchronized void refuseDevice(String deviceId) {
        refusedDevices.add(deviceId);
    }

    /** Each request so far as "METHOD path". */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** HMAC-SHA256 of the text under this stand-in's key, in hex. */
    public String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher accountsPath = ACCOUNTS_PATH.matcher(path);
        Matcher signInCodesPath = SIGN_IN_CODES_PATH.matcher(path);

        if (method.equals("POST") && path.equals("/tokens")) {
            postTokens(exchange, authorization);
        } else if (method.equals("POST") && path.equals("/users")) {
            Matcher identity = IDENTITY.matcher(body);
            if (!identity.find()) {
                respond(exchange, 400, "{\"error\":\"no embryo identity\"}");
                return;
            }
            String userId = userIdByDevice.get(identity.group(1));
            if (userId == null) {
                userId = String.valueOf(++lastUserId);
                userIdByDevice.put(identity.group(1), userId);
            }
            respond(exchange, 200, "{\"userId\":" + userId + "}");
        } else if (accountsPath.matches()) {
            String userId = accountsPath.group(1);
            if (!isValidToken(bearerToken(authorization), userId)) {
                respond(exchange, 401, "{\"error\":\"bad token\"}");
            } else if (method.equals("GET")) {
                String appId = form(exchange.getRequestURI().getRawQuery()).get("appId");
                StringBuilder list = new StringBuilder();
                for (String[] account : accountsOf(userId)) {
                    if (account[1].equals(appId)) {
                        list.append(list.length() == 0 ? "" : ",").append("{\"accountId\":\"").append(account[0])
                                .append("\",\"appId\":\"").append(account[1]).append("\"}");
                    }
                }
                respond(exchange, 200, "{\"accounts\":[" + list + "]}");
            } else {
                String accountId = UUID.randomUUID().toString();
                accountsOf(userId).add(new String[] {accountId, form(body).get("appId")});
                respond(exchange, 200, "{\"accountId\":\"" + accountId + "\"}");
            }
        } else if (method.equals("POST") && signInCodesPath.matches()) {
            String userId = signInCodesPath.group(1), appId = signInCodesPath.group(2);
            if (!isValidToken(bearerToken(authorization), userId)) {
                respond(exchange, 401, "{\"error\":\"bad token\"}");
                return;
            }
            for (String[] account : accountsOf(userId)) {
                if (account[1].equals(appId)) {
                    String code = "{\"userId\":\"" + userId + "\",\"appId\":\"" + appId + "\",\"accountId\":\""
                            + account[0] + "\",\"issuedAt\":" + System.currentTimeMillis() / 1000 + "}";
                    respond(exchange, 200, "{\"signInCode\":\"" + code.replace("\"", "\\\"")
                            + "\",\"signature\":\"" + sign(code) + "\"}");
                    return;
                }
            }
            respond(exchange, 404, "{\"error\":\"no account for this app\"}");
        } else {
            respond(exchange, 404, "{\"error\":\"unknown path\"}");
        }
    }

    private void postTokens(HttpExchange exchange, String authorization) throws IOException {
        String userId = null;
        if (authorization != null && authorization.startsWith("embryo android-")) {
            String deviceId = authorization.substring("embryo android-".length());
            if (refusedDevices.contains(deviceId)) {
                respond(exchange, 403, "{\"error\":\"device refused\"}");
                return;
            }
            userId = userIdByDevice.get(deviceId);
        } else {
            String bearer = bearerToken(authorization);
            String[] token = tokens.get(bearer);
            if (token != null && isValidToken(bearer, token[0])) {
                userId = token[0];
                tokens.remove(bearer);
            }
        }
        if (userId == null) {
            respond(exchange, 401, "{\"error\":\"unknown device or token\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        long expiresAt = System.currentTimeMillis() / 1000 + tokenLifetimeSeconds;
        tokens.put(token, new String[] {userId, String.valueOf(expiresAt)});
        respond(exchange, 200, "{\"userId\":\"" + userId + "\",\"accessToken\":\"" + token + "\",\"expiresAt\":" + expiresAt + "}");
    }

    private boolean isValidToken(String token, String userId) {
        String[] known = token == null ? null : tokens.get(token);
        return known != null && known[0].equals(userId)
                && System.currentTimeMillis() < Long.parseLong(known[1]) * 1000;
    }

    private static String bearerToken(String authorization) {
        return authorization != null && authorization.toLowerCase().startsWith("bearer ")
                ? authorization.substring("bearer ".length()) : null;
    }

    private List<String[]> accountsOf(String userId) {
        return accounts.computeIfAbsent(userId, id -> new ArrayList<>());
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SignInApiStandIn standIn = start(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 3600);
        System.out.println("Sign-in API stand-in at " + standIn.getBaseUrl());
    }
}
