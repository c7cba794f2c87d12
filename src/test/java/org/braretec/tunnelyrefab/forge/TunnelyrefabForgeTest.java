/*
 * Checks the autostart path end to end on a dedicated server. With a saved visibility, name and
 * autostart flag, starting the server should open a tunnel through an in-process relay and
 * register one session row with the backend; halting the server should close the tunnel and remove
 * the row. The relay needs the backend's address before the backend exists, so a free port is
 * reserved first and both are wired to it. The config's URL, token, user id and autostart flag are
 * restored afterwards because the config singleton outlives the test.
 */
package org.braretec.tunnelyrefab.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;
import stubs.launch.ModLoading;
import stubs.relay.RelayServer;

/**
 * The mod's start on a dedicated server (backend and relay in-process on free ports).
 */
class TunnelyrefabForgeTest {

    @Test
    void autostartOpensTheSavedTunnelAtServerStartAndTheServerStopClosesIt() throws Exception {
        if (!ModList.get().isLoaded("tunnelyrefab")) {
            ModLoading.load(Dist.DEDICATED_SERVER);
        }
        int backendPort;
        // The socket is closed right after reading its port, which leaves the port free for the
        // backend to bind below.
        try (ServerSocket free = new ServerSocket(0)) {
            backendPort = free.getLocalPort();
        }
        RelayServer relay = RelayServer.start(0, "http://127.0.0.1:" + backendPort, BackendServer.ANON_KEY);
        BackendServer backend = new BackendServer("local|NA|ws://127.0.0.1:" + relay.getPort(), 3600);
        backend.start(backendPort);
        TunnelConfig config = TunnelConfig.getInstance();
        Object defaultUrl = TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + backendPort);
        // Saved before the sign-up replaces them, so that finally can restore them.
        String token = config.getUserJwtToken();
        String userId = config.getSupabaseUserId();
        Properties properties = new Properties();
        properties.setProperty("server-port", "0");
        DedicatedServer server = new DedicatedServer(properties);
        try {
            // The sign-up logs the new host in, so the server starts with an account, and the
            // random address keeps it unique.
            assertTrue(new SupabaseClient().signUp("host-" + UUID.randomUUID() + "@example.test", "password123", null).success);
            config.setSavedVisibility("public");
            config.setSavedServerName("Auto Server");
            config.setAutoStartTunnel(true);

            server.start();
            TunnelManager manager = TunnelManager.getInstance();
            // The tunnel opens asynchronously, so this polls up to 200 times at 50 ms, about ten
            // seconds.
            for (int i = 0; i < 200 && manager.getPublicEndpoint() == null; i++) {
                Thread.sleep(50);
            }
            assertNotNull(manager.getPublicEndpoint());
            List<JsonObject> sessions = backend.rows("server_sessions");
            assertEquals(1, sessions.size());
            assertEquals("Auto Server", sessions.get(0).get("server_name").getAsString());
            assertEquals("public", sessions.get(0).get("visibility").getAsString());

            // The checks right after this do not wait, so halting must close the tunnel and remove
            // the session before it returns.
            server.halt(true);
            assertNull(manager.getPublicEndpoint());
            assertTrue(backend.rows("server_sessions").isEmpty());
        } finally {
            // Runs even when an assertion failed before the first halt, so the server never
            // outlives the test.
            server.halt(true);
            TunnelConfigFields.set("supabaseUrl", defaultUrl);
            config.setAutoStartTunnel(false);
            config.setUserJwtToken(token);
            config.setSupabaseUserId(userId);
            relay.stop();
            backend.stop();
        }
    }
}
