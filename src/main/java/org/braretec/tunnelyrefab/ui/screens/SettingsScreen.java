/*
 * Shows a settings menu whose three checkboxes start from the shared TunnelConfig instance, plus
 * buttons to change the username, log out, open an account deletion page in the browser, save, and
 * go back. Checkbox changes reach the config only when Save Settings is pressed, which writes all
 * three values and saves. The current username is fetched on a background thread into a volatile
 * field that render reads every frame. Each action leaves a status text and colour that render
 * draws near the bottom. Logout stops the presence and message services, resets the encryption
 * keys and blanks the stored token, then switches to TunnelyMainScreen one second later.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Settings configuration screen using Minecraft's native checkbox widgets
 */
public class SettingsScreen extends Screen {

    /**
     * Screen shown again by Back and by onClose (Escape), and handed to TunnelyMainScreen after
     * logout.
     */
    private final Screen parent;
    /**
     * Fetched once at construction; the checkboxes are seeded from it and saveSettings writes back
     * into it.
     */
    private final TunnelConfig config;

    /**
     * Kept as fields so saveSettings can read their state; init builds new ones from the config
     * each time it runs, so unsaved toggles revert on a resize.
     */
    private Checkbox enableTunnelingCheckbox;
    private Checkbox debugModeCheckbox;
    private Checkbox messageNotificationsCheckbox;

    /**
     * An empty string tells render to draw no status line; save, the delete-account action and
     * logout set it.
     */
    private String statusMessage = "";
    /**
     * Colour that goes with statusMessage; render passes it through ColorUtil.opaque.
     */
    private int statusColor = 0xFFFFFF;
    // Written by the Tunnely-LoadUsername thread and read by render.
    private volatile String currentUsername = "";

    public SettingsScreen(Screen parent) {
        super(Component.literal("Settings"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
    }

    @Override
    protected void init() {
        super.init();

        int buttonWidth = 200;
        int buttonHeight = 20;
        int buttonX = this.width / 2 - buttonWidth / 2;
        // Rows start 100 px above the centre and step 30 px, so with height 240 startY is 20, the
        // checkboxes sit at 20, 50 and 80 and Save Settings at 200. Each init run also starts a
        // fresh username fetch.
        int startY = this.height / 2 - 100;

        // Load current username
        loadCurrentUsername();

        // Checkboxes using Minecraft's native Checkbox widget
        this.enableTunnelingCheckbox = Checkbox.builder(
            Component.literal("Enable Tunneling"),
            this.font
        ).pos(buttonX, startY)
         .selected(config.isEnableTunneling())
         .build();
        // Registering the widget makes super.render draw it and lets it receive clicks.
        this.addRenderableWidget(enableTunnelingCheckbox);

        this.debugModeCheckbox = Checkbox.builder(
            Component.literal("Debug Mode"),
            this.font
        ).pos(buttonX, startY + 30)
         .selected(config.isDebugMode())
         .build();
        this.addRenderableWidget(debugModeCheckbox);

        this.messageNotificationsCheckbox = Checkbox.builder(
            Component.literal("Message Notifications"),
            this.font
        ).pos(buttonX, startY + 60)
         .selected(config.isMessageNotificationsEnabled())
         .build();
        this.addRenderableWidget(messageNotificationsCheckbox);

        // Change Username button
        this.addRenderableWidget(
            Button.builder(
                Component.literal("Change Username"),
                button -> minecraft.setScreen(new UsernameSelectionScreen(this, false))
            )
            .bounds(buttonX, startY + 90, buttonWidth, buttonHeight)
            .build()
        );

        // Logout button
        this.addRenderableWidget(
            Button.builder(
                Component.literal("Logout"),
                button -> logout()
            )
            .bounds(buttonX, startY + 120, buttonWidth, buttonHeight)
            .build()
        );

        // Delete Account button
        this.addRenderableWidget(
            Button.builder(
                Component.literal("§cDelete Account"),
                button -> openDeleteAccountPage()
            )
            .bounds(buttonX, startY + 150, buttonWidth, buttonHeight)
            .build()
        );

        // Save Settings button
        this.addRenderableWidget(
            Button.builder(
                Component.literal("Save Settings"),
                button -> saveSettings()
            )
            .bounds(buttonX, startY + 180, buttonWidth, buttonHeight)
            .build()
        );

        // Back button
        this.addRenderableWidget(
            Button.builder(Component.literal("Back"), button -> minecraft.setScreen(parent))
                .bounds(buttonX, this.height - 30, buttonWidth, buttonHeight)
                .build()
        );
    }

    /**
     * Runs the profile request off the client thread. A missing profile or key gives "Not set" and
     * any exception gives "Error loading". Until the thread writes, the field stays empty and
     * render skips the username line.
     */
    private void loadCurrentUsername() {
        new Thread(() -> {
            try {
                SupabaseClient supabase = new SupabaseClient();
                JsonObject profile = supabase.getOwnProfile();
                // Covers both a null profile and one without the minecraft_name key.
                if (profile != null && profile.has("minecraft_name")) {
                    currentUsername = profile.get("minecraft_name").getAsString();
                } else {
                    currentUsername = "Not set";
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Error loading username: " + e.getMessage());
                currentUsername = "Error loading";
            }
        }, "Tunnely-LoadUsername").start();
    }

    /**
     * Copies the three checkbox states into the config; leaving by Back without pressing Save
     * Settings leaves the config unchanged.
     */
    private void saveSettings() {
        config.setEnableTunneling(enableTunnelingCheckbox.selected());
        config.setDebugMode(debugModeCheckbox.selected());
        config.setMessageNotificationsEnabled(messageNotificationsCheckbox.selected());
        // Persists the new values; the setters alone only change the in-memory config.
        config.save();

        statusMessage = "§aSettings saved!";
        statusColor = 0x00FF00;
    }

    /**
     * Asks the platform to open a fixed URI in the browser; any exception becomes a failure status
     * in place of a crash.
     */
    private void openDeleteAccountPage() {
        try {
            Util.getPlatform().openUri("https://accounts.example");
            statusMessage = "§eOpened account deletion page in browser";
            statusColor = 0xFFFF00;
        } catch (Exception e) {
            System.err.println("[Tunnely] Error opening browser: " + e.getMessage());
            statusMessage = "§cFailed to open browser";
            statusColor = 0xFF0000;
        }
    }

    /**
     * Services are stopped before the keys and token are cleared, so neither service still holds
     * them while running.
     */
    private void logout() {
        // Stop services
        PresenceManager.getInstance().stop();
        MessageManager.getInstance().stop();

        // Clear encryption keys
        EncryptionKeyManager.reset();

        // Clear JWT token
        config.setUserJwtToken("");
        // Saving writes the blank token to the config file as well as to memory.
        config.save();

        statusMessage = "§aLogged out successfully";
        statusColor = 0x00FF00;

        // Return to main screen after brief delay
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                // The wait runs on its own thread so the client thread keeps rendering; execute
                // hands the screen change back to the client thread.
                minecraft.execute(() -> minecraft.setScreen(new TunnelyMainScreen(parent)));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets (and the background) are drawn before the text below.
        super.render(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.drawCenteredString(this.font, "§6§lSettings", this.width / 2, 30, ColorUtil.opaque(0xFFFFFF));

        // Current username
        if (!currentUsername.isEmpty()) {
            // Drawn only once the background fetch has filled in a value.
            graphics.drawCenteredString(this.font, "§7Current Username: §f" + currentUsername, this.width / 2, 50, ColorUtil.opaque(0xFFFFFF));
        }

        // Config info
        int infoY = 150;
        // Placed 150 px below the vertical centre, under the buttons laid out in init.
        graphics.drawCenteredString(this.font, "§7Configuration File:", this.width / 2, this.height / 2 + infoY, ColorUtil.opaque(0xAAAAAA));
        graphics.drawCenteredString(this.font, "§econfig/tunnelyrefab.json", this.width / 2, this.height / 2 + infoY + 15, ColorUtil.opaque(0xFFFFFF));

        // Status message
        if (!statusMessage.isEmpty()) {
            // Drawn 50 px above the bottom edge, between Save Settings and the Back button.
            graphics.drawCenteredString(this.font, statusMessage, this.width / 2, this.height - 50, ColorUtil.opaque(statusColor));
        }
    }

    @Override
    public void onClose() {
        // Escape returns to the parent rather than closing every screen.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while this screen is open.
        return false;
    }
}
