package net.minecraft.server.level;

import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/**
 * Stand-in for Minecraft's ServerPlayer: a player on a server. System messages go to the sink the
 * server gave it (the local player's chat, or the server log for a connected player).
 */
public class ServerPlayer extends Entity {
    private final MinecraftServer server;
    private final GameProfile profile;
    private final Consumer<Component> messages;

    public ServerPlayer(MinecraftServer server, GameProfile profile, Consumer<Component> messages) {
        super(profile.id(), profile.name());
        this.server = server;
        this.profile = profile;
        this.messages = messages;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public void sendSystemMessage(Component message) {
        messages.accept(message);
    }

    /**
     * The source for commands this player runs: its permission level comes from its op status.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getProfilePermissions(profile), this::sendSystemMessage);
    }
}
