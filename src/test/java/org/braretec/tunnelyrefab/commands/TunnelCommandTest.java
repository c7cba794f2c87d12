/*
 * Tests the /tunnel command tree on a dedicated server that is started once for the class. The mod
 * is loaded for the dedicated-server side first if it is not already loaded. Commands run either
 * from the console at permission level 4 or as a throwaway player, and every message sent back is
 * captured in out with formatting codes stripped, so assertions compare plain text. When a handler
 * answers later from a worker thread, the test waits for the reply by polling out. Some tests
 * start singleplayer servers of their own to check how operator status and autostart depend on
 * cheats and on the server type.
 */
package org.braretec.tunnelyrefab.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.suggestion.Suggestion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;
import stubs.launch.ModLoading;

/**
 * /tunnel as the mod registers it with a dedicated server and a singleplayer world.
 */
class TunnelCommandTest {
    private static DedicatedServer server;
    /**
     * A CopyOnWriteArrayList because command worker threads append to it while the test thread
     * polls and streams it.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        // Another test class in the same JVM may already have loaded the mod, and this check keeps
        // it from being loaded twice.
        if (!ModList.get().isLoaded("tunnelyrefab")) {
            ModLoading.load(Dist.DEDICATED_SERVER);
        }
        Properties properties = new Properties();
        // Port 0 lets the system choose a free port, so the test never clashes with a running
        // server.
        properties.setProperty("server-port", "0");
        server = new DedicatedServer(properties);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.halt(true);
    }

    private String console(String command) {
        // Cleared first, so the returned text holds only this command's replies.
        out.clear();
        // Permission level 4 is the highest operator level, so every operator-only branch can be
        // reached from the console.
        server.runCommand(new CommandSourceStack(server, null, 4, this::record), command);
        return String.join("\n", out);
    }

    private String asPlayer(MinecraftServer on, String command) {
        out.clear();
        // A new player with a random id on each call; on the dedicated server it is not an
        // operator, which the visibility test depends on.
        ServerPlayer player = new ServerPlayer(on, new GameProfile(UUID.randomUUID(), "Alex"), this::record);
        on.runCommand(player.createCommandSourceStack(), command);
        return String.join("\n", out);
    }

    private void record(Component message) {
        // Removes each section sign together with the character after it; for example, "§aOK"
        // becomes "OK".
        out.add(message.getString().replaceAll("§.", ""));
    }

    /**
     * Waits for the line a command's worker thread answers with, starting with prefix, and returns it.
     */
    private String awaitLine(String prefix) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, before giving up.
        for (int i = 0; i < 100 && out.stream().noneMatch(l -> l.startsWith(prefix)); i++) {
            Thread.sleep(50);
        }
        // When no matching line arrived, the thrown error carries every captured line, so a
        // failure shows what was actually said.
        return out.stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(out.toString()));
    }

    @Test
    void consoleShowsHelpStatusMenuAndEndpoint() {
        assertTrue(console("tunnel help").contains("/tunnel start [visibility] [name] - Start tunnel"));
        String status = console("tunnel status");
        assertTrue(status.startsWith("=== Tunnely Status ===") && status.contains("Tunnel Connected: No"), status);
        assertTrue(console("tunnel menu").contains("This command must be used from the client"));
        assertEquals("[Tunnely] No active tunnel. Use /tunnel start to create one.", console("tunnel endpoint"));
    }

    @Test
    void autostartIsSavedInTheConfigFile() throws Exception {
        assertTrue(console("tunnel autostart on").startsWith("[Tunnely] Auto-start enabled!"));
        assertTrue(savedAutostart());
        assertTrue(console("tunnel autostart").startsWith("[Tunnely] Auto-start: Enabled"));
        assertEquals("[Tunnely] Auto-start disabled", console("tunnel autostart off"));
        assertFalse(savedAutostart());
        assertTrue(console("tunnel autostart").startsWith("[Tunnely] Auto-start: Disabled"));
    }

    private static boolean savedAutostart() throws Exception {
        // Reads the saved file on disk rather than the config in memory, so the check proves that
        // the setting was written out.
        return JsonParser.parseString(Files.readString(Path.of("config", "tunnelyrefab.json")))
            .getAsJsonObject().get("autoStartTunnel").getAsBoolean();
    }

    @Test
    void startTakesAKnownVisibilityAndTheRestAsTheName() throws Exception {
        // An empty token leaves the server logged out, so the start attempt is expected to fail,
        // but only after the visibility and name have been saved.
        TunnelConfig.getInstance().setUserJwtToken("");
        assertEquals("[Tunnely] Invalid visibility. Use: public, friends, or invite", console("tunnel start bogus"));

        // Everything after the visibility becomes the name, with the double space kept, and
        // "friends" is saved as friends_only.
        console("tunnel start friends My Cool  Server");
        assertEquals("[Tunnely] Failed to start tunnel. Check console for details.", awaitLine("[Tunnely] Failed to start tunnel"));
        assertEquals("friends_only", TunnelConfig.getInstance().getSavedVisibility());
        assertEquals("My Cool  Server", TunnelConfig.getInstance().getSavedServerName());
    }

    /**
     * An operator registers the server's account and then logs in to it from the console, each
     * answered from its worker thread once the backend replied.
     */
    @Test
    void consoleRegistersThenLogsInTheServersAccount() throws Exception {
        BackendServer backend = new BackendServer(null, 3600);
        // Keeps the previous URL so that finally can put it back, because the config singleton is
        // shared with the other tests.
        Object url = TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + backend.start(0));
        try {
            assertTrue(console("tunnel register \"ops@x.test\" \"secret1\"").startsWith("[Tunnely] Registering the SERVER's account..."));
            // The prefix "[Tunnely] Registration successful! User ID: " is 44 characters long, so
            // substring(44) leaves just the id.
            String id = awaitLine("[Tunnely] Registration successful! User ID: ").substring(44);
            assertEquals(id, TunnelConfig.getInstance().getSupabaseUserId());

            // Clears the token that registration stored, so the authenticated state checked below
            // comes from the login.
            TunnelConfig.getInstance().setUserJwtToken("");
            assertTrue(console("tunnel login \"ops@x.test\" \"secret1\"").startsWith("[Tunnely] Logging in to the SERVER's account..."));
            assertEquals("[Tunnely] Login successful! User ID: " + id, awaitLine("[Tunnely] Login successful!"));
            assertTrue(TunnelConfig.getInstance().isAuthenticated());
        } finally {
            TunnelConfig.getInstance().setUserJwtToken("");
            TunnelConfigFields.set("supabaseUrl", url);
            backend.stop();
        }
    }

    @Test
    void emailMustBeQuotedAndTheSuggestionsAreQuoted() {
        // Brigadier's unquoted strings stop at '@', so the rest of the address is reported as
        // trailing data.
        assertTrue(asPlayer(server, "tunnel login me@example.com secret")
            .startsWith("Expected whitespace to end one argument, but found trailing data"), out.toString());

        // The first and second argument suggestions are joined to show that, together, they form a
        // command that parses.
        List<Suggestion> email = server.getCommands().getDispatcher()
            .getCompletionSuggestions("tunnel login ", server.createCommandSourceStack()).join().getList();
        List<Suggestion> password = server.getCommands().getDispatcher()
            .getCompletionSuggestions("tunnel login \"a@b.c\" ", server.createCommandSourceStack()).join().getList();
        String suggested = "tunnel login " + email.get(0).getText() + " " + password.get(0).getText();
        assertEquals("tunnel login \"your-email@example.com\" \"your-password\"", suggested);
        // A non-operator reaches the handler, which refuses it before any network call.
        assertTrue(asPlayer(server, suggested).contains("modify the SERVER's config"), out.toString());
    }

    @Test
    void operatorCommandsAreHiddenFromOthers() throws Exception {
        // For a non-operator, start is not a visible subcommand, so the command fails to parse
        // rather than being refused by its handler.
        assertTrue(asPlayer(server, "tunnel start public X").startsWith("Incorrect argument for command"));
        assertTrue(asPlayer(server, "tunnel stop").contains("tunnel <--[HERE]"), out.toString());
        // status stays available to everyone, operator or not.
        assertTrue(asPlayer(server, "tunnel status").contains("Tunnel Connected: No"));
        assertTrue(asPlayer(server, "tunnel").startsWith("Unknown or incomplete command"));

        // With cheats off, even the singleplayer owner is not an operator, so autostart fails to
        // parse for the owner as well.
        IntegratedServer noCheats = new IntegratedServer(new GameProfile(UUID.randomUUID(), "Owner"), false);
        noCheats.start();
        try {
            out.clear();
            ServerPlayer owner = new ServerPlayer(noCheats, noCheats.getSingleplayerProfile(), this::record);
            noCheats.runCommand(owner.createCommandSourceStack(), "/tunnel autostart on");
            assertTrue(out.get(0).startsWith("Incorrect argument for command"), out.toString());
            // A guest in the hosted world may not replace the owner's account.
            assertTrue(asPlayer(noCheats, "tunnel login \"a@b.c\" \"secret\"").contains("modify the SERVER's config"), out.toString());
        } finally {
            noCheats.halt(true);
        }
    }

    @Test
    void singleplayerOwnerWithCheatsIsAnOperatorWithoutAutostart() throws Exception {
        // With cheats on, the owner passes the operator check, so the handler runs and refuses
        // autostart because this is not a dedicated server.
        IntegratedServer world = new IntegratedServer(new GameProfile(UUID.randomUUID(), "Owner"), true);
        world.start();
        try {
            out.clear();
            ServerPlayer owner = new ServerPlayer(world, world.getSingleplayerProfile(), this::record);
            world.runCommand(owner.createCommandSourceStack(), "/tunnel autostart on");
            // Exactly one reply, so nothing else was announced along with the refusal.
            assertEquals(List.of("[Tunnely] Auto-start is only available for dedicated servers"), out);
        } finally {
            world.halt(true);
        }
    }
}
