// Stand-in for the service's UDP enrollment endpoint (the service-route address lease that
// ServiceApiTunnel asks for): hello -> challenge with a cookie, enroll with that cookie -> lease.
package com.example.vpn.stubs.service;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

final class Enrollment {
    static final int LEASE_SECONDS = 300;
    private final DatagramSocket socket;
    private final byte[] secret = new byte[32];
    // Device key -> host number of its 10.67.0.x/32 lease; the oldest lease gives way when all are taken.
    private final Map<String, Integer> leases = new LinkedHashMap<>(16, 0.75f, true);

    Enrollment(int port) throws Exception {
        new SecureRandom().nextBytes(secret);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread thread = new Thread(this::serve, "stub-enrollment");
        thread.setDaemon(true);
        thread.start();
    }

    void close() { socket.close(); }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                JSONObject reply = answer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII), packet.getAddress());
                if (reply == null) continue;
                byte[] bytes = reply.toString().getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (Exception e) {
                System.out.println("[stub-udp] dropped: " + e);
            }
        }
    }

    /** The reply to one datagram, or null when it is not a well-formed request. */
    private synchronized JSONObject answer(String text, InetAddress from) throws Exception {
        JSONObject request = new JSONObject(text);
        String kind = request.optString("kind");
        String key = request.optString("key");
        String nonce = request.optString("nonce");
        if (request.optInt("v") != 1 || !nonce.matches("[0-9a-f]{32}") || !validKey(key)) return null;
        String cookie = cookie(key, nonce, from);
        System.out.println("[stub-udp] " + kind + " from " + from.getHostAddress());
        if (kind.equals("hello")) return StubService.obj("v", 1, "kind", "challenge", "nonce", nonce, "cookie", cookie);
        if (!kind.equals("enroll")) return null;
        if (!cookie.equals(request.optString("cookie"))) return StubService.obj("v", 1, "kind", "error", "nonce", nonce, "reason", "bad cookie");
        Integer host = leases.get(key);
        if (host == null) {
            host = leases.size() + 2;
            if (host > 254) {
                String oldest = leases.keySet().iterator().next();
                host = leases.remove(oldest);
            }
            leases.put(key, host);
        }
        return StubService.obj("v", 1, "kind", "lease", "nonce", nonce, "address", "10.67.0." + host + "/32", "seconds", LEASE_SECONDS);
    }

    private static boolean validKey(String key) {
        try {
            return Base64.getDecoder().decode(key).length == 32;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Binds the exchange to the key, the nonce and the sender, so only the asker can use it. */
    private String cookie(String key, String nonce, InetAddress from) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] digest = mac.doFinal((key + "|" + nonce + "|" + from.getHostAddress()).getBytes(StandardCharsets.US_ASCII));
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format("%02x", b & 255));
        return out.toString();
    }
}
