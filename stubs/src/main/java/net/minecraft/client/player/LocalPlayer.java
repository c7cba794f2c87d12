package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's client-side player: its name and UUID.
 */
public class LocalPlayer {
    private final String name;
    private final UUID uuid;

    /**
     * This stub is built from only a name and a UUID. Minecraft's LocalPlayer is built from the
     * client, its level and its connection.
     */
    public LocalPlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public Component getName() { return Component.literal(name); }

    public String getStringUUID() { return uuid.toString(); }
}
