/*
 * Shows a full-screen explanation of why joining a server failed, with a coloured icon, a wrapped
 * multi-line message, a Back button and an optional Retry button. The constructor replaces a null
 * server name or error type with a default. The error type then decides the message text in
 * buildDisplayMessage, the icon, the icon colour and whether Retry appears. init builds the
 * wrapped label once per layout, and render draws the icon and label each frame before the
 * widgets. Back, Retry and Escape all return to the parent screen, and unknown error types fall
 * through to the generic wording.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Generic connection information screen for displaying errors with helpful messages
 * Handles: Full, Not Authorized, Not Found, Connection Failed, Incompatible, Generic errors
 */
public class ConnectionInfoScreen extends Screen {
    /**
     * Screen restored by Back, Retry and onClose.
     */
    private final Screen parent;
    private final String serverName;
    private final String errorType;
    /**
     * Raw error text. Only the not-authorized and generic messages read it, and it may stay null.
     */
    private final String errorMessage;
    
    private MultiLineLabel messageLabel;
    private Button backButton;
    private Button retryButton;
    
    /**
     * Optional callback for the Retry button. When it is null no Retry button is added, whatever
     * the error type.
     */
    private final Runnable retryAction;
    
    // Error type constants
    public static final String ERROR_FULL = "FULL";
    public static final String ERROR_NOT_AUTHORIZED = "NOT_AUTHORIZED";
    public static final String ERROR_NOT_FOUND = "NOT_FOUND";
    public static final String ERROR_CONNECTION_FAILED = "CONNECTION_FAILED";
    public static final String ERROR_INCOMPATIBLE = "INCOMPATIBLE";
    public static final String ERROR_GENERIC = "GENERIC";
    
    /**
     * Builds a screen without a retry action, so no Retry button is shown.
     */
    public ConnectionInfoScreen(Screen parent, String serverName, String errorType, String errorMessage) {
        this(parent, serverName, errorType, errorMessage, null);
    }
    
    public ConnectionInfoScreen(Screen parent, String serverName, String errorType, String errorMessage, Runnable retryAction) {
        super(Component.literal("Connection Info"));
        this.parent = parent;
        this.serverName = serverName != null ? serverName : "Server";
        // Defaulting a null type to GENERIC keeps the String switches in buildDisplayMessage,
        // getErrorIcon and getErrorColor from throwing, since switching on a null String raises
        // NullPointerException.
        this.errorType = errorType != null ? errorType : ERROR_GENERIC;
        this.errorMessage = errorMessage;
        this.retryAction = retryAction;
    }
    
    @Override
    protected void init() {
        super.init();
        
        String displayMessage = buildDisplayMessage();
        // The label is rebuilt on every init, so a resize rewraps it to the new width less 100
        // pixels. Centred on the midline, that leaves a 50-pixel margin on each side.
        messageLabel = MultiLineLabel.create(font, Component.literal(displayMessage), width - 100);

        
        // Back button
        backButton = Button.builder(
            Component.literal("Back"),
            button -> minecraft.setScreen(parent)
        ).bounds(width / 2 - 100, height - 50, 95, 20).build();
        // Back sits left of centre, running from width/2-100 to width/2-5, which leaves a 10-pixel
        // gap before the Retry slot at width/2+5. With width 400 the two buttons span 100..195 and
        // 205..300.
        addRenderableWidget(backButton);
        
        // Retry button (if applicable)
        if (retryAction != null && shouldShowRetry()) {
            // Retry restores the parent screen first and then runs the action, so any screen the
            // action opens replaces the parent instead of being overwritten by it.
            retryButton = Button.builder(
                Component.literal("Retry"),
                button -> {
                    minecraft.setScreen(parent);
                    retryAction.run();
                }
            ).bounds(width / 2 + 5, height - 50, 95, 20).build();
            addRenderableWidget(retryButton);
        }
    }
    
    /**
     * Retry is offered only for FULL and CONNECTION_FAILED, and init additionally requires a
     * non-null retry action.
     */
    private boolean shouldShowRetry() {
        // Show retry for Full and Connection Failed errors
        return errorType.equals(ERROR_FULL) || errorType.equals(ERROR_CONNECTION_FAILED);
    }
    
    /**
     * Each case returns a complete message. The text carries inline § formatting codes, and
     * doubled newline characters make the blank lines between paragraphs.
     */
    private String buildDisplayMessage() {
        switch (errorType) {
            case ERROR_FULL:
                return "§c§lServer Full\n\n" +
                       "§7The server '§f" + serverName + "§7' is currently full.\n\n" +
                       "§7Please try again later when a slot becomes available.\n" +
                       "§7You can refresh the server list to see updated player counts.\n\n" +
                       "§8Tip: Join during off-peak hours for better availability.";
            
            case ERROR_NOT_AUTHORIZED:
                // The reason is matched by substring, so both a bare "friends_only" and a longer
                // text containing it select the friends-only wording.
                String authReason = extractAuthReason(errorMessage);
                if (authReason.contains("friends_only")) {
                    return "§c§lNot Authorized\n\n" +
                           "§7The server '§f" + serverName + "§7' is set to §eFriends Only§7.\n\n" +
                           "§7You need to be friends with the host to join.\n" +
                           "§7Send them a friend request or ask for an invite.";
                } else if (authReason.contains("invite_only")) {
                    return "§c§lNot Authorized\n\n" +
                           "§7The server '§f" + serverName + "§7' is set to §eInvite Only§7.\n\n" +
                           "§7You need an explicit invite to join this server.\n" +
                           "§7Contact the host to request access.";
                } else {
                    // Any other reason is shown as extracted. A message with empty parentheses
                    // gives an empty reason here.
                    return "§c§lNot Authorized\n\n" +
                           "§7You are not authorized to join '§f" + serverName + "§7'.\n\n" +
                           "§7Reason: §f" + authReason + "\n\n" +
                           "§7Contact the server host for access.";
                }
            
            case ERROR_NOT_FOUND:
                return "§c§lServer Not Found\n\n" +
                       "§7The server '§f" + serverName + "§7' could not be found.\n\n" +
                       "§7Possible reasons:\n" +
                       "§8• §7The server has been shut down\n" +
                       "§8• §7The host closed the session\n" +
                       "§8• §7The server endpoint is invalid\n\n" +
                       "§7Try refreshing the server list.";
            
            case ERROR_CONNECTION_FAILED:
                return "§c§lConnection Failed\n\n" +
                       "§7Failed to connect to '§f" + serverName + "§7'.\n\n" +
                       "§7Possible causes:\n" +
                       "§8• §7Network connectivity issues\n" +
                       "§8• §7Relay server is down\n" +
                       "§8• §7Firewall blocking connection\n\n" +
                       "§7Check your internet connection and try again.";
            
            case ERROR_INCOMPATIBLE:
                return "§c§lIncompatible Version\n\n" +
                       "§7Cannot join '§f" + serverName + "§7' - version mismatch.\n\n" +
                       "§7Your game version, mod loader, or modpack differs from the server.\n\n" +
                       "§7Make sure you have:\n" +
                       "§8• §7Same Minecraft version\n" +
                       "§8• §7Same mod loader (Fabric/Forge)\n" +
                       "§8• §7Same modpack (if applicable)";
            
            case ERROR_GENERIC:
            default:
                // A null message is shown as "Unknown error" rather than the word null.
                String cleanError = errorMessage != null ? errorMessage : "Unknown error";
                // Remove common prefixes
                if (cleanError.startsWith("ERROR: ")) {
                    // "ERROR: " with its space is seven characters, so "ERROR: timeout" becomes
                    // "timeout". Only a prefix at the very start is removed.
                    cleanError = cleanError.substring(7);
                }
                return "§c§lConnection Error\n\n" +
                       "§7Failed to join '§f" + serverName + "§7'.\n\n" +
                       "§7Error: §f" + cleanError + "\n\n" +
                       "§7Please try again or contact the server host.";
        }
    }
    
    /**
     * Returns the text between the first '(' and the next ')' after it. For example, "Not
     * authorized to join this server (friends_only)" gives "friends_only". With no closing bracket
     * the whole message comes back, and null gives "Unknown reason".
     */
    private String extractAuthReason(String message) {
        if (message == null) return "Unknown reason";
        
        // Extract reason from messages like "Not authorized to join this server (friends_only)"
        if (message.contains("(")) {
            int start = message.indexOf('(');
            int end = message.indexOf(')', start);
            // indexOf returns -1 when no ')' follows, which fails this test. A "()" pair passes
            // and yields an empty string.
            if (end > start) {
                return message.substring(start + 1, end);
            }
        }
        
        return message;
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw error icon based on type
        String icon = getErrorIcon();
        int iconColor = getErrorColor();
        // The icon is centred at y 60, above the message block that starts at y 90.
        graphics.drawCenteredString(font, icon, width / 2, 60, ColorUtil.opaque(iconColor));
        
        // Draw message
        int messageY = 90;
        // Lines are centred on the screen midline with a 10-pixel line height. White is the base
        // colour passed in alongside the § codes in the text.
        messageLabel.render(graphics, MultiLineLabel.Align.CENTER, width / 2, messageY, 10, true, 0xFFFFFFFF);
        
        // super.render comes last, so the buttons are drawn after the icon and message.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Unknown types share the "!" glyph with GENERIC.
     */
    private String getErrorIcon() {
        switch (errorType) {
            case ERROR_FULL:
                return "§c§l⚠";
            case ERROR_NOT_AUTHORIZED:
                return "§c§l🔒";
            case ERROR_NOT_FOUND:
                return "§c§l❌";
            case ERROR_CONNECTION_FAILED:
                return "§c§l⚡";
            case ERROR_INCOMPATIBLE:
                return "§c§l⚙";
            default:
                return "§c§l!";
        }
    }
    
    /**
     * Returns RGB without an alpha byte; render passes it through ColorUtil.opaque before drawing.
     */
    private int getErrorColor() {
        switch (errorType) {
            case ERROR_FULL:
                return 0xFFAA00; // Orange
            case ERROR_NOT_AUTHORIZED:
                return 0xFF5555; // Red
            case ERROR_NOT_FOUND:
                return 0xAA0000; // Dark red
            case ERROR_CONNECTION_FAILED:
                return 0xFF5555; // Red
            case ERROR_INCOMPATIBLE:
                return 0xFFAA00; // Orange
            default:
                return 0xFF5555; // Red
        }
    }
    
    @Override
    public void onClose() {
        // Escape returns to the parent screen instead of closing to the game.
        minecraft.setScreen(parent);
    }
    
    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen instead of pausing in singleplayer.
        return false;
    }
}
