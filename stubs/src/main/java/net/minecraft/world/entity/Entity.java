package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's Entity: only its id and name.
 */
public class Entity {
    private final UUID uuid;
    private final String name;

    public Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Component getName() {
        return Component.literal(name);
    }
}
