/*
 * End-to-end tests of the hosting and joining screens against a relay and a backend started in
 * this process, with the mod's config pointed at both and the terms version already accepted. One
 * launched client named Joiner is shared by all tests, and the config, TunnelManager and Minecraft
 * singletons carry state from one test into the next. Tests therefore change the signed-in account
 * by signing up or in, which the shown helpers rely on to rewrite the config's token and user id,
 * and each test stops hosting and leaves its world in a finally block. Outcomes are read from the
 * last drawn frame, the screen's widgets and the backend's table rows, and asynchronous ones are
 * polled with waitFor.
 */
package org.braretec.tunnelyrefab.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.dedicated.DedicatedServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.braretec.tunnelyrefab.tunnel.ModDetector;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;
import stubs.launch.ClientLauncher;
import stubs.relay.RelayServer;

/**
 * Hosting from HostGameScreen, inviting a friend from it, and joining from DirectJoinScreen
 * through the relay, as a player does it in the client launcher (backend and relay in-process on
 * free ports).
 */
class TunnelScreensTest {
    /**
     * Static, because the launcher, backend and relay are started once in start() and stopped once
     * in stop() for the whole class.
     */
    private static ClientLauncher client;
    private static BackendServer backend;
    private static RelayServer relay;
    private final Minecraft mc = Minecraft.getInstance();
    private final TunnelConfig config = TunnelConfig.getInstance();
    private final TunnelManager manager = TunnelManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        int backendPort;
        // A free port is found by binding port 0 and closing the socket, because the relay must be
        // given the backend's URL before the backend starts.
        try (ServerSocket free = new ServerSocket(0)) {
            backendPort = free.getLocalPort();
        }
        // The relay starts first, on a port of its own choosing, since the backend's relay entry
        // on the next line needs that port.
        relay = RelayServer.start(0, "http://127.0.0.1:" + backendPort, BackendServer.ANON_KEY);
        backend = new BackendServer("local|NA|ws://127.0.0.1:" + relay.getPort(), 3600);
        backend.start(backendPort);
        // The mod's backend and relay URLs are pointed at the in-process servers before the client
        // launches.
        TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + backendPort);
        TunnelConfigFields.set("relayServerUrl", "ws://127.0.0.1:" + relay.getPort());
        // With the terms already accepted, the login and hosting steps below are not diverted to
        // the terms screen.
        TunnelConfig.getInstance().setAcceptedTosVersion("1.0.0");
        client = ClientLauncher.start("Joiner");
    }

    @AfterAll
    static void stop() throws Exception {
        // The shared client leaves any world before closing.
        client.command("leave");
        client.close();
        relay.stop();
        backend.stop();
        TunnelConfigFields.set("relayServerUrl", TunnelConfig.DEFAULT_RELAY_URL);
    }

    /**
     * A new account, signed in (the config holds its login); returns its token.
     */
    private String account() {
        // A random UUID keeps every account's email unique across tests and runs.
        String email = UUID.randomUUID() + "@example.test";
        // The profile name is P followed by the email's first eight characters, for example
        // P1a2b3c4d, so it is also unique.
        return account(email, "P" + email.substring(0, 8));
    }

    private String account(String email, String name) {
        SupabaseClient client = new SupabaseClient();
        // Signing up logs the config in as the new account, which is why the next line can read
        // the user id from the config and why the returned token belongs to this account.
        assertTrue(client.signUp(email, "password123", null).success);
        assertTrue(client.createOrUpdateProfile(config.getSupabaseUserId(), name, null));
        return config.getUserJwtToken();
    }

    private void signIn(String email) {
        // Makes the given account the one the config is logged in as, for the calls and screens
        // that follow.
        assertTrue(new SupabaseClient().signIn(email, "password123").success);
    }

    private void run(String command) throws Exception {
        client.command(command);
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts once more, so a
        // condition that never holds fails the test instead of passing silently.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private boolean shows(String text) {
        GuiGraphics frame = mc.getLastFrame();
        // Null-safe for a client that has drawn no frame yet, and matches substrings, so a label
        // only has to contain the text.
        return frame != null && frame.texts.stream().anyMatch(t -> t.text().contains(text));
    }

    private boolean hasButton(String label) {
        // Only visible AbstractWidget children count, so a hidden button counts as absent.
        return mc.screen.children().stream().anyMatch(w -> w instanceof net.minecraft.client.gui.components.AbstractWidget a
                && a.visible && a.getMessage().getString().contains(label));
    }

    /**
     * Clicks the drawn label that is exactly text (a list row's own button, no widget of the screen).
     */
    private void clickText(String text) throws Exception {
        GuiGraphics.Text t = mc.getLastFrame().texts.stream().filter(d -> d.text().equals(text)).findFirst().orElseThrow();
        // Clicks 4 px right of and 3 px below the label's drawn origin, a point inside the label.
        // With several equal labels, the first drawn one is hit.
        run("clickat " + (t.x() + 4) + " " + (t.y() + 3));
    }

    private void directJoin(String endpoint) throws Exception {
        // Starts from the title menu each time, so a join works from whatever screen an earlier
        // step left open.
        run("menu title");
        run("key U");
        run("click Direct Join");
        run("focus 0");
        run("type " + endpoint);
        run("click Connect");
    }

    private JsonObject sessionRow() {
        // Finds the backend row of the session the manager hosts now; orElseThrow fails if the
        // session was never stored or was already removed.
        return backend.rows("server_sessions").stream()
                .filter(r -> r.get("id").getAsString().equals(manager.getStatus().sessionId)).findFirst().orElseThrow();
    }

    @Test
    void directJoinReachesTheHostsGameAndShowsEachRefusal() throws Exception {
        Properties properties = new Properties();
        // Port 0 lets the server take a free port, and one player slot lets a single extra relay
        // stream fill the server in the Server Full case.
        properties.setProperty("server-port", "0");
        properties.setProperty("max-players", "1");
        properties.setProperty("motd", "Hosted");
        DedicatedServer server = new DedicatedServer(properties);
        server.start();
        // The host signs up first, so the tunnel below is registered under the host's login.
        String hostToken = account();
        try {
            assertTrue(manager.initializeTunnel(server, "public", "Hosted"));
            String endpoint = manager.getPublicEndpoint();
            String sessionId = manager.getStatus().sessionId;
            // A second account then takes over the config, so the client joins as someone other
            // than the host.
            account();

            directJoin(endpoint);
            waitFor(() -> mc.level != null);
            // The chat line comes back with the server's motd and the joiner's name, which shows
            // the message travelled through the relay to the hosted game.
            assertEquals("[Hosted] Joiner: hello", mc.level.send("hello"));
            run("leave");
            // Waiting until the player has left frees the only slot for the cases below.
            waitFor(() -> server.getPlayerCount() == 0);

            // A random session id that the relay does not know must give Server Not Found without
            // a Retry button.
            directJoin("ws://127.0.0.1:" + relay.getPort() + "/" + UUID.randomUUID());
            waitFor(() -> mc.screen instanceof ConnectionInfoScreen);
            run("screen");
            assertTrue(shows("Server Not Found") && !hasButton("Retry"));

            // A bare WebSocket joins the session with the host's token and takes the only seat, so
            // the next join from the screen finds the server full.
            WebSocket seat = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + relay.getPort()).build(),
                    new WebSocketListener() { });
            seat.send("{\"type\":\"join\",\"token\":\"" + hostToken + "\",\"session_id\":\"" + sessionId + "\"}");
            waitFor(() -> relay.streamCount(sessionId) == 1);
            directJoin(endpoint);
            waitFor(() -> mc.screen instanceof ConnectionInfoScreen);
            run("screen");
            assertTrue(shows("Server Full") && hasButton("Retry"));
            // Close code 1000 ends the seat normally; once the relay counts no streams, Retry must
            // get into the game.
            seat.close(1000, null);
            waitFor(() -> relay.streamCount(sessionId) == 0);
            run("click Retry");
            waitFor(() -> mc.level != null);
            run("leave");

            String joinerToken = config.getUserJwtToken();
            // Visibility can only be changed under the host's token, so the token is swapped in
            // and then the joiner's is restored; the joiner is no friend of the host, so the join
            // is refused as Friends Only.
            config.setUserJwtToken(hostToken);
            assertTrue(manager.updateServerVisibility("friends_only"));
            config.setUserJwtToken(joinerToken);
            directJoin(endpoint);
            waitFor(() -> mc.screen instanceof ConnectionInfoScreen);
            run("screen");
            assertTrue(shows("Friends Only") && !hasButton("Retry"));

            // Nothing is expected to listen on port 1, so the join fails to connect and offers
            // Retry.
            directJoin("ws://127.0.0.1:1/" + sessionId);
            waitFor(() -> mc.screen instanceof ConnectionInfoScreen);
            run("screen");
            assertTrue(shows("Connection Failed") && hasButton("Retry"));
        } finally {
            // The host's token is put back before shutting down, so the tunnel is shut down under
            // the same login that set it up.
            config.setUserJwtToken(hostToken);
            manager.shutdownTunnel();
            server.halt(true);
        }
    }

    @Test
    void hostGameScreenHostsTheOpenWorldWithTheChosenSettingsAfterTheRelayWarning() throws Exception {
        account();
        run("world");
        // opened to LAN on a free port first, so the test does not depend on 25565 being free
        mc.getSingleplayerServer().publishServer(net.minecraft.world.level.GameType.SURVIVAL, true, 0);
        run("key U");
        run("click Host Game");
        assertInstanceOf(HostGameScreen.class, mc.screen);
        run("focus 0");
        // One backspace per character of the default name Minecraft Server, sixteen, clears the
        // field before typing.
        for (int i = 0; i < "Minecraft Server".length(); i++) run("key BACKSPACE");
        run("type My World");
        run("focus 1");
        // One backspace clears a one-digit default, so the max players field reads 3, which the
        // session row must show.
        run("key BACKSPACE");
        run("type 3");
        // The visibility button advances on each click: clicking the one labelled Invite Only
        // stores friends_only, and clicking Friends Only later stores public.
        run("click Invite Only");
        // Turning off online mode must make the hosted world skip authentication, checked below;
        // the finally block turns it back on.
        run("click Online Mode");
        run("click Start Hosting");
        assertInstanceOf(WarningPopupScreen.class, mc.screen);
        // Going back from the relay warning must not start hosting; only the second attempt,
        // confirmed with OK, does.
        run("click Back");
        assertFalse(manager.isHosting());
        run("click Start Hosting");
        run("click OK");
        waitFor(() -> manager.isHosting() && mc.screen instanceof HostGameScreen && hasButton("Stop Hosting"));
        try {
            JsonObject row = sessionRow();
            assertEquals("My World", row.get("server_name").getAsString());
            assertEquals(3, row.get("max_players").getAsInt());
            assertEquals("friends_only", row.get("visibility").getAsString());
            assertFalse(mc.getSingleplayerServer().usesAuthentication());

            run("click Friends Only");
            waitFor(() -> "public".equals(sessionRow().get("visibility").getAsString()));
            run("click Copy Endpoint");
            assertEquals(manager.getPublicEndpoint(), mc.keyboardHandler.getClipboard());

            run("click Stop Hosting");
            assertFalse(manager.isHosting());
            // Stopping must remove the session row; the table is empty because every other test
            // shuts down its own session.
            assertTrue(backend.rows("server_sessions").isEmpty());
        } finally {
            manager.shutdownTunnel();
            // The config is shared, so the offline mode and player count chosen here are reset for
            // later tests.
            config.setOfflineMode(false);
            config.setMaxPlayers(8);
            run("leave");
        }
    }

    @Test
    void hostGameScreenKeepsABusyPortsCheckboxInactiveWhenScrolledToIt() throws Exception {
        account();
        // The property is cleared in finally, so the voice chat mod only takes effect during this
        // test.
        System.setProperty("stubs.mods", "voicechat");
        // the voice chat port taken, by this test unless some other program holds it already
        DatagramSocket busy = ModDetector.isPortAvailable(24454, PortForwardingConfig.Protocol.UDP) ? new DatagramSocket(24454) : null;
        try {
            run("world");
            run("key U");
            run("click Host Game");
            // Scrolls the host screen down so the voice chat checkbox is reached.
            run("scroll 320 150 -10");
            AbstractWidget box = mc.screen.children().stream().map(w -> (AbstractWidget) w)
                    .filter(w -> w.getMessage().getString().contains("Simple Voice Chat")).findFirst().orElseThrow();
            // The checkbox is shown but inactive because its port is taken.
            assertTrue(box.visible && !box.active);
        } finally {
            if (busy != null) busy.close();
            System.clearProperty("stubs.mods");
            run("leave");
        }
    }

    /**
     * The host invites a friend twice from HostGameScreen's Invite Friends; the friend's
     * InvitesScreen, opened from the main menu, shows both, accepts one and declines the other.
     */
    @Test
    void aFriendInvitedFromHostGameScreenAcceptsOneInviteAndDeclinesTheOther() throws Exception {
        // Signing up Guest and then Host leaves the config logged in as Host, who sends the friend
        // request.
        account("guest@invite.test", "Guest");
        account("host@invite.test", "Host");
        SupabaseClient supabase = new SupabaseClient();
        assertTrue(supabase.sendFriendRequestByUsername("Guest"));
        signIn("guest@invite.test");
        // Guest accepts the first and only pending request, so the two are friends before Host
        // hosts.
        assertTrue(supabase.acceptFriendRequest(JsonParser.parseString(supabase.getPendingFriendRequests().data)
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString()));
        signIn("host@invite.test");
        run("world");
        mc.getSingleplayerServer().publishServer(net.minecraft.world.level.GameType.SURVIVAL, true, 0);
        try {
            assertTrue(manager.initializeTunnel(mc.getSingleplayerServer(), "invite_only", "Invite World"));
            run("key U");
            // The screen opened by U while hosting offers Manage.
            run("click Manage");
            run("click Invite Friends");
            waitFor(() -> shows("Select friends to invite") && shows("Guest"));
            // Rows are drawn from their own top in the list (50), not from the mouse's.
            assertEquals(62, mc.getLastFrame().texts.stream().filter(t -> t.text().endsWith("Guest")).findFirst().orElseThrow().y());
            clickText("Invite");
            waitFor(() -> shows("Invite sent to Guest!"));
            // The row is still drawn after an invite, so a second click sends a second invite and
            // the backend holds two rows.
            clickText("Invite");
            waitFor(() -> backend.rows("server_invites").size() == 2);

            signIn("guest@invite.test");
            run("menu title");
            run("key U");
            run("click Invites");
            waitFor(() -> shows("2 pending invite(s)"));
            assertTrue(shows("From: Host") && shows("Server: Invite World"));
            // The two invites' rows are drawn 45 px apart, at 59 and 104.
            assertEquals(List.of(59, 104), mc.getLastFrame().texts.stream()
                    .filter(t -> t.text().contains("From: Host")).map(GuiGraphics.Text::y).toList());
            // The first ✓ accepts one invite, and the remaining row's ✗ then declines the other.
            clickText("✓");
            waitFor(() -> shows("1 pending invite(s)"));
            clickText("✗");
            waitFor(() -> shows("No pending invites"));
            assertEquals(List.of("accepted", "declined"),
                    backend.rows("server_invites").stream().map(r -> r.get("status").getAsString()).sorted().toList());
        } finally {
            // Host is signed in again before the shutdown, since the tunnel was started under
            // Host.
            signIn("host@invite.test");
            manager.shutdownTunnel();
            run("leave");
        }
    }
}
