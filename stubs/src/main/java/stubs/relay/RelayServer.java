/*
 * Pairs one host WebSocket with many joiner WebSockets per session id. A host message registers
 * the session, replacing and ending any earlier one with that id. Each admitted joiner gets the
 * next stream number, and its binary traffic is framed with a kind byte and the stream id toward
 * the host, then stripped back to raw bytes toward the joiner. Each UDP forward opens a loopback
 * socket per local port, and each new sender address gets the next peer id. A closing host ends
 * its whole session; a closing joiner sends the host a close for its stream.
 */
package stubs.relay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;
import fi.iki.elonen.NanoWSD.WebSocketFrame.OpCode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Stand-in for the relay service: {@code GET /health} and a WebSocket endpoint (any path) on one port, served by
 * NanoWSD.
 * <p>
 * Protocol (text frames are JSON control messages, binary frames carry data):
 * <ul>
 * <li>host → relay {@code {"type":"host","token":JWT,"session_id":ID}}; answer
 * {@code {"type":"host_ok","public_endpoint":"ws://<relay address>/<ID>"}} or {@code {"type":"error","message":..}}.</li>
 * <li>joiner → relay {@code {"type":"join","token":JWT,"session_id":ID}}; answer {@code {"type":"join_ok"}} or an
 * error ("Session not found", "Server is full", "Not authorized to join this server (friends_only)" ...) and close.
 * The host then gets {@code {"type":"open","stream":N}}; when the joiner leaves {@code {"type":"close","stream":N}}.
 * The host sends {@code {"type":"close","stream":N}} when its game connection for the stream ends.</li>
 * <li>host → relay {@code {"type":"port_forward","forwards":[{"port":P,"protocol":"UDP"}]}}; answer
 * {@code {"type":"port_forward_ok","ports":{"P":relayPort}}} or {@code {"type":"port_forward_error","message":..}}.</li>
 * <li>binary host ↔ relay: byte kind (0 = stream data, 1 = UDP datagram), int stream id or local port, for UDP an
 * int peer id, then the payload. Binary joiner ↔ relay: the stream's raw bytes.</li>
 * </ul>
 * Hosts and joiners are authorized by the backend RPCs {@code authorize_host} / {@code authorize_join}, called with
 * the caller's own JWT.
 */
public class RelayServer extends NanoWSD {
    static final byte KIND_STREAM = 0;
    static final byte KIND_UDP = 1;

    private final String backendUrl;
    private final String anonKey;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();

    /**
     * A hosted session live on this relay.
     */
    static class Session {
        final String id;
        final Conn host;
        final Map<Integer, Conn> streams = new ConcurrentHashMap<>();
        final AtomicInteger nextStream = new AtomicInteger(1);
        final Map<Integer, DatagramSocket> udpByLocalPort = new ConcurrentHashMap<>();
        final Map<SocketAddress, Integer> peerIds = new ConcurrentHashMap<>();
        final Map<Integer, SocketAddress> peers = new ConcurrentHashMap<>();

        Session(String id, Conn host) {
            this.id = id;
            this.host = host;
        }
    }

    /**
     * One WebSocket connection; its role data is set once its first control message is understood.
     */
    class Conn extends WebSocket {
        final String hostHeader;
        volatile Session hostOf;
        volatile Session joinerOf;
        volatile int streamId;

        Conn(IHTTPSession handshake) {
            super(handshake);
            hostHeader = handshake.getHeaders().getOrDefault("host", "127.0.0.1:" + getPort());
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            try {
                if (frame.getOpCode() == OpCode.Text) {
                    onControl(this, JsonParser.parseString(frame.getTextPayload()).getAsJsonObject());
                } else {
                    onBinary(this, frame.getBinaryPayload());
                }
            } catch (Exception e) {
                System.out.println("[Relay] connection error: " + e);
                end();
            }
        }

        @Override
        protected void onException(IOException e) {
            if (isOpen()) System.out.println("[Relay] connection error: " + e);
        }

        @Override
        protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
            onClosed(this);
        }

        @Override
        protected void onOpen() {
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        void sendText(String text) {
            try {
                send(text);
            } catch (IOException ignored) {
            }
        }

        void sendBinary(byte[] data) {
            try {
                send(data);
            } catch (IOException ignored) {
            }
        }

        /**
         * Sends a close frame, then (second call) drops the socket without waiting for the answer.
         */
        void end() {
            for (int i = 0; i < 2; i++) {
                try {
                    close(CloseCode.NormalClosure, "", false);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private RelayServer(int port, String backendUrl, String anonKey) {
        super("127.0.0.1", port);
        this.backendUrl = backendUrl.replaceAll("/+$", "");
        this.anonKey = anonKey;
    }

    /**
     * Starts a relay on the port (0 = a free one); {@link #getPort()} tells the bound port.
     */
    public static RelayServer start(int port, String backendUrl, String anonKey) throws IOException {
        RelayServer relay = new RelayServer(port, backendUrl, anonKey);
        relay.start(0, true); // no read timeout: idle hosts and joiners stay connected
        return relay;
    }

    public int getPort() {
        return getListeningPort();
    }

    /**
     * How many joiners a live session has on this relay now.
     */
    public int streamCount(String sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? 0 : session.streams.size();
    }

    /**
     * The relay-side UDP port forwarded for a live session's local port; -1 when none.
     */
    public int udpPortFor(String sessionId, int localPort) {
        Session session = sessions.get(sessionId);
        DatagramSocket udp = session == null ? null : session.udpByLocalPort.get(localPort);
        return udp == null ? -1 : udp.getLocalPort();
    }

    /**
     * Closes the port and every connection.
     */
    @Override
    public void stop() {
        for (Session s : sessions.values()) endSession(s);
        super.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = 54330;
        String backend = "http://127.0.0.1:54320";
        String anonKey = "tunnelyrefab-local-anon-key";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--backend":
                    backend = args[i + 1];
                    break;
                case "--anon-key":
                    anonKey = args[i + 1];
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        RelayServer relay = start(port, backend, anonKey);
        System.out.println("[Relay] listening on ws://127.0.0.1:" + relay.getPort() + " (backend " + backend + ")");
        Thread.currentThread().join();
    }

    private static void daemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Conn(handshake);
    }

    @Override
    protected Response serveHttp(IHTTPSession request) {
        if (request.getMethod() != Method.GET) return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "application/json", "");
        return request.getUri().equals("/health")
                ? newFixedLengthResponse(Response.Status.OK, "application/json", "{\"status\":\"ok\",\"sessions\":" + sessions.size() + "}")
                : newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "");
    }

    private void onControl(Conn conn, JsonObject msg) {
        String type = msg.has("type") ? msg.get("type").getAsString() : "";
        String sessionId;
        JsonObject auth;
        Session session;
        switch (type) {
            case "host":
                sessionId = str(msg, "session_id");
                auth = authorize("authorize_host", str(msg, "token"), sessionId);
                if (auth == null || !allowed(auth)) {
                    refuse(conn, auth == null ? "Not authorized: invalid or expired login" : "Not authorized to host this session");
                    return;
                }
                session = new Session(sessionId, conn);
                Session old = sessions.put(sessionId, session);
                if (old != null) endSession(old);
                conn.hostOf = session;
                String endpoint = "ws://" + conn.hostHeader + "/" + sessionId;
                conn.sendText("{\"type\":\"host_ok\",\"public_endpoint\":\"" + endpoint + "\"}");
                System.out.println("[Relay] host connected for session " + sessionId + " -> " + endpoint);
                break;
            case "join":
                sessionId = str(msg, "session_id");
                auth = authorize("authorize_join", str(msg, "token"), sessionId);
                session = sessionId == null ? null : sessions.get(sessionId);
                if (auth == null) {
                    refuse(conn, "Not authorized: invalid or expired login");
                } else if (!allowed(auth)) {
                    String reason = str(auth, "reason");
                    refuse(conn, "not_found".equals(reason) ? "Session not found"
                            : "Not authorized to join this server (" + reason + ")");
                } else if (session == null) {
                    refuse(conn, "Session not found");
                } else if (auth.has("max_players") && !auth.get("max_players").isJsonNull()
                        && session.streams.size() >= auth.get("max_players").getAsInt()) {
                    refuse(conn, "Server is full");
                } else {
                    int id = session.nextStream.getAndIncrement();
                    conn.joinerOf = session;
                    conn.streamId = id;
                    session.streams.put(id, conn);
                    session.host.sendText("{\"type\":\"open\",\"stream\":" + id + "}");
                    conn.sendText("{\"type\":\"join_ok\",\"stream\":" + id + "}");
                    System.out.println("[Relay] joiner " + str(auth, "user_id") + " on session " + sessionId + " as stream " + id);
                }
                break;
            case "close":
                if (conn.hostOf != null) {
                    Conn joiner = conn.hostOf.streams.remove(msg.get("stream").getAsInt());
                    if (joiner != null) joiner.end();
                }
                break;
            case "port_forward":
                if (conn.hostOf != null) openForwards(conn.hostOf, msg);
                break;
            default:
                conn.sendText(message("error", "Unknown message type"));
        }
    }

    private void refuse(Conn conn, String message) {
        conn.sendText(message("error", message));
        conn.end();
    }

    /**
     * A control message with a type and a message text.
     */
    private static String message(String type, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("message", message);
        return o.toString();
    }

    private static boolean allowed(JsonObject auth) {
        return auth.has("allowed") && auth.get("allowed").getAsBoolean();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /**
     * Asks the backend; null when the token is refused (HTTP 401) or the backend can't be asked.
     */
    private JsonObject authorize(String rpc, String token, String sessionId) {
        JsonObject body = new JsonObject();
        body.addProperty("session_id", sessionId);
        Request request = new Request.Builder()
                .url(backendUrl + "/rest/v1/rpc/" + rpc)
                .header("apikey", anonKey)
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();
        try (var response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                System.out.println("[Relay] " + rpc + " answered HTTP " + response.code());
                return null;
            }
            JsonElement result = JsonParser.parseString(response.body().string());
            return result.isJsonArray() ? result.getAsJsonArray().get(0).getAsJsonObject() : result.getAsJsonObject();
        } catch (Exception e) {
            System.out.println("[Relay] " + rpc + " failed: " + e.getMessage());
            return null;
        }
    }

    private void openForwards(Session session, JsonObject msg) {
        JsonObject ports = new JsonObject();
        try {
            for (JsonElement e : msg.getAsJsonArray("forwards")) {
                JsonObject forward = e.getAsJsonObject();
                if (!"UDP".equalsIgnoreCase(str(forward, "protocol"))) continue;
                int localPort = forward.get("port").getAsInt();
                if (session.udpByLocalPort.containsKey(localPort)) continue;
                DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                session.udpByLocalPort.put(localPort, udp);
                ports.addProperty(String.valueOf(localPort), udp.getLocalPort());
                daemon(() -> udpLoop(session, localPort, udp), "relay-udp-" + localPort);
                System.out.println("[Relay] session " + session.id + ": UDP " + localPort + " forwarded at relay port " + udp.getLocalPort());
            }
            session.host.sendText("{\"type\":\"port_forward_ok\",\"ports\":" + ports + "}");
        } catch (Exception e) {
            session.host.sendText(message("port_forward_error", "Relay could not open a port: " + e.getMessage()));
        }
    }

    private void udpLoop(Session session, int localPort, DatagramSocket udp) {
        byte[] buf = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                int peer = session.peerIds.computeIfAbsent(packet.getSocketAddress(), a -> {
                    int id = session.peerIds.size() + 1;
                    session.peers.put(id, a);
                    return id;
                });
                ByteBuffer frame = ByteBuffer.allocate(9 + packet.getLength());
                frame.put(KIND_UDP).putInt(localPort).putInt(peer).put(buf, 0, packet.getLength());
                session.host.sendBinary(frame.array());
            } catch (IOException e) {
                return;
            }
        }
    }

    private void onBinary(Conn conn, byte[] data) throws IOException {
        Session joined = conn.joinerOf;
        if (joined != null) {
            ByteBuffer frame = ByteBuffer.allocate(5 + data.length);
            frame.put(KIND_STREAM).putInt(conn.streamId).put(data);
            joined.host.sendBinary(frame.array());
            return;
        }
        Session hosted = conn.hostOf;
        if (hosted == null || data.length < 5) return;
        ByteBuffer frame = ByteBuffer.wrap(data);
        byte kind = frame.get();
        int id = frame.getInt();
        if (kind == KIND_STREAM) {
            Conn joiner = hosted.streams.get(id);
            if (joiner != null) joiner.sendBinary(Arrays.copyOfRange(data, 5, data.length));
        } else if (kind == KIND_UDP && data.length >= 9) {
            DatagramSocket udp = hosted.udpByLocalPort.get(id);
            SocketAddress peer = hosted.peers.get(frame.getInt());
            if (udp != null && peer != null) udp.send(new DatagramPacket(data, 9, data.length - 9, peer));
        }
    }

    private void onClosed(Conn conn) {
        Session joined = conn.joinerOf;
        if (joined != null && joined.streams.remove(conn.streamId) != null) {
            joined.host.sendText("{\"type\":\"close\",\"stream\":" + conn.streamId + "}");
        }
        Session hosted = conn.hostOf;
        if (hosted != null && sessions.remove(hosted.id, hosted)) {
            endSession(hosted);
            System.out.println("[Relay] host left session " + hosted.id);
        }
    }

    private void endSession(Session session) {
        session.host.end();
        for (Conn joiner : session.streams.values()) joiner.end();
        session.streams.clear();
        for (DatagramSocket udp : session.udpByLocalPort.values()) udp.close();
    }
}
