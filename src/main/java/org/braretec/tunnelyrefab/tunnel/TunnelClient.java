/*
 * Runs the host side of the relay protocol over one WebSocket. connect sends the host handshake as
 * soon as the socket opens. handleControl routes text frames to the handshake latch, the
 * HostProxyServer or the port-forward latch, while binary frames go by kind to onPacket or to the
 * UDP handler registered for the frame's port. Callers wait through awaitConnection,
 * awaitHandshake and awaitPortForwarding, and onGone releases every latch when the link ends so
 * that no waiter hangs. The disconnect listener runs only when the relay or the network ends a
 * session that passed the handshake, and never after close.
 */
package org.braretec.tunnelyrefab.tunnel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;

/**
 * The host's WebSocket connection to the relay.
 * Text frames are JSON control messages (host handshake, stream open/close, port forwarding);
 * binary frames are a kind byte (0 = game stream, 1 = UDP datagram), an int stream id or local
 * port, for UDP an int peer id, then the payload.
 */
public class TunnelClient {
    private static final byte KIND_STREAM = 0;
    private static final byte KIND_UDP = 1;

    /**
     * No read timeout, so the client does not drop an idle relay connection.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();

    private final URI relayUri;
    private final String jwt;
    private final Consumer<byte[]> onPacket;
    private final String sessionId;
    /**
     * Keyed by local port, which is the int that follows the kind byte in UDP frames.
     */
    private final Map<Integer, Consumer<byte[]>> udpHandlers = new ConcurrentHashMap<>();

    private final CountDownLatch connectedLatch = new CountDownLatch(1);
    private final CountDownLatch handshakeLatch = new CountDownLatch(1);
    /**
     * Replaced on each requestPortForwarding call, so every request waits on its own latch; onGone
     * counts down whichever latch is current.
     */
    private volatile CountDownLatch portForwardLatch = new CountDownLatch(1);

    /**
     * Assigned in connect and null before that, which close, send and sendStreamClose check for.
     */
    private WebSocket webSocket;
    private volatile boolean connected;
    private volatile boolean closedByUs;
    private volatile boolean handshakeOk;
    private volatile String publicEndpoint;
    private volatile boolean portForwardingComplete;
    private volatile String portForwardingError;
    private volatile Runnable disconnectListener;
    private volatile HostProxyServer hostProxyServer;

    public TunnelClient(URI relay, String jwt, Consumer<byte[]> onPacket, String sessionId) {
        this.relayUri = relay;
        this.jwt = jwt;
        this.onPacket = onPacket;
        this.sessionId = sessionId;
    }

    public void connect() {
        Request request = new Request.Builder().url(relayUri.toString()).build();
        webSocket = HTTP.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // Set before connectedLatch counts down, so awaitConnection sees true for a socket
                // that opened.
                connected = true;
                JsonObject hello = new JsonObject();
                hello.addProperty("type", "host");
                hello.addProperty("token", jwt);
                hello.addProperty("session_id", sessionId);
                ws.send(hello.toString());
                connectedLatch.countDown();
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                handleControl(JsonParser.parseString(text).getAsJsonObject());
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                byte[] frame = bytes.toByteArray();
                // Frames too short for the kind byte plus an int are ignored, so every handler can
                // read an id at offset 1.
                if (frame.length < 5) return;
                if (frame[0] == KIND_STREAM) {
                    // Game stream frames are passed on whole, header included.
                    onPacket.accept(frame);
                } else if (frame[0] == KIND_UDP) {
                    // The int at offsets 1 to 4 selects the handler; datagrams for a port with no
                    // handler are dropped.
                    Consumer<byte[]> handler = udpHandlers.get(ByteBuffer.wrap(frame, 1, 4).getInt());
                    if (handler != null) handler.accept(frame);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answers the relay's close with a normal close, then runs the shared teardown.
                ws.close(1000, null);
                onGone(null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                onGone(t);
            }
        });
    }

    private void handleControl(JsonObject msg) {
        // A message without a type becomes the empty string and is logged as unknown.
        String type = msg.has("type") ? msg.get("type").getAsString() : "";
        // Read once into a local, so the null check and the call use the same proxy.
        HostProxyServer proxy = hostProxyServer;
        switch (type) {
            case "host_ok":
                publicEndpoint = msg.get("public_endpoint").getAsString();
                handshakeOk = true;
                // handshakeOk is set before the countdown, so awaitHandshake returns true.
                handshakeLatch.countDown();
                break;
            case "error":
                System.err.println("[Tunnely] Relay refused: " + msg.get("message").getAsString());
                // Counts down without setting handshakeOk, so awaitHandshake returns false at once
                // instead of waiting out its timeout.
                handshakeLatch.countDown();
                break;
            case "open":
                if (proxy != null) proxy.openStream(msg.get("stream").getAsInt());
                break;
            case "close":
                if (proxy != null) proxy.closeStream(msg.get("stream").getAsInt());
                break;
            case "port_forward_ok":
                // Each key is a requested port and each value the relay's matching port; they are
                // only logged here.
                for (Map.Entry<String, JsonElement> e : msg.getAsJsonObject("ports").entrySet()) {
                    System.out.println("[Tunnely] Port " + e.getKey() + "/UDP is reachable at the relay's port " + e.getValue().getAsInt());
                }
                portForwardingComplete = true;
                portForwardLatch.countDown();
                break;
            case "port_forward_error":
                // The text is stored before the countdown, so a released waiter can read it
                // through getPortForwardingError.
                portForwardingError = msg.get("message").getAsString();
                portForwardLatch.countDown();
                break;
            default:
                System.err.println("[Tunnely] Unknown relay message: " + msg);
        }
    }

    private void onGone(Throwable t) {
        // Captured before connected is cleared: only a session that opened and passed the
        // handshake counts as lost.
        boolean wasUp = connected && handshakeOk;
        connected = false;
        // Releasing every latch lets blocked awaits return at once. awaitConnection then reports
        // false because connected is cleared, and awaitPortForwarding reports true, so its callers
        // must check isPortForwardingComplete.
        connectedLatch.countDown();
        handshakeLatch.countDown();
        portForwardLatch.countDown();
        if (t != null) System.err.println("[Tunnely] Relay connection error: " + t);
        HostProxyServer proxy = hostProxyServer;
        if (proxy != null) proxy.shutdown();
        Runnable listener = disconnectListener;
        // Skipped when close started the shutdown, when the handshake never succeeded, or when no
        // listener is set.
        if (wasUp && !closedByUs && listener != null) listener.run();
    }

    /**
     * True once the WebSocket is open; false on timeout or when the connection failed.
     */
    public boolean awaitConnection(long timeout, TimeUnit unit) throws InterruptedException {
        // onOpen and onGone both release the latch; connected tells the two apart.
        return connectedLatch.await(timeout, unit) && connected;
    }

    /**
     * True once the relay accepted this host's token and session.
     */
    public boolean awaitHandshake(long timeout, TimeUnit unit) throws InterruptedException {
        return handshakeLatch.await(timeout, unit) && handshakeOk;
    }

    public String getPublicEndpoint() {
        return publicEndpoint;
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        // closedByUs is set before closing, so the onGone that follows does not call the
        // disconnect listener.
        closedByUs = true;
        connected = false;
        if (webSocket != null) webSocket.close(1000, "Host closed the tunnel");
    }

    public void setDisconnectListener(Runnable listener) {
        this.disconnectListener = listener;
    }

    public void setHostProxyServer(HostProxyServer hostProxyServer) {
        this.hostProxyServer = hostProxyServer;
    }

    /**
     * Sends a game stream's bytes back to its joiner.
     */
    public void sendStreamData(int streamId, byte[] data, int length) {
        // A 5-byte header plus the payload, with the int written big-endian. For example, 100
        // bytes on stream 7 give a 105-byte frame: 0, then 0 0 0 7, then the data.
        ByteBuffer frame = ByteBuffer.allocate(5 + length);
        frame.put(KIND_STREAM).putInt(streamId).put(data, 0, length);
        send(frame.array());
    }

    /**
     * Tells the relay that the game connection of a stream ended.
     */
    public void sendStreamClose(int streamId) {
        // Built as literal JSON; the stream id is an int, so it needs no escaping.
        if (webSocket != null) webSocket.send("{\"type\":\"close\",\"stream\":" + streamId + "}");
    }

    /**
     * Sends a datagram from the local service on that port back to the relay's peer.
     */
    public void sendUdp(int localPort, int peerId, byte[] data, int length) {
        // A 9-byte header of kind, local port and peer id, which is why UdpProxyServer reads the
        // peer id at offset 5.
        ByteBuffer frame = ByteBuffer.allocate(9 + length);
        frame.put(KIND_UDP).putInt(localPort).putInt(peerId).put(data, 0, length);
        send(frame.array());
    }

    private void send(byte[] frame) {
        // Frames are dropped without notice when the socket is not connected, including after
        // close or loss.
        if (webSocket != null && connected) webSocket.send(ByteString.of(frame));
    }

    public void requestPortForwarding(List<PortForwardingConfig> forwards) {
        // State is reset and a new latch installed before the request goes out, so the answer to
        // this request releases this latch.
        portForwardingComplete = false;
        portForwardingError = null;
        portForwardLatch = new CountDownLatch(1);
        JsonArray list = new JsonArray();
        for (PortForwardingConfig forward : forwards) {
            JsonObject f = new JsonObject();
            f.addProperty("port", forward.getPort());
            f.addProperty("protocol", forward.getProtocol().name());
            f.addProperty("service", forward.getServiceName());
            list.add(f);
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "port_forward");
        msg.add("forwards", list);
        // connect must have run first, because webSocket is used here without a null check.
        webSocket.send(msg.toString());
    }

    public boolean awaitPortForwarding(long timeout, TimeUnit unit) throws InterruptedException {
        // true only means the latch opened, whether by either kind of answer or by connection
        // loss; isPortForwardingComplete and getPortForwardingError tell which.
        return portForwardLatch.await(timeout, unit);
    }

    public boolean isPortForwardingComplete() {
        return portForwardingComplete;
    }

    public String getPortForwardingError() {
        return portForwardingError;
    }

    public void registerUdpHandler(int port, Consumer<byte[]> handler) {
        udpHandlers.put(port, handler);
    }

    public void unregisterUdpHandler(int port) {
        udpHandlers.remove(port);
    }
}
