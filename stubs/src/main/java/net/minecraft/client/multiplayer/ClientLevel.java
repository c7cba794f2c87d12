package net.minecraft.client.multiplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's client-side world. Joined over a server's game port it holds that
 * connection (the stand-ins' line protocol: each line sent gets one line back); a singleplayer
 * world has none.
 */
public class ClientLevel {
    private final Socket socket;
    private final BufferedReader in;
    private final PrintWriter out;

    public ClientLevel(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket == null ? null : new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.out = socket == null ? null : new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    /**
     * Sends one line over the game connection and returns the answer (null when the server closed it).
     */
    public synchronized String send(String line) throws IOException {
        if (socket == null) throw new IOException("not connected to a server");
        out.println(line);
        return in.readLine();
    }

    public void disconnect(Component reason) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            System.out.println("[Client] Disconnected from the server");
        }
    }
}
