/*
 * Joins a relay session as a player and carries one local game connection through it.
 * connectToServer moves the work to a background thread, where join closes any earlier Link, opens
 * the relay WebSocket, sends a join message once it opens and waits up to ten seconds for the
 * relay's first text answer. On success join opens a loopback listener on a free port and has the
 * client thread connect there. It then copies the game's bytes to the relay, while the WebSocket
 * listener writes the relay's bytes back into the same socket. The current Link is the only state
 * kept between joins, and each join replaces it.
 */
package org.braretec.tunnelyrefab.tunnel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Joining side of the tunnel: joins a session at the relay with the user's token, opens a local
 * TCP port for the game client, and has the client connect to 127.0.0.1 on that port. The
 * relay carries that one game connection to the host as its own stream.
 */
public class ClientTunnelManager {
    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so a quiet relay socket stays open for
     * a game session of any length; the join wait has its own bound in JOIN_TIMEOUT_SECONDS.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    private static final long JOIN_TIMEOUT_SECONDS = 10;
    /**
     * Bounds both the wait for the game client to reach the local port and the binary handler's
     * wait for that socket to exist.
     */
    private static final int GAME_CONNECT_TIMEOUT_MS = 30_000;

    private static ClientTunnelManager instance;

    /**
     * volatile because every join runs on a new thread that reads the previous Link and replaces
     * it.
     */
    private volatile Link current;

    /**
     * One joined session: the relay socket and the local game connection it carries.
     */
    private static class Link {
        WebSocket webSocket;
        ServerSocket listener;
        /**
         * Completed with the accepted game socket. The relay's binary handler blocks on it, so
         * relay bytes that arrive before the game connects wait here rather than being lost.
         */
        final CompletableFuture<Socket> local = new CompletableFuture<>();

        /**
         * May run several times from different threads (relay close, failure, write error, end of
         * the copy loop), so each step checks first. The game socket is closed only when local
         * holds a value, and cancel(false) wakes a handler still blocked in get with a
         * CancellationException.
         */
        void close() {
            if (webSocket != null) webSocket.close(1000, "Left the game");
            try {
                if (listener != null) listener.close();
                if (local.isDone() && !local.isCompletedExceptionally()) local.get().close();
            } catch (Exception ignored) {
            }
            local.cancel(false);
        }
    }

    public static synchronized ClientTunnelManager getInstance() {
        if (instance == null) {
            instance = new ClientTunnelManager();
        }
        return instance;
    }

    /**
     * Joins the session at the relay; on success runs onSuccess and starts the game connection,
     * otherwise hands an error text to onError. Both callbacks run on the client thread.
     */
    public void connectToServer(String relayUrl, String sessionId, Runnable onSuccess, Consumer<String> onError) {
        // join blocks on the relay answer and on accept, so it gets its own thread; its results
        // reach the client thread through report and minecraft.execute.
        new Thread(() -> join(relayUrl, sessionId, onSuccess, onError), "Tunnely-ClientTunnel").start();
    }

    private void join(String relayUrl, String sessionId, Runnable onSuccess, Consumer<String> onError) {
        Minecraft minecraft = Minecraft.getInstance();
        // The old Link is closed before the new one is installed, so its relay socket, listener
        // and game socket end and only one session is carried at a time.
        Link previous = current;
        if (previous != null) previous.close();
        Link link = new Link();
        current = link;

        // Completed with null for join_ok or with an error text. Later complete calls from
        // onClosing or onFailure have no effect, so the first outcome wins.
        CompletableFuture<String> answer = new CompletableFuture<>();
        System.out.println("[Tunnely] Joining session " + sessionId + " at " + relayUrl);
        try {
            link.webSocket = HTTP.newWebSocket(new Request.Builder().url(relayUrl).build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocket ws, Response response) {
                    JsonObject hello = new JsonObject();
                    hello.addProperty("type", "join");
                    hello.addProperty("token", TunnelConfig.getInstance().getUserJwtToken());
                    hello.addProperty("session_id", sessionId);
                    ws.send(hello.toString());
                }

                @Override
                public void onMessage(WebSocket ws, String text) {
                    JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
                    String type = msg.get("type").getAsString();
                    // Any text frame settles the join. For example,
                    // {"type":"error","message":"denied"} yields "denied", and a type without a
                    // message yields "Unexpected relay answer: " plus that type.
                    answer.complete("join_ok".equals(type) ? null
                            : msg.has("message") ? msg.get("message").getAsString() : "Unexpected relay answer: " + type);
                }

                @Override
                public void onMessage(WebSocket ws, ByteString bytes) {
                    try {
                        // The relay may send before accept returns, so this waits for the game
                        // socket. A timeout or a cancelled future lands in the catch and closes
                        // the whole Link.
                        Socket socket = link.local.get(GAME_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        socket.getOutputStream().write(bytes.toByteArray());
                        socket.getOutputStream().flush();
                    } catch (Exception e) {
                        link.close();
                    }
                }

                @Override
                public void onClosing(WebSocket ws, int code, String reason) {
                    // During the join wait this becomes the error text; after a successful join
                    // only the teardown matters, and it ends the copy loop below.
                    answer.complete("Connection closed by the relay");
                    link.close();
                }

                @Override
                public void onFailure(WebSocket ws, Throwable t, Response response) {
                    answer.complete(describe(t));
                    link.close();
                }
            });
        } catch (IllegalArgumentException e) {
            // An unusable relay URL is rejected with IllegalArgumentException before any network
            // work starts.
            report(minecraft, onError, "Invalid relay address: " + relayUrl);
            return;
        }

        String error;
        try {
            // A null result means join_ok; any other text, a timeout or a failed wait all take the
            // error path.
            error = answer.get(JOIN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            error = "Connection timeout: the relay did not answer";
        } catch (Exception e) {
            error = "Connection failed: " + e.getMessage();
        }
        if (error != null) {
            link.webSocket.cancel();
            report(minecraft, onError, error);
            return;
        }

        try {
            // Port 0 picks a free port, and the loopback address accepts only connections from
            // this machine; a backlog of 1 fits the single connection expected.
            link.listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // If the game never connects, accept throws SocketTimeoutException, an IOException,
            // and join ends through the catch below.
            link.listener.setSoTimeout(GAME_CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            link.close();
            report(minecraft, onError, "Failed to open a local port: " + e.getMessage());
            return;
        }
        int port = link.listener.getLocalPort();
        System.out.println("[Tunnely] Joined session " + sessionId + "; game connection through 127.0.0.1:" + port);
        // Screen changes must run on the client thread, so onSuccess and the connect screen are
        // queued there, using the port that was just bound.
        minecraft.execute(() -> {
            onSuccess.run();
            ConnectScreen.startConnecting(minecraft.screen, minecraft, new ServerAddress("127.0.0.1", port),
                    new ServerData("Tunnely Server", "127.0.0.1:" + port, ServerData.Type.OTHER), false, null);
        });

        // Only one game connection is accepted. The listener closes right after accept, and
        // try-with-resources closes the game socket when copying stops.
        try (Socket socket = link.listener.accept()) {
            link.listener.close();
            socket.setTcpNoDelay(true);
            // Completing local here releases any relay bytes waiting in the binary handler.
            link.local.complete(socket);
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[16384];
            // Reads up to 16384 bytes at a time until read returns -1 at the game's end of stream.
            // Each read becomes one binary frame with no header, so a 300-byte read sends a
            // 300-byte frame.
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                link.webSocket.send(ByteString.of(buf, 0, n));
            }
        } catch (IOException e) {
            // the game left, or the relay side closed the socket
        }
        link.close();
        System.out.println("[Tunnely] Game connection through the tunnel ended");
    }

    private static String describe(Throwable t) {
        // Falls back to the class name when there is no message, so a SocketTimeoutException
        // without text becomes "Connection timeout: SocketTimeoutException".
        String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        return t instanceof SocketTimeoutException ? "Connection timeout: " + message : "Connection failed: " + message;
    }

    private static void report(Minecraft minecraft, Consumer<String> onError, String error) {
        // Logs on the calling thread, then passes the text to onError on the client thread.
        System.err.println("[Tunnely] Join failed: " + error);
        minecraft.execute(() -> onError.accept(error));
    }
}
