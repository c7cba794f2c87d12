/*
 * Wires the mod into the server lifecycle. The constructor only adds listeners to the game event
 * bus: command registration, a server-started hook and a server-stopping hook. On start, the
 * tunnel is brought up on a separate thread with settings read from TunnelConfig. On stop, the
 * TunnelManager singleton is told to shut down, whatever kind of server it is.
 */
package org.braretec.tunnelyrefab.forge;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.braretec.tunnelyrefab.commands.TunnelCommand;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;

/**
 * The mod's start: registers /tunnel with every server, starts the tunnel by itself when a
 * dedicated server has started with autostart on, and shuts the tunnel down when a server stops.
 */
@Mod("tunnelyrefab")
public class TunnelyrefabForge {

    /**
     * The mod event bus and container are not used; every listener goes on the game-wide NeoForge
     * bus.
     */
    public TunnelyrefabForge(IEventBus modEventBus, ModContainer container) {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> TunnelCommand.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> onServerStarted(event.getServer()));
        // This runs for integrated servers too, so shutdownTunnel is called even when autostart
        // never ran or no tunnel was started.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> TunnelManager.getInstance().shutdownTunnel());
    }

    /**
     * Autostart applies to dedicated servers only. The tunnel starts on its own thread with the
     * visibility and name saved by the last /tunnel start.
     */
    private static void onServerStarted(MinecraftServer server) {
        TunnelConfig config = TunnelConfig.getInstance();
        // Both conditions must pass: an integrated (singleplayer) server always returns here, and
        // so does a dedicated server with autostart off.
        if (server.isSingleplayer() || !config.isAutoStartTunnel()) {
            return;
        }
        String visibility = config.getSavedVisibility();
        String serverName = config.getSavedServerName();
        System.out.println("[Tunnely] Auto-start enabled, starting tunnel (" + visibility + ", " + serverName + ")...");
        // The listener returns at once and does not wait for initializeTunnel; the outcome is only
        // printed to the console.
        new Thread(() -> {
            if (TunnelManager.getInstance().initializeTunnel(server, visibility, serverName)) {
                System.out.println("[Tunnely] Auto-start: tunnel started, public endpoint: "
                    + TunnelManager.getInstance().getPublicEndpoint());
            } else {
                System.err.println("[Tunnely] Auto-start: failed to start tunnel. Check the log above for details.");
            }
        }, "Tunnely-AutoStart").start();
    }
}
