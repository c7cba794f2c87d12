package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.WorldData;

/**
 * Stand-in for Minecraft's integrated (singleplayer) server: the owner is its first player (its
 * messages are printed as chat) and, with commands allowed, an operator; up to 8 players; no game
 * port until publishServer.
 */
public class IntegratedServer extends MinecraftServer {
    private final GameProfile owner;

    public IntegratedServer(GameProfile owner, boolean allowCommands) {
        super(owner.name() + " - New World", 8, new WorldData(allowCommands), owner);
        this.owner = owner;
    }

    @Override
    protected void startServer() {
        // The stub adds the owner straight to the player list when the server starts, and prints
        // its messages on standard output. In Minecraft the owner joins through a local
        // connection, and messages show in the chat overlay.
        addPlayer(new ServerPlayer(this, owner,
            message -> System.out.println("[Chat] " + message.getString().replaceAll("§.", ""))));
    }

    @Override
    public int getProfilePermissions(GameProfile profile) {
        return profile.equals(owner) && getWorldData().isAllowCommands() ? 4 : 0;
    }
}
