/*
 * Hosts a dedicated server through the relay with TunnelManager. The relay, a backend that lists
 * two relays, and the server are started once for the whole class. Joiner connects a websocket to
 * the relay with its own login and speaks the server's line protocol over binary frames. After
 * each test the host login is restored and the tunnel shut down, so every test begins hosting from
 * scratch. The tests check the registered session row, a separate stream for each joiner, and a
 * UDP forward round trip.
 */
package org.braretec.tunnelyrefab.tunnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.dedicated.DedicatedServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;
import stubs.relay.RelayServer;

/**
 * Hosting through the relay as TunnelManager does it (backend and relay in-process on free
 * ports): relay choice with failover, joiners on their own streams, the UDP forward.
 */
class TunnelRelayTest {
    private static BackendServer backend;
    private static RelayServer relay;
    private static DedicatedServer server;
    private static String hostToken;
    private static String hostId;
    private static String aliceToken;
    private static String bobToken;
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * The shared singleton; all tests host through it.
     */
    private final TunnelManager manager = TunnelManager.getInstance();

    @BeforeAll
    static void startAll() throws Exception {
        int backendPort;
        // The relay needs the backend URL and the backend needs the relay's port. A free port is
        // therefore reserved first by opening and closing a socket, and the backend binds it
        // afterwards.
        try (ServerSocket free = new ServerSocket(0)) {
            backendPort = free.getLocalPort();
        }
        relay = RelayServer.start(0, "http://127.0.0.1:" + backendPort, BackendServer.ANON_KEY);
        // "dead" points at port 1, where no relay listens, and "local" points at the in-process
        // relay. The first test expects the session on "local".
        backend = new BackendServer("dead|EU|ws://127.0.0.1:1,local|NA|ws://127.0.0.1:" + relay.getPort(), 3600);
        backend.start(backendPort);
        TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + backendPort);
        aliceToken = signUp("alice");
        bobToken = signUp("bob");
        // host signs up last, so the config holds the host's login and hostId is read from it.
        hostToken = signUp("host");
        hostId = TunnelConfig.getInstance().getSupabaseUserId();

        Properties properties = new Properties();
        // Port 0 lets the server pick a free port. max-players appears in the session row and motd
        // in the server's answers.
        properties.setProperty("server-port", "0");
        properties.setProperty("max-players", "5");
        properties.setProperty("motd", "Tunnel Test");
        server = new DedicatedServer(properties);
        server.start();
    }

    @AfterAll
    static void stopAll() {
        server.halt(true);
        relay.stop();
        backend.stop();
    }

    @AfterEach
    void stopTunnel() {
        // The host's token and id are put back before shutdown, so the tunnel is ended under the
        // account that registered it.
        TunnelConfig.getInstance().setUserJwtToken(hostToken);
        TunnelConfig.getInstance().setSupabaseUserId(hostId);
        manager.shutdownTunnel();
    }

    /**
     * A new account; the config then holds its login.
     */
    static String signUp(String name) {
        SupabaseClient.AuthResult result = new SupabaseClient()
                .signUp(name + "-" + UUID.randomUUID() + "@example.test", "password123", null);
        assertTrue(result.success, result.error);
        // The sign-up stored its login in the config; this returns that token.
        return TunnelConfig.getInstance().getUserJwtToken();
    }

    private JsonObject session() {
        return backend.rows("server_sessions").stream()
                .filter(r -> r.get("id").getAsString().equals(manager.getStatus().sessionId)).findFirst().orElseThrow();
    }

    /**
     * A joiner speaking the relay's protocol with its own login.
     */
    static class Joiner extends WebSocketListener {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        WebSocket ws;

        Joiner(String token, String sessionId) {
            ws = HTTP.newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + relay.getPort()).build(), this);
            // The join message is the first text frame; the relay answers it with a JSON text
            // message such as join_ok.
            ws.send("{\"type\":\"join\",\"token\":\"" + token + "\",\"session_id\":\"" + sessionId + "\"}");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // Text frames carry the relay's JSON control messages and binary frames carry the
            // server's bytes. A closing socket is queued as a marker, so a test can see the relay
            // hang up.
            received.add(JsonParser.parseString(text).getAsJsonObject());
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            received.add(bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            received.add("<closed>");
        }

        Object next() throws InterruptedException {
            // Waits at most 5 s and returns null on timeout. A JSON message is turned into
            // type:message, so a join_ok without a message field reads "join_ok:null".
            Object o = received.poll(5, TimeUnit.SECONDS);
            return o instanceof JsonObject json ? json.get("type").getAsString() + ":" + json.get("message") : o;
        }

        String say(String line) throws InterruptedException {
            ws.send(ByteString.encodeUtf8(line + "\n"));
            StringBuilder answer = new StringBuilder();
            // An answer may arrive split over several binary frames. Pieces are collected until
            // the text ends in a newline, then trimmed.
            while (!answer.toString().endsWith("\n")) {
                answer.append(next());
            }
            return answer.toString().trim();
        }
    }

    @Test
    void startSkipsTheDeadRelayAndStopUnregisters() {
        // Returns true only after the tunnel is up; the session must then be on the second relay,
        // because the first one does not answer.
        assertTrue(manager.initializeTunnel(server, "public", "Relay Test"));
        TunnelManager.TunnelStatus status = manager.getStatus();
        assertTrue(status.connected && manager.isHosting());
        // The public endpoint is the relay's URL followed by "/" and the session id.
        assertEquals("ws://127.0.0.1:" + relay.getPort() + "/" + status.sessionId, status.publicEndpoint);
        JsonObject row = session();
        assertEquals("local", row.get("relay_id").getAsString());
        assertEquals(status.publicEndpoint, row.get("public_endpoint").getAsString());
        assertEquals(5, row.get("max_players").getAsInt());

        manager.shutdownTunnel();
        // Shutting down deletes the session row.
        assertTrue(backend.rows("server_sessions").isEmpty());
        assertFalse(manager.isHosting());
    }

    @Test
    void eachJoinerReachesTheGameOnItsOwnStream() throws Exception {
        assertTrue(manager.initializeTunnel(server, "public", "Relay Test"));
        String sessionId = manager.getStatus().sessionId;
        Joiner alice = new Joiner(aliceToken, sessionId);
        Joiner bob = new Joiner(bobToken, sessionId);
        assertEquals("join_ok:null", alice.next());
        assertEquals("join_ok:null", bob.next());

        // The first line is the player's name, answered with a greeting that uses the motd. Each
        // later line is answered as "[motd] name: text". Each joiner's next answer is its own
        // line, so one joiner's chat does not reach the other's stream.
        assertEquals("Welcome Alice to Tunnel Test", alice.say("Alice"));
        assertEquals("Welcome Bob to Tunnel Test", bob.say("Bob"));
        assertEquals("[Tunnel Test] Bob: hi", bob.say("hi"));
        assertEquals("[Tunnel Test] Alice: hello", alice.say("hello"));
        assertEquals(2, server.getPlayerCount());

        alice.ws.close(1000, null);
        // Polls up to 50 times, 100 ms apart, for the server to drop alice's player.
        for (int i = 0; i < 50 && server.getPlayerCount() > 1; i++) Thread.sleep(100);
        assertEquals(List.of("Bob"), server.getPlayerList().getPlayers().stream().map(p -> p.getName().getString()).toList());
        // bob's stream still works after alice has left.
        assertEquals("[Tunnel Test] Bob: still here", bob.say("still here"));

        manager.shutdownTunnel();
        // Shutting down the tunnel closes the remaining joiner's socket.
        assertEquals("<closed>", bob.next());
    }

    @Test
    void forwardedUdpPortReachesTheLocalServiceAndAnswersComeBack() throws Exception {
        try (DatagramSocket service = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket player = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            PortForwardingConfig voice = new PortForwardingConfig("Simple Voice Chat", service.getLocalPort(),
                    PortForwardingConfig.Protocol.UDP, true);
            assertTrue(manager.initializeTunnel(server, "public", "Voice", List.of(voice)));
            // The relay's public UDP port for this session and local port; the player sends there.
            int relayPort = relay.udpPortFor(manager.getStatus().sessionId, service.getLocalPort());

            byte[] hello = "voice hello".getBytes(StandardCharsets.UTF_8);
            player.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), relayPort));
            service.setSoTimeout(5000);
            DatagramPacket got = new DatagramPacket(new byte[100], 100);
            service.receive(got);
            assertEquals("voice hello", new String(got.getData(), 0, got.getLength(), StandardCharsets.UTF_8));

            byte[] answer = "voice answer".getBytes(StandardCharsets.UTF_8);
            // The service answers the address the packet came from, which is the tunnel's side, so
            // the reply has to travel back through it.
            service.send(new DatagramPacket(answer, answer.length, got.getSocketAddress()));
            player.setSoTimeout(5000);
            DatagramPacket back = new DatagramPacket(new byte[100], 100);
            player.receive(back);
            assertEquals("voice answer", new String(back.getData(), 0, back.getLength(), StandardCharsets.UTF_8));
            // The answer comes from the relay port, not the service's port, so it went back
            // through the relay.
            assertEquals(relayPort, back.getPort());
        }
    }
}
