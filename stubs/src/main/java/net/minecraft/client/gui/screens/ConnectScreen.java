package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's connecting screen. startConnecting opens it and joins the server on a
 * "Server Connector" thread over the stand-ins' line protocol (send the player's name, read the
 * greeting: "Welcome ..." admits, anything else refuses); on success the client enters the server's world, on failure the screen shows why
 * and offers Back to the parent.
 */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private volatile boolean aborted;
    private String status = "Connecting to the server...";

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, TransferState transferState) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.setScreen(screen);
        Thread connector = new Thread(() -> {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), 10000);
                socket.setSoTimeout(15000);
                ClientLevel level = new ClientLevel(socket);
                String greeting = level.send(minecraft.getUserName());
                if (greeting == null || !greeting.startsWith("Welcome")) {
                    throw new IOException(greeting == null ? "Connection closed by the server" : greeting);
                }
                minecraft.execute(() -> {
                    if (screen.aborted) {
                        level.disconnect(Component.empty());
                        return;
                    }
                    System.out.println("[Client] Joined " + address + ": " + greeting);
                    minecraft.enterLevel(level, null, data);
                });
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // nothing to close
                }
                minecraft.execute(() -> screen.fail(e.getMessage()));
            }
        }, "Server Connector");
        connector.setDaemon(true);
        connector.start();
    }

    private void fail(String reason) {
        // Shows the reason on this screen with a Back button, where Minecraft's connect screen
        // switches to a separate disconnected screen.
        status = "Failed to connect to the server: " + reason;
        System.out.println("[Client] " + status);
        rebuildWidgets();
    }

    @Override
    protected void init() {
        boolean failed = !status.startsWith("Connecting");
        addRenderableWidget(Button.builder(Component.literal(failed ? "Back" : "Cancel"), b -> onClose())
            .bounds(width / 2 - 100, height / 4 + 120, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, status, width / 2, height / 2 - 50, 0xFFFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        aborted = true;
        minecraft.setScreen(parent);
    }
}
