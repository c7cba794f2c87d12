package net.minecraft.server.players;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Minecraft's PlayerList: the server's connected players.
 */
public class PlayerList {
    private final List<ServerPlayer> players;

    public PlayerList(List<ServerPlayer> players) {
        this.players = players;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
