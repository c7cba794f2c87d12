/*
 * Covers three checks in ModDetector: installed mods read from the stubs.mods system property,
 * validation of a list of port forwards, and whether a port can be bound for UDP or TCP. Each test
 * undoes what it changes: the property is restored in finally and the sockets are closed by
 * try-with-resources.
 */
package org.braretec.tunnelyrefab.tunnel;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.PortForwardingConfig.Protocol;
import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModDetectorTest {

    @Test
    void voiceChatModInTheModListIsDetected() {
        // Keeps the previous value so finally can restore it, or clear it if it was unset.
        String before = System.getProperty("stubs.mods");
        try {
            System.clearProperty("stubs.mods");
            assertTrue(ModDetector.detectInstalledMods().isEmpty());

            System.setProperty("stubs.mods", "voicechat");
            // The single entry "voicechat" yields one detected mod.
            assertEquals(1, ModDetector.detectInstalledMods().size());
        } finally {
            if (before == null) System.clearProperty("stubs.mods"); else System.setProperty("stubs.mods", before);
        }
    }

    @Test
    void conflictsNameOnlyTheServiceToDisable() {
        PortForwardingConfig first = new PortForwardingConfig("Voice", 24454, Protocol.UDP, true);
        PortForwardingConfig twice = new PortForwardingConfig("Radio", 24454, Protocol.UDP, true);
        PortForwardingConfig game = new PortForwardingConfig("Map", 25565, Protocol.TCP, true);
        PortForwardingConfig off = new PortForwardingConfig("Off", 24454, Protocol.UDP, false);
        PortForwardingConfig tcpSamePort = new PortForwardingConfig("Web", 24454, Protocol.TCP, true);

        // Of the two enabled UDP forwards on 24454, the first (Voice) is kept and only the later
        // one (Radio) is reported. Map, on 25565 (the default Minecraft server port), is reported
        // too. Off is disabled and Web uses TCP, so neither clashes with the UDP pair.
        List<String> errors = ModDetector.validatePortForwards(List.of(first, twice, game, off, tcpSamePort));

        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.stream().anyMatch(e -> e.contains("Radio")));
        assertTrue(errors.stream().anyMatch(e -> e.contains("Map")));
        assertTrue(errors.stream().noneMatch(e -> e.contains("Voice") || e.contains("Web") || e.contains("Off")));
    }

    @Test
    void boundPortsAreReportedBusyAndTheirBindErrorIsPortInUse() throws Exception {
        int udpPort;
        int tcpPort;
        // Port 0 binds a free port, and the sockets stay open inside the block, so both ports are
        // busy while it runs.
        try (DatagramSocket udp = new DatagramSocket(0); ServerSocket tcp = new ServerSocket(0)) {
            udpPort = udp.getLocalPort();
            tcpPort = tcp.getLocalPort();
            assertFalse(ModDetector.isPortAvailable(udpPort, Protocol.UDP));
            assertFalse(ModDetector.isPortAvailable(tcpPort, Protocol.TCP));

            // A second bind of the open UDP port throws, and fromException maps that exception to
            // PORT_IN_USE.
            Exception bindError = assertThrows(Exception.class, () -> new DatagramSocket(udpPort));
            assertEquals(PortForwardError.PORT_IN_USE, PortForwardError.fromException(bindError));
        }
        // Once the block has closed the sockets, the same ports test as available again.
        assertTrue(ModDetector.isPortAvailable(udpPort, Protocol.UDP));
        assertTrue(ModDetector.isPortAvailable(tcpPort, Protocol.TCP));
    }
}
