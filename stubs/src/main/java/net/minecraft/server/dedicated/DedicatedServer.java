package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.WorldData;

/**
 * Stand-in for Minecraft's dedicated server: settings from server.properties in the working
 * directory (server-port, default 25565; max-players, default 20; motd, default
 * "A Minecraft Server"); it opens its game port at start.
 */
public class DedicatedServer extends MinecraftServer {
    private final int serverPort;

    public DedicatedServer(Properties properties) {
        // A non-numeric max-players or server-port throws NumberFormatException here. Minecraft's
        // server settings fall back to the default value instead.
        super(properties.getProperty("motd", "A Minecraft Server"),
            Integer.parseInt(properties.getProperty("max-players", "20").trim()), new WorldData(true), null);
        this.serverPort = Integer.parseInt(properties.getProperty("server-port", "25565").trim());
    }

    /**
     * Reads server.properties from the working directory (no file: the defaults).
     */
    public static Properties readProperties() throws IOException {
        Properties properties = new Properties();
        Path file = Path.of("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    @Override
    protected void startServer() throws IOException {
        openGamePort(serverPort);
        System.out.println("[Server] Starting Minecraft server on *:" + getPort());
    }
}
