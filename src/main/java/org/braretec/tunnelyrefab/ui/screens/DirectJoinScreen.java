/*
 * Lets the player type or paste a relay endpoint and join a tunnelled server through it. The Paste
 * button and Connect both run validateEndpoint, which checks the text and writes the status line
 * that render shows. Connect then splits the text into a relay URL and a session id and hands them
 * to the shared ClientTunnelManager. Its success and error callbacks are queued with
 * minecraft.execute. Errors are sorted into a ConnectionInfoScreen type by keyword, and that
 * screen replaces this one. The help button does nothing on click; render shows its help panel
 * while the mouse is over it.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Direct join screen for connecting to tunnel endpoints directly
 * Allows users to paste/enter a tunnel endpoint URL like "relay.example:8080/session-id"
 */
public class DirectJoinScreen extends Screen {
    private final Screen parent;
    private EditBox endpointInput;
    /**
     * Status text shown under the controls; an empty string hides it. Every validation and
     * connection step overwrites it together with statusColor.
     */
    private String statusMessage = "";
    /**
     * RGB colour passed to ColorUtil.opaque when the status is drawn, alongside the § code inside
     * the message text.
     */
    private int statusColor = 0xFFFFFF;
    private Button connectButton;
    private Button helpButton;
    /**
     * Recomputed from the hover state on every frame, so its value never carries over from one
     * render call to the next.
     */
    private boolean showHelpTooltip = false;
    
    public DirectJoinScreen(Screen parent) {
        super(Component.literal("Direct Join"));
        this.parent = parent;
    }
    
    @Override
    protected void init() {
        super.init();
        
        int centerX = this.width / 2;
        // The layout anchors 50 pixels above the vertical middle. The input and the button rows
        // below it are placed 30 pixels apart from this point.
        int startY = this.height / 2 - 50;
        
        // Title is rendered in render() method
        
        // Endpoint input field
        this.endpointInput = new EditBox(
            this.font,
            centerX - 150, startY,
            300, 20,
            Component.literal("Tunnel Endpoint")
        );
        // Caps typed input at 200 characters.
        this.endpointInput.setMaxLength(200);
        this.endpointInput.setHint(Component.literal("relay-host:port/session-id"));
        // Each init starts with an empty box; resize puts the previous text back afterwards.
        this.endpointInput.setValue("");
        this.addRenderableWidget(this.endpointInput);
        
        // Paste button
        this.addRenderableWidget(Button.builder(
            Component.literal("📋 Paste"),
            button -> {
                // Validates the clipboard text right away, so the status line reports its format
                // before Connect is pressed.
                String clipboard = this.minecraft.keyboardHandler.getClipboard();
                this.endpointInput.setValue(clipboard);
                validateEndpoint(clipboard);
            }
        ).bounds(centerX - 155, startY + 30, 100, 20).build());
        
        // Clear button
        this.addRenderableWidget(Button.builder(
            Component.literal("Clear"),
            button -> {
                this.endpointInput.setValue("");
                // Clearing hides the status line. statusColor is left as it was and is rewritten
                // by the next check.
                this.statusMessage = "";
            }
        ).bounds(centerX + 55, startY + 30, 100, 20).build());
        
        // Connect button
        this.connectButton = Button.builder(
            Component.literal("🔗 Connect"),
            button -> connectToServer()
        ).bounds(centerX - 100, startY + 60, 200, 20).build();
        this.addRenderableWidget(this.connectButton);
        
        // Help button with tooltip
        this.helpButton = Button.builder(
            Component.literal("ℹ️ How to use"),
            button -> {
                // Tooltip is shown on hover in render method
            }
        ).bounds(centerX - 100, startY + 90, 200, 20).build();
        // Kept in a field so render can test whether the mouse is over it.
        this.addRenderableWidget(this.helpButton);
        
        // Back button
        this.addRenderableWidget(Button.builder(
            Component.literal("Back"),
            button -> this.minecraft.setScreen(this.parent)
        ).bounds(centerX - 100, this.height - 30, 200, 20).build());
    }
    
    /**
     * Validate endpoint format
     */
    private boolean validateEndpoint(String endpoint) {
        // Returns true only for non-blank text that has a slash-separated host part and a
        // non-empty session id. Each failure sets a red status line and success sets a green one.
        if (endpoint == null || endpoint.trim().isEmpty()) {
            statusMessage = "§cPlease enter a tunnel endpoint";
            statusColor = 0xFF0000;
            return false;
        }
        
        endpoint = endpoint.trim();
        
        // Check for basic format: host:port/session-id
        if (!endpoint.contains(":") || !endpoint.contains("/")) {
            statusMessage = "§cInvalid format. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }
        
        // A URL is split after its scheme's "://", so that "//" is not taken for the session
        // separator; a URL may leave its port to the scheme.
        int schemeEnd = endpoint.indexOf("://");
        String[] parts = (schemeEnd >= 0 ? endpoint.substring(schemeEnd + 3) : endpoint).split("/", 2);
        if (parts.length != 2) {
            statusMessage = "§cInvalid format. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }
        
        String hostPort = parts[0];
        String sessionId = parts[1];
        
        // Check host:port part
        if (schemeEnd < 0 && !hostPort.contains(":")) {
            statusMessage = "§cMissing port. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }
        
        // Check session ID part
        if (sessionId.trim().isEmpty()) {
            statusMessage = "§cMissing session ID";
            statusColor = 0xFF0000;
            return false;
        }
        
        statusMessage = "§aValid endpoint format ✓";
        statusColor = 0x00FF00;
        return true;
    }
    
    /**
     * Connect to the server via tunnel
     */
    private void connectToServer() {
        // Trimmed so spaces around a pasted endpoint reach neither validation nor the parsed relay
        // URL.
        String endpoint = endpointInput.getValue().trim();
        
        // Validate endpoint
        if (!validateEndpoint(endpoint)) {
            return;
        }
        
        System.out.println("[Tunnely UI] Direct joining to endpoint: " + endpoint);
        
        // Parse endpoint: could be wss://relay/sessionId or relay:port/sessionId
        String relayUrl;
        String sessionId;
        
        if (endpoint.contains("://")) {
            // Full URL format: wss://relay.example.com/sessionId
            int lastSlash = endpoint.lastIndexOf('/');
            // Rejects a trailing slash, which would leave an empty session id. Validation, which
            // splits a URL after its "://", has already refused that.
            if (lastSlash > 0 && lastSlash < endpoint.length() - 1) {
                relayUrl = endpoint.substring(0, lastSlash);
                sessionId = endpoint.substring(lastSlash + 1);
            } else {
                statusMessage = "§cInvalid endpoint format";
                statusColor = 0xFF0000;
                return;
            }
        } else {
            // Legacy format: relay:port/sessionId - assume WSS
            String[] parts = endpoint.split("/", 2);
            if (parts.length != 2) {
                statusMessage = "§cInvalid endpoint format";
                statusColor = 0xFF0000;
                return;
            }
            
            String relayHostPort = parts[0];
            sessionId = parts[1];
            relayUrl = "wss://" + relayHostPort;
            
            System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
        }
        
        // Show connecting status
        statusMessage = "§eConnecting to server...";
        // Shown until one of the callbacks replaces it.
        statusColor = 0xFFFF00;
        
        // Connect using ClientTunnelManager
        ClientTunnelManager clientManager = ClientTunnelManager.getInstance();
        
        // Both callbacks wrap their bodies in minecraft.execute. This makes the status fields and
        // setScreen run on the client thread, whichever thread ClientTunnelManager calls them
        // from.
        clientManager.connectToServer(
            relayUrl,
            sessionId,
            () -> {
                // Success
                minecraft.execute(() -> {
                    // Success only updates the status text; this screen stays open.
                    statusMessage = "§aConnecting to Minecraft server...";
                    statusColor = 0x00FF00;
                    System.out.println("[Tunnely UI] Successfully connected through tunnel!");
                });
            },
            error -> {
                // Error
                minecraft.execute(() -> {
                    System.err.println("[Tunnely UI] Connection error: " + error);
                    
                    // Show error screen with appropriate type
                    String errorType = categorizeError(error);
                    // The info screen returns to this screen's parent, not to Direct Join. It gets
                    // connectToServer as its retry only for FULL and CONNECTION_FAILED, the same
                    // two types for which it shows Retry; other types get null.
                    minecraft.setScreen(new ConnectionInfoScreen(
                        parent,
                        "Direct Connection",
                        errorType,
                        error,
                        errorType.equals(ConnectionInfoScreen.ERROR_FULL) || 
                        errorType.equals(ConnectionInfoScreen.ERROR_CONNECTION_FAILED) ? 
                        this::connectToServer : null
                    ));
                });
            }
        );
    }
    
    /**
     * Categorize error message to determine error type
     */
    private String categorizeError(String error) {
        // Null error text maps to GENERIC.
        if (error == null) return ConnectionInfoScreen.ERROR_GENERIC;
        
        String lowerError = error.toLowerCase();
        
        // Checks run in this order on lowercase text, and the first keyword hit wins. "Connection
        // refused: server full" is FULL, not CONNECTION_FAILED. "Incompatible connection version"
        // is CONNECTION_FAILED, because "connection" is tested before "version".
        if (lowerError.contains("full") || lowerError.contains("capacity")) {
            return ConnectionInfoScreen.ERROR_FULL;
        }
        if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
            return ConnectionInfoScreen.ERROR_NOT_AUTHORIZED;
        }
        if (lowerError.contains("not found") || lowerError.contains("session not found")) {
            return ConnectionInfoScreen.ERROR_NOT_FOUND;
        }
        if (lowerError.contains("connection") || lowerError.contains("timeout") || lowerError.contains("failed to connect")) {
            return ConnectionInfoScreen.ERROR_CONNECTION_FAILED;
        }
        if (lowerError.contains("incompatible") || lowerError.contains("version")) {
            return ConnectionInfoScreen.ERROR_INCOMPATIBLE;
        }
        
        return ConnectionInfoScreen.ERROR_GENERIC;
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Title
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, ColorUtil.opaque(0xFFFFFF));
        
        // Instructions
        graphics.drawCenteredString(this.font, "§7Enter a tunnel endpoint to connect directly", this.width / 2, 35, ColorUtil.opaque(0xAAAAAA));
        
        // Draw label above input with yellow color
        graphics.drawString(this.font, "§eTunnel Endpoint:", this.width / 2 - 150, this.height / 2 - 65, ColorUtil.opaque(0xFFFF00));
        
        // Input field (rendered by super)
        
        // Status message
        if (!statusMessage.isEmpty()) {
            // Drawn centred at 20 pixels below the vertical middle.
            graphics.drawCenteredString(this.font, statusMessage, this.width / 2, this.height / 2 + 20, ColorUtil.opaque(statusColor));
        }
        
        // Help tooltip
        if (helpButton.isMouseOver(mouseX, mouseY)) {
            // Hover over the help button is tested afresh on every frame.
            showHelpTooltip = true;
        } else {
            showHelpTooltip = false;
        }
        
        // Render tooltip if hovering over help button
        if (showHelpTooltip) {
            // The panel starts 10 pixels right of and above the cursor, then is clamped. With
            // width 320 and mouseX 100, x becomes 110, overflows at 110+280, and moves to
            // 320-280-5 = 35. The top clamp runs last, so on a screen shorter than the panel the
            // top edge stays visible.
            int tooltipX = mouseX + 10;
            int tooltipY = mouseY - 10;
            int tooltipWidth = 280;
            int tooltipHeight = 80;
            
            // Adjust if tooltip would go off screen
            if (tooltipX + tooltipWidth > this.width) {
                tooltipX = this.width - tooltipWidth - 5;
            }
            if (tooltipY + tooltipHeight > this.height) {
                tooltipY = this.height - tooltipHeight - 5;
            }
            if (tooltipY < 5) {
                tooltipY = 5;
            }
            
            // Draw tooltip background
            graphics.fill(tooltipX - 5, tooltipY - 5, 
                         tooltipX + tooltipWidth, tooltipY + tooltipHeight, 
                         0xF0100010);
            // Four one-pixel strips frame the background just outside its edges, in the order top,
            // bottom, left, right.
            graphics.fill(tooltipX - 6, tooltipY - 6, 
                         tooltipX + tooltipWidth + 1, tooltipY - 5, 
                         0xFF505050);
            graphics.fill(tooltipX - 6, tooltipY + tooltipHeight, 
                         tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight + 1, 
                         0xFF505050);
            graphics.fill(tooltipX - 6, tooltipY - 5, 
                         tooltipX - 5, tooltipY + tooltipHeight, 
                         0xFF505050);
            graphics.fill(tooltipX + tooltipWidth, tooltipY - 5, 
                         tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight, 
                         0xFF505050);
            
            // Draw tooltip text
            int textY = tooltipY;
            graphics.drawString(this.font, "§6How to use Direct Join:", tooltipX, textY, ColorUtil.opaque(0xFFFFFF));
            textY += 14;
            graphics.drawString(this.font, "§71. Get endpoint from a friend", tooltipX, textY, ColorUtil.opaque(0xAAAAAA));
            textY += 12;
            graphics.drawString(this.font, "§72. Paste it in the box above", tooltipX, textY, ColorUtil.opaque(0xAAAAAA));
            textY += 12;
            graphics.drawString(this.font, "§73. Click Connect", tooltipX, textY, ColorUtil.opaque(0xAAAAAA));
            textY += 12;
            graphics.drawString(this.font, "§74. Add server in multiplayer menu", tooltipX, textY, ColorUtil.opaque(0xAAAAAA));
            textY += 16;
            graphics.drawString(this.font, "§8Example: relay.example.com:8080/abc-123", tooltipX, textY, ColorUtil.opaque(0x888888));
        }
        
        // super.render comes last, so the widgets are drawn after the status line and the help
        // panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public void tick() {
        // Only delegates to Screen.tick.
        super.tick();
    }
    
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // Screen.resize rebuilds the widgets through init, which empties the box, so the text is
        // read first and put back afterwards. statusMessage is a field and survives unchanged.
        String text = this.endpointInput.getValue();
        super.resize(minecraft, width, height);
        this.endpointInput.setValue(text);
    }
    
    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
