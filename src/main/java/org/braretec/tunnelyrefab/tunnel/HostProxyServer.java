/*
 * Keeps one loopback socket per relay stream id in streams. openStream connects a socket and
 * starts a reader running pumpToRelay, which sends game output to the relay. handleRelayPacket
 * writes relay input into the matching socket, while closeStream and shutdown close sockets from
 * the relay side. Whoever removes an id from the map first handles the close, so pumpToRelay
 * reports a close only for streams the relay has not already ended.
 */
package org.braretec.tunnelyrefab.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bridges the relay's joiner streams to the host's game port: one TCP connection to
 * 127.0.0.1:localPort per joining player, bytes copied both ways, each side closed when the
 * other one ends.
 */
public class HostProxyServer {
    private final int localPort;
    private final TunnelClient tunnelClient;
    /**
     * A concurrent map, because the relay callback fills it while the per-stream reader threads
     * empty it.
     */
    private final Map<Integer, Socket> streams = new ConcurrentHashMap<>();

    public HostProxyServer(int localPort, TunnelClient tunnelClient) {
        this.localPort = localPort;
        this.tunnelClient = tunnelClient;
    }

    /**
     * A joiner arrived on the relay: connect a new game connection for its stream.
     */
    public void openStream(int streamId) {
        try {
            // Connects on the caller's thread. If the connection is refused, the relay is sent a
            // close so it can end the joiner's stream.
            Socket socket = new Socket("127.0.0.1", localPort);
            socket.setTcpNoDelay(true);
            // The socket is stored before its reader starts, so the reader's final remove always
            // finds an entry unless the relay side took it first.
            streams.put(streamId, socket);
            Thread reader = new Thread(() -> pumpToRelay(streamId, socket), "Tunnely-Stream-" + streamId);
            reader.setDaemon(true);
            reader.start();
            System.out.println("[Tunnely] Player stream " + streamId + " connected to game port " + localPort);
        } catch (IOException e) {
            System.err.println("[Tunnely] Could not reach the game port " + localPort + ": " + e.getMessage());
            tunnelClient.sendStreamClose(streamId);
        }
    }

    private void pumpToRelay(int streamId, Socket socket) {
        byte[] buf = new byte[16384];
        try (InputStream in = socket.getInputStream()) {
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                tunnelClient.sendStreamData(streamId, buf, n);
            }
        } catch (IOException ignored) {
            // socket closed from the relay side
        }
        // A non-null result means the game ended the stream and the relay must be told. null means
        // closeStream or shutdown already removed it, and their close is what ended the read.
        if (streams.remove(streamId) != null) {
            tunnelClient.sendStreamClose(streamId);
            System.out.println("[Tunnely] Player stream " + streamId + " closed by the game");
        }
    }

    /**
     * The joiner left: close its game connection.
     */
    public void closeStream(int streamId) {
        Socket socket = streams.remove(streamId);
        if (socket != null) {
            closeQuietly(socket);
            System.out.println("[Tunnely] Player stream " + streamId + " closed by the relay");
        }
    }

    /**
     * A binary stream frame from the relay: kind byte, stream id, game bytes.
     */
    public void handleRelayPacket(byte[] frame) {
        // Expects at least five bytes, which TunnelClient checks. Bytes 1 to 4 hold the big-endian
        // stream id and the game bytes start at offset 5, so a 105-byte frame carries 100 game
        // bytes.
        int streamId = ByteBuffer.wrap(frame, 1, 4).getInt();
        Socket socket = streams.get(streamId);
        // Frames for unknown or already closed streams are dropped.
        if (socket == null) return;
        try {
            socket.getOutputStream().write(frame, 5, frame.length - 5);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            closeStream(streamId);
            tunnelClient.sendStreamClose(streamId);
        }
    }

    public void shutdown() {
        // Each id is removed before its socket closes, so pumpToRelay does not report these
        // streams back to the relay.
        for (Integer id : streams.keySet()) {
            Socket socket = streams.remove(id);
            if (socket != null) closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
