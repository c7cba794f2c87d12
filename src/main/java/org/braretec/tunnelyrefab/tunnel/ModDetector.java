/*
 * Builds port forwards for known mods that are loaded, and checks a list of forwards before use.
 * detectInstalledMods turns each matching KNOWN_MODS row into an enabled PortForwardingConfig.
 * isPortAvailable test-binds a port on this machine, and validatePortForwards finds conflicts
 * without touching the network.
 */
package org.braretec.tunnelyrefab.tunnel;

import net.neoforged.fml.ModList;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.PortForwardingConfig.Protocol;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the extra ports that installed mods need forwarded, and checks them.
 */
public final class ModDetector {
    /**
     * The Minecraft game port a TCP forward must not take.
     */
    private static final int GAME_PORT = 25565;

    /**
     * Mods with a service on a port of their own: mod id, service name, default port, protocol.
     */
    private static final Object[][] KNOWN_MODS = {
        {"voicechat", "Simple Voice Chat", 24454, Protocol.UDP},
    };

    private ModDetector() {
    }

    /**
     * One enabled forward for each known mod in the loaded mod list.
     */
    public static List<PortForwardingConfig> detectInstalledMods() {
        List<PortForwardingConfig> forwards = new ArrayList<>();
        for (Object[] mod : KNOWN_MODS) {
            // Every row must keep the order mod id, name, port, protocol with exactly those types,
            // or these casts throw ClassCastException at runtime.
            if (ModList.get().isLoaded((String) mod[0])) {
                System.out.println("[Tunnely] Detected " + mod[1] + ", port " + mod[2] + "/" + mod[3]);
                forwards.add(new PortForwardingConfig((String) mod[1], (Integer) mod[2], (Protocol) mod[3], true));
            }
        }
        return forwards;
    }

    /**
     * Whether the port can be bound now on this machine for that protocol.
     */
    public static boolean isPortAvailable(int port, Protocol protocol) {
        // Out-of-range ports are rejected before binding, because the socket classes throw
        // IllegalArgumentException for them rather than IOException.
        if (port < 1 || port > 65535) {
            return false;
        }
        try {
            if (protocol == Protocol.UDP) {
                // The datagram socket binds when it is constructed and is closed at once; only
                // whether the bind worked matters.
                new DatagramSocket(port).close();
            } else {
                try (ServerSocket socket = new ServerSocket()) {
                    // Set before bind, where the option takes effect, so the test bind does not
                    // reuse an address that is still held.
                    socket.setReuseAddress(false);
                    socket.bind(new InetSocketAddress(port));
                }
            }
            // Any IOException, such as a BindException, counts as unavailable.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Conflicts among the enabled forwards: a port out of range, a TCP forward on the game port,
     * or a port and protocol forwarded twice. Each error names only the service it concerns.
     */
    public static List<String> validatePortForwards(List<PortForwardingConfig> forwards) {
        List<String> errors = new ArrayList<>();
        // Keyed by the forward's short display string, so two forwards clash only when those
        // strings are equal; the value is the first service that claimed it.
        Map<String, String> taken = new HashMap<>();
        for (PortForwardingConfig forward : forwards) {
            // Disabled forwards are not checked and do not reserve anything.
            if (!forward.isEnabled()) {
                continue;
            }
            String name = forward.getServiceName();
            int port = forward.getPort();
            if (port < 1 || port > 65535) {
                errors.add(name + ": port " + port + " is out of range");
            } else if (port == GAME_PORT && forward.getProtocol() == Protocol.TCP) {
                errors.add(name + ": " + forward.getShortDisplayString() + " is the Minecraft game port");
            } else if (taken.putIfAbsent(forward.getShortDisplayString(), name) != null) {
                errors.add(name + ": " + forward.getShortDisplayString() + " is already forwarded for another service");
            }
        }
        return errors;
    }
}
