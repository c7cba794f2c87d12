/*
 * Holds one loopback DatagramSocket per relay peer id. handleRelayPacket opens a peer's socket on
 * its first frame and sends each datagram from that socket to the service on port. A reader thread
 * per socket returns the service's replies through TunnelClient.sendUdp, tagged with the same port
 * and peer id. start must run before any frame is accepted, and shutdown stops the readers by
 * closing their sockets.
 */
package org.braretec.tunnelyrefab.tunnel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relays datagrams between the relay and a local UDP service (a voice-chat mod) on one port.
 * Each remote peer the relay reports gets its own local socket, so the service sees one
 * address per peer and its answers go back to that peer.
 */
public class UdpProxyServer {
    private final int port;
    private final TunnelClient tunnelClient;
    private final String serviceName;
    private final Map<Integer, DatagramSocket> peerSockets = new ConcurrentHashMap<>();
    /**
     * volatile so that handleRelayPacket and every reader loop see shutdown's change from another
     * thread.
     */
    private volatile boolean running;

    public UdpProxyServer(int port, TunnelClient tunnelClient, String serviceName) {
        this.port = port;
        this.tunnelClient = tunnelClient;
        this.serviceName = serviceName;
    }

    public void start() {
        running = true;
        System.out.println("[Tunnely] UDP proxy for " + serviceName + " relaying to local port " + port);
    }

    /**
     * A UDP frame from the relay: kind byte, local port, peer id, datagram.
     */
    public void handleRelayPacket(byte[] frame) {
        if (!running || frame.length < 9) return;
        // The peer id follows the kind byte and the 4-byte port, at offsets 5 to 8, and the
        // datagram starts at 9, so a 109-byte frame delivers 100 bytes.
        int peerId = ByteBuffer.wrap(frame, 5, 4).getInt();
        try {
            DatagramSocket socket = peerSockets.get(peerId);
            // The first frame from a peer creates its socket and later frames reuse it, so the
            // service keeps seeing one source port for that peer.
            if (socket == null) {
                socket = openPeerSocket(peerId);
            }
            socket.send(new DatagramPacket(frame, 9, frame.length - 9, InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            System.err.println("[Tunnely] " + serviceName + ": could not deliver a datagram: " + e.getMessage());
        }
    }

    private DatagramSocket openPeerSocket(int peerId) throws SocketException {
        // Port 0 gives each peer its own ephemeral port, which is how the service tells peers
        // apart.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peerSockets.put(peerId, socket);
        Thread reader = new Thread(() -> {
            // 65535 bytes holds the largest possible datagram, so replies are never cut short.
            byte[] buf = new byte[65535];
            while (running && !socket.isClosed()) {
                try {
                    DatagramPacket answer = new DatagramPacket(buf, buf.length);
                    socket.receive(answer);
                    // getData returns the shared buffer; sendUdp copies length bytes into a new
                    // frame before the next receive reuses the buffer.
                    tunnelClient.sendUdp(port, peerId, answer.getData(), answer.getLength());
                } catch (IOException e) {
                    // Closing the socket in shutdown makes receive throw, which ends this reader.
                    return;
                }
            }
        }, "Tunnely-UDP-" + port + "-" + peerId);
        reader.setDaemon(true);
        reader.start();
        return socket;
    }

    public void shutdown() {
        running = false;
        // Closing unblocks each reader's receive, and clear drops the ids so a later start opens
        // new sockets.
        for (DatagramSocket socket : peerSockets.values()) socket.close();
        peerSockets.clear();
    }
}
