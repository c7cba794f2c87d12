package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Stand-in for Minecraft's server: a server thread running execute() tasks and commands, its
 * command dispatcher, a player list and a real TCP game port speaking the stand-ins' line
 * protocol: the client sends its name and gets "Welcome NAME to MOTD" (or "Server is full" and
 * the connection closes); then each line it sends is answered by one line "[MOTD] NAME: LINE".
 * Each open connection is one player. As NeoForge does, start() posts RegisterCommandsEvent and
 * ServerStartedEvent, and halt() posts ServerStoppingEvent, on NeoForge.EVENT_BUS.
 */
public abstract class MinecraftServer {
    private final String motd;
    private final int maxPlayers;
    private final WorldData worldData;
    private final GameProfile singleplayerProfile;
    private final Commands commands = new Commands();
    private final ServerLevel overworld = new ServerLevel();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final PlayerList playerList = new PlayerList(players);
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final ExecutorService serverThread;
    private volatile Thread thread;
    private volatile ServerSocket gamePort;
    private volatile boolean running;
    private boolean usesAuthentication = true;

    protected MinecraftServer(String motd, int maxPlayers, WorldData worldData, GameProfile singleplayerProfile) {
        this.motd = motd;
        this.maxPlayers = maxPlayers;
        this.worldData = worldData;
        this.singleplayerProfile = singleplayerProfile;
        this.serverThread = Executors.newSingleThreadExecutor(task -> {
            thread = new Thread(task, "Server thread");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Builds the commands, opens the game port if this server has one, and reports the server started.
     */
    public void start() throws IOException {
        running = true;
        onServerThread(() -> NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher())));
        startServer();
        onServerThread(() -> NeoForge.EVENT_BUS.post(new ServerStartedEvent(this)));
    }

    /**
     * What a kind of server does at start, before it counts as started.
     */
    protected abstract void startServer() throws IOException;

    /**
     * Reports the server stopping, closes the game port and every connection, and ends the server thread.
     */
    public void halt(boolean waitForServer) {
        // waitForServer is ignored: the server thread is told to shut down and this method returns
        // without waiting. When waitForServer is true, Minecraft joins the server thread before
        // returning.
        if (!running) {
            return;
        }
        onServerThread(() -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this)));
        running = false;
        closeGamePort();
        connections.forEach(this::closeQuietly);
        players.clear();
        serverThread.shutdown();
    }

    public void execute(Runnable task) {
        serverThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[Server] Error in server task: " + e);
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs a command ("/" optional) for the source on the server thread and waits for it. A
     * parse error goes to the source as brigadier's message and the marked input; returns the
     * command's result, 0 on an error.
     */
    public int runCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        return onServerThread(() -> {
            try {
                return commands.getDispatcher().execute(input, source);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getRawMessage().getString()));
                source.sendFailure(Component.literal(e.getContext()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            }
            return 0;
        });
    }

    /**
     * The console's source: no entity, permission level 4, feedback printed on standard output.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4,
            message -> System.out.println(message.getString().replaceAll("§.", "")));
    }

    /**
     * A player's permission level: 0 here; the singleplayer owner of a world with commands on has 4.
     */
    public int getProfilePermissions(GameProfile profile) {
        // Always 0 in this stub. Minecraft looks the profile up in its operator list and returns
        // that operator's level.
        return 0;
    }

    /**
     * Opens the game port (0: any free port) for players to join; false when it is already open
     * or cannot be bound.
     */
    public boolean publishServer(GameType gameMode, boolean allowCommands, int port) {
        // Any server can publish in this stub. Minecraft's base MinecraftServer always returns
        // false, and only the integrated server opens a port here. A dedicated server's port is
        // already open from start(), so it gets false at this check.
        if (gamePort != null) {
            return false;
        }
        try {
            openGamePort(port);
            System.out.println("[Server] Started serving on port " + getPort() + " (" + gameMode.name().toLowerCase()
                + ", commands " + (allowCommands ? "on" : "off") + ")");
            return true;
        } catch (IOException e) {
            System.err.println("[Server] Could not open port " + port + ": " + e.getMessage());
            return false;
        }
    }

    protected void openGamePort(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port);
        gamePort = socket;
        Thread listener = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    Thread serve = new Thread(() -> serve(connection), "Server connection");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "Server listener");
        listener.setDaemon(true);
        listener.start();
    }

    private void serve(Socket connection) {
        connections.add(connection);
        ServerPlayer player = null;
        try (connection;
             BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(connection.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String name = in.readLine();
            if (name == null) {
                return;
            }
            String playerName = name.trim();
            synchronized (players) {
                if (players.size() >= maxPlayers) {
                    out.println("Server is full");
                    return;
                }
                UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
                player = new ServerPlayer(this, new GameProfile(id, playerName),
                    message -> System.out.println("[Server] To " + playerName + ": " + message.getString().replaceAll("§.", "")));
                players.add(player);
            }
            System.out.println("[Server] " + playerName + " joined the game");
            out.println("Welcome " + playerName + " to " + motd);
            String line;
            while ((line = in.readLine()) != null) {
                out.println("[" + motd + "] " + playerName + ": " + line);
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            connections.remove(connection);
            if (player != null && players.remove(player)) {
                System.out.println("[Server] " + player.getName().getString() + " left the game");
            }
        }
    }

    private void closeGamePort() {
        if (gamePort != null) {
            closeQuietly(gamePort);
            gamePort = null;
        }
    }

    private void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // already closed
        }
    }

    private <T> T onServerThread(Callable<T> task) {
        try {
            return Thread.currentThread() == thread ? task.call() : serverThread.submit(task).get();
        } catch (Exception e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    protected void addPlayer(ServerPlayer player) {
        players.add(player);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getPort() {
        ServerSocket socket = gamePort;
        return socket != null ? socket.getLocalPort() : -1;
    }

    public boolean isSingleplayer() {
        return singleplayerProfile != null;
    }

    public GameProfile getSingleplayerProfile() {
        return singleplayerProfile;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public String getMotd() {
        return motd;
    }

    public boolean usesAuthentication() {
        return usesAuthentication;
    }

    public void setUsesAuthentication(boolean usesAuthentication) {
        this.usesAuthentication = usesAuthentication;
    }
}
