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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.launch.ModLoading;

/**
 * /tunnel as the mod registers it with a dedicated server and a singleplayer world.
 */
class TunnelCommandTest {
    private static DedicatedServer server;
    private final List<String> out = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        if (!ModList.get().isLoaded("tunnelyrefab")) {
            ModLoading.load(Dist.DEDICATED_SERVER);
        }
        Properties properties = new Properties();
        properties.setProperty("server-port", "0");
        server = new DedicatedServer(properties);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.halt(true);
    }

    private String console(String command) {
        out.clear();
        server.runCommand(new CommandSourceStack(server, null, 4, this::record), command);
        return String.join("\n", out);
    }

    private String asPlayer(MinecraftServer on, String command) {
        out.clear();
        ServerPlayer player = new ServerPlayer(on, new GameProfile(UUID.randomUUID(), "Alex"), this::record);
        on.runCommand(player.createCommandSourceStack(), command);
        return String.join("\n", out);
    }

    private void record(Component message) {
        out.add(message.getString().replaceAll("§.", ""));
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
        return JsonParser.parseString(Files.readString(Path.of("config", "tunnelyrefab.json")))
            .getAsJsonObject().get("autoStartTunnel").getAsBoolean();
    }

    @Test
    void startTakesAKnownVisibilityAndTheRestAsTheName() throws Exception {
        TunnelConfig.getInstance().setUserJwtToken("");
        assertEquals("[Tunnely] Invalid visibility. Use: public, friends, or invite", console("tunnel start bogus"));

        console("tunnel start friends My Cool  Server");
        for (int i = 0; i < 100 && !String.join("\n", out).contains("Failed to start tunnel"); i++) {
            Thread.sleep(50);
        }
        assertTrue(out.contains("[Tunnely] Failed to start tunnel. Check console for details."), out.toString());
        assertEquals("friends_only", TunnelConfig.getInstance().getSavedVisibility());
        assertEquals("My Cool  Server", TunnelConfig.getInstance().getSavedServerName());
    }

    @Test
    void emailMustBeQuotedAndTheSuggestionsAreQuoted() {
        assertTrue(asPlayer(server, "tunnel login me@example.com secret")
            .startsWith("Expected whitespace to end one argument, but found trailing data"), out.toString());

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
        assertTrue(asPlayer(server, "tunnel start public X").startsWith("Incorrect argument for command"));
        assertTrue(asPlayer(server, "tunnel stop").contains("tunnel <--[HERE]"), out.toString());
        assertTrue(asPlayer(server, "tunnel status").contains("Tunnel Connected: No"));
        assertTrue(asPlayer(server, "tunnel").startsWith("Unknown or incomplete command"));

        IntegratedServer noCheats = new IntegratedServer(new GameProfile(UUID.randomUUID(), "Owner"), false);
        noCheats.start();
        try {
            out.clear();
            ServerPlayer owner = new ServerPlayer(noCheats, noCheats.getSingleplayerProfile(), this::record);
            noCheats.runCommand(owner.createCommandSourceStack(), "/tunnel autostart on");
            assertTrue(out.get(0).startsWith("Incorrect argument for command"), out.toString());
        } finally {
            noCheats.halt(true);
        }
    }

    @Test
    void singleplayerOwnerWithCheatsIsAnOperatorWithoutAutostart() throws Exception {
        IntegratedServer world = new IntegratedServer(new GameProfile(UUID.randomUUID(), "Owner"), true);
        world.start();
        try {
            out.clear();
            ServerPlayer owner = new ServerPlayer(world, world.getSingleplayerProfile(), this::record);
            world.runCommand(owner.createCommandSourceStack(), "/tunnel autostart on");
            assertEquals(List.of("[Tunnely] Auto-start is only available for dedicated servers"), out);
        } finally {
            world.halt(true);
        }
    }
}
