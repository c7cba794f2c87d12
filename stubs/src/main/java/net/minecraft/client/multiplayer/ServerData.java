package net.minecraft.client.multiplayer;

/**
 * Stand-in for Minecraft's saved server entry: the mod names the server it joins; nothing here reads the entry back.
 */
public class ServerData {
    public enum Type { OTHER }

    /**
     * All three arguments are ignored in this stub, unlike Minecraft's ServerData, which keeps the
     * name, address and type.
     */
    public ServerData(String name, String ip, Type type) {
    }
}
