/*
 * Loads the mod before starting the server, then runs console lines; unlike the real server, stop
 * is caught here and never run as a command.
 */
package stubs.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.api.distmarker.Dist;

/**
 * The host's part of a dedicated server: loads the mod, starts the dedicated server stand-in
 * (server.properties in the working directory) with its game port, and runs each line of standard
 * input as a server-console command, e.g. "tunnel status". "stop", or the end of the input, stops
 * the server and exits.
 */
public final class ServerLauncher {
    private ServerLauncher() {}

    public static void main(String[] args) throws Exception {
        ModLoading.load(Dist.DEDICATED_SERVER);
        DedicatedServer server = new DedicatedServer(DedicatedServer.readProperties());
        try {
            server.start();
        } catch (IOException e) {
            System.err.println("[Server] **** FAILED TO BIND TO PORT: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("[Server] Done! Type a command (e.g. \"tunnel help\"), or \"stop\"");
        CommandSourceStack console = server.createCommandSourceStack();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                server.runCommand(console, line.trim());
            }
        }
        System.out.println("[Server] Stopping the server");
        server.halt(true);
        System.exit(0);
    }
}
